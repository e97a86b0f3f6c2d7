// Stand-in for Minecraft's net.minecraft.server.commands.TeleportCommand: /tp <location> | <destination> | <targets> <location> | <targets> <destination>; each move first posts Forge's EntityTeleportEvent.TeleportCommand and lands the entity standing.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTeleportEvent;

public class TeleportCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only these four forms exist here; Minecraft's command also takes a rotation or a facing
        // target after a location.
        for (String name : new String[] {"teleport", "tp"})
            dispatcher.register(Commands.m_82127_(name).requires(s -> s.m_6761_(2))
                    .then(Commands.m_82129_("location", Vec3Argument.m_120841_())
                            .executes(c -> teleport(c.getSource(), List.of(c.getSource().m_81374_()), c.getSource().m_81372_(), Vec3Argument.m_120844_(c, "location"))))
                    .then(Commands.m_82129_("destination", EntityArgument.m_91449_())
                            .executes(c -> toEntity(c.getSource(), List.of(c.getSource().m_81374_()), EntityArgument.m_91452_(c, "destination"))))
                    .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                            .then(Commands.m_82129_("location", Vec3Argument.m_120841_())
                                    .executes(c -> teleport(c.getSource(), EntityArgument.m_91461_(c, "targets"), c.getSource().m_81372_(), Vec3Argument.m_120844_(c, "location"))))
                            .then(Commands.m_82129_("destination", EntityArgument.m_91449_())
                                    .executes(c -> toEntity(c.getSource(), EntityArgument.m_91461_(c, "targets"), EntityArgument.m_91452_(c, "destination"))))));
    }

    private static int toEntity(CommandSourceStack source, Collection<? extends Entity> targets, Entity destination) {
        // Only the destination's level and position are used, whereas Minecraft also gives each
        // target the destination's yaw and pitch and reports with the entity success message.
        return teleport(source, targets, (ServerLevel) destination.m_9236_(), destination.m_20182_());
    }

    private static int teleport(CommandSourceStack source, Collection<? extends Entity> targets, ServerLevel level, Vec3 to) {
        for (Entity target : targets) {
            EntityTeleportEvent.TeleportCommand event = new EntityTeleportEvent.TeleportCommand(target, to.f_82479_, to.f_82480_, to.f_82481_);
            if (MinecraftForge.EVENT_BUS.post(event)) continue;
            // There is no spawnable-bounds check before the move, and a pathfinding mob keeps its
            // navigation; Minecraft rejects such positions and stops that navigation.
            target.m_264318_(level, event.getTargetX(), event.getTargetY(), event.getTargetZ(), Set.<RelativeMovement>of(), target.m_146908_(), target.m_146909_());
            if (!(target instanceof LivingEntity living) || !living.m_21255_()) { // arrives standing: its fall speed is gone
                target.m_20256_(target.m_20184_().m_82542_(1.0D, 0.0D, 1.0D));
                target.m_6853_(true);
            }
        }
        // The multiple-target message is sent for any count, where Minecraft uses a single-target
        // message for one entity.
        source.m_288197_(() -> Component.m_237110_("commands.teleport.success.location.multiple", targets.size(), to.f_82479_, to.f_82480_, to.f_82481_), true);
        return targets.size();
    }
}
