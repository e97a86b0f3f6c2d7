/*
 * Adds operator-only development commands for building and checking Delphi puzzles in place. The
 * test_area command builds a small fixed arena around a floor position. The sanctuary command
 * places the worldgen template in one of four rotations. The bind command wires a controller to
 * three dials, a stele and a pedestal, and inspect prints a controller's state. placeTestArea does
 * its own placement and then binds through the same configure call that bind uses.
 */
package dev.belnerix.delphi;

import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import dev.belnerix.commands.CommandPolicy;
import dev.belnerix.delphi.worldgen.DelphiPiece;
import dev.belnerix.delphi.worldgen.DelphiWorldgen;

import java.util.Arrays;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Coordinates;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the development commands under "belnerix delphi". The permission check on the
 * root, at level 2, applies to every subcommand below it.
 */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class OracleDevelopment {
    @SubscribeEvent public static void commands(RegisterCommandsEvent event) {
        var root = Commands.m_82127_("belnerix").requires(s -> s.m_6761_(2));
        var oracle = Commands.m_82127_("delphi");
        // The reply depends only on whether placeTestArea returned true, and the command result is
        // 1 or 0 to match.
        oracle.then(Commands.m_82127_("test_area").then(Commands.m_82129_("origin", BlockPosArgument.m_118239_()).executes(c -> {
            var s = c.getSource(); BlockPos o = BlockPosArgument.m_264582_(c, "origin"); boolean ok = placeTestArea(s.m_81372_(), o);
            s.m_288197_(() -> Component.m_237115_(ok ? "message.belnerix.delphi.area_ready" : "message.belnerix.delphi.incomplete"), false);
            return ok ? 1 : 0;
        })));
        RequiredArgumentBuilder<CommandSourceStack, Coordinates> formal = Commands.m_82129_("origin", BlockPosArgument.m_118239_());
        String[] names = {"north", "east", "south", "west"};
        // The names follow Rotation's declaration order, so north is NONE, east CLOCKWISE_90,
        // south CLOCKWISE_180 and west COUNTERCLOCKWISE_90. Each pass declares its own rotation
        // local, so each lambda keeps its own value.
        for (int i = 0; i < 4; ++i) { Rotation rotation = Rotation.values()[i]; formal.then(Commands.m_82127_(names[i]).executes(c -> {
            ServerLevel l = c.getSource().m_81372_(); BlockPos o = BlockPosArgument.m_264582_(c, "origin");
            StructureTemplate t = l.m_215082_().m_230359_(DelphiWorldgen.ID); StructurePlaceSettings settings = DelphiPiece.settings(rotation);
            // The box is the template's footprint after the rotation in settings is applied at the
            // origin, so the chunk range below follows the rotated shape.
            var box = t.m_74633_(settings, o);
            // load every chunk the template will cover before placing it
            for (int cx = box.m_162395_() >> 4; cx <= box.m_162399_() >> 4; ++cx) {
                // Shifting right by 4 turns a block coordinate into a chunk coordinate and rounds
                // down for negatives, so x = -1 gives chunk -1, not 0.
                for (int cz = box.m_162398_() >> 4; cz <= box.m_162401_() >> 4; ++cz) l.m_6325_(cx, cz);
            }
            // Flag 2 sends the changes to clients without block updates; success gives 1 and
            // failure gives 0.
            return t.m_230328_(l, o, o, settings, l.f_46441_, 2) ? 1 : 0;
        })); }
        oracle.then(Commands.m_82127_("sanctuary").then(formal));
        // The innermost node, pedestal, is the only one that executes, so every position must be
        // given before the command runs.
        var tail = Commands.m_82129_("pedestal", BlockPosArgument.m_118239_()).executes(c -> {
            ServerLevel l = c.getSource().m_81372_(); BlockPos p = BlockPosArgument.m_118242_(c, "controller");
            // The result is true only if the controller position holds an OracleControllerBE and
            // its configure accepts all five positions.
            boolean ok = l.m_7702_(p) instanceof OracleControllerBE ctrl && ctrl.configure(BlockPosArgument.m_118242_(c, "dawn"), BlockPosArgument.m_118242_(c, "noon"), BlockPosArgument.m_118242_(c, "dusk"), BlockPosArgument.m_118242_(c, "stele"), BlockPosArgument.m_118242_(c, "pedestal"));
            c.getSource().m_288197_(() -> Component.m_237115_(ok ? "message.belnerix.delphi.bound" : "message.belnerix.delphi.bind_failed"), false); return ok ? 1 : 0; });
        String[] ids = {"controller", "dawn", "noon", "dusk", "stele"};
        // The chain is built from the back: stele wraps pedestal, dusk wraps stele, and so on, so
        // the typed order is controller, dawn, noon, dusk, stele, pedestal.
        for (int i = ids.length - 1; i >= 0; --i) tail = Commands.m_82129_(ids[i], BlockPosArgument.m_118239_()).then(tail);
        oracle.then(Commands.m_82127_("bind").then(tail));
        oracle.then(Commands.m_82127_("inspect").then(Commands.m_82129_("controller", BlockPosArgument.m_118239_()).executes(c -> {
            ServerLevel l = c.getSource().m_81372_(); BlockPos p = BlockPosArgument.m_118242_(c, "controller");
            // Without an OracleControllerBE at that position the command returns 0 and sends no
            // message.
            if (l.m_7702_(p) instanceof OracleControllerBE ctrl) { c.getSource().m_288197_(() -> Component.m_237113_("Delphi " + ctrl.sanctuaryId() + " seed=" + ctrl.puzzleSeed() + " initialized=" + ctrl.initialized() + " targets=" + Arrays.toString(ctrl.targets()) + " selections=" + Arrays.toString(ctrl.selections()) + " solved=" + ctrl.solved() + " claimed=" + ctrl.claimed()), false); return 1; }
            return 0; }))); CommandPolicy.register(event, root.then(oracle));
    }
    public static boolean placeTestArea(ServerLevel l, BlockPos floor) {
        // The floor must lie inside the build height, with room for the five layers of air cleared
        // above it.
        if (floor.m_123342_() < l.m_141937_() || floor.m_123342_() + 5 >= l.m_151558_()) return false;
        // Loads the chunk for every floor cell of the 15 by 15 area before any block is set.
        for (BlockPos p : BlockPos.m_121940_(floor.m_7918_(-7, 0, -7), floor.m_7918_(7, 0, 7))) l.m_46745_(p);
        for (int x = -7; x <= 7; ++x) for (int z = -7; z <= 7; ++z) {
            BlockPos p = floor.m_7918_(x, 0, z);
            // Mosaic marks the central x = 0 column, the z = -3 dial row and the outer ring, and
            // marble fills the rest. Flag 3 updates neighbours and sends the change to clients.
            l.m_7731_(p, (x == 0 || z == -3 || Math.abs(x) == 7 || Math.abs(z) == 7 ? DelphiModule.MOSAIC : DelphiModule.MARBLE).get().m_49966_(), 3);
            for (int y = 1; y <= 5; ++y) l.m_7731_(p.m_6630_(y), Blocks.f_50016_.m_49966_(), 3);
        }
        // The tripod sits in the centre, and the three dials sit on the mosaic row at x = -4, 0
        // and 4. The stele is to the west and the pedestal to the south.
        BlockPos c = floor.m_7494_(), a = floor.m_7918_(-4, 1, -3), b = floor.m_7918_(0, 1, -3), d = floor.m_7918_(4, 1, -3), s = floor.m_7918_(-5, 1, 0), p = floor.m_7918_(0, 1, 4);
        l.m_7731_(c, DelphiModule.TRIPOD.get().m_49966_(), 3);
        // Dial i gets phase i, so the dials at a, b and d hold the first three phases in
        // declaration order.
        BlockPos[] dials = {a, b, d}; for (int i = 0; i < 3; ++i) l.m_7731_(dials[i], DelphiModule.DIAL.get().m_49966_().m_61124_(OracleStates.PHASE, OracleStates.Phase.values()[i]), 3);
        l.m_7731_(s, DelphiModule.STELE.get().m_49966_().m_61124_(OracleSteleBlock.FACING, Direction.EAST), 3);
        l.m_7731_(p, DelphiModule.PEDESTAL.get().m_49966_(), 3);
        for (int i = 0; i < 6; ++i) {
            // i = 0 to 5 gives x = -5, -3, -1, 1, 3, 5. Each gets a three-high marble pillar on
            // the back edge and a relief one block in front of it.
            int x = -5 + i * 2;
            for (int y = 1; y <= 3; ++y) l.m_7731_(floor.m_7918_(x, y, 7), DelphiModule.MARBLE.get().m_49966_(), 3);
            l.m_7731_(floor.m_7918_(x, 2, 6), DelphiModule.RELIEF.get().m_49966_().m_61124_(OracleStates.SIGIL, i), 3);
        }
        // The arguments go in the same dawn, noon, dusk, stele, pedestal order as the bind
        // command.
        return l.m_7702_(c) instanceof OracleControllerBE ctrl && ctrl.configure(a, b, d, s, p);
    }
    private OracleDevelopment() {}
}
