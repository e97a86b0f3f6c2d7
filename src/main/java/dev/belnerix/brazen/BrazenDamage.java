/*
 * Defines the mod's damage types and a damage source that carries core data, and applies that
 * source to targets. strike builds a Source for the chosen Kind and passes it, with the amount, to
 * the target's m_6469_. owner resolves a UUID to an entity that can be named as the attacker.
 */
package dev.belnerix.brazen;

import dev.belnerix.combat.ModDamageSources;
import dev.belnerix.kyknoscombat.api.OutgoingDamageContext;

import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;

public final class BrazenDamage {
    private BrazenDamage() {}

    /**
     * Builds a key in the damage type registry under the belnerix namespace.
     */
    public static ResourceKey<DamageType> key(String path) {
        return ResourceKey.m_135785_(Registries.f_268580_,
                new ResourceLocation("belnerix", path));
    }

    public enum Kind {
        HEAT("brazen_core_heat", false),
        CORROSION("brazen_corrosion", true),
        PURSUIT("brazen_core_pursuit", true);

        public final ResourceKey<DamageType> type;
        /**
         * Corrosion and pursuit are flagged as true damage; heat is not.
         */
        public final boolean trueDamage;

        Kind(String path, boolean trueDamage) {
            this.type = key(path);
            this.trueDamage = trueDamage;
        }
    }

    /**
     * Besides the damage type and attacker, the source records kind, origin id, core level,
     * capacity and titan level. It reports no active attack and no other effects, full armor
     * fraction, and damage unchanged before final protection.
     */
    public static final class Source extends DamageSource implements OutgoingDamageContext {
        public final Kind kind;
        public final UUID origin;
        public final int coreLevel;
        public final double capacity;
        public final int titan;

        Source(LivingEntity target, LivingEntity owner, UUID origin, Kind kind, int level,
               double capacity, int titan) {
            super(ModDamageSources.holder(target.m_9236_(), kind.type), owner);
            this.kind = kind;
            this.origin = origin;
            this.coreLevel = level;
            this.capacity = capacity;
            this.titan = titan;
        }

        public boolean activeAttack() { return false; }
        public boolean triggersOtherEffects() { return false; }
        public String authority() { return "belnerix:talos_brazen_core"; }
        @Override public float armorFraction() { return 1.0f; }
        @Override public float beforeFinalProtection(LivingEntity victim, float rawDamage) {
            return rawDamage;
        }
    }

    /**
     * Searches the server's online players first, then this level's entities; a non-living entity
     * or an unknown id gives null.
     */
    public static LivingEntity owner(ServerLevel level, UUID id) {
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
        if (player != null) {
            return player;
        }
        return level.m_8791_(id) instanceof LivingEntity living ? living : null;
    }

    public static boolean strike(LivingEntity target, LivingEntity owner, UUID origin, Kind kind,
                                 int level, double capacity, double amount) {
        return strike(target, owner, origin, kind, level, capacity, amount, 0);
    }

    public static boolean strike(LivingEntity target, LivingEntity owner, UUID origin, Kind kind,
                                 int level, double capacity, double amount, int titan) {
        // Only server-side strikes on living targets with a finite amount in (0, Float.MAX_VALUE]
        // go through; the upper bound keeps the float cast finite.
        if (target.m_9236_().f_46443_ || !target.m_6084_() || !Double.isFinite(amount)
                || amount <= 0.0d || amount > Float.MAX_VALUE) {
            return false;
        }
        // f_19802_ is zeroed so it cannot block this hit. The finally block then sets it to the
        // larger of the old and new values, so a strike never lowers it, even if m_6469_ throws.
        int previous = target.f_19802_;
        target.f_19802_ = 0;
        try {
            return target.m_6469_(new Source(target, owner, origin, kind, level, capacity, titan),
                    (float) amount);
        } finally {
            target.f_19802_ = Math.max(previous, target.f_19802_);
        }
    }
}
