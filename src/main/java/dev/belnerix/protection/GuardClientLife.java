/*
 * Holds, per UUID, the latest accepted health value received for an entity and serves it until it
 * expires. GuardLife.repair is called on the matching entity when a receipt arrives and on each
 * tick. Every method is synchronized on the class, and receipts belong to one Level object, so
 * receive or tick with another level discards them all.
 */
package dev.belnerix.protection;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Short-lived client receipts of accepted health values, keyed by entity UUID. */
public final class GuardClientLife {
    private record Receipt(
            UUID uuid, int id, float health, long sequence, long expires) {}

    private static final Map<UUID, Receipt> RECEIPTS = new HashMap<>();
    private static Level level;

    public static synchronized void clear() {
        RECEIPTS.clear();
        level = null;
    }

    public static synchronized void receive(
            Level world,
            UUID uuid,
            int id,
            float health,
            long sequence,
            boolean active) {
        if (level != world) {
            RECEIPTS.clear();
            level = world;
        }
        Receipt old = RECEIPTS.get(uuid);
        // An older sequence is ignored even when it deactivates, while an equal one is applied.
        if (old != null && sequence < old.sequence) return;
        if (!active) {
            RECEIPTS.remove(uuid);
            return;
        }
        // For example, a receipt received at world.m_46467_() 100 is accepted through 130
        // inclusive.
        RECEIPTS.put(uuid, new Receipt(
                uuid, id, health, sequence, world.m_46467_() + 30L));
        Entity e = world.m_6815_(id);
        if (e instanceof LivingEntity living && living.m_20148_().equals(uuid))
            GuardLife.repair(living);
    }

    public static synchronized float accepted(LivingEntity entity) {
        if (level != entity.m_9236_()) return Float.NaN;
        Receipt r = RECEIPTS.get(entity.m_20148_());
        // NaN signals no receipt, a different id or an expired receipt, so callers must test with
        // isNaN.
        return r != null && r.id == entity.m_19879_()
                && entity.m_9236_().m_46467_() <= r.expires
                ? r.health : Float.NaN;
    }

    /** Drops expired receipts and repairs the loaded entities the rest refer to. */
    public static synchronized void tick(Level world) {
        // A level switch clears receipts without repairing, and a null world leaves level null and
        // returns.
        if (world != level) {
            RECEIPTS.clear();
            level = world;
            return;
        }
        if (world == null) return;
        RECEIPTS.values().removeIf(receipt ->
                world.m_46467_() > receipt.expires);
        for (Receipt r : RECEIPTS.values()) {
            Entity e = world.m_6815_(r.id);
            if (e instanceof LivingEntity living
                    && living.m_20148_().equals(r.uuid)) GuardLife.repair(living);
        }
    }
}
