package dev.belnerix.hydra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.vertex.BufferUploader;
import dev.belnerix.protection.GuardLife;
import host.Boot;
import host.Console;
import host.Host;
import java.util.List;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The hydra_health overlay draws its textured bar, filled from the health the integrated server holds, for a Hydra near the player. */
class HydraHudClientTest {
    private final Boot boot = Host.boot(Dist.CLIENT);

    @Test
    void aNearHydraGetsItsHealthBar() {
        Console.execute(boot, "/belnerix hydra spawn 6 64 0");
        HydraEntity hydra = boot.level.m_6443_(HydraEntity.class, boot.player().m_20191_().m_82400_(16), e -> true).get(0);
        hydra.m_6469_(boot.level.m_269111_().m_269549_(), 30.0F); // fire: the hydra's guard lets it through
        hydra.m_6457_(boot.player()); // the server's tracking adds the player to the hydra's boss bar
        Console.execute(boot, "tick 8");
        Console.execute(boot, "frame");
        assertEquals(1, HydraHud.renderedBars);
        List<Float> filled = BufferUploader.frameDraws.stream().filter(d -> d.shader().equals("belnerix:hydra_health"))
                .map(d -> d.uniforms().get("Health")[0]).toList();
        assertEquals(List.of(GuardLife.health(hydra) / hydra.m_21233_()), filled);
        assertEquals(0.95F, filled.get(0), 0.01F); // about 570 of 600
    }
}
