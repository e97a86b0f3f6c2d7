// Stand-in for Minecraft's net.minecraft.server.commands.TimeCommand: /time set|add <ticks> over every level.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public class TimeCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Here ticks are plain integers and only set and add exist; Minecraft's command also reads
        // units such as days, named times like noon, and a query branch.
        dispatcher.register(Commands.m_82127_("time").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("set").then(Commands.m_82129_("time", IntegerArgumentType.integer(0))
                        .executes(c -> setTime(c.getSource(), IntegerArgumentType.getInteger(c, "time")))))
                .then(Commands.m_82127_("add").then(Commands.m_82129_("time", IntegerArgumentType.integer(0))
                        .executes(c -> addTime(c.getSource(), IntegerArgumentType.getInteger(c, "time"))))));
    }

    public static int setTime(CommandSourceStack source, int time) {
        for (ServerLevel level : source.m_81377_().m_129785_()) level.m_8615_(time);
        source.m_288197_(() -> Component.m_237110_("commands.time.set", time), true);
        return (int) (source.m_81372_().m_46468_() % 24000L);
    }

    public static int addTime(CommandSourceStack source, int amount) {
        for (ServerLevel level : source.m_81377_().m_129785_()) level.m_8615_(level.m_46468_() + amount);
        int now = (int) (source.m_81372_().m_46468_() % 24000L);
        source.m_288197_(() -> Component.m_237110_("commands.time.set", now), true);
        return now;
    }
}
