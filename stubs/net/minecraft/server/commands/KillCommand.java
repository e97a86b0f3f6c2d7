// Stand-in for Minecraft's net.minecraft.server.commands.KillCommand: /kill [targets].
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class KillCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("kill").requires(s -> s.m_6761_(2))
                .executes(c -> m_137813_(c.getSource(), List.of(c.getSource().m_81374_())))
                .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                        .executes(c -> m_137813_(c.getSource(), EntityArgument.m_91461_(c, "targets")))));
    }

    private static int m_137813_(CommandSourceStack source, Collection<? extends Entity> targets) {
        for (Entity e : targets) e.m_6074_();
        // The multiple-target key is always used here; the game names the entity when only one is
        // killed.
        source.m_288197_(() -> Component.m_237110_("commands.kill.success.multiple", targets.size()), true);
        return targets.size();
    }
}
