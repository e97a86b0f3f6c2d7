package dev.belnerix.hydra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.mojang.blaze3d.vertex.BufferUploader;
import dev.belnerix.protection.GuardLife;
import host.Boot;
import host.Console;
import host.Host;
import java.util.Arrays;
import java.util.List;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The hydra_health overlay draws its textured bar, filled from the health the integrated server holds, for a Hydra near the player; its model pose moves between the frames of a tick. */
class HydraHudClientTest {
    private final Boot boot = Host.boot(Dist.CLIENT);

    @Test
    void aNearHydraGetsItsHealthBar() throws ReflectiveOperationException {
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

        // On a world in its twenty millionth tick the pose still moves between two frames of one tick.
        var gameTime = Level.class.getDeclaredField("gameTime"); // no command sets it; a long-running save holds it
        gameTime.setAccessible(true);
        gameTime.setLong(boot.level, 20_000_000L);
        boot.player().m_146922_(-90); // facing the hydra, so the frame draws it
        Console.execute(boot, "tick");
        boot.client.frame(0.25F);
        HydraRenderer.View view = HydraRenderer.VIEWS.values().iterator().next();
        String early = Arrays.toString(view.pose.rotation);
        boot.client.frame(0.75F);
        assertNotEquals(early, Arrays.toString(view.pose.rotation));
    }
}
