/*
 * Covers the Sanctuary dimension on a dedicated server: entry and return by the developer
 * commands, its fixed time and rain, its features placed only there, the temple's rubble and the
 * statue path's edges, the return spot off a magma block, a forged bridle's pegasus travel, beds
 * that refuse to bind the respawn, and the gateway page flow. Every test that enters returns and
 * ticks before it ends, so the next one starts in the overworld.
 */
package dev.belnerix.sanctuary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.pegasus.PegasusEntity;
import dev.belnerix.sanctuary.continent.ContinentModule;
import dev.belnerix.sanctuary.continent.CoeusSanctumPlan;
import dev.belnerix.oracle.OracleEntries;
import dev.belnerix.sanctuary.gateway.GatewayData;
import dev.belnerix.sanctuary.gateway.GatewayEntity;
import dev.belnerix.sanctuary.gateway.GatewayService;
import dev.belnerix.sanctuary.scenery.SanctuaryScenePlan;
import host.Boot;
import host.Console;
import host.Host;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.stream.IntStream;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The Sanctuary dimension from the data pack: entered and left by the developer commands, with its fixed sky there; its features placed there. */
class SanctuaryTravelTest {
    static { System.setProperty("belnerix.developmentCommands", "true"); }
    /**
     * The static block sets the development-commands property before this boot, so the dimension
     * commands exist.
     */
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void enterPutsThePlayerInTheSanctuaryAndReturnBringsThemBack() {
        // Return is refused with 0 while the player is still in the overworld.
        assertEquals(0, boot.command("/belnerix dimension return")); // not there: refused
        assertEquals(Level.f_46428_, boot.player().m_9236_().m_46472_());
        assertEquals(1, boot.command("/belnerix dimension enter"));
        boot.tick(); // the transfer runs once its chunks are ready
        ServerLevel sanctuary = boot.player().m_284548_();
        assertEquals(SanctuaryKeys.LEVEL, sanctuary.m_46472_());
        // its dimension type's height range, and the climate held at a stormy night
        assertEquals(SanctuaryKeys.MIN_Y, sanctuary.m_141937_());
        assertEquals(SanctuaryKeys.HEIGHT, sanctuary.m_141928_());
        assertEquals(18_000L, sanctuary.m_46468_());
        assertTrue(sanctuary.isRaining());
        assertTrue(ContinentModule.massif(sanctuary.m_7726_().m_8481_())); // the pack's noise settings olympus_continent_v6
        assertEquals(1, boot.command("/belnerix dimension return"));
        boot.tick();
        assertEquals(Level.f_46428_, boot.player().m_9236_().m_46472_());
        // After return, the player's stored travel compound is empty.
        assertTrue(boot.player().getPersistentData().m_128469_(SanctuaryKeys.TRAVEL).m_128456_());
    }

    @Test
    void theSanctuarysFeaturesArePlacedThereByPlaceFeature() {
        assertEquals(0, boot.command("/place feature belnerix:olympus_main_temple_v1 0 64 -100")); // the overworld: nothing placed
        assertEquals(1, boot.command("/belnerix dimension enter"));
        boot.tick();
        assertEquals(1, boot.command("/place feature belnerix:olympus_main_temple_v1 0 64 -100"));
        assertTrue(Console.execute(boot, "state block 0 322 -100").startsWith("belnerix:oracle_weathered_marble")); // the temple's summit court
        // The sanctum is placed at its plan's own coordinates.
        assertEquals(1, boot.command("/place feature belnerix:coeus_sanctum_v1 " + CoeusSanctumPlan.X + " 64 " + CoeusSanctumPlan.Z));
        assertEquals(1, boot.command("/place feature belnerix:olympus_pilgrimage_v6 0 64 100"));
        assertEquals(1, boot.command("/place feature belnerix:olympus_scenery 0 64 0"));
        assertEquals(1, boot.command("/belnerix dimension return"));
        boot.tick();
    }

    @Test
    void theTemplesRubbleLiesOnTheLowTierAtThePlatformEdge() {
        assertEquals(1, boot.command("/belnerix dimension enter"));
        boot.tick();
        // The y argument is 64, yet the blocks checked lie above 320, so the feature sets its own
        // height.
        assertEquals(1, boot.command("/place feature belnerix:olympus_main_temple_v1 72 64 -263"));
        // x 72 is three in from the platform's east edge: the lowest tier, floor 323
        assertTrue(Console.execute(boot, "state block 72 324 -263").startsWith("belnerix:olympus_light_carved_marble"));
        assertTrue(Console.execute(boot, "state block 72 336 -263").startsWith("minecraft:air"));
        assertEquals(1, boot.command("/belnerix dimension return"));
        boot.tick();
    }

    @Test
    void theStatuePathLeavesTheRoadsEdgesWhereItSetsOff() {
        assertEquals(1, boot.command("/belnerix dimension enter"));
        boot.tick();
        ServerLevel sanctuary = boot.player().m_284548_();
        SanctuaryScenePlan plan = SanctuaryScenePlan.get(sanctuary, sanctuary.m_7726_().m_8481_());
        // the road's row 52, where the path to the statue starts on its centre line
        int x = plan.x() + (int) Math.round(Math.sin(38 * .055) * 4), z = plan.z() + 52;
        // x is the road's centre line at step 38: sin(38 × 0.055) × 4 ≈ 3.47, which rounds to 3. y
        // is the same fraction 38/62 of the climb from the terrace to the temple: with a terrace
        // at 100 and a temple at 162, it gives 138.
        int y = plan.terraceY() + (int) Math.floor((plan.templeY() - plan.terraceY()) * 38 / 62.0);
        // Four blocks either side of the centre line are the road's two edges.
        for (int side : new int[]{-4, 4}) {
            // Plan-local coordinates are turned into world ones before placing and reading.
            int wx = plan.worldX(x + side, z), wz = plan.worldZ(x + side, z);
            assertEquals(1, boot.command("/place feature belnerix:olympus_scenery " + wx + " 64 " + wz));
            assertTrue(Console.execute(boot, "state block " + wx + " " + y + " " + wz).startsWith("belnerix:olympus_light_pattern_tile"), "edge " + side);
        }
        assertEquals(1, boot.command("/belnerix dimension return"));
        boot.tick();
    }

    @Test
    void returnLeavesThePlayerOffTheMagmaItLeftFrom() {
        BlockPos origin = boot.player().m_20183_();
        BlockPos floor = origin.m_7495_();
        // Magma is set under the spot the player leaves from, so the return must choose somewhere
        // else.
        assertEquals(1, boot.command("/setblock " + floor.m_123341_() + " " + floor.m_123342_() + " " + floor.m_123343_() + " minecraft:magma_block"));
        assertEquals(1, boot.command("/belnerix dimension enter"));
        boot.tick();
        assertEquals(1, boot.command("/belnerix dimension return"));
        boot.tick();
        assertEquals(Level.f_46428_, boot.player().m_9236_().m_46472_());
        BlockPos back = boot.player().m_20183_();
        // The player must be neither back on the origin nor standing on magma.
        assertFalse(back.equals(origin), "returned onto the magma block");
        assertFalse(boot.player().m_9236_().m_8055_(back.m_7495_()).m_60713_(Blocks.f_50450_));
    }

    @Test
    void aForgedBridleSneakCyclesToTheVisitedSanctuaryAndItsPegasusCarriesTheRiderThere() {
        boot.player().m_150109_().m_6211_();
        boot.command("/give @s belnerix:pegasus_bridle{\"belnerix:titan_forge_level\":2}"); // into the empty, held slot
        assertEquals(1, boot.command("/belnerix dimension enter"));
        boot.tick();
        // The Sanctuary is visited once first, so the bridle has it to cycle to.
        assertEquals(1, boot.command("/belnerix dimension return"));
        boot.tick();
        // A sneaking use changes the destination; the plain use that follows summons the pegasus
        // and travels.
        Console.execute(boot, "sneak on");
        Console.execute(boot, "use"); // the destination: overworld -> Olympus
        Console.execute(boot, "sneak off");
        Console.execute(boot, "use");
        assertEquals(SanctuaryKeys.LEVEL, boot.player().m_9236_().m_46472_());
        assertInstanceOf(PegasusEntity.class, boot.player().m_20202_());
        // The rider gets off before returning.
        boot.player().m_8127_();
        assertEquals(1, boot.command("/belnerix dimension return")); // back for the other tests
        boot.tick();
    }

    @Test
    void aBedInTheSanctuaryRefusesToBindTheRespawn() {
        assertEquals(1, boot.command("/belnerix dimension enter"));
        boot.tick();
        BlockPos bed = boot.player().m_20183_().m_7918_(2, 0, 0);
        boot.command("/setblock " + bed.m_123341_() + " " + bed.m_123342_() + " " + bed.m_123343_() + " minecraft:red_bed");
        PrintStream out = System.out;
        ByteArrayOutputStream said = new ByteArrayOutputStream();
        // System.out is captured to read the message given to the player and is restored in
        // finally, so later output still reaches the console.
        System.setOut(new PrintStream(said, true));
        try {
            Console.execute(boot, "useon " + bed.m_123341_() + " " + bed.m_123342_() + " " + bed.m_123343_());
        } finally {
            System.setOut(out);
        }
        assertTrue(said.toString().contains("Beds cannot set your spawn point in the Sanctuary."), said.toString());
        assertEquals(1, boot.command("/belnerix dimension return"));
        boot.tick();
    }

    @Test
    void theReadPageOpensAGateOnABeaconThatTakesThePlayerToTheSanctuary() {
        // Marking the Ares artifact as awakened, then logging out and in, is what earns the
        // gateway.
        boot.player().getPersistentData().m_128469_("belnerix:faith_trials").m_128469_("ares").m_128379_("legal_awakened_received", true);
        Console.execute(boot, "logout");
        Console.execute(boot, "login"); // an awakened patron artifact earns the gateway
        ServerPlayer player = boot.player();
        GatewayData.Progress progress = GatewayData.get(boot.server).progress(player.m_20148_());
        assertTrue(progress.earned);
        assertEquals(1, boot.command("/execute in minecraft:the_end run tp @s 0.5 50 8.5"));
        boot.command("/summon minecraft:ender_dragon 0 70 0");
        // Killing a summoned dragon opens the exit portal.
        boot.command("/kill @e[type=minecraft:ender_dragon]");
        for (int i = 0; i < 20; i++) boot.tick(); // the dragon dies and the exit portal opens at the island's centre
        boot.command("/tp @s 0.5 54 0.5"); // on its bedrock column, where the page waits
        for (int i = 0; i < 60; i++) boot.tick();
        // The page must have reached a hotbar slot; the lookup throws if none of slots 0 to 8
        // holds it.
        int slot = IntStream.range(0, 9).filter(i -> GatewayService.isPage(player.m_150109_().m_8020_(i))).findFirst().orElseThrow();
        assertTrue(progress.claimed);
        boot.command("/execute in minecraft:overworld run tp @s 0.5 64 24.5");
        GatewayService.decoded(player, OracleEntries.get(GatewayService.PAGE)); // read at the oracle pedestal
        Console.execute(boot, "select " + slot);
        // A 3 by 3 iron layer at y 63 under the beacon is the smallest pyramid that can power it.
        for (int x = -1; x <= 1; x++) for (int z = 19; z <= 21; z++) boot.command("/setblock " + x + " 63 " + z + " minecraft:iron_block");
        boot.command("/setblock 0 64 20 minecraft:beacon");
        for (int i = 0; i < 80; i++) boot.tick(); // the beacon counts its pyramid
        // The player stands 4.5 blocks south of the beacon to use the page on it.
        player.m_6021_(0.5, 64, 24.5);
        Console.execute(boot, "useon 0 64 20");
        for (int i = 0; i < 200; i++) boot.tick(); // the gate opens
        GatewayEntity gate = boot.level.m_6443_(GatewayEntity.class, player.m_20191_().m_82400_(8), e -> true).get(0);
        // The player is moved onto the gate found within 8 blocks, and ten ticks let the transfer
        // run.
        player.m_6021_(gate.m_20185_(), gate.m_20186_(), gate.m_20189_());
        for (int i = 0; i < 10; i++) boot.tick();
        assertEquals(SanctuaryKeys.LEVEL, boot.player().m_9236_().m_46472_());
        assertEquals(1, boot.command("/belnerix dimension return"));
        boot.tick();
        Console.execute(boot, "select 0"); // back for the other tests
    }
}
