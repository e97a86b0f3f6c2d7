/*
 * Defines the staff item in a divine and a non-divine form and routes its right-click
 * interactions. The non-divine properties use 99, matching ThyrsusRules.DURABILITY, and uncommon
 * rarity; the divine ones use epic rarity. Using it on a block goes to ThyrsusStone.tap on the
 * server. Using it in air or on an entity activates ThyrsusControl only for a divine staff, and
 * only when ThyrsusInput.accept admits an "area" input. The Forge handlers repeat this routing so
 * the staff acts even when the block or entity would otherwise take the click.
 */
package dev.belnerix.thyrsus;

import dev.belnerix.thyrsus.client.ThyrsusClient;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class ThyrsusItem extends Item {
    /**
     * Fixed at construction; selects the property set and whether the stack can take wear.
     */
    public final boolean divine;

    public ThyrsusItem(boolean divine) {
        super(divine
                ? new Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_()
                : new Properties().m_41503_(99).m_41497_(Rarity.UNCOMMON));
        this.divine = divine;
    }

    @Override
    public boolean isDamageable(ItemStack stack) {
        // Divine staffs never report as damageable whatever their properties; others defer to
        // Item.
        return !this.divine && super.isDamageable(stack);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Without a player there is nobody to pass to ThyrsusStone.tap.
        if (context.m_43723_() == null) {
            return InteractionResult.FAIL;
        }
        // An off-hand use fails whenever m_21205_() also holds a staff, so one click is not
        // handled by both hands.
        if (context.m_43724_() == InteractionHand.OFF_HAND
                && ThyrsusData.staff(context.m_43723_().m_21205_())) {
            return InteractionResult.FAIL;
        }
        // On the client, success is only predicted for the same block type that tap requires on
        // the server.
        if (context.m_43725_().f_46443_) {
            return context.m_43725_().m_8055_(context.m_8083_()).m_60713_(Blocks.f_50069_)
                    ? InteractionResult.SUCCESS : InteractionResult.FAIL;
        }
        // CONSUME only when tap returned a Receipt; a null from any failed check gives FAIL.
        return context.m_43723_() instanceof ServerPlayer player && ThyrsusStone.tap(
                player, context.m_43724_(), context.m_8083_()) != null
                ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // A non-divine staff has no use in air.
        if (!this.divine) {
            return InteractionResultHolder.m_19098_(stack);
        }
        if (player instanceof ServerPlayer serverPlayer
                && ThyrsusInput.accept(serverPlayer, hand, "area")) {
            ThyrsusControl.activate(serverPlayer);
        }
        // The result flag differs by level side.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(ThyrsusClient.extensions());
    }

    /**
     * LOWEST priority lets every other listener decide first. Block use is always denied so the
     * block's own interaction never runs. An item use already denied by another listener is
     * respected.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void block(PlayerInteractEvent.RightClickBlock event) {
        if (!ThyrsusData.staff(event.getItemStack())) {
            return;
        }
        event.setUseBlock(Event.Result.DENY);
        if (event.getUseItem() == Event.Result.DENY) {
            return;
        }
        event.setUseItem(Event.Result.ALLOW);
        // On the server the event is cancelled and its result mirrors whether the tap produced a
        // Receipt.
        if (event.getEntity() instanceof ServerPlayer player) {
            event.setCanceled(true);
            event.setCancellationResult(ThyrsusStone.tap(player, event.getHand(),
                    event.getPos()) != null ? InteractionResult.CONSUME : InteractionResult.FAIL);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void entity(PlayerInteractEvent.EntityInteract event) {
        interact(event, event.getTarget());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void specific(PlayerInteractEvent.EntityInteractSpecific event) {
        interact(event, event.getTarget());
    }

    /**
     * Any staff cancels the entity's own interaction, even a non-divine one. Only a divine staff
     * with an accepted "area" input activates control on the target.
     */
    private static void interact(PlayerInteractEvent event, Entity target) {
        if (!ThyrsusData.staff(event.getItemStack())) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(event.getLevel().f_46443_
                ? InteractionResult.SUCCESS : InteractionResult.CONSUME);
        if (event.getEntity() instanceof ServerPlayer player && ThyrsusData.divine(event.getItemStack())
                && ThyrsusInput.accept(player, event.getHand(), "area")) {
            ThyrsusControl.activate(player, target);
        }
    }
}
