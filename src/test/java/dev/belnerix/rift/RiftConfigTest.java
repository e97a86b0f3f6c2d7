package dev.belnerix.rift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Boot;
import host.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.config.ModConfig;
import org.junit.jupiter.api.Test;

/** The rift's SERVER config: written as TOML at server start, edited values read back on reload, out-of-range ones corrected. */
class RiftConfigTest {
    @Test
    void editedServerConfigIsReadBackWithinItsRanges() throws Exception {
        Boot boot = Host.boot(Dist.DEDICATED_SERVER);
        Path folder = boot.runDir.resolve("serverconfig");
        Path file = folder.resolve("belnerix-ex-rift-server.toml");
        ModConfig config = boot.mod.getConfigs().stream()
                .filter(c -> c.getFileName().equals("belnerix-ex-rift-server.toml")).findFirst().orElseThrow();
        assertEquals(ModConfig.Type.SERVER, config.getType());
        Files.deleteIfExists(file); // a fresh file with the defaults, whatever an earlier run left
        config.load(folder);
        String toml = Files.readString(file);
        assertTrue(toml.contains("[ex_space_fracture]"), toml);
        assertEquals(4.3, RiftConfig.WIDTH.get());

        Files.writeString(file, toml.replaceAll("width = [0-9.]+", "width = 6.5")
                .replaceAll("lifetimeTicks = [0-9]+", "lifetimeTicks = 999"));
        config.load(folder);
        assertEquals(6.5, RiftConfig.WIDTH.get());
        assertEquals(120, RiftConfig.LIFE.get()); // 999 is above 400: back to the default
        assertTrue(Files.readString(file).contains("lifetimeTicks = 120"));
        Files.delete(file);
    }
}
