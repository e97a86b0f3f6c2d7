/*
 * Tracks hydras through weak references kept up to date by level join, leave and unload events,
 * and measures horizontal distance from any point to the nearest living one. An entity is exposed
 * when it is not a hydra, OwnedAfflictions allows the rain effect for it, and it stands within
 * RADIUS of a tracked hydra in the same level. Every 20 ticks the tick handler refreshes or
 * removes the rain effect and keeps a poison effect topped up. Callers use outgoing to scale an
 * exposed entity's output to 80%.
 */
package dev.belnerix.hydra;

import dev.belnerix.combat.OwnedAfflictions;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Poison rain within a horizontal radius of living hydras; exposed entities get an 80% output multiplier. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class HydraRain {
    public static final double RADIUS = 40.0;
    public static final float OUTPUT = 0.80F;

    /**
     * Weak references let unloaded hydras be collected even if a leave event is missed; cleared
     * entries are pruned on each event.
     */
    private static final CopyOnWriteArrayList<WeakReference<HydraEntity>> SOURCES = new CopyOnWriteArrayList<>();
    private HydraRain() {}

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof HydraEntity h) {
            // Drops cleared references and any existing entry for this hydra first, so a rejoin
            // never leaves duplicates.
            SOURCES.removeIf(r -> r.get() == null || r.get() == h);
            SOURCES.add(new WeakReference<>(h));
        }
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof HydraEntity h) SOURCES.removeIf(r -> r.get() == null || r.get() == h);
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        SOURCES.removeIf(r -> {
            HydraEntity h = r.get();
            // Removes every hydra belonging to the unloading level, together with cleared entries.
            return h == null || h.m_9236_() == event.getLevel();
        });
    }

    /** Horizontal distance to the nearest living hydra in the level. */
    public static double nearest(Level level, Vec3 point) {
        double best = Double.POSITIVE_INFINITY;
        for (var ref : SOURCES) {
            HydraEntity h = ref.get();
            // Only hydras in the same level are counted, and only when m_213877_ is false and
            // m_6084_ is true.
            if (h == null || h.m_9236_() != level || h.m_213877_() || !h.m_6084_()) continue;
            double dx = h.m_20185_() - point.f_82479_;
            double dz = h.m_20189_() - point.f_82481_;
            best = Math.min(best, dx * dx + dz * dz);
        }
        // Squared distances are compared and one root is taken at the end; with no qualifying
        // hydra the result is positive infinity, so contains is false.
        return Math.sqrt(best);
    }

    public static boolean contains(Level level, Vec3 point) {
        return nearest(level, point) <= RADIUS;
    }

    public static boolean exposed(LivingEntity player) {
        return !(player instanceof HydraEntity)
                && OwnedAfflictions.allows(player, HydraModule.POISON_RAIN.get())
                && contains(player.m_9236_(), player.m_20182_());
    }

    /** Output multiplier for an entity standing in the rain. */
    public static float outgoing(LivingEntity player) {
        return exposed(player) ? OUTPUT : 1.0F;
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // Work runs once every 20 ticks of f_19797_ and never when the level's f_46443_ flag is
        // set.
        if (entity.m_9236_().f_46443_ || entity.f_19797_ % 20 != 0) return;
        if (!exposed(entity)) {
            if (entity.m_21023_(HydraModule.POISON_RAIN.get())) entity.m_21195_(HydraModule.POISON_RAIN.get());
            return;
        }
        // The 40-tick duration outlasts the 20-tick check interval, so the effect stays on
        // continuously while exposed.
        OwnedAfflictions.exact(entity,
                new MobEffectInstance(HydraModule.POISON_RAIN.get(), 40, 0, false, false, true), false);
        MobEffectInstance poison = entity.m_21124_(MobEffects.f_19614_);
        // Poison is reapplied at amplifier 1 for 100 ticks unless an existing one has an m_19564_
        // value above 1, or equal to 1 with more than 40 on m_19557_.
        if (poison == null || poison.m_19564_() < 1 || (poison.m_19564_() == 1 && poison.m_19557_() <= 40)) {
            entity.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 1, false, true, true));
        }
    }
}
