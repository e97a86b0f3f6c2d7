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
     * RETURN and END repeat the constants in HebeRitualTiming and must stay equal to them. The
     * chalice is delivered at real tick 280 and the ritual finishes at 292.
     */
    public static final String KEY = "Ascension", PENDING = "AscensionDelivery";
    public static final int RETURN = 280, END = 292;
    /**
     * Keeps finish from running a second time for a player while an earlier call for that player
     * is still on the stack.
     */
    private static final Set<UUID> FINISHING = new HashSet<>();
    private HebeRitual() {}

    public static CompoundTag state(Player p) { return HebeSystem.data(p).getCompound(KEY); }
    /**
     * Delivery removes Escrow, so the Delivered flag keeps the ritual active until finish removes
     * the whole tag.
     */
    public static boolean active(Player p) { var s = state(p); return s.hasUUID("Id") && (s.contains("Escrow", CompoundTag.TAG_COMPOUND) || s.getBoolean("Delivered")); }
    public static int age(Player p) { return state(p).getInt("Age"); }
    public static String phase(int age) {
        double t = HebeRitualTiming.visual(age); return t < 20 ? "CUP_ASCENDING" : t < 60 ? "NECTAR_CONVERGING" : t < 100 ? "VOID_BLACKOUT" : t < 120 ? "DIVINE_REVELATION" : t < 160 ? "CUP_RETURNING" : "ASCENSION_COMPLETE";
    }
    /** Scales the velocity at the current visual time by the visual time that passes during one real tick. */
    public static double velocity(int age, double initial) { return original(HebeRitualTiming.visual(age), initial) * (HebeRitualTiming.visual(age + 1) - HebeRitualTiming.visual(age)); }
    /**
     * Before visual 20 a smoothstep eases the fall from initial to 0.15×initial. At t=10, u=0.5
     * and s=0.5, giving 0.575×initial. From visual 100 to 106 a small sine lift peaks at 0.075 at
     * t=103. After that the player does not move.
     */
    private static double original(double t, double initial) {
        if (t < 20) { double u = Math.max(0, t / 20), s = u * u * (3 - 2 * u); return initial * (1 - 0.85 * s); }
        if (t < 100) return initial * 0.15; if (t < 106) return 0.075 * Math.sin((t - 100) * Math.PI / 6); return 0;
    }

    public static void begin(ServerPlayer p, int slot) {
        // A ritual starts only when none is running and the slot given is the armed slot.
        if (active(p) || HebeSystem.armedSlot(p) != slot) return;
        var old = p.getInventory().getItem(slot); var s = new CompoundTag();
        s.putUUID("Id", UUID.randomUUID()); s.put("Escrow", old.save(new CompoundTag())); s.putInt("Slot", slot); s.putInt("Selected", p.getInventory().selected);
        s.putString("Dimension", p.level().dimension().location().toString()); s.putBoolean("Gravity", p.isNoGravity());
        // The fall is clamped to between -3 and -0.15, so it is always downward. A rising player
        // gets -0.15.
        s.putDouble("InitialFall", Math.max(-3.0, Math.min(-0.15, p.getDeltaMovement().y))); s.putDouble("X", p.getX()); s.putDouble("Y", p.getY()); s.putDouble("Z", p.getZ()); s.putFloat("Health", p.getHealth());
        // The escrow is stored before the slot is emptied. The player save at the end writes both
        // changes to disk together.
        HebeSystem.data(p).put(KEY, s); HebeSystem.data(p).remove("hebe_ritual_token"); p.stopUsingItem(); p.closeContainer(); p.getInventory().setItem(slot, ItemStack.EMPTY); p.setNoGravity(true);
        p.clearFire(); p.fallDistance = 0; HealingRequests.recovery(p, Math.max(0F, p.getMaxHealth() - p.getHealth()), "hebe_ascension", () -> p.setHealth(p.getMaxHealth()));
        p.getFoodData().setFoodLevel(20); p.getFoodData().setSaturation(0); syncInventory(p); ((HebeRitualSaveInvoker) p.server.getPlayerList()).hebe$save(p); HebeRitualNetwork.send(p);
    }

    public static void tick(ServerPlayer p) {
        deliverPending(p); if (!active(p)) return;
        var s = state(p); if (!s.getString("Dimension").equals(p.level().dimension().location().toString())) { recover(p); return; }
        // Age is raised before use, so the first tick runs as age 1.
        int t = s.getInt("Age") + 1; s.putInt("Age", t);
        if (!Double.isFinite(p.getY()) || p.getY() < p.level().getMinBuildHeight() - 240) { recover(p); return; }
        double y = s.getDouble("Y") + velocity(t, s.getDouble("InitialFall")); s.putDouble("Y", y);
        // Motion is zeroed and the position is rewritten every tick, so only the stored X/Z and
        // the integrated Y move the player.
        p.setNoGravity(true); p.fallDistance = 0; p.setDeltaMovement(Vec3.ZERO); p.setPos(s.getDouble("X"), y, s.getDouble("Z")); p.hurtMarked = true; if (p.connection != null) p.connection.resetPosition();
        // Lethal damage during the ritual is undone by restoring the health from the start, never
        // less than 1.
        if (p.getHealth() <= 0) { p.deathTime = 0; SharedGuard.commit(p, Math.max(1F, s.getFloat("Health"))); }
        // Delivery happens at RETURN. finish also calls deliver, so a ritual that ends early still
        // hands over the chalice.
        if (t == RETURN) deliver(p); if (t >= END) { finish(p); return; }
        if (t % 5 == 0 || t == RETURN) HebeRitualNetwork.send(p);
    }

    private static ItemStack converted(CompoundTag s) {
        var old = ItemStack.of(s.getCompound("Escrow")); if (old.isEmpty()) return ItemStack.EMPTY;
        // The chalice keeps the escrowed item's tag, minus the ritual markers.
        var out = new ItemStack(ModItems.HEBE_CHALICE.get()); if (old.hasTag()) { out.setTag(old.getTag().copy()); for (var k : List.of("hebe_ascension_armed","hebe_ritual_token","hebe_ritual_owner")) out.getTag().remove(k); }
        return out;
    }
    private static void deliver(ServerPlayer p) {
        var s = state(p); if (s.getBoolean("Delivered")) return; var item = converted(s); if (item.isEmpty()) return;
        // The original slot is reused only while it is in range and empty. Otherwise the first
        // free slot is taken, which is -1 when the inventory is full.
        int slot = s.getInt("Slot"); if (slot < 0 || slot >= p.getInventory().getContainerSize() || !p.getInventory().getItem(slot).isEmpty()) slot = p.getInventory().getFreeSlot();
        if (slot >= 0) {
            p.getInventory().setItem(slot, item);
            // A chalice placed outside the hotbar is swapped into the hotbar slot that was
            // selected at the start.
            if (slot < 9) p.getInventory().selected = slot;
            else if (slot != Inventory.SLOT_OFFHAND) { int h = s.getInt("Selected"); if (h >= 0 && h < 9) { var held = p.getInventory().getItem(h); p.getInventory().setItem(h, item); p.getInventory().setItem(slot, held); p.getInventory().selected = h; } }
        } else HebeSystem.data(p).put(PENDING, item.save(new CompoundTag()));
        CoeusHistory.acquired(p, item, "hebe_ascension", s.getUUID("Id")); s.putBoolean("Delivered", true); Milestones.record(p, "ascension"); s.remove("Escrow"); AdventureProgress.awakened(p, FaithPatron.HEBE); syncInventory(p); ((HebeRitualSaveInvoker) p.server.getPlayerList()).hebe$save(p);
    }
    /**
     * A full inventory leaves PENDING in place for a later try. An empty stored stack is simply
     * dropped.
     */
    public static void deliverPending(ServerPlayer p) { var root = HebeSystem.data(p); if (!root.contains(PENDING, CompoundTag.TAG_COMPOUND)) return; int slot = p.getInventory().getFreeSlot(); if (slot < 0) return; var item = ItemStack.of(root.getCompound(PENDING)); if (!item.isEmpty()) p.getInventory().setItem(slot, item); root.remove(PENDING); syncInventory(p); ((HebeRitualSaveInvoker) p.server.getPlayerList()).hebe$save(p); }
    public static void recover(ServerPlayer p) { if (active(p)) finish(p); else deliverPending(p); }
    private static void finish(ServerPlayer p) { if (!active(p) || !FINISHING.add(p.getUUID())) return; try { var s = state(p); deliver(p); boolean grav = s.getBoolean("Gravity"); HebeSystem.teleportHome(p); if (p.connection != null) p.connection.resetPosition(); p.setNoGravity(grav); p.setDeltaMovement(Vec3.ZERO); p.fallDistance = 0; p.clearFire(); p.setHealth(p.getMaxHealth()); p.getFoodData().setFoodLevel(20); p.getFoodData().setSaturation(0); p.invulnerableTime = 40; HebeSystem.data(p).remove(KEY); HebeSystem.data(p).remove("ascension_ticks"); HebeRitualNetwork.send(p); HebeNetwork.sync(p); ((HebeRitualSaveInvoker) p.server.getPlayerList()).hebe$save(p); } finally { FINISHING.remove(p.getUUID()); } }

    /**
     * The selected-slot packet keeps the client hotbar in line with any slot change made by
     * deliver.
     */
    public static void syncInventory(ServerPlayer p) { p.getInventory().setChanged(); p.inventoryMenu.broadcastChanges(); if (p.connection != null) p.connection.send(new ClientboundSetCarriedItemPacket(p.getInventory().selected)); }
    /**
     * Players who start watching mid-ritual get the current state at once.
     */
    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking e) { if (e.getEntity() instanceof ServerPlayer watcher && e.getTarget() instanceof ServerPlayer p && active(p)) HebeRitualNetwork.to(watcher, p); }
}
