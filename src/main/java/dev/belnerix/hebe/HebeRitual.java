/*
 * Runs one player's ascension ritual on the server. begin stores the armed stack, position,
 * gravity flag and health in the Ascension compound, then empties the slot. tick then raises Age
 * each server tick and moves the player only along Y by a scripted curve. At age RETURN the stack
 * comes back as a chalice, and at END finish restores gravity, teleports home and removes the
 * compound. Each stage pushes a State packet through HebeRitualNetwork.
 */
package dev.belnerix.hebe;

import dev.belnerix.ModItems;
import dev.belnerix.advancement.Milestones;
import dev.belnerix.castalia.AdventureProgress;
import dev.belnerix.coeus.CoeusHistory;
import dev.belnerix.combat.mixin.HebeRitualSaveInvoker;
import dev.belnerix.faith.FaithPatron;
import dev.belnerix.heracles.HealingRequests;
import dev.belnerix.protection.SharedGuard;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server side of Hebe's ascension ritual: escrows the armed item, drives the player's motion and delivers the chalice. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class HebeRitual {
    /**
     * KEY names the ritual compound inside HebeSystem data. PENDING holds a chalice that found no
     * free slot until deliverPending can place it.
     */
    public static final String KEY = "Ascension", PENDING = "AscensionDelivery";
    /**
     * Ages for chalice delivery and finish. They equal the last two REAL breakpoints in
     * HebeRitualTiming, where visual time reaches 160 and 172.
     */
    public static final int RETURN = 280, END = 292;
    /**
     * UUIDs of players currently inside finish, so a nested finish call for the same player
     * returns at once.
     */
    private static final Set<UUID> FINISHING = new HashSet<>();
    private HebeRitual() {}

    public static CompoundTag state(Player p) { return HebeSystem.data(p).m_128469_(KEY); }
    /**
     * Stays true after delivery, because deliver drops Escrow but sets Delivered. Only finish
     * removing the compound ends it.
     */
    public static boolean active(Player p) { var s = state(p); return s.m_128403_("Id") && (s.m_128425_("Escrow", CompoundTag.TAG_COMPOUND) || s.m_128471_("Delivered")); }
    public static int age(Player p) { return state(p).m_128451_("Age"); }
    public static String phase(int age) {
        // Age 150 maps to visual 60, so it is the first age of VOID_BLACKOUT. Age 280 maps to 160,
        // so ASCENSION_COMPLETE starts on the delivery tick.
        double t = HebeRitualTiming.visual(age); return t < 20 ? "CUP_ASCENDING" : t < 60 ? "NECTAR_CONVERGING" : t < 100 ? "VOID_BLACKOUT" : t < 120 ? "DIVINE_REVELATION" : t < 160 ? "CUP_RETURNING" : "ASCENSION_COMPLETE";
    }
    /** Scales the velocity at the current visual time by the visual time that passes during one real tick. */
    public static double velocity(int age, double initial) { return original(HebeRitualTiming.visual(age), initial) * (HebeRitualTiming.visual(age + 1) - HebeRitualTiming.visual(age)); }
    /**
     * Speed per visual tick: a smoothstep eases from initial to 15% of it over the first 20 visual
     * ticks. It holds that descent until 100, rises on a half sine peaking at 0.075 until 106,
     * then stays at zero.
     */
    private static double original(double t, double initial) {
        // At age 1 visual time runs from 0.667 to 1.333, so with InitialFall -0.15 the player
        // sinks about -0.15 × 0.997 × 0.667 ≈ 0.1 that tick.
        if (t < 20) { double u = Math.max(0, t / 20), s = u * u * (3 - 2 * u); return initial * (1 - 0.85 * s); }
        if (t < 100) return initial * 0.15; if (t < 106) return 0.075 * Math.sin((t - 100) * Math.PI / 6); return 0;
    }

    public static void begin(ServerPlayer p, int slot) {
        // Only one ritual at a time, and only from the slot HebeSystem reports as armed.
        if (active(p) || HebeSystem.armedSlot(p) != slot) return;
        var old = p.m_150109_().m_8020_(slot); var s = new CompoundTag();
        // The hotbar selection is kept so deliver can put the chalice back in hand.
        s.m_128362_("Id", UUID.randomUUID()); s.m_128365_("Escrow", old.m_41739_(new CompoundTag())); s.m_128405_("Slot", slot); s.m_128405_("Selected", p.m_150109_().f_35977_);
        s.m_128359_("Dimension", p.m_9236_().m_46472_().m_135782_().toString()); s.m_128379_("Gravity", p.m_20068_());
        // InitialFall clamps vertical speed to [-3, -0.15]: rising at 0.2 becomes -0.15 and
        // falling at -5 becomes -3, so the curve always starts downward.
        s.m_128347_("InitialFall", Math.max(-3.0, Math.min(-0.15, p.m_20184_().f_82480_))); s.m_128347_("X", p.m_20185_()); s.m_128347_("Y", p.m_20186_()); s.m_128347_("Z", p.m_20189_()); s.m_128350_("Health", p.m_21223_());
        HebeSystem.data(p).m_128365_(KEY, s); HebeSystem.data(p).m_128473_("hebe_ritual_token"); p.m_5810_(); p.m_6915_(); p.m_150109_().m_6836_(slot, ItemStack.f_41583_); p.m_20242_(true);
        // A recovery request covers the missing health, with setting full health as its action.
        p.m_20095_(); p.f_19789_ = 0; HealingRequests.recovery(p, Math.max(0F, p.m_21233_() - p.m_21223_()), "hebe_ascension", () -> p.m_21153_(p.m_21233_()));
        p.m_36324_().m_38705_(20); p.m_36324_().m_38717_(0); syncInventory(p); ((HebeRitualSaveInvoker) p.f_8924_.m_6846_()).hebe$save(p); HebeRitualNetwork.send(p);
    }

    public static void tick(ServerPlayer p) {
        // Pending chalices are retried every tick, even when no ritual is active.
        deliverPending(p); if (!active(p)) return;
        // Changing dimension ends the ritual early through recover, which still delivers the
        // chalice.
        var s = state(p); if (!s.m_128461_("Dimension").equals(p.m_9236_().m_46472_().m_135782_().toString())) { recover(p); return; }
        int t = s.m_128451_("Age") + 1; s.m_128405_("Age", t);
        // A non-finite Y, or one more than 240 below the world's minimum height, also ends it
        // before any movement is applied.
        if (!Double.isFinite(p.m_20186_()) || p.m_20186_() < p.m_9236_().m_141937_() - 240) { recover(p); return; }
        // Y is accumulated from the stored value rather than the live position, so only the
        // scripted curve moves the player.
        double y = s.m_128459_("Y") + velocity(t, s.m_128459_("InitialFall")); s.m_128347_("Y", y);
        // Motion and fall distance are reset each tick so nothing besides the curve alters the
        // path.
        p.m_20242_(true); p.f_19789_ = 0; p.m_20256_(Vec3.f_82478_); p.m_6034_(s.m_128459_("X"), y, s.m_128459_("Z")); p.f_19864_ = true; if (p.f_8906_ != null) p.f_8906_.m_9953_();
        // At zero health the death timer is reset and the stored health, at least 1, is passed to
        // SharedGuard.commit.
        if (p.m_21223_() <= 0) { p.f_20919_ = 0; SharedGuard.commit(p, Math.max(1F, s.m_128457_("Health"))); }
        // deliver is idempotent, so finish calling it again after RETURN hands out nothing more.
        if (t == RETURN) deliver(p); if (t >= END) { finish(p); return; }
        if (t % 5 == 0 || t == RETURN) HebeRitualNetwork.send(p);
    }

    /**
     * Builds a chalice carrying a copy of the escrowed tag minus the three ritual markers. An
     * empty escrow gives an empty stack.
     */
    private static ItemStack converted(CompoundTag s) {
        var old = ItemStack.m_41712_(s.m_128469_("Escrow")); if (old.m_41619_()) return ItemStack.f_41583_;
        var out = new ItemStack(ModItems.HEBE_CHALICE.get()); if (old.m_41782_()) { out.m_41751_(old.m_41783_().m_6426_()); for (var k : List.of("hebe_ascension_armed","hebe_ritual_token","hebe_ritual_owner")) out.m_41783_().m_128473_(k); }
        return out;
    }
    private static void deliver(ServerPlayer p) {
        // Delivered guards against a second chalice from the RETURN tick and finish.
        var s = state(p); if (s.m_128471_("Delivered")) return; var item = converted(s); if (item.m_41619_()) return;
        // Falls back to a free slot when the stored slot is out of range or now occupied. A
        // negative result means none.
        int slot = s.m_128451_("Slot"); if (slot < 0 || slot >= p.m_150109_().m_6643_() || !p.m_150109_().m_8020_(slot).m_41619_()) slot = p.m_150109_().m_36062_();
        // With no free slot the chalice is parked under PENDING.
        if (slot >= 0) {
            p.m_150109_().m_6836_(slot, item);
            // A hotbar slot is selected directly. Any other slot except the offhand is swapped
            // into the remembered hotbar slot: if slot 3 is taken and 15 is free, the chalice goes
            // to 15 and then trades places with selected slot 2.
            if (slot < 9) p.m_150109_().f_35977_ = slot;
            else if (slot != Inventory.SLOT_OFFHAND) { int h = s.m_128451_("Selected"); if (h >= 0 && h < 9) { var held = p.m_150109_().m_8020_(h); p.m_150109_().m_6836_(h, item); p.m_150109_().m_6836_(slot, held); p.m_150109_().f_35977_ = h; } }
        } else HebeSystem.data(p).m_128365_(PENDING, item.m_41739_(new CompoundTag()));
        // History, the milestone and patron progress are recorded whether the chalice was placed
        // or parked.
        CoeusHistory.acquired(p, item, "hebe_ascension", s.m_128342_("Id")); s.m_128379_("Delivered", true); Milestones.record(p, "ascension"); s.m_128473_("Escrow"); AdventureProgress.awakened(p, FaithPatron.HEBE); syncInventory(p); ((HebeRitualSaveInvoker) p.f_8924_.m_6846_()).hebe$save(p);
    }
    /**
     * PENDING stays until a free slot exists, then is placed and removed.
     */
    public static void deliverPending(ServerPlayer p) { var root = HebeSystem.data(p); if (!root.m_128425_(PENDING, CompoundTag.TAG_COMPOUND)) return; int slot = p.m_150109_().m_36062_(); if (slot < 0) return; var item = ItemStack.m_41712_(root.m_128469_(PENDING)); if (!item.m_41619_()) p.m_150109_().m_6836_(slot, item); root.m_128473_(PENDING); syncInventory(p); ((HebeRitualSaveInvoker) p.f_8924_.m_6846_()).hebe$save(p); }
    /**
     * With no active ritual this only retries a pending chalice.
     */
    public static void recover(ServerPlayer p) { if (active(p)) finish(p); else deliverPending(p); }
    /**
     * deliver runs first so an early end still returns the item, and Gravity is read before the
     * compound is removed. The closing send carries active false because KEY is gone.
     */
    private static void finish(ServerPlayer p) { if (!active(p) || !FINISHING.add(p.m_20148_())) return; try { var s = state(p); deliver(p); boolean grav = s.m_128471_("Gravity"); HebeSystem.teleportHome(p); if (p.f_8906_ != null) p.f_8906_.m_9953_(); p.m_20242_(grav); p.m_20256_(Vec3.f_82478_); p.f_19789_ = 0; p.m_20095_(); p.m_21153_(p.m_21233_()); p.m_36324_().m_38705_(20); p.m_36324_().m_38717_(0); p.f_19802_ = 40; HebeSystem.data(p).m_128473_(KEY); HebeSystem.data(p).m_128473_("ascension_ticks"); HebeRitualNetwork.send(p); HebeNetwork.sync(p); ((HebeRitualSaveInvoker) p.f_8924_.m_6846_()).hebe$save(p); } finally { FINISHING.remove(p.m_20148_()); } }

    /**
     * Marks the inventory changed, broadcasts menu changes and resends the selected hotbar slot.
     */
    public static void syncInventory(ServerPlayer p) { p.m_150109_().m_6596_(); p.f_36095_.m_38946_(); if (p.f_8906_ != null) p.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(p.m_150109_().f_35977_)); }
    /**
     * A player who starts watching someone mid-ritual receives that ritual's State directly.
     */
    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking e) { if (e.getEntity() instanceof ServerPlayer watcher && e.getTarget() instanceof ServerPlayer p && active(p)) HebeRitualNetwork.to(watcher, p); }
}
