/*
 * Registers the field subcommands. Any player who passes the first-party check can start a field
 * search. Operators can stamp the field template at a position, or reset the field site nearest to
 * them.
 */
package dev.belnerix.colchis;

import dev.belnerix.colchis.worldgen.FieldPiece;
import dev.belnerix.colchis.worldgen.FieldWorldgen;
import dev.belnerix.commands.CommandPolicy;

import java.util.Comparator;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;

/** Field locating for players, plus operator placement and reset. */
public final class FieldCommands {
    public static void register(RegisterCommandsEvent event) {
        CommandPolicy.register(event, Commands.m_82127_("belnerix").then(Commands.m_82127_("colchis")
                .then(Commands.m_82127_("field")
                        .executes(c -> {
                            ServerPlayer p = c.getSource().m_81375_();
                            // Players who fail the first check get a message, and no search is
                            // started.
                            if (!FieldController.first(p)) {
                                FieldController.message(p, "first_required");
                                return 0;
                            }
                            FieldLocator.begin(p);
                            return 1;
                        })
                        .then(Commands.m_82127_("place").requires(s -> s.m_6761_(2))
                                .then(Commands.m_82129_("origin", BlockPosArgument.m_118239_())
                                        .executes(c -> {
                                            ServerLevel l = c.getSource().m_81372_();
                                            BlockPos at = BlockPosArgument.m_118242_(c, "origin");
                                            StructureTemplate t = l.m_215082_().m_230359_(FieldWorldgen.ID);
                                            StructurePlaceSettings settings = FieldPiece
                                                    .settings(Rotation.NONE);
                                            // The template is placed with block update flag 2; if
                                            // placement fails, the command returns 0 and no site
                                            // notice is sent.
                                            if (!t.m_230328_(l, at, at, settings, l.f_46441_, 2)) return 0;
                                            // The notice point is offset 18, 2, 16 from the origin
                                            // and faces north, matching the unrotated template.
                                            FieldController.notice(l, at.m_7918_(18, 2, 16), Direction.NORTH);
                                            return 1;
                                        })))
                        .then(Commands.m_82127_("reset").requires(s -> s.m_6761_(2))
                                .executes(c -> {
                                    ServerLevel l = c.getSource().m_81372_();
                                    Vec3 p = c.getSource().m_81371_();
                                    // Picks the site whose center has the smallest squared
                                    // distance to the command source's position; on a tie, the
                                    // first site in map order wins.
                                    FieldSite s = FieldData.get(l).sites.values().stream()
                                            .min(Comparator.comparingDouble(v -> v.center().m_82557_(p)))
                                            .orElse(null);
                                    // Fails when the level has no sites yet.
                                    if (s == null) return 0;
                                    FieldController.reset(l, s, "administrator_reset");
                                    return 1;
                                })))));
    }
    private FieldCommands() {}
}
