/*
 * Records, once per player, that the player has come to hold a shattered-self oracle fragment. It
 * also sends right-clicks on the columns above rite pillars to the rite controller, and blocks
 * world changes inside any rite site where a challenge is running. Four handlers can detect the
 * fragment: a right-click on a block with it, closing a container, sneak-using it, and a periodic
 * inventory scan. All of them call found, which does nothing after the first time because it sets
 * a per-player OracleAcquired flag. Every protection handler uses protectedAt, which checks each
 * stored site's dimension and bounds.
 */
package dev.belnerix.mirror.rite;

import dev.belnerix.oracle.OracleEntries;
import dev.belnerix.oracle.OracleEntry;
import dev.belnerix.oracle.OracleProgression;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class RiteInteractions {
    /**
     * Sets OracleAcquired before touching oracle progression, so any later call stops at the first
     * check. It then marks the shattered-self story receipt as granted and found. The receipt and
     * story compounds are put back into their parents because the compound lookups can return new,
     * unattached tags. Finally it marks the rite data dirty so the flag is saved.
     */
    public static void found(ServerPlayer player) {
        RiteData data = RiteData.get(player.f_8924_);
        CompoundTag state = data.player(player.m_20148_());
        if (state.m_128471_("OracleAcquired")) {
            return;
        }
        state.m_128379_("OracleAcquired", true);
        CompoundTag root = OracleProgression.state(player);
        CompoundTag stories = root.m_128469_("story_grants");
        CompoundTag receipt = stories.m_128469_(OracleEntries.SHATTERED_SELF.toString());
        receipt.m_128379_("granted", true);
        receipt.m_128379_("found", true);
        stories.m_128365_(OracleEntries.SHATTERED_SELF.toString(), receipt);
        root.m_128365_("story_grants", stories);
        data.m_77762_();
    }

    /**
     * Stacks with no oracle entry give false, as do entries for any other oracle id.
     */
    private static boolean fragment(ItemStack stack) {
        OracleEntry entry = OracleEntries.get(stack);
        return entry != null && entry.oracleId().equals(OracleEntries.SHATTERED_SELF);
    }

    @SubscribeEvent
    public static void heldPage(PlayerInteractEvent.RightClickBlock event) {
        // Runs for either hand and never cancels the event, so the click still proceeds as usual.
        if (event.getEntity() instanceof ServerPlayer player && fragment(event.getItemStack())) {
            found(player);
        }
    }

    @SubscribeEvent
    public static void containerClosed(PlayerContainerEvent.Close event) {
        // Looks only at the main inventory item list.
        if (event.getEntity() instanceof ServerPlayer player
                && player.m_150109_().f_35974_.stream().anyMatch(RiteInteractions::fragment)) {
            found(player);
        }
    }

    // A site is protected only while a challenge is running in it.
    private static boolean protectedAt(ServerLevel level, BlockPos pos) {
        // Matching the dimension keeps a site in another dimension from protecting the same
        // coordinates here.
        for (RiteSite site : RiteData.get(level.m_7654_()).sites.values()) {
            if (site.challenger != null && site.dimension.equals(level.m_46472_()) && site.inBounds(pos)) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void pillar(PlayerInteractEvent.RightClickBlock event) {
        // Only the main-hand pass is handled, so one click cannot trigger a pillar twice.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        for (RiteSite site : RiteData.get(player.f_8924_).sites.values()) {
            if (!site.dimension.equals(player.m_9236_().m_46472_())) {
                continue;
            }
            // The loop index 0 to 3 is passed on as the pillar number, in the order of
            // RiteSite.PILLARS.
            for (int i = 0; i < 4; i++) {
                BlockPos base = site.world(RiteSite.PILLARS[i]);
                // Clicks on the column above a pillar base count as clicks on the pillar.
                if (event.getPos().m_123341_() == base.m_123341_() && event.getPos().m_123343_() == base.m_123343_()
                        && event.getPos().m_123342_() > base.m_123342_()
                        && event.getPos().m_123342_() <= base.m_123342_() + 4
                        && player.m_284548_().m_7702_(base) instanceof RiteBlockEntity be) {
                    // Example: for a base at y=64, clicks at y 65 through 68 count, but a click on
                    // the base itself does not. Cancelling with SUCCESS stops the normal block and
                    // item use. HIGH priority makes this run before normal-priority handlers such
                    // as heldPage.
                    RiteController.interact(player, be, RiteBlock.Kind.PILLAR, i);
                    event.setCanceled(true);
                    event.setCancellationResult(InteractionResult.SUCCESS);
                    return;
                }
            }
        }
    }

    @SubscribeEvent
    public static void echo(PlayerInteractEvent.RightClickItem event) {
        // Only sneak-use is handled; a plain use is left to the item.
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.m_6144_()) {
            return;
        }
        OracleEntry entry = OracleEntries.get(event.getItemStack());
        if (entry == null || !entry.oracleId().equals(OracleEntries.SHATTERED_SELF)) {
            return;
        }
        // found runs before the locator, so the fragment is recorded even when begin returns early
        // because of the dimension, an ongoing search or the cooldown.
        found(player);
        RiteLocator.begin(player);
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    @SubscribeEvent
    public static void acquired(TickEvent.PlayerTickEvent event) {
        // Runs in the end phase and only when the player's tick count is a multiple of 40, for
        // example at 0, 40 and 80.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.f_19797_ % 40 != 0) {
            return;
        }
        RiteData data = RiteData.get(player.f_8924_);
        CompoundTag state = data.player(player.m_20148_());
        // Checking the flag first means the inventory is no longer scanned once the fragment has
        // been recorded.
        if (state.m_128471_("OracleAcquired")) {
            return;
        }
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (fragment(stack)) {
                found(player);
                break;
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void breaking(BlockEvent.BreakEvent event) {
        // HIGHEST priority lets later handlers see the break as already cancelled.
        if (event.getLevel() instanceof ServerLevel level && protectedAt(level, event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void placing(BlockEvent.EntityPlaceEvent event) {
        if (event.getLevel() instanceof ServerLevel level && protectedAt(level, event.getPos())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void explode(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Protected positions are removed from the blast list rather than cancelling the
            // explosion, so entities and unprotected blocks are still affected.
            event.getAffectedBlocks().removeIf(pos -> protectedAt(level, pos));
        }
    }

    @SubscribeEvent
    public static void bucket(FillBucketEvent event) {
        // Only buckets aimed at a block are checked, using the hit block's position in the
        // player's level.
        if (event.getEntity() instanceof ServerPlayer player
                && event.getTarget() instanceof BlockHitResult hit
                && protectedAt(player.m_284548_(), hit.m_82425_())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void grief(EntityMobGriefingEvent event) {
        // Tests where the mob stands, not the block it would change.
        if (event.getEntity().m_9236_() instanceof ServerLevel level
                && protectedAt(level, event.getEntity().m_20183_())) {
            // DENY overrides the mob-griefing game rule for this entity.
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void piston(PistonEvent.Pre event) {
        // Tests the piston's own position and the position 12 blocks along its facing direction.
        if (event.getLevel() instanceof ServerLevel level
                && (protectedAt(level, event.getPos())
                || protectedAt(level, event.getPos().m_5484_(event.getDirection(), 12)))) {
            event.setCanceled(true);
        }
    }

    private RiteInteractions() {
    }
}
