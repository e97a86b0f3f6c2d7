/*
 * Turns items thrown into a spring's water into offerings. A toss handler tags each qualifying
 * thrown item with the thrower's UUID, and tick(), called for item entities, re-checks the item
 * and player before accept() consumes it. Two item kinds go to SpringKnowledge; the third opens
 * one pending reading per player in CastalianSpringData. The reading is resent every 100 ticks
 * until the client acknowledges its token.
 */
package dev.belnerix.castalia;

import dev.belnerix.ModItems;
import dev.belnerix.castalia.knowledge.SpringKnowledge;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class CastalianSpringOfferingHandler {
    public static final String THROW = "belnerix:castalia_throw";
    public static final String USED = "belnerix:castalia_used";

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void toss(ItemTossEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && player.m_6084_() && !player.m_5833_()
                && !(player instanceof FakePlayer) && offering(event.getEntity())) {
            event.getEntity().getPersistentData().m_128362_(THROW, player.m_20148_());
        }
    }
    private static boolean offering(ItemEntity item) { return item.m_32055_().m_150930_(Items.f_42616_) || item.m_32055_().m_150930_(Items.f_151049_) || item.m_32055_().m_150930_(ModItems.APOLLO_SOLAR_LAUREL.get()); }
    /**
     * The THROW UUID or the USED flag marks an item that should not merge, so the offering stays
     * tied to its thrower.
     */
    public static boolean protectedFromMerge(ItemEntity item) { return item.getPersistentData().m_128403_(THROW) || item.getPersistentData().m_128471_(USED); }

    public static void tick(ItemEntity item) {
        // Checks run only every 4 ticks, and only for tagged, unused offerings that are in water.
        if (!(item.m_9236_() instanceof ServerLevel level) || item.f_19797_ % 4 != 0 || !item.m_6084_()
                || !offering(item) || !item.getPersistentData().m_128403_(THROW)
                || item.getPersistentData().m_128471_(USED) || !item.m_20069_()) return;
        // The laurel is only checked once per second.
        if (item.m_32055_().m_150930_(ModItems.APOLLO_SOLAR_LAUREL.get()) && item.f_19797_ % 20 != 0) return;
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(item.getPersistentData().m_128342_(THROW));
        // The thrower must still be online, in the same level, alive, not spectating, and within
        // the 24*24 squared-distance bound.
        if (player == null || player.m_284548_() != level || !player.m_6084_() || player.m_5833_()
                || player.m_20280_(item) > 24 * 24) return;
        accept(item, player);
    }

    public static boolean accept(ItemEntity item, ServerPlayer player) {
        // Re-checks every condition from toss and tick because accept is public and can be called
        // directly; it also requires water at the item's block.
        if (!(item.m_9236_() instanceof ServerLevel level) || item.m_213877_() || item.m_32055_().m_41619_()
                || !offering(item) || !item.getPersistentData().m_128403_(THROW)
                || !player.m_20148_().equals(item.getPersistentData().m_128342_(THROW)) || item.getPersistentData().m_128471_(USED)
                || player.m_284548_() != level || !player.m_6084_() || player.m_5833_()
                || player instanceof FakePlayer || player.m_20280_(item) > 24 * 24
                || !level.m_6425_(item.m_20183_()).m_205070_(FluidTags.f_13131_)) return false;
        // The item counts only when its position falls in a registered spring's water; otherwise
        // nothing changes.
        CastalianSpringData.Spring spring = CastalianSpringStructureManager.get(level).atWater(item.m_20182_());
        if (spring == null) return false;
        if (item.m_32055_().m_150930_(ModItems.APOLLO_SOLAR_LAUREL.get()))
            return SpringKnowledge.acceptLaurel(item, player, spring);
        if (item.m_32055_().m_150930_(Items.f_151049_))
            return SpringKnowledge.accept(item, player, spring);
        CastalianSpringData ledger = CastalianSpringData.get(level.m_7654_().m_129783_());
        // A player may have only one pending reading; a second offering is refused until the first
        // is acknowledged.
        if (ledger.readings.containsKey(player.m_20148_())) return false;
        CompoundTag snapshot = AdventureProgress.snapshot(player);
        CompoundTag reading = CastalianSpringNetwork.visual(level, spring.anchor, spring.rotation);
        reading.m_128362_("owner", player.m_20148_());
        // A fresh random token ties the later Ack to this reading only.
        reading.m_128362_("token", UUID.randomUUID());
        reading.m_128365_("snapshot", snapshot);
        ledger.readings.put(player.m_20148_(), reading);
        ledger.m_77762_();
        // Marks the entity used before shrinking, so a leftover stack on the same entity keeps
        // USED and is skipped by tick.
        item.getPersistentData().m_128379_(USED, true);
        // Takes one item off a copy of the stack; a stack of 1 removes the entity, and a larger
        // stack is replaced with the remainder.
        ItemStack remainder = item.m_32055_().m_41777_(); remainder.m_41774_(1);
        if (remainder.m_41619_()) item.m_146870_(); else item.m_32045_(remainder);
        CompoundTag visual = CastalianSpringNetwork.visual(level, spring.anchor, spring.rotation);
        CastalianSpringNetwork.near(level, CastalianSpringDetector.center(spring.anchor, spring.rotation), CastalianSpringNetwork.OFFER, visual);
        CastalianSpringNetwork.send(player, CastalianSpringNetwork.READ, reading.m_6426_());
        level.m_5594_(null, spring.anchor, SoundEvents.f_144243_, SoundSource.BLOCKS, .7f, .8f);
        return true;
    }

    /**
     * The token always goes to SpringKnowledge first; the pending reading is cleared only when the
     * token matches, so a stale Ack leaves it pending.
     */
    public static void acknowledge(ServerPlayer player, UUID token) {
        SpringKnowledge.acknowledge(player, token);
        CastalianSpringData ledger = CastalianSpringData.get(player.m_20194_().m_129783_());
        CompoundTag reading = ledger.readings.get(player.m_20148_());
        if (reading != null && reading.m_128342_("token").equals(token)) { ledger.readings.remove(player.m_20148_()); ledger.m_77762_(); }
    }

    @SubscribeEvent
    public static void pending(TickEvent.PlayerTickEvent event) {
        // Runs once per 100 ticks of each server player, at the end phase.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.f_19797_ % 100 != 0) return;
        CompoundTag reading = CastalianSpringData.get(player.m_20194_().m_129783_()).readings.get(player.m_20148_());
        if (reading != null) {
            CompoundTag sync = reading.m_6426_();
            // The resume flag lets the client tell a resent reading from a new one.
            sync.m_128379_("resume", true);
            CastalianSpringNetwork.send(player, CastalianSpringNetwork.READ, sync);
        }
    }
    private CastalianSpringOfferingHandler() {}
}
