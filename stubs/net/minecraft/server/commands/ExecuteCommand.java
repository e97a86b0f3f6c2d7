// Stand-in for Minecraft's net.minecraft.server.commands.ExecuteCommand: /execute in <dimension> run <command>.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public class ExecuteCommand {
    private static final DynamicCommandExceptionType INVALID_DIMENSION = new DynamicCommandExceptionType(id -> Component.m_237110_("argument.dimension.invalid", id));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("execute").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("in").then(Commands.m_82129_("dimension", ResourceLocationArgument.m_106984_())
                        .then(Commands.m_82127_("run").then(Commands.m_82129_("command", StringArgumentType.greedyString())
                                .executes(c -> {
                                    ResourceLocation id = ResourceLocationArgument.m_107011_(c, "dimension");
                                    ServerLevel level = c.getSource().m_81377_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
                                    if (level == null) throw INVALID_DIMENSION.create(id);
                                    return c.getSource().m_81377_().m_129892_().m_230957_(c.getSource().m_81327_(level), StringArgumentType.getString(c, "command"));
                                }))))));
    }
}
