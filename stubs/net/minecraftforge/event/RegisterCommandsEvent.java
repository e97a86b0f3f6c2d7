// Stand-in for Forge's net.minecraftforge.event.RegisterCommandsEvent: fired when the server's command tree is built, so mods add commands.
package net.minecraftforge.event;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraftforge.eventbus.api.Event;

public class RegisterCommandsEvent extends Event {
    private final CommandDispatcher<CommandSourceStack> dispatcher;
    private final CommandBuildContext context;

    /**
     * The environment argument is not stored, so this stub has no getCommandSelection, unlike
     * Forge's event.
     */
    public RegisterCommandsEvent(CommandDispatcher<CommandSourceStack> dispatcher, Commands.CommandSelection environment, CommandBuildContext context) {
        this.dispatcher = dispatcher;
        this.context = context;
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    public CommandBuildContext getBuildContext() { return context; }
}
