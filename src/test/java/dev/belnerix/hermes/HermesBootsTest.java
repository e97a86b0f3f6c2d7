/*
 * Tests Hermes' winged boots on a dedicated server. Used from the hand, they go on the feet and
 * record flight ownership after a tick. Their journey milestone is announced once and survives
 * logout and login through its saved file. A lethal hit on the wearer becomes a counted rescue,
 * and leather boots walked across ten biomes become winged boots.
 */
package dev.belnerix.hermes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.ModItems;
import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** Hermes' winged boots: used from the hand they are worn, and the flight they grant is recorded; leather boots walked far through ten biomes awaken into them. */
class HermesBootsTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void usedBootsAreWornAndGrantFlight() {
        Console.execute(boot, "give belnerix:hermes_winged_boots");
        assertEquals("used; holding nothing", Console.execute(boot, "use"));
        assertEquals("belnerix:hermes_winged_boots", net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(boot.player().m_6844_(EquipmentSlot.FEET).m_41720_()).toString());
        Console.execute(boot, "tick");
        assertEquals(true, boot.player().getPersistentData().m_128471_("belnerix:hermes_flight_owned"));
    }

    @Test
    void wornBootsReachTheirJourneyMilestoneAnnouncedOnceAndKeptAcrossLogoutAndLogin() {
        var milestone = boot.server.m_129889_().m_136041_(new net.minecraft.resources.ResourceLocation("belnerix", "journey/boots"));
        Console.execute(boot, "give belnerix:hermes_winged_boots");
        Console.execute(boot, "use");
        Console.execute(boot, "tick");
        assertTrue(boot.player().m_8960_().m_135996_(milestone).m_8193_());
        String line = milestone.announcement(boot.player()).getString();
        // The announcement built for this player must appear exactly once in the console log; the
        // same count after login shows it was not announced again.
        assertEquals(1, boot.server.consoleLog.stream().filter(line::equals).count());
        Console.execute(boot, "logout");
        // The progress file is looked for as advancements/<player uuid>.json under the server's
        // level path once the player has logged out.
        java.nio.file.Path file = boot.server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_).resolve("advancements/" + boot.player().m_20148_() + ".json");
        assertTrue(java.nio.file.Files.exists(file));
        Console.execute(boot, "login");
        assertTrue(boot.player().m_8960_().m_135996_(milestone).m_8193_());
        assertEquals(1, boot.server.consoleLog.stream().filter(line::equals).count()); // read back from the file, not reached again
        boot.player().m_150109_().m_6211_();
    }

    @Test
    void aLethalHitOnTheWearerReturnsHimAliveToTheSpawn() {
        Console.execute(boot, "give belnerix:hermes_winged_boots");
        Console.execute(boot, "use");
        Console.execute(boot, "tick 60"); // past the joining player's invulnerability
        boot.command("/tp 300 64 300");
        long before = HermesReturn.rescues;
        // 1000 damage is far above the player's health; the rescue count must rise by exactly one
        // and the player stay alive.
        boot.player().m_6469_(boot.level.m_269111_().m_269264_(), 1000.0F);
        assertEquals(before + 1, HermesReturn.rescues);
        assertTrue(boot.player().m_6084_());
        // The player must end more than 100 blocks from where the hit landed, so the rescue moved
        // him away.
        assertTrue(boot.player().m_20182_().m_82554_(new Vec3(300, 64, 300)) > 100, boot.player().m_20182_().toString());
        boot.player().m_150109_().m_6211_(); // the boots off again
    }

    @Test
    void leatherBootsWalkedOverTenThousandBlocksThroughTenBiomesAwaken() {
        String[] biomes = {"forest", "desert", "swamp", "taiga", "savanna", "jungle", "badlands", "meadow", "beach", "river"};
        for (int i = 0; i < biomes.length; i++) // ten strips of two 4x4x4 cells along x, where the player walks
            assertEquals(2, boot.command("/fillbiome " + (8 * i) + " 63 200 " + (8 * i + 7) + " 63 203 minecraft:" + biomes[i]));
        Console.execute(boot, "give minecraft:leather_boots");
        Console.execute(boot, "use");
        ServerPlayer player = boot.player();
        boot.command("/tp @s 0.5 63 201.5");
        boot.tick();
        double x = 0.5, step = 1.5; // under the walking cap of 1.6 blocks a tick
        // 6750 steps of 1.5 blocks make 10125 blocks, just over ten thousand. The step turns at
        // 0.5 and 79.5, so every pass crosses all ten strips.
        for (int i = 0; i < 6750; i++) { // the client's moves, back and forth over the strips
            if (x + step > 79.5 || x + step < 0.5) step = -step;
            x += step;
            // Each move goes through the server's packet handler as a client's would, marked on
            // ground, and is followed by a tick.
            player.f_8906_.handleMovePlayer(new ServerboundMovePlayerPacket.Pos(x, 63, 201.5, true));
            boot.tick();
        }
        assertEquals(ModItems.HERMES_WINGED_BOOTS.get(), player.m_6844_(EquipmentSlot.FEET).m_41720_());
        player.m_150109_().m_6211_(); // the boots off again
    }
}
