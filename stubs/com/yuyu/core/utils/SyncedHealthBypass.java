// Stand-in for Yuyu core's com.yuyu.core.utils.SyncedHealthBypass (mixin target): health writes and kills that skip normal damage.
package com.yuyu.core.utils;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class SyncedHealthBypass {
    private static final Set<UUID> WHITELIST = Collections.synchronizedSet(new java.util.HashSet<>());
    private static final Set<LivingEntity> CONFIRMED = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Set<LivingEntity> KILLED = Collections.newSetFromMap(new WeakHashMap<>());
    private SyncedHealthBypass() {}

    private static DamageSource source(LivingEntity target, Player killer) {
        return killer != null ? target.m_269291_().m_269075_(killer) : target.m_269291_().m_269264_();
    }
    public static void killEntity(LivingEntity target) { killEntity(target, null); }
    public static void killEntity(LivingEntity target, Player killer) { setEntityHealth(target, 0.0F); finalizeDeath(target, source(target, killer)); }
    public static boolean instantKill(LivingEntity target, Player killer) { return instantKill(target, killer, false); }
    public static boolean instantKill(LivingEntity target, Player killer, boolean encoded) { return instantKill(target, killer, encoded, false); }
    public static boolean instantKill(LivingEntity target, Player killer, boolean encoded, boolean door) {
        if (isKillWhitelisted(target)) return false;
        killEntity(target, killer);
        return target.m_21223_() <= 0.0F;
    }
    public static void annihilationKill(LivingEntity target, Player killer, int strength) { annihilationKill(target, killer, strength, false); }
    public static void annihilationKill(LivingEntity target, Player killer, int strength, boolean report) {
        zeroAllPotentialHealth(target, strength > 0);
        finalizeDeath(target, source(target, killer));
        if (strength > 1) nativeRemove(target);
    }
    public static void finalizeDeath(LivingEntity target, DamageSource source) {
        registerDeathConfirm(target);
        target.m_6667_(source);
        markKilled(target);
    }
    public static void registerDeathConfirm(LivingEntity target) { CONFIRMED.add(target); }
    public static void markKilled(LivingEntity target) { KILLED.add(target); }
    public static void zeroAllPotentialHealth(LivingEntity target) { zeroAllPotentialHealth(target, false); }
    public static void zeroAllPotentialHealth(LivingEntity target, boolean mechanic) {
        target.m_7911_(0.0F);
        setEntityHealthNativeRaw(target, 0.0F);
    }
    public static boolean nativeRemove(Entity target) {
        if (target.m_213877_()) return false;
        target.m_142687_(Entity.RemovalReason.KILLED);
        return true;
    }
    public static boolean isKillWhitelisted(Entity target) { return WHITELIST.contains(target.m_20148_()); }
    public static void setEntityHealth(LivingEntity target, float health) { target.m_21153_(health); }
    public static void setEntityHealthNative(LivingEntity target, float health) { target.m_21153_(health); }
    public static void setEntityHealthNativeForce(LivingEntity target, float health) { target.m_21153_(health); }
    public static void setEntityHealthNativeRaw(LivingEntity target, float health) { target.m_21153_(health); }
    public static boolean setEntityHealthByValueMatch(LivingEntity target, float health) {
        target.m_21153_(health);
        return target.m_21223_() == health;
    }
    public static float subtractHealthPierce(LivingEntity target, float amount) {
        float before = target.m_21223_();
        target.m_21153_(before - amount);
        return before - target.m_21223_();
    }
}
