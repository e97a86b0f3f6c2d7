/*
 * Places and turns oracle sun dials and checks the rules for their sigil order. useOn hands a
 * use-item-on packet, aimed at a block's centre, to the player's handler, so placing and turning
 * go through the server's normal use handling. place sets a stone base, gives the dial item and
 * uses it on the base's top face. The puzzle test relies on the development test area, with its
 * stele, three dials, tripod and pedestal at fixed positions.
 */
package dev.belnerix.delphi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The oracle sun dial: placed by a player from its item, turned by using it, its sigil order kept by its block entity. */
class OracleDialTest {
    static { System.setProperty("belnerix.developmentCommands", "true"); } // delphi test_area is a developer command
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    private void useOn(BlockPos pos, Direction face) {
        ServerPlayer player = boot.player();
        player.f_8906_.handleUseItemOn(new ServerboundUseItemOnPacket(InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), face, pos, false), 0));
    }

    private OracleDialBE place(BlockPos ground) {
        // Flag 3 makes the block update neighbours and notify clients.
        boot.level.m_7731_(ground, Blocks.f_50069_.m_49966_(), 3);
        Console.execute(boot, "give belnerix:oracle_sun_dial");
        useOn(ground, Direction.UP);
        // The dial lands on the block above the base. The cast fails if nothing with a dial block
        // entity was placed there.
        return (OracleDialBE) boot.level.m_7702_(ground.m_7494_());
    }

    @Test
    void placedDialTurnsItsSigilInItsOrderWhenUsed() {
        BlockPos ground = new BlockPos(2, 64, 2);
        OracleDialBE dial = place(ground);
        BlockPos at = ground.m_7494_();
        assertEquals(DelphiModule.DIAL.get(), boot.level.m_8055_(at).m_60734_());
        // A fresh dial starts at sigil 0.
        assertEquals(0, dial.selected());
        // With the order {0, 4, 2, 1, 3, 5}, one use moves the dial from 0 to 4 and a second moves
        // it to 2. Turning follows the order array, not numeric succession.
        dial.order(new int[] {0, 4, 2, 1, 3, 5});
        useOn(at, Direction.NORTH);
        assertEquals(4, boot.level.m_8055_(at).m_61143_(OracleStates.SIGIL));
        useOn(at, Direction.NORTH);
        assertEquals(2, dial.selected());
    }

    @Test
    void puzzleSolvedByTurningTheDialsAwardsTheLaurelAtThePedestal() {
        Console.execute(boot, "/belnerix delphi test_area 0 63 0");
        OracleControllerBE controller = (OracleControllerBE) boot.level.m_7702_(new BlockPos(0, 64, 0));
        Console.execute(boot, "useon -5 64 0"); // the stele gives the clues and sets the targets
        int[] dials = {-4, 0, 4};
        // Each dial, at x -4, 0 and 4 with z -3, is turned at most six times, one full cycle of
        // its sigils. The loop stops as soon as the dial's selection matches its target.
        for (int i = 0; i < 3; i++)
            for (int n = 0; n < 6 && controller.selections()[i] != controller.targets()[i]; n++)
                Console.execute(boot, "useon " + dials[i] + " 64 -3 north");
        assertArrayEquals(controller.targets(), controller.selections());
        Console.execute(boot, "useon 0 64 0"); // the tripod checks the dials
        assertEquals(true, controller.solved());
        Console.execute(boot, "tick 100");
        Console.execute(boot, "useon 0 64 4"); // the laurel is claimed at the pedestal
        assertEquals(true, controller.claimed());
        var inventory = boot.player().m_150109_();
        int laurels = 0;
        // Counts laurels across every slot, so a second award would fail the count of one.
        for (int i = 0; i < inventory.m_6643_(); i++) if (inventory.m_8020_(i).m_150930_(dev.belnerix.ModItems.APOLLO_SOLAR_LAUREL.get())) laurels++;
        assertEquals(1, laurels);
    }

    @Test
    void sigilOrderSurvivesSavingAndRejectsWhatIsNoPermutation() {
        OracleDialBE dial = place(new BlockPos(6, 64, 6));
        dial.order(new int[] {5, 4, 3, 2, 1, 0});
        // The repeated 0 makes this no permutation, so it throws, and the previous order stays, as
        // the next assertion checks.
        assertThrows(IllegalArgumentException.class, () -> dial.order(new int[] {0, 0, 1, 2, 3, 4}));
        assertArrayEquals(new int[] {5, 4, 3, 2, 1, 0}, dial.order());
        CompoundTag saved = dial.m_187480_();
        // A new block entity at the same position and state loads the saved tag, a save-and-load
        // round trip.
        OracleDialBE loaded = new OracleDialBE(dial.m_58899_(), dial.m_58900_());
        loaded.m_142466_(saved);
        assertArrayEquals(new int[] {5, 4, 3, 2, 1, 0}, loaded.order());
        // Overwrites SigilOrder with a three-element array, too short to be a valid order.
        saved.m_128385_("SigilOrder", new int[] {1, 2, 3});
        loaded.m_142466_(saved); // an invalid stored order falls back to the identity order
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5}, loaded.order());
    }
}
