package dev.belnerix.kyknoscombat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Boot;
import host.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.config.ModConfig;
import org.junit.jupiter.api.Test;

/** Kyknos with nobody to fight patrols around its home, as far as belnerix-tide.toml's patrolRadius lets it. */
class KyknosPatrolTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    /** belnerix-tide.toml edited, then read again as Forge does on a config change. */
    private double farthestPatrol(double radius, double x) throws Exception {
        Path folder = boot.runDir.resolve("config"), file = folder.resolve("belnerix-tide.toml");
        ModConfig config = boot.mod.getConfigs().stream().filter(c -> c.getFileName().equals("belnerix-tide.toml")).findFirst().orElseThrow();
        Files.writeString(file, Files.readString(file).replaceAll("patrolRadius = [0-9.]+", "patrolRadius = " + radius));
        config.load(folder);
        assertEquals(radius, TideSettings.patrolRadius());
        KyknosFighter kyknos = CombatMod.FIGHTER.get().m_20615_(boot.level);
        kyknos.m_6034_(x, 64, 100.5);
        boot.level.m_7967_(kyknos);
        double farthest = 0;
        for (int i = 0; i < 1500; i++) {
            boot.tick();
            if (kyknos.mobility.home() != null) farthest = Math.max(farthest, kyknos.m_20182_().m_82546_(kyknos.mobility.home()).m_165924_());
        }
        assertTrue(kyknos.mobility.patrolTrips > 0);
        kyknos.m_146870_();
        return farthest;
    }

    @Test
    void patrolRadiusBoundsTheIdlePatrol() throws Exception {
        assertTrue(farthestPatrol(4.0, 100.5) <= 5.0); // patrol targets are block centres: up to 0.7 past the radius
        assertTrue(farthestPatrol(12.0, 200.5) > 6.0);
    }
}
