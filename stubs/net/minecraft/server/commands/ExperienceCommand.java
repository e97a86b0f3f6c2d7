// Stand-in for Minecraft's net.minecraft.server.commands.ExperienceCommand: /xp add <targets> <amount> [points|levels].
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class ExperienceCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only add exists here; the game also has set and query.
        var add = Commands.m_82127_("add").then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                .then(Commands.m_82129_("amount", IntegerArgumentType.integer())
                        .executes(c -> add(c.getSource(), EntityArgument.m_91477_(c, "targets"), IntegerArgumentType.getInteger(c, "amount"), false))
                        .then(Commands.m_82127_("points").executes(c -> add(c.getSource(), EntityArgument.m_91477_(c, "targets"), IntegerArgumentType.getInteger(c, "amount"), false)))
                        .then(Commands.m_82127_("levels").executes(c -> add(c.getSource(), EntityArgument.m_91477_(c, "targets"), IntegerArgumentType.getInteger(c, "amount"), true)))));
        dispatcher.register(Commands.m_82127_("xp").requires(s -> s.m_6761_(2)).then(add));
        dispatcher.register(Commands.m_82127_("experience").requires(s -> s.m_6761_(2)).then(add));
    }

    private static int add(CommandSourceStack source, Collection<ServerPlayer> targets, int amount, boolean levels) throws CommandSyntaxException {
        for (ServerPlayer player : targets) {
            if (levels) player.m_6749_(amount);
            else player.m_6756_(amount);
        }
        // The message key is always the multiple-target one here; the game uses the single-target
        // key, naming the player, when there is one target.
        String key = "commands.experience.add." + (levels ? "levels" : "points") + ".success.multiple";
        source.m_288197_(() -> Component.m_237110_(key, amount, targets.size()), true);
        return targets.size();
    }
}
