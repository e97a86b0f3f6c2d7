/*
 * Registers the operator-only (permission level 2) belnerix bulls command tree with start, arena,
 * reset and status subcommands, all acting on the BullTrials of the sender's level. start and
 * arena turn an IllegalStateException into a failure message and a 0 result. arena checks the spot
 * is vacant, builds a floor, walls and pillars, then starts a trial there. The tree is handed to
 * CommandPolicy.register rather than registered directly.
 */
package dev.belnerix.bulls;

import dev.belnerix.commands.CommandPolicy;

import java.util.Arrays;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.RegisterCommandsEvent;

public final class BullCommands {
    private BullCommands() {}
    public static void register(RegisterCommandsEvent ev) {
        var bulls = Commands.m_82127_("bulls").requires(s -> s.m_6761_(2));
        bulls.then(Commands.m_82127_("start").then(Commands.m_82129_("center", Vec3Argument.m_120841_())
                .executes(c -> {
                    try {
                        // The typed coordinates are converted to a block position, and the trial
                        // has no starter, since null is passed.
                        BullTrials.get(c.getSource().m_81372_()).start(BlockPos.m_274446_(Vec3Argument.m_120844_(c, "center")), null);
                        return 1;
                    } catch (IllegalStateException e) {
                        c.getSource().m_81352_(Component.m_237113_(e.getMessage()));
                        return 0;
                    }
                })));
        bulls.then(Commands.m_82127_("arena").then(Commands.m_82129_("center", Vec3Argument.m_120841_())
                .executes(c -> {
                    ServerLevel level = c.getSource().m_81372_();
                    BlockPos pos = BlockPos.m_274446_(Vec3Argument.m_120844_(c, "center"));
                    // A refusal is reported as start's are, before the floor is built over a
                    // running trial.
                    try { BullTrials.get(level).vacant(pos); } catch (IllegalStateException e) { c.getSource().m_81352_(Component.m_237113_(e.getMessage())); return 0; }
                    // Checkered floor, then clear the space above it.
                    for (int x = -17; x < 17; x++) for (int z = -16; z < 16; z++) {
                        BlockPos p = pos.m_7918_(x, -1, z);
                        boolean border = Math.abs(x) == 17 || Math.abs(z) == 16;
                        level.m_7731_(p, (border ? Blocks.f_50735_ : ((x + z) & 1) == 0 ? Blocks.f_50387_ : Blocks.f_50470_).m_49966_(), 3);
                        // Five layers of air above each floor tile clear the fighting space.
                        for (int y = 0; y < 5; y++) level.m_7731_(pos.m_7918_(x, y, z), Blocks.f_50016_.m_49966_(), 3);
                     }
                    // A two-high wall runs along the outermost ring of the same area.
                    for (int x = -17; x < 17; x++) for (int z = -16; z < 16; z++) if (x == -17 || x == 16 || z == -16 || z == 15)
                        for (int y = 0; y < 2; y++) level.m_7731_(pos.m_7918_(x, y, z), Blocks.f_50735_.m_49966_(), 3);
                    // Four five-high pillars stand at x ±15, z ±14.
                    for (int x : new int[]{-15, 15}) for (int z : new int[]{-14, 14}) for (int y = 0; y < 5; y++)
                        level.m_7731_(pos.m_7918_(x, y, z), Blocks.f_152510_.m_49966_(), 3);
                    // The trial starts only after the build, on the same position that passed
                    // vacant().
                    BullTrials.get(level).start(pos, null);
                    c.getSource().m_288197_(() -> Component.m_237115_("command.belnerix.bull.arena"), false);
                    return 1;
                })));
        bulls.then(Commands.m_82127_("reset").executes(c -> {
            int n = 0;
            for (BullTrials.Trial t : BullTrials.get(c.getSource().m_81372_()).all())
                if (t.center().m_82557_(c.getSource().m_81371_()) < 2304) { t.cleanup(true); n++; }
            return n;
        }));
        bulls.then(Commands.m_82127_("status").executes(c -> {
            for (BullTrials.Trial t : BullTrials.get(c.getSource().m_81372_()).all())
                if (t.center().m_82557_(c.getSource().m_81371_()) < 4096) c.getSource().m_288197_(() ->
                        Component.m_237113_(t.id + " " + t.status + " " + Arrays.toString(t.bound)), false);
            return 1;
        }));
        CommandPolicy.register(ev, Commands.m_82127_("belnerix").then(bulls));
    }
}
