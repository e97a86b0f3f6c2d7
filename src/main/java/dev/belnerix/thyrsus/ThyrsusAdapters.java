/*
 * Decides, for each mob, three things: whether Thyrsus control may start (safe), whether it may
 * continue (maintain), and how a new target is passed on (target). get checks in a fixed order:
 * hard exclusions first, then adapters added through register in insertion order, then the Orion
 * and Hydra adapters, and finally the ordinary adapter for non-boss mobs.
 */
package dev.belnerix.thyrsus;

import dev.belnerix.bosscore.BossRegistry;
import dev.belnerix.hydra.HydraEntity;
import dev.belnerix.orion.OrionCombat;
import dev.belnerix.orion.OrionEntity;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;

/**
 * Picks the adapter that governs Thyrsus control of a mob. Immune or unsupported mobs get none.
 */
public final class ThyrsusAdapters {
    /**
     * Mobs whose entity type carries this tag are refused in get before any adapter is consulted.
     */
    public static final TagKey<EntityType<?>> IMMUNE = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("belnerix", "thyrsus_control_immune"));

    /**
     * maintain defaults to safe, and target does nothing unless an adapter overrides it.
     */
    public interface Adapter {
        String id();
        boolean supports(Mob mob);
        boolean safe(Mob mob);
        default boolean maintain(Mob mob) { return safe(mob); }
        default void target(Mob mob, LivingEntity target) {}
    }

    /**
     * Copy-on-write, so register can run while get is iterating. Adapters added here are tried
     * before the built-in ones, so they can claim a Hydra or Orion.
     */
    private static final List<Adapter> EXTRA = new CopyOnWriteArrayList<>();

    /**
     * A null adapter is rejected with a NullPointerException at registration.
     */
    public static void register(Adapter adapter) { EXTRA.add(Objects.requireNonNull(adapter)); }

    private static final Adapter ORDINARY = new Adapter() {
        public String id() { return "generic_goals_or_brain"; }

        // Claims every mob that the boss registry does not list. safe repeats the m_21525_ check
        // that get already applies.
        public boolean supports(Mob mob) { return !BossRegistry.isBoss(mob); }

        public boolean safe(Mob mob) { return !mob.m_21525_(); }
    };

    private static final Adapter HYDRA = new Adapter() {
        public String id() { return "olympian_hydra"; }

        public boolean supports(Mob mob) { return mob instanceof HydraEntity; }

        public boolean safe(Mob mob) {
            HydraEntity h = (HydraEntity) mob;
            // Control starts only when no phase is running, combat is idle, and no shots or clouds
            // exist. Once control is held, maintain drops it only when a phase becomes active.
            return !h.phaseActive() && !h.combat.busy() && h.combat.shots().isEmpty() && h.combat.clouds().isEmpty();
        }

        public boolean maintain(Mob mob) { return !((HydraEntity) mob).phaseActive(); }
    };

    private static final Adapter ORION = new Adapter() {
        public String id() { return "olympian_orion"; }

        public boolean supports(Mob mob) { return mob instanceof OrionEntity; }

        public boolean safe(Mob mob) {
            OrionEntity h = (OrionEntity) mob;
            // Besides the protection checks, safe requires the COMBAT state, no attack in progress
            // and no active mobility. maintain drops those last two checks, so an attack begun
            // under control does not end it.
            return !h.encounter.protectedNow() && !h.combat.phaseProtected() && !h.manualAnimation()
                    && h.combat.state == dev.belnerix.orion.OrionCombat.State.COMBAT
                    && h.combat.attack == dev.belnerix.orion.OrionCombat.Attack.NONE
                    && !h.combat.mobility.active();
        }

        public boolean maintain(Mob mob) {
            OrionEntity h = (OrionEntity) mob;
            return !h.encounter.protectedNow() && !h.combat.phaseProtected() && !h.manualAnimation()
                    && h.combat.state == dev.belnerix.orion.OrionCombat.State.COMBAT;
        }

        public void target(Mob mob, LivingEntity target) {
            OrionEntity h = (OrionEntity) mob;
            // The target is forced only while control would still be maintained.
            if (maintain(mob)) h.combat.forceTarget(target);
        }
    };

    public static Adapter get(Mob mob) {
        // Goats, the Ender Dragon, the Wither, tagged types and mobs passing the m_21525_ check
        // are never controllable, even by registered adapters.
        if (mob instanceof Goat || mob instanceof EnderDragon || mob instanceof WitherBoss || mob.m_6095_().m_204039_(IMMUNE) || mob.m_21525_()) return null;
        for (Adapter adapter : EXTRA) if (adapter.supports(mob)) return adapter;
        if (ORION.supports(mob)) return ORION;
        if (HYDRA.supports(mob)) return HYDRA;
        // A boss that no earlier adapter claimed ends with null.
        return ORDINARY.supports(mob)? ORDINARY : null;
    }

    private ThyrsusAdapters() {}
}
