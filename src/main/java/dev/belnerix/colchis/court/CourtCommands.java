/*
 * Registers the Colchis court commands under the belnerix root through CommandPolicy. A player
 * subcommand starts the court locator. An admin build command has one branch per Rotation: it
 * places every planned module template around an origin and then registers the site. An admin
 * subcommand resets the site nearest the caller.
 */
package dev.belnerix.colchis.court;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.belnerix.commands.CommandPolicy;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.event.RegisterCommandsEvent;

@SuppressWarnings("removal")
public final class CourtCommands {
    public static void register(RegisterCommandsEvent event) {
        // "/belnerix colchis court" starts the locator for the calling player.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("colchis")
                .then(Commands.m_82127_("court").executes(c -> {
                    // The source must be a player; any other source makes the command fail with an
                    // exception instead of starting the locator.
                    CourtLocator.begin(c.getSource().m_81375_());
                    return 1;
                }));

        // Permission level 2 guards the whole build subtree.
        LiteralArgumentBuilder<CommandSourceStack> admin = Commands.m_82127_("build")
                .requires(source -> source.m_6761_(2));
        // Adds one literal per Rotation, named in lowercase (for example clockwise_90), each with
        // its own origin argument.
        for (Rotation rotation : Rotation.values()) {
            admin = admin.then(Commands.m_82127_(rotation.name().toLowerCase(Locale.ROOT))
                    .then(Commands.m_82129_("origin", BlockPosArgument.m_118239_()).executes(c -> {
                        ServerLevel level = c.getSource().m_81372_();
                        BlockPos origin = BlockPosArgument.m_264582_(c, "origin");
                        // The court needs room below and above the origin within the build height
                        if (origin.m_123342_() < level.m_141937_() + 24
                                || origin.m_123342_() + 60 >= level.m_151558_()) return 0;
                        // For a level spanning -64 to 320, the height check above accepts origins
                        // from y -40 through 259 and otherwise returns 0 without a message. Each
                        // module is then placed from its plan offset.
                        for (CourtPlan.Module module : CourtPlan.MODULES) {
                            StructureTemplate template = level.m_215082_()
                                    .m_230359_(CourtPiece.template(module.name()));
                            // Rotating the offset with the template's own rotation keeps the
                            // modules in their relative layout. The same position serves as both
                            // placement point and pivot.
                            BlockPos place = origin.m_121955_(module.offset().m_7954_(rotation));
                            template.m_230328_(level, place, place, CourtPiece.settings(rotation),
                                    level.f_46441_, 2);
                        }
                        // The origin is registered as the site position, the point that plan
                        // offsets and markers are measured from.
                        CourtController.register(level, origin, rotation);
                        c.getSource().m_288197_(() -> Component.m_237113_(
                                "Colchis: " + CourtPlan.MODULES.size() + " modules / " + rotation), true);
                        return 1;
                    }))
            );
        }
        root = root.then(Commands.m_82127_("court_admin")
                .then(admin)
                .then(Commands.m_82127_("reset_nearest")
                        .requires(source -> source.m_6761_(2))
                        .executes(c -> {
                            ServerLevel level = c.getSource().m_81372_();
                            // The caller's position is rounded to a block. With no registered site
                            // in this level, the command returns 0.
                            CourtData.Site site = CourtData.get(level)
                                    .nearest(BlockPos.m_274446_(c.getSource().m_81371_()));
                            if (site == null) return 0;
                            CourtController.reset(level, site);
                            return 1;
                        })));
        // Gives /belnerix colchis court, /belnerix colchis court_admin build <rotation> <origin>
        // and /belnerix colchis court_admin reset_nearest.
        CommandPolicy.register(event, Commands.m_82127_("belnerix").then(root));
    }

    private CourtCommands() {}
}
