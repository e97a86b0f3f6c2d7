// Stand-in for Minecraft's net.minecraft.server.commands.GiveCommand: /give <targets> <item>[{tag}] [count], into the inventory, the rest dropped.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class GiveCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        dispatcher.register(Commands.m_82127_("give").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .then(Commands.m_82129_("item", ItemArgument.m_235279_(context))
                                .executes(c -> give(c.getSource(), ItemArgument.m_120963_(c, "item"), EntityArgument.m_91477_(c, "targets"), 1))
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                        .executes(c -> give(c.getSource(), ItemArgument.m_120963_(c, "item"), EntityArgument.m_91477_(c, "targets"), IntegerArgumentType.getInteger(c, "count")))))));
    }

    private static int give(CommandSourceStack source, ItemInput item, Collection<ServerPlayer> targets, int count) throws CommandSyntaxException {
        int max = item.m_120980_(1, false).m_41741_();
        item.m_120980_(count, true); // refuses counts past the allowed total
        for (ServerPlayer player : targets) {
            for (int left = count; left > 0; ) {
                int n = Math.min(max, left);
                left -= n;
                ItemStack stack = item.m_120980_(n, false);
                if (!player.m_150109_().m_36054_(stack) || !stack.m_41619_()) player.m_36176_(stack, false);
            }
        }
        ItemStack shown = item.m_120980_(count, true);
        // The single-target key is used for any number of targets, with the target count where the
        // game puts the player's name; the game switches to the multiple-target key when there is
        // more than one target.
        source.m_288197_(() -> Component.m_237110_("commands.give.success.single", count, shown.m_41786_(), targets.size()), true);
        return targets.size();
    }
}
