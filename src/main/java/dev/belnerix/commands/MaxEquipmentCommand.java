/*
 * Adds a max subcommand that brings the stack from m_21205_() to its strongest form. maximize
 * tries, in order, the seeker crown, which is maxed through the player's saved CrownData instead
 * of the stack, and a cornucopia horn, upgraded step by step. Failing those, it applies one of the
 * Hermes, thyrsus or false-item conversions, a brazen core level raise, and titan forge level 2.
 * Each successful path ends in sync.
 */
package dev.belnerix.commands;

import dev.belnerix.ModItems;
import dev.belnerix.brazen.BrazenModule;
import dev.belnerix.brazen.CoreData;
import dev.belnerix.brazen.CoreInventory;
import dev.belnerix.combat.SpearCombatEvents;
import dev.belnerix.compat.BetterCombatCompat;
import dev.belnerix.cornucopia.CornucopiaData;
import dev.belnerix.crown.CrownData;
import dev.belnerix.crown.CrownState;
import dev.belnerix.hermes.HermesForge;
import dev.belnerix.thyrsus.ThyrsusData;
import dev.belnerix.titan.TitanForgeLevel;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class MaxEquipmentCommand {
    /**
     * Registered under the same root literal as the other commands; the dispatcher merges it with
     * any existing belnerix node instead of replacing it.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // No PUBLIC entry is or starts with "max", so outside development mode filter drops this
        // branch and this call registers nothing.
        CommandPolicy.register(event, Commands.m_82127_("belnerix")
                .then(Commands.m_82127_("max").requires(source -> source.m_6761_(2))
                        .executes(context -> {
                            ServerPlayer player = context.getSource().m_81375_();
                            if (!maximize(player)) {
                                context.getSource().m_81352_(Component.m_237115_("command.belnerix.max.unsupported"));
                                return 0;
                            }
                            // The name is read from m_21205_() after maximize placed the new
                            // stack, so it shows the upgraded item.
                            context.getSource().m_288197_(() -> Component.m_237110_("command.belnerix.max.done",
                                    player.m_21205_().m_41786_()), false);
                            return 1;
                        })));
    }

    public static boolean maximize(ServerPlayer player) {
        var input = player.m_21205_();
        if (input.m_41619_() || input.m_41613_() != 1) return false;
        if (input.m_150930_(ModItems.SEEKER_CROWN.get())) {
            // The crown path writes health 100.0, luck 100 and maxReduction into the player's
            // CrownData entry, and never touches the stack itself or the titan forge level.
            var data = CrownData.get(player.f_8924_);
            var progress = data.player(player.m_20148_());
            progress.health = 100.0;
            progress.luck = 100;
            progress.maxReduction = true;
            data.m_77762_();
            CrownState.refresh(player);
            sync(player);
            return true;
        }
        var out = input.m_41777_();
        // Each upgraded result replaces out until upgradable refuses it; horns return true here
        // without the titan forge step.
        if (CornucopiaData.horn(out)) {
            while (CornucopiaData.upgradable(out)) out = CornucopiaData.upgraded(out);
            player.m_21008_(InteractionHand.MAIN_HAND, out);
            sync(player);
            return true;
        }
        // Only the first matching branch applies: Hermes input, then thyrsus imitation, then the
        // lookup of false items, where anything unlisted maps to null and passes on unchanged.
        if (HermesForge.input(out)) out = HermesForge.upgrade(out);
        else if (ThyrsusData.imitation(out)) out = ThyrsusData.awaken(out);
        else {
            Item target = out.m_150930_(ModItems.ACHILLES_SPEAR_FALSE.get()) ? ModItems.ACHILLES_SPEAR.get()
                    : out.m_150930_(ModItems.ARTEMIS_BOW_FALSE.get()) ? ModItems.ARTEMIS_BOW.get()
                    : out.m_150930_(ModItems.ARES_GAUNTLET_FAKE.get()) ? ModItems.ARES_GAUNTLET.get()
                    : out.m_150930_(ModItems.HEBE_CHALICE_FAKE.get()) ? ModItems.HEBE_CHALICE.get()
                    : out.m_150930_(ModItems.HERACLES_POISON_ARROW.get()) ? ModItems.UNSTOPPABLE_HERACLES_POISON_ARROW.get() : null;
            if (target != null) {
                // The stack is saved into a CompoundTag, its "id" is replaced by the registry name
                // of target, and the stack is rebuilt, so the rest of the saved data carries over
                // to the new item before the listed keys are removed.
                var saved = out.m_41739_(new CompoundTag());
                saved.m_128359_("id", ForgeRegistries.ITEMS.getKey(target).toString());
                out = ItemStack.m_41712_(saved);
                out.m_41749_("Damage");
                out.m_41749_("belnerix:SpearCombo");
                for (var key : List.of("hebe_ascension_armed", "hebe_ritual_token", "hebe_ritual_owner")) out.m_41749_(key);
            }
        }
        // A core below level 5 is raised to 5, with its pressure, capacity and lock written back
        // as they were read.
        if (out.m_150930_(BrazenModule.CORE.get()) && CoreData.level(out) < 5)
            CoreData.write(out, 5, CoreData.pressure(out), CoreData.capacity(out), CoreData.locked(out));
        // Items rejected here return false before anything is written to MAIN_HAND, even if a
        // conversion above succeeded.
        if (!TitanForgeLevel.eligible(out)) return false;
        out.m_41784_().m_128405_("belnerix:titan_forge_level", 2);
        BetterCombatCompat.syncGauntlet(out);
        player.m_21008_(InteractionHand.MAIN_HAND, out);
        SpearCombatEvents.clearCombo(player);
        CoreInventory.changed(player);
        CrownState.refresh(player);
        sync(player);
        return true;
    }

    /**
     * The crown and horn paths call this too, so every true result of maximize ends here.
     */
    private static void sync(ServerPlayer player) {
        player.m_150109_().m_6596_();
        player.f_36095_.m_38946_();
        player.f_36096_.m_38946_();
    }

    private MaxEquipmentCommand() {}
}
