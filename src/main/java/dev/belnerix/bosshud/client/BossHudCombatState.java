/*
 * Tracks on the client whether each boss is in combat, for the compact boss HUD. receive stores an
 * engaged flag with an expiry 160 ticks ahead, under the entity UUID and, when given, the boss bar
 * UUID. visible and visibleBar read those entries and pass "live and engaged" through
 * BossHudConfig.show. Both maps are wiped whenever the client level instance changes.
 */
package dev.belnerix.bosshud.client;

import dev.belnerix.bosshud.BossHudConfig;
import dev.belnerix.bosshud.BossHudVisibility;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.LivingEntity;

/** Client-side 8s grace keyed by exact UUID. */
public final class BossHudCombatState {
    /**
     * expires is an absolute level tick; an entry is live while expires is at or above the current
     * tick.
     */
    private record Entry(boolean engaged, long expires) {}
    private static final Map<UUID, Entry> ENTITIES = new HashMap<>();
    private static final Map<UUID, Entry> BARS = new HashMap<>();
    /**
     * Last level instance seen by now(), compared by identity only.
     */
    private static Object world;

    /**
     * Returns the level's tick, or 0 with no level; a change of level instance, including to null,
     * first clears both maps.
     */
    private static long now() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != world) { ENTITIES.clear(); BARS.clear(); world = level; }
        return level == null ? 0 : level.m_46467_();
    }
    public static void receive(BossHudVisibility.State state) {
        long time = now();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // States for another dimension are ignored, compared by the level dimension's location
        // against state.dimension().
        if (level == null || !level.m_46472_().m_135782_().equals(state.dimension())) return;
        // Expired entries are pruned only here, when a state arrives.
        ENTITIES.values().removeIf(entry -> entry.expires() < time);
        BARS.values().removeIf(entry -> entry.expires() < time);
        // 160 ticks gives the 8 second grace: a state received at tick 1000 stays live through
        // tick 1160. Entity and bar maps share this one Entry.
        Entry entry = new Entry(state.engaged(), time + 160);
        ENTITIES.put(state.entity(), entry);
        if (state.bar() != null) BARS.put(state.bar(), entry);
    }
    public static boolean visible(LivingEntity entity) {
        long time=now(); Entry state=entity==null?null:ENTITIES.get(entity.m_20148_());
        return entity!=null && BossHudConfig.show(state!=null && state.expires()>=time && state.engaged());
    }
    public static boolean visibleBar(UUID id) {
        long time=now(); Entry state=BARS.get(id);
        return BossHudConfig.show(state!=null && state.expires()>=time && state.engaged());
    }

    /**
     * True when this component or any nested sibling is translatable with exactly this key.
     */
    public static boolean key(Component component,String key) {
        return component.m_214077_() instanceof TranslatableContents contents && contents.m_237508_().equals(key)
            || component.m_7360_().stream().anyMatch(s -> key(s,key));
    }
    /** Exact trial boss translation keys; no substring/prefix matching. */
    public static boolean trial(Component component) {
        return key(component,"boss.belnerix.talos")
            || key(component,"boss.belnerix.stymphalus")
            || key(component,"entity.belnerix.colchian_dragon");
    }
    public static boolean standalone(Component component) {
        return key(component,"boss.belnerix.bull") || key(component,"boss.belnerix.orion")
            || key(component,"entity.belnerix.hydra_afterimage")
            || key(component,"entity.belnerix.alo_afterimage")
            || key(component,"entity.belnerix.ade_afterimage")
            || key(component,"entity.belnerix.orion")
            || key(component,"entity.belnerix.colchian_bronze_bull")
            || key(component,"entity.belnerix.unbroken_self")
            || key(component,"entity.belnerix.coeus_true_incarnation");
    }
    private BossHudCombatState() {}
}
