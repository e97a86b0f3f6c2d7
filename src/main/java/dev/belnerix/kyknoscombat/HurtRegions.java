/*
 * Builds, places and deduplicates the fighter's hitbox regions. create fixes their order, and
 * update writes positions into k.regions in that same order, so the two must change together.
 * duplicate lets a player's contact with one fighter count once per tick, and parent maps a region
 * back to its fighter.
 */
package dev.belnerix.kyknoscombat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class HurtRegions {
    // Bone pairs, each covered by three regions; two more sit between bones 10-9 and 5-4.
    private static final int[][] SEGMENTS = {{12, 11}, {11, 10}, {7, 6}, {6, 5}};

    public static HurtRegion[] create(KyknosFighter k) {
        ArrayList<HurtRegion> parts = new ArrayList<>();
        // The twelve regions of radius 0.14 come first, three per segment, followed by the two of
        // radius 0.16, for 14 in total.
        for (int[] s : SEGMENTS) for (int i = 0; i < 3; i++) parts.add(new HurtRegion(k, s[0], 0.14F));
        parts.add(new HurtRegion(k, 10, 0.16F)); parts.add(new HurtRegion(k, 5, 0.16F));
        return parts.toArray(HurtRegion[]::new);
    }

    private static Vec3 joint(float[] m, int n, KyknosFighter k) {
        // Offsets 12 to 14 of each node's 16-float block are the translation entries, which are
        // converted to world space using k.m_20182_() and k.m_146908_().
        return WeaponSocket.toWorld(new Vec3(m[n * 16 + 12], m[n * 16 + 13], m[n * 16 + 14]),
                k.m_20182_(), k.m_146908_());
    }

    public static void update(KyknosFighter k) {
        float[] w = k.serverRig().world(k.poseState(), k.m_9236_().m_46467_());
        int n = 0;
        for (int[] s : SEGMENTS) {
            Vec3 a = joint(w, s[0], k), b = joint(w, s[1], k);
            // (i + 0.5) / 3 gives the fractions 1/6, 1/2 and 5/6, which space the three regions
            // evenly between the joints without touching either end.
            for (int i = 0; i < 3; i++) k.regions[n++].locate(a.m_165921_(b, (i + 0.5D) / 3.0D));
        }
        k.regions[n++].locate(joint(w, 10, k).m_165921_(joint(w, 9, k), 0.5D));
        k.regions[n].locate(joint(w, 5, k).m_165921_(joint(w, 4, k), 0.5D));
    }

    // Per player, the fighters already contacted during the current tick.
    private static final Map<Player, Map<UUID, Long>> CONTACTS = new WeakHashMap<>();
    public static boolean duplicate(Player p, KyknosFighter k) {
        Map<UUID, Long> map = CONTACTS.computeIfAbsent(p, v -> new HashMap<>());
        long tick = p.m_9236_().m_46467_();
        // Entries from any other tick are dropped first, so the map only holds this tick's
        // contacts. The outer map has weak keys, so a player who is no longer referenced loses its
        // entry.
        map.entrySet().removeIf(e -> e.getValue() != tick);
        // Returns true only for the second and later calls for the same fighter in one tick; if
        // two regions of one fighter are hit in the same tick, the first call gives false and the
        // second gives true.
        return map.put(k.m_20148_(), tick) != null;
    }

    public static Entity parent(Entity e) {
        return e instanceof HurtRegion r ? r.getParent() : e;
    }

    private HurtRegions() {}
}
