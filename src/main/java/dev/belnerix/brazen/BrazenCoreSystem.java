/*
 * Turns damage taken and healing received into pressure stored on a core item and releases it as
 * an area heat burst. wound and recovered scale their amounts and pass them to charge. charge adds
 * them to the stored pressure and either writes the new total back or, past the overflow floor,
 * empties the core and calls burst. burst damages hostile, visible living entities within a
 * sphere, applies corrosion and erosion by core level, then sends a network update. The bursts and
 * heatHits counters record bursts run and successful heat strikes.
 */
package dev.belnerix.brazen;

import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;
import dev.belnerix.titan.TitanForgeLevel;

import java.util.HashSet;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class BrazenCoreSystem {
    public static long bursts;
    public static long heatHits;

    private BrazenCoreSystem() {}

    /**
     * Rejects the owner, every player, allies in either direction, owned entities and targets
     * failing a set of state checks; then accepts any Enemy, or a Mob whose category is MONSTER or
     * whose m_5448_() is the owner.
     */
    public static boolean hostile(ServerPlayer owner, LivingEntity target) {
        if (target == owner || target instanceof Player || !target.m_6084_() || target.m_213877_()
                || target.m_20147_() || !target.m_142066_() || target.m_5833_()
                || target.m_7307_(owner) || owner.m_7307_(target)) {
            return false;
        }
        if (target instanceof OwnableEntity ownable && ownable.m_21805_() != null) {
            return false;
        }
        if (target instanceof Enemy) {
            return true;
        }
        return target instanceof Mob mob
                && (mob.m_6095_().m_20674_() == MobCategory.MONSTER || mob.m_5448_() == owner);
    }

    /**
     * Visible only when the ray from the owner's eye to the centre of the target's box hits no
     * collider block; fluids never block it.
     */
    public static boolean visible(ServerPlayer owner, LivingEntity target) {
        Vec3 eye = owner.m_146892_();
        Vec3 center = target.m_20191_().m_82399_();
        return owner.m_9236_().m_45547_(new ClipContext(eye, center, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner)).m_6662_() == HitResult.Type.MISS;
    }

    public static void wound(ServerPlayer player, ItemStack core, double rawDamage) {
        if (!player.m_6084_() || rawDamage <= 0.0d || !Double.isFinite(rawDamage)) {
            return;
        }
        int titan = TitanForgeLevel.level(core);
        // Damage weighs more than healing: 4 damage adds 10 pressure, or 12 with a titan level
        // above 0, while 4 healed adds 6 or 8.
        charge(player, core, rawDamage * (titan > 0 ? 3.0d : 2.5d));
    }

    public static void recovered(ServerPlayer player, ItemStack core, double healed) {
        if (!player.m_6084_() || healed <= 0.0d || !Double.isFinite(healed)) {
            return;
        }
        int titan = TitanForgeLevel.level(core);
        charge(player, core, healed * (titan > 0 ? 2.0d : 1.5d));
    }

    public static void charge(ServerPlayer player, ItemStack core, double amount) {
        if (core.m_41619_() || !player.m_6084_() || !Double.isFinite(amount) || amount < 0.0d) {
            return;
        }
        int titanLevel = TitanForgeLevel.level(core);
        double fixedCapacity = CoreData.fixedCapacity(core, player);
        double pressure = CoreData.pressure(core) + amount;
        int level = CoreData.level(core);
        // From level 4 the core bursts at 80% of capacity: capacity 100, 78 stored and 5 added
        // gives 83 ≥ 80. The 8-ulp margin lets a total a rounding step short of the floor still
        // count.
        double overflowFloor = fixedCapacity * (level >= 4 ? 0.80d : 1.0d);
        if (pressure + Math.ulp(fixedCapacity) * 8.0d >= overflowFloor
                && ArtifactAbilityRegistry.allowed(player, core, "core.heat")) {
            // Expanded capacity uses the summed pressure before the write below zeroes it.
            double capacity = CoreData.expandedCapacity(player, level, fixedCapacity, pressure, titanLevel);
            // The core is emptied and unlocked before burst runs, so its stored pressure is
            // already zero while the burst deals damage.
            CoreData.write(core, level, 0.0d, 0.0d, false);
            CoreInventory.changed(player);
            burst(player, level, capacity, titanLevel);
        } else {
            CoreData.write(core, level, pressure, fixedCapacity, true);
            CoreInventory.changed(player);
        }
    }

    public static void burst(ServerPlayer player, int level, double capacity) {
        burst(player, level, capacity, 0);
    }

    public static void burst(ServerPlayer player, int level, double capacity, int titanLevel) {
        if (!player.m_6084_() || !Double.isFinite(capacity) || capacity <= 0.0d) {
            return;
        }
        // Counts every burst that passes the guard, whether or not it hits anything.
        bursts++;
        double radius = CoreData.radius(level);
        HashSet<UUID> damaged = new HashSet<>();
        for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(radius), candidate -> hostile(player, candidate))) {
            // Nearest point on the target's box to a spot 0.90 above the player's position, so
            // large targets are reached at their edge rather than their centre; this trims the
            // cubic box query to a sphere.
            Vec3 point = new Vec3(
                    Mth.m_14008_(player.m_20185_(), target.m_20191_().f_82288_, target.m_20191_().f_82291_),
                    Mth.m_14008_(player.m_20186_() + 0.90d, target.m_20191_().f_82289_, target.m_20191_().f_82292_),
                    Mth.m_14008_(player.m_20189_(), target.m_20191_().f_82290_, target.m_20191_().f_82293_));
            // Range and duplicate-UUID checks run before the raycast, so the clip only runs for
            // new targets in range.
            if (point.m_82557_(player.m_20182_().m_82520_(0.0d, 0.90d, 0.0d)) > radius * radius
                    || !damaged.add(target.m_20148_()) || !visible(player, target)) {
                continue;
            }
            if (BrazenDamage.strike(target, player, player.m_20148_(), BrazenDamage.Kind.HEAT, level,
                    capacity, capacity * CoreData.multiplier(level), titanLevel)) {
                heatHits++;
                // Statuses only land on targets that survived: corrosion from level 2, erosion
                // from level 3, whose strength is 0.80 at titan 2, 0.50 at titan 1, else
                // CoreData.erosion(level).
                if (target.m_6084_()) {
                    if (level >= 2) {
                        BrazenStatuses.applyCorrosion(target, player.m_20148_(), level, capacity);
                    }
                    if (level >= 3) {
                        BrazenStatuses.applyErosion(target, titanLevel == 2 ? 0.80d
                                        : titanLevel == 1 ? 0.50d : CoreData.erosion(level),
                                CoreData.erosionTicks(level));
                    }
                }
            }
        }
        // The sound and network heat message go out even when nothing was hit.
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11874_,
                SoundSource.PLAYERS, 0.9f, 0.55f);
        BrazenNetwork.heat(player, level, capacity, radius);
    }
}
