/*
 * Feeds the per-player health history kept in CoeusHistoryData from game events. Crafting and the
 * login migration go through acquired, forge results go through forged, and reward drops use a
 * two-step handshake of rewardDrop followed by picked. Every path first checks survival and
 * reduces the item to a kind string, where an empty kind means the item does not count. Receipt
 * ids decide deduplication, so a path that reuses a stable id is counted only once however often
 * it runs; the migration tokens and the ids built by receipt are such ids.
 */
package dev.belnerix.coeus;

import dev.belnerix.brazen.BrazenModule;
import dev.belnerix.brazen.CoreData;
import dev.belnerix.mirror.MirrorModule;
import dev.belnerix.mirror.rite.RiteData;
import dev.belnerix.orpheus.OrpheusModule;
import dev.belnerix.orpheus.OrpheusWorldData;
import dev.belnerix.titan.TitanForgeLevel;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Records the legal acquisitions of survival players that feed Coeus' health history.
 */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class CoeusHistory {
    /**
     * Item tag whose members can enter the history; kind rejects anything outside it.
     */
    public static final TagKey<Item> WHITELIST = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("belnerix", "coeus_legal_history"));

    /**
     * Gate for every recording path: it rejects null players and FakePlayer instances and requires
     * several further checks on the player and its server, so a failed check drops the event
     * unrecorded.
     */
    public static boolean survival(ServerPlayer player) {
        return player != null && player.m_6084_() && !player.m_7500_() && !player.m_5833_()
                && !(player instanceof FakePlayer) && player.f_8924_.m_18695_();
    }

    /** Returns the item id carrying incorruptible health. Ordinary core derivatives intentionally do not. */
    public static String kind(ItemStack stack) {
        // An empty string is the "does not count" signal: acquired and expectDrop stop on it, and
        // record leaves the acquired set unchanged for it.
        if (stack.m_41619_() || !stack.m_204117_(WHITELIST)) return "";
        // A Brazen core counts only at core level 1; a tagged core at any other level still
        // returns empty.
        if (stack.m_150930_(BrazenModule.CORE.get()) && CoreData.level(stack) != 1) return "";
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return id == null ? "" : id.toString();
    }

    /**
     * Builds a name-based UUID from the three parts, so the same source, player and transaction
     * always give the same id and record counts it once; changing any part, such as the
     * transaction, gives a new receipt.
     */
    public static UUID receipt(String source, UUID player, String transaction) {
        return UUID.nameUUIDFromBytes(("belnerix/history/" + source + "/" + player + "/" + transaction).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The receipt carries zero ordinary and titan counts, so it only grows the set of distinct
     * item kinds.
     */
    public static void acquired(ServerPlayer player, ItemStack stack, String source, UUID transaction) {
        if (!survival(player)) return;
        String kind = kind(stack);
        if (kind.isEmpty()) return;
        CoeusHistoryData.get(player.f_8924_).record(player.m_20148_(),
                new CoeusHistoryData.Receipt(transaction, source, kind, 0, 0, player.f_8924_.m_129783_().m_46467_()));
    }

    /**
     * Each call records exactly one unit, either titan or ordinary. Example: Titan level 2 before
     * and 3 after gives titan 1 and ordinary 0; equal levels give ordinary 1. The kind is not
     * checked for emptiness here, so an untagged result still counts, with only its item left
     * empty.
     */
    public static void forged(ServerPlayer player, ItemStack before, ItemStack after, String recipe, UUID transaction) {
        if (!survival(player) || after.m_41619_()) return;
        int beforeTitan = TitanForgeLevel.level(before), afterTitan = TitanForgeLevel.level(after);
        int titan = afterTitan > beforeTitan ? 1 : 0;
        // A result that raises the Titan level counts as Titan, otherwise as ordinary equipment.
        CoeusHistoryData.get(player.f_8924_).record(player.m_20148_(),
                new CoeusHistoryData.Receipt(transaction, "forge/" + recipe, kind(after), titan == 0 ? 1 : 0, titan,
                        player.f_8924_.m_129783_().m_46467_()));
    }

    /** Registers a reward entity; pickup by the same player completes the acquisition. */
    public static void rewardDrop(ItemEntity drop, ServerPlayer player, String source) {
        // The drop is keyed by its entity UUID, and a drop whose item does not count is never
        // registered.
        if (drop == null || !survival(player)) return;
        CoeusHistoryData.get(player.f_8924_).expectDrop(drop.m_20148_(), player.m_20148_(), kind(drop.m_32055_()), source);
    }

    @SubscribeEvent
    public static void picked(PlayerEvent.ItemPickupEvent event) {
        // The pickup is matched by the picked entity's UUID; CoeusHistoryData records it only when
        // both the player and the item kind equal those registered by rewardDrop.
        if (!(event.getEntity() instanceof ServerPlayer player) || !survival(player)) return;
        CoeusHistoryData.get(player.f_8924_).pickedUp(event.getOriginalEntity().m_20148_(), player.m_20148_(), kind(event.getStack()),
                player.f_8924_.m_129783_().m_46467_());
    }

    @SubscribeEvent
    public static void crafted(PlayerEvent.ItemCraftedEvent event) {
        // Every craft gets a fresh random receipt id, so each one is stored, but with zero counts
        // it adds a kind to the distinct set only the first time.
        if (event.getEntity() instanceof ServerPlayer player) acquired(player, event.getCrafting(), "crafting", UUID.randomUUID());
    }

    @SubscribeEvent
    public static void migrate(PlayerEvent.PlayerLoggedInEvent event) {
        // On each login, rewards already granted by the mirror rite and the Orpheus passage are
        // copied into the history. Their stored tokens serve as receipt ids, so repeated logins
        // record each reward only once.
        if (!(event.getEntity() instanceof ServerPlayer player) || !survival(player)) return;
        CompoundTag mirror = RiteData.get(player.f_8924_).players.get(player.m_20148_());
        if (mirror != null && mirror.m_128471_("Rewarded") && mirror.m_128403_("RewardToken"))
            acquired(player, new ItemStack((ItemLike) MirrorModule.MIRROR.get()), "mirror_rite", mirror.m_128342_("RewardToken"));

        CompoundTag lyre = OrpheusWorldData.get(player.f_8924_).players.get(player.m_20148_());
        if (lyre != null && "awarded".equals(lyre.m_128461_("reward")) && lyre.m_128403_("transaction"))
            acquired(player, new ItemStack((ItemLike) OrpheusModule.LYRE.get()), "orpheus_passage", lyre.m_128342_("transaction"));
    }

    private CoeusHistory() {}
}
