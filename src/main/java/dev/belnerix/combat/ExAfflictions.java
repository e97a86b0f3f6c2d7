/*
 * Keeps a per-entity ledger under KEY in persistent data that records how many ticks each listed
 * affliction has left, and uses it to hold those afflictions in place. Player damage reaches apply
 * through afterDamage, either at once or from a queue that is drained at the end of the server
 * tick. apply runs each module's affliction and leases a duration for it. The living-tick handler
 * counts the ledger down once per game time, re-forces two native effects, and passes protected or
 * immune entities to cleanImmunity. The remove handler cancels removals of effects the ledger
 * still owns, and APPLYING limits forceNative to calls made inside apply or tick.
 */
package dev.belnerix.combat;

import dev.belnerix.ModEffects;
import dev.belnerix.brazen.BrazenModule;
import dev.belnerix.brazen.BrazenStatuses;
import dev.belnerix.brazen.CoreData;
import dev.belnerix.bulls.BullAfflictions;
import dev.belnerix.bulls.BullModule;
import dev.belnerix.colchis.BattleAfflictions;
import dev.belnerix.combat.mixin.LivingEntityEffectAccessor;
import dev.belnerix.dragon.DragonCorrosion;
import dev.belnerix.fleece.FleeceOath;
import dev.belnerix.hebe.HebeEffectState;
import dev.belnerix.heracles.WoundLedger;
import dev.belnerix.hydra.HydraModule;
import dev.belnerix.hydra.LernaeanMarsh;
import dev.belnerix.hydra.MarshDisplay;
import dev.belnerix.kyknoscombat.CombatMod;
import dev.belnerix.kyknoscombat.TideErosion;
import dev.belnerix.mirror.MirrorService;
import dev.belnerix.talos.TalosModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Attacker-bound Ex ledgers with an independent remaining duration per effect. */
@Mod.EventBusSubscriber(modid="belnerix")
public final class ExAfflictions {
    /**
     * Persistent-data key of the ledger compound, which holds Owner, Remaining (effect id to
     * ticks) and LastTick.
     */
    public static final String KEY = "belnerix:ex_afflictions";
    /**
     * Entity currently being afflicted on this thread; apply and tick save the previous value and
     * restore it in finally, so nested calls unwind correctly.
     */
    private static final ThreadLocal<LivingEntity> APPLYING = new ThreadLocal<>();
    private record Pending(LivingEntity target, Player attacker) {}
    /**
     * Targets waiting for the end-of-tick pass; the list is cleared on server stop, and
     * acceptedDeath removes the entries for one target.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    private ExAfflictions() {}

    public static void afterDamage(LivingEntity target, Player attacker) {
        // When m_6084_ holds, the affliction lands at once; otherwise endTick applies it later,
        // but only if by then m_6084_ holds and m_213877_ does not.
        if (target.m_6084_()) apply(target, attacker); else PENDING.add(new Pending(target, attacker));
    }

    @SubscribeEvent
    public static void endTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Copying and clearing before the loop means a target queued while applying waits for the
        // next tick instead of changing the list being iterated.
        List<Pending> work = List.copyOf(PENDING);
        PENDING.clear();
        for (Pending p : work) if (p.target.m_6084_() && !p.target.m_213877_()) apply(p.target, p.attacker);
    }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { PENDING.clear(); }

    public static boolean forcing(LivingEntity e) {
        // True only for the entity that apply or tick has set, and false as soon as that entity
        // has shared protection.
        return APPLYING.get() == e && !ExProtectionRules.hasSharedProtection(e);
    }

    public static Set<MobEffect> types() { return Set.of(HydraModule.MARSH.get(), BrazenModule.CORROSION.get(), BrazenModule.ARMOR_EROSION.get(), TalosModule.EROSION.get(), CombatMod.CALL_OF_TIDE.get(), ModEffects.WOUND_THAT_CANNOT_HEAL.get(), ModEffects.MEDEAS_BROKEN_OATH.get(), BullModule.STUN.get(), BullModule.SCORCH.get()); }

    private static CompoundTag data(LivingEntity e) { return e.getPersistentData().m_128469_(KEY); }
    private static String id(MobEffect effect) { ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(effect); return id == null ? "" : id.toString(); }
    public static int remaining(LivingEntity e, MobEffect effect) {
        // Under shared protection this reports zero without touching the ledger; negative stored
        // values are clamped to zero.
        if (ExProtectionRules.hasSharedProtection(e)) return 0;
        return Math.max(0, data(e).m_128469_("Remaining").m_128451_(id(effect)));
    }
    public static boolean owns(LivingEntity e, MobEffect effect) {
        // The wound counts as owned only while both its lease and the WoundLedger record run, so a
        // lease of 5 with a ledger end at or before now gives false.
        if (effect == ModEffects.WOUND_THAT_CANNOT_HEAL.get()) {
            WoundLedger.Snapshot wound = WoundLedger.snapshot(e);
            return remaining(e,effect)>0 && wound != null && wound.end()>WoundLedger.now(e);
        }
        // The marsh ignores its lease and follows LernaeanMarsh.exPersistent instead.
        if (effect == HydraModule.MARSH.get()) return LernaeanMarsh.exPersistent(e) && !ExProtectionRules.hasSharedProtection(e);
        return remaining(e,effect)>0;
    }
    private static void lease(LivingEntity e, MobEffect effect, int ticks) {
        CompoundTag d = e.getPersistentData();
        if (!d.m_128441_(KEY)) d.m_128365_(KEY, new CompoundTag());
        d = data(e);
        if (!d.m_128441_("Remaining")) d.m_128365_("Remaining", new CompoundTag());
        // Leases never shorten: an entry of 60 stays 60 when 40 is leased, while an entry of 25
        // rises to 40.
        CompoundTag r = d.m_128469_("Remaining"); r.m_128405_(id(effect), Math.max(ticks, r.m_128451_(id(effect))));
        // Seeding LastTick with the current game time means tick skips the countdown for the rest
        // of that game time.
        if (!d.m_128441_("LastTick")) d.m_128356_("LastTick", e.m_9236_().m_46467_());
    }

    public static boolean forceNative(LivingEntity target, MobEffectInstance effect) {
        // Refuses unless forcing holds, the effect is one of types(), f_46443_ is unset and
        // m_6084_ holds.
        if (!forcing(target) || !types().contains(effect.m_19544_()) || target.m_9236_().f_46443_ || !target.m_6084_()) return false;
        ((HebeEffectState)effect).hebe$mark();
        ((HebeEffectState)effect).hebe$fixLevel();
        // The instance is marked, its level is fixed through HebeEffectState and its curative
        // items are emptied before it is stored.
        effect.setCurativeItems(List.of());
        MobEffectInstance old = OwnedEffectStorage.get(target, effect.m_19544_());
        // A stored instance with a higher m_19564_ is kept and reported as success; for example,
        // stored 2 against new 0 returns true without any change.
        if (old != null && old.m_19564_() > effect.m_19564_()) return true;
        return OwnedAfflictions.exact(target, effect, true);
    }

    public static void apply(LivingEntity target, Player attacker) {
        // Protected, status-immune or f_46443_-side targets get nothing applied or leased.
        if (target.m_9236_().f_46443_ || !target.m_6084_() || target.m_213877_() || ExProtectionRules.hasSharedProtection(target) || MirrorService.statusImmune(target)) return;
        LivingEntity previous = APPLYING.get(); APPLYING.set(target);
        try {
            // Records the attacker's UUID as Owner and overwrites any earlier one.
            if (!target.getPersistentData().m_128441_(KEY)) target.getPersistentData().m_128365_(KEY, new CompoundTag()); data(target).m_128362_("Owner", attacker.m_20148_());
            LernaeanMarsh.infectEx(target);
            MarshDisplay.reconcile(target);
            // Corrosion and armor erosion are leased only when their module reports success;
            // corrosion seconds become ticks at 20 each, so 3 seconds lease 60.
            if (BrazenStatuses.applyCorrosion(target, attacker.m_20148_(), 5, CoreData.currentCapacity(attacker))) lease(target, BrazenModule.CORROSION.get(), CoreData.corrosionSeconds(5)*20);
            if (BrazenStatuses.applyErosion(target, CoreData.erosion(5), CoreData.erosionTicks(5))) lease(target, BrazenModule.ARMOR_EROSION.get(), CoreData.erosionTicks(5));
                // Each native effect is leased before it is forced, so tick can re-force it from
                // the lease; erosion gets 300 ticks, and the tide and the oath get 40.
                lease(target, TalosModule.EROSION.get(), 300); forceNative(target, new MobEffectInstance(TalosModule.EROSION.get(), 300, 0, false, false, true));
            TideErosion.apply(target); lease(target, CombatMod.CALL_OF_TIDE.get(), 40); forceNative(target, new MobEffectInstance(CombatMod.CALL_OF_TIDE.get(),40,0,false,false,true));
            // The wound gets a fresh random id per hit and a 600-tick lease only when WoundLedger
            // accepts it; stun and scorch are leased for 40 and 20 ticks whatever their calls do.
            if (WoundLedger.apply(target, attacker.m_20148_(), UUID.randomUUID())) lease(target, ModEffects.WOUND_THAT_CANNOT_HEAL.get(), 600);
            BullAfflictions.stun(target); lease(target, BullModule.STUN.get(), 40);
            BullAfflictions.scorch(target); lease(target, BullModule.SCORCH.get(), 20);
            lease(target, ModEffects.MEDEAS_BROKEN_OATH.get(), 40); forceNative(target, new MobEffectInstance(ModEffects.MEDEAS_BROKEN_OATH.get(),40,0,false,false,true));
        } finally { if (previous == null) APPLYING.remove(); else APPLYING.set(previous); }
    }

    public static void removeNegative(LivingEntity target, MobEffect effect) {
        // Takes the instance straight out of the active-effect map through the accessor and runs
        // the removal hook only when an instance was present.
        MobEffectInstance old = ((LivingEntityEffectAccessor)target).olympia$activeEffects().remove(effect);
        if (old != null) ((LivingEntityEffectAccessor)target).olympia$onEffectRemoved(old);
    }

    public static void cleanImmunity(LivingEntity target) {
        // Runs only when f_46443_ is unset, and only on entities that have shared protection or
        // are status-immune.
        if (target.m_9236_().f_46443_ || (!ExProtectionRules.hasSharedProtection(target) && !MirrorService.statusImmune(target))) return;
        target.getPersistentData().m_128473_(KEY);
        // After the ledger is dropped, each module is cleared only when its own persistent key or
        // state is present.
        if (LernaeanMarsh.layers(target)>0 || LernaeanMarsh.exPersistent(target)) LernaeanMarsh.clearForImmunity(target);
        if (target.getPersistentData().m_128441_("belnerix:brazen_corrosion")) BrazenStatuses.clear(target,true);
        if (target.getPersistentData().m_128441_("belnerix:brazen_armor_erosion")) BrazenStatuses.clear(target,false);
        if (WoundLedger.snapshot(target) != null) WoundLedger.clear(target);
        TideErosion.clear(target);
        if (target.getPersistentData().m_128441_("belnerix:colchian_corrosion")) DragonCorrosion.clear(target);
        if (target.getPersistentData().m_128441_("belnerix:dragon_erosion") || target.getPersistentData().m_128441_("belnerix:dragon_weakness")) BattleAfflictions.clear(target);
        // For players under the oath, the FleeceOath Remaining count is zeroed rather than
        // removed.
        if (target instanceof ServerPlayer player && player.getPersistentData().m_128441_("belnerix:medeas_oath")) FleeceOath.data(player).m_128405_("Remaining",0);
        // Iterates a copy because removeNegative changes the active map; it removes effects that
        // StatusImmunity rejects or that EffectBoosting marks negative.
        for (MobEffectInstance effect : List.copyOf(target.m_21220_())) if (StatusImmunity.rejectsEffect(target, effect.m_19544_()) || EffectBoosting.isNegative(effect.m_19544_())) removeNegative(target, effect.m_19544_());
    }

    @SubscribeEvent(priority=EventPriority.HIGHEST)
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity(); if (e.m_9236_().f_46443_) return;
        // Protected or immune entities are cleaned on every tick and skip the countdown.
        if (ExProtectionRules.hasSharedProtection(e) || MirrorService.statusImmune(e)) { cleanImmunity(e); return; }
        if (!e.getPersistentData().m_128441_(KEY)) return;
        // When m_6084_ fails, the ledger and the marsh are dropped instead of being counted down.
        if (!e.m_6084_()) { e.getPersistentData().m_128473_(KEY); LernaeanMarsh.clearForImmunity(e); return; }
        CompoundTag d = data(e); long now = e.m_9236_().m_46467_(); CompoundTag r = d.m_128469_("Remaining");
        // Counts down once per game time: an entry of 3 becomes 2, then 1, and is removed on the
        // third new game time.
        if (d.m_128454_("LastTick") != now) {
            d.m_128356_("LastTick",now);
            // Iterates a copy of the keys because entries that reach zero are removed from the
            // same compound.
            for (String k : List.copyOf(r.m_128431_())) { int n = r.m_128451_(k)-1; if (n<=0) r.m_128473_(k); else r.m_128405_(k,n); }
        }
        LivingEntity previous = APPLYING.get(); APPLYING.set(e);
        try {
            // Only these two effects are re-forced here; when the native instance is missing or
            // its m_19557_ is below the lease (for example 10 against 30), it is replaced by one
            // that lasts the full 30.
            for (MobEffect effect : List.of(TalosModule.EROSION.get(), ModEffects.MEDEAS_BROKEN_OATH.get())) {
                int n = remaining(e,effect); if (n<=0) continue; MobEffectInstance current = OwnedEffectStorage.get(e,effect); if (current == null || current.m_19557_()<n) forceNative(e,new MobEffectInstance(effect,n,0,false,false,true));
            }
        } finally { if (previous == null) APPLYING.remove(); else APPLYING.set(previous); }
    }

    @SubscribeEvent(priority=EventPriority.LOWEST)
    public static void remove(MobEffectEvent.Remove event) {
        // Running at lowest priority lets other listeners act first; on the server, removal of any
        // owned effect is cancelled while m_6084_ holds.
        if (!event.getEntity().m_9236_().f_46443_ && event.getEntity().m_6084_() && owns(event.getEntity(), event.getEffect())) event.setCanceled(true);
    }
    public static void acceptedDeath(LivingEntity target) {
        // Drops queued hits on this entity so endTick cannot reapply them, then clears the ledger
        // and the marsh if a ledger exists.
        PENDING.removeIf(p -> p.target == target);
        if (target.getPersistentData().m_128441_(KEY)) { target.getPersistentData().m_128473_(KEY); LernaeanMarsh.clearForImmunity(target); }
    }
}
