/*
 * Registers debug commands under belnerix twins. effects prints a player's TwinsAfflictions
 * statistics as JSON. defense prints a boss's encounter phase, its TwinsDefense cap, its remaining
 * independent protection ticks and whether any brother has revived.
 */
package dev.belnerix.twins;

import com.google.gson.Gson;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.belnerix.alo.AloEntity;
import dev.belnerix.commands.CommandPolicy;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Debug commands under belnerix twins; each one requires the source to pass m_6761_(2).
 */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class TwinsMechanicCommands {
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> command = Commands.m_82127_("twins")
                .requires(source -> source.m_6761_(2));
        command.then(Commands.m_82127_("effects").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                .executes(context -> {
                    ServerPlayer player = EntityArgument.m_91474_(context, "player");
                    // A new default Gson serialises whatever statistics returns; the command then
                    // reports 1.
                    context.getSource().m_288197_(() -> Component.m_237113_(new Gson().toJson(TwinsAfflictions.statistics(player))), false);
                    return 1;
                })));
        command.then(Commands.m_82127_("defense").then(Commands.m_82129_("boss", EntityArgument.m_91449_())
                .executes(context -> {
                    Entity entity = EntityArgument.m_91452_(context, "boss");
                    // A target that is not an AloEntity gets no message and the command returns 0.
                    if (entity instanceof AloEntity boss) {
                        // The encounter comes from the boss's combat state, not from a
                        // TwinsWorldData lookup by id.
                        TwinsEncounter encounter = boss.combat.encounter();
                        context.getSource().m_288197_(() -> Component.m_237113_("phase=" + encounter.state
                                + " cap=" + TwinsDefense.capped(boss) + " iframeTicks=" + boss.independentProtectionRemaining()
                                + " revived=" + encounter.hasAnyBrotherRevived), false);
                        return 1;
                    }
                    return 0;
                })));
        // The twins tree is registered under the belnerix root through CommandPolicy.
        CommandPolicy.register(event, Commands.m_82127_("belnerix").then(command));
    }

    private TwinsMechanicCommands() { }
}
