package dev.belnerix.sanctuary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Boot;
import host.Host;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** A world saved as the server stops comes back as it was left: the player who quit in the Sanctuary joins there again,
 *  beside the chest and the block he set there, read back from its saved chunk. */
class SanctuaryRestartTest {
    static {
        try { // the first run, typed into the start as a player would: into the Sanctuary, a filled chest and a block set, quit
            Path world = Files.createTempDirectory("belnerix-restart");
            Process first = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Djava.system.class.loader=host.launch.HostClassLoader", "-Dhost.run=" + System.getProperty("host.run", "run"),
                    "-Dhost.world=" + world, "-Dbelnerix.developmentCommands=true", "-cp", System.getProperty("java.class.path"), "host.Main")
                    .redirectErrorStream(true).redirectOutput(world.resolve("first-run.log").toFile()).start();
            try (PrintStream in = new PrintStream(first.getOutputStream())) {
                in.print("/belnerix dimension enter\ntick 1\n/setblock ~2 ~ ~ minecraft:chest{Items:[{Slot:0b,id:\"minecraft:diamond_block\",Count:1b}]}\n"
                        + "/setblock ~2 ~1 ~ minecraft:gold_block\nquit\n");
            }
            if (first.waitFor() != 0) throw new IllegalStateException("the first run failed: " + world.resolve("first-run.log"));
            System.setProperty("host.world", world.toString()); // the restart: this JVM's boot reads the saved world
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void aPlayerWhoQuitInTheSanctuaryJoinsThereBesideWhatHeSet() {
        ServerLevel level = boot.player().m_284548_();
        assertEquals(SanctuaryKeys.LEVEL, level.m_46472_());
        BlockPos chest = boot.player().m_20183_().m_7918_(2, 0, 0);
        assertTrue(level.m_8055_(chest.m_7494_()).m_60713_(Blocks.f_50074_));
        assertEquals(Items.f_41959_, ((ChestBlockEntity) level.m_7702_(chest)).m_8020_(0).m_41720_());
    }
}
