/*
 * Links a bow draw by an eligible player to the projectile it spawns and to the damage that
 * projectile later deals. The two draw events record one Release per player UUID, and joined
 * copies a release made within two ticks into the projectile's persistent tag or marks the
 * projectile rejected. credited accepts damage coming directly from such a tagged projectile, or
 * indirect damage raised while beginImpact has that projectile's frame on top of the stack and
 * before endImpact pops it. Impact frames sit in a per-thread stack that is discarded at the end
 * of each server tick.
 */
package dev.belnerix.oracle;

import dev.belnerix.faith.FaithTrialData;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class FourOracleBow {
    /**
     * SHOT names the compound written by joined; REJECTED is a flag, and either one stops a
     * projectile from being judged again.
     */
    private static final String SHOT = "belnerix:oracle_bow_shot";
    private static final String REJECTED = "belnerix:oracle_unqualified_projectile";
    /**
     * Snapshot taken at the draw: tick, dimension and epoch are matched again when the projectile
     * spawns, and weapon must be non-empty when observed checks the shot.
     */
    private record Release(long tick, String dimension, String weapon, int epoch) {}
    /**
     * owner is null when the hit is a MISS or the projectile is not an observed shot, but the
     * frame is still pushed so begin and end calls stay paired.
     */
    private record Impact(Projectile projectile, ServerPlayer owner, long tick) {}
    /**
     * Holds only the latest draw per player, since a later put overwrites it; entries leave only
     * through clear or clearAll.
     */
    private static final Map<UUID, Release> RELEASES = new HashMap<>();
    private static final ThreadLocal<Deque<Impact>> IMPACTS =
            ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Tridents never qualify, and neither does an AbstractArrow whose m_36795_ is true; otherwise
     * a registered type in a non-"minecraft" namespace qualifies for any projectile, while a
     * "minecraft" type qualifies only if it is an AbstractArrow, so a vanilla snowball fails.
     */
    private static boolean bowProjectile(Projectile projectile) {
        if (projectile instanceof ThrownTrident) {
            return false;
        }
        if (projectile instanceof AbstractArrow arrow && arrow.m_36795_()) {
            return false;
        }
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(projectile.m_6095_());
        return type != null && (!type.m_135827_().equals("minecraft")
                || projectile instanceof AbstractArrow);
    }

    private static void release(ServerPlayer p, ItemStack bow) {
        // Empty stacks and items using the CROSSBOW animation are ignored; the epoch is read from
        // the "life_epoch" entry of the faith data.
        if (!FourGodOracleProgress.eligible(p) || bow.m_41619_()
                || bow.m_41780_() == UseAnim.CROSSBOW) {
            return;
        }
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(bow.m_41720_());
        if (key == null) {
            return;
        }
        RELEASES.put(p.m_20148_(), new Release(p.m_284548_().m_46467_(),
                p.m_284548_().m_46472_().m_135782_().toString(), key.toString(),
                FaithTrialData.root(p).m_128451_("life_epoch")));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void stop(LivingEntityUseItemEvent.Stop event) {
        // Charge is the item's use duration minus the remaining duration; for example 72000 minus
        // 71998 gives 2, which is below 3 and records nothing.
        if (!(event.getEntity() instanceof ServerPlayer p)
                || event.getItem().m_41780_() != UseAnim.BOW
                || event.getItem().m_41779_() - event.getDuration() < 3) return;
        release(p, event.getItem());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void loose(ArrowLooseEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !event.hasAmmo()
                || event.getCharge() < 3) return;
        release(p, event.getBow());
    }

    // Tags a freshly spawned projectile as a qualifying bow shot if it matches a release
    // recorded within the last two ticks; anything else is marked as unqualified.
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void joined(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Projectile projectile)
                || !bowProjectile(projectile)) return;
        CompoundTag persistent = projectile.getPersistentData();
        // A tag already present means the projectile was judged before, for example when it joins
        // a level again, so its verdict is kept.
        if (persistent.m_128441_(SHOT) || persistent.m_128471_(REJECTED)) return;
        // Projectiles loaded from disk, or lacking an eligible ServerPlayer owner, are rejected
        // for good.
        if (event.loadedFromDisk() || !(projectile.m_19749_() instanceof ServerPlayer p)
                || !FourGodOracleProgress.eligible(p)) {
            persistent.m_128379_(REJECTED, true);
            return;
        }
        Release release = RELEASES.get(p.m_20148_());
        long now = p.m_284548_().m_46467_();
        // With a release at tick 1000, a spawn at 1000 to 1002 passes and one at 1003 fails; the
        // dimension and epoch must still match, and m_20280_ to the player may not exceed 16.
        if (release == null || now - release.tick < 0 || now - release.tick > 2
                || !release.dimension.equals(p.m_284548_().m_46472_().m_135782_().toString())
                || release.epoch != FaithTrialData.root(p).m_128451_("life_epoch")
                || projectile.m_20280_(p) > 16) {
            persistent.m_128379_(REJECTED, true); return;
        }
        CompoundTag shot = new CompoundTag();
        shot.m_128362_("owner", p.m_20148_());
        shot.m_128356_("released", release.tick);
        shot.m_128405_("epoch", release.epoch);
        shot.m_128359_("dimension", release.dimension);
        shot.m_128359_("weapon", release.weapon);
        persistent.m_128365_(SHOT, shot);
    }

    /**
     * Re-checks the shot at hit time: the owner must still be this player and the stored epoch
     * must equal the current one, so a shot fired before the epoch changed no longer counts.
     */
    private static boolean observed(ServerPlayer p, Projectile arrow) {
        if (!FourGodOracleProgress.eligible(p) || !bowProjectile(arrow)
                || arrow.m_19749_() != p) return false;
        CompoundTag shot = arrow.getPersistentData().m_128469_(SHOT);
        return shot.m_128403_("owner") && shot.m_128342_("owner").equals(p.m_20148_())
                && !shot.m_128461_("weapon").isEmpty()
                && shot.m_128451_("epoch") == FaithTrialData.root(p).m_128451_("life_epoch");
    }

    /**
     * With no target, only the direct projectile path can succeed, because the indirect path needs
     * a non-null target.
     */
    public static boolean credited(ServerPlayer p, DamageSource source) {
        return credited(p, null, source);
    }

    public static boolean credited(ServerPlayer p, LivingEntity target, DamageSource source) {
        if (!FourGodOracleProgress.eligible(p) || source.m_7639_() != p) return false;
        if (source.m_7640_() instanceof Projectile arrow) return observed(p, arrow);
        // Indirect damage is credited only while a tagged projectile's impact is being processed.
        Impact impact = IMPACTS.get().peek();
        // Indirect damage needs the top frame to belong to p, the target and projectile to share
        // p's level, the frame to come from the current game tick, the shot to still be observed,
        // and the direct entity to be p or null.
        return target != null && impact != null && impact.owner == p
                && target.m_9236_() == p.m_284548_()
                && impact.projectile.m_9236_() == p.m_284548_()
                && impact.tick == p.m_284548_().m_46467_()
                && observed(p, impact.projectile)
                && (source.m_7640_() == p || source.m_7640_() == null);
    }

    /**
     * Callers bracket the processing of a hit with beginImpact and then endImpact on the same
     * projectile.
     */
    public static void beginImpact(Projectile projectile, HitResult hit) {
        if (projectile.m_9236_().m_5776_()) return;
        ServerPlayer owner = hit.m_6662_() != HitResult.Type.MISS
                && projectile.m_19749_() instanceof ServerPlayer p && observed(p, projectile)
                ? p : null;
        Deque<Impact> frames = IMPACTS.get();
        // Sixteen or more leftover frames, for example from unmatched begin calls, are dropped
        // together before the new frame is pushed.
        if (frames.size() >= 16) frames.clear();
        frames.push(new Impact(projectile, owner, projectile.m_9236_().m_46467_()));
    }

    public static void endImpact(Projectile projectile) {
        if (projectile.m_9236_().m_5776_()) return;
        Deque<Impact> frames = IMPACTS.get();
        // Only a matching top frame is popped; a mismatched end leaves the stack for endTick to
        // discard.
        if (!frames.isEmpty() && frames.peek().projectile == projectile) frames.pop();
        // Removing the ThreadLocal once it is empty makes the next get start with a fresh deque.
        if (frames.isEmpty()) IMPACTS.remove();
    }

    @SubscribeEvent
    public static void endTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) IMPACTS.remove();
    }

    public static void clear(ServerPlayer p) { RELEASES.remove(p.m_20148_()); }
    /**
     * clearAll drops the impact stack only for the thread that calls it.
     */
    public static void clearAll() { RELEASES.clear(); IMPACTS.remove(); }

    private FourOracleBow() {}
}
