// Stand-in for Minecraft's net.minecraft.commands.Commands: the server's command dispatcher, vanilla commands and command execution.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.AttributeCommand;
import net.minecraft.server.commands.KillCommand;
import net.minecraft.server.commands.TimeCommand;
import net.minecraft.server.commands.WeatherCommand;

public class Commands {
    public enum CommandSelection {
        ALL(true, true), DEDICATED(false, true), INTEGRATED(true, false);

        final boolean includeIntegrated, includeDedicated;

        CommandSelection(boolean integrated, boolean dedicated) {
            this.includeIntegrated = integrated;
            this.includeDedicated = dedicated;
        }
    }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Registers the vanilla commands stood in for here, then lets mods add theirs (RegisterCommandsEvent). */
    public Commands(CommandSelection selection, CommandBuildContext context) {
        // Vanilla commands here are registered whatever the selection is; Minecraft registers some
        // only when the selection includes a dedicated or an integrated server.
        TimeCommand.register(dispatcher);
        WeatherCommand.register(dispatcher);
        KillCommand.register(dispatcher);
        AttributeCommand.register(dispatcher);
        net.minecraft.server.commands.PlaceCommand.register(dispatcher);
        net.minecraft.server.commands.SetBlockCommand.register(dispatcher, context);
        net.minecraft.server.commands.GiveCommand.register(dispatcher, context);
        net.minecraft.server.commands.SummonCommand.register(dispatcher);
        net.minecraft.server.commands.EffectCommands.register(dispatcher);
        net.minecraft.server.commands.ExperienceCommand.register(dispatcher);
        net.minecraft.server.commands.TeleportCommand.register(dispatcher);
        net.minecraft.server.commands.ExecuteCommand.register(dispatcher);
        net.minecraft.server.commands.FillBiomeCommand.register(dispatcher);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.RegisterCommandsEvent(dispatcher, selection, context));
    }

    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> m_82094_() { return dispatcher; }

    /** Parses and runs one typed command (leading '/' optional); errors go to the source as failure feedback. */
    public int m_230957_(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        ParseResults<CommandSourceStack> parse = dispatcher.parse(line, source);
        try {
            // Forge fires a cancellable CommandEvent before executing a parsed command; this stub
            // posts none, so listeners for it never run.
            return dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        } catch (RuntimeException e) {
            source.m_81352_(Component.m_237113_("Command failed: " + e));
            return 0;
        }
    }
}
