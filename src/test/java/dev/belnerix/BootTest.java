package dev.belnerix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Boot;
import host.Host;
import host.launch.HostClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** The mod loads in the host as Forge loads it: registries filled, mixins applied, configs written. */
class BootTest {
    @Test
    void loadsOnADedicatedServer() throws Exception {
        // test JVMs share the run folder: start without config files an earlier (client) run wrote
        Path configs = Path.of(System.getProperty("host.run", "run"), "config").toAbsolutePath();
        Path clientConfig = configs.resolve("belnerix-vfx-client.toml"), commonConfig = configs.resolve("belnerix-tide.toml");
        Files.deleteIfExists(clientConfig);
        Files.deleteIfExists(commonConfig);
        Boot boot = Host.boot(Dist.DEDICATED_SERVER);
        assertEquals(BelneRix.MOD_ID, boot.mod.getModId());
        assertTrue(ForgeRegistries.ITEMS.containsKey(new ResourceLocation("belnerix", "apollo_solar_laurel")));
        assertTrue(ForgeRegistries.MOB_EFFECTS.containsKey(new ResourceLocation("belnerix", "divine_sustenance")));
        assertTrue(HostClassLoader.appliedMixins().values().stream().mapToInt(java.util.Set::size).sum() > 100);
        assertFalse(Files.exists(clientConfig)); // CLIENT configs are not loaded on a dedicated server
        assertTrue(Files.exists(commonConfig)); // COMMON ones are
        assertTrue(boot.registeredSubscribers.size() > 100);
    }
}
