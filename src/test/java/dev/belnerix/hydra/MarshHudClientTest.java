package dev.belnerix.hydra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Boot;
import host.Host;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/**
 * The Lernaean marsh HUD: layers the server lays on the player are synced (HydraNetwork) and drawn by the next frame.
 * Runs on the CLIENT side: the JVM needs -Dhost.dist=CLIENT (mixins are set up per side as the first class loads).
 */
class MarshHudClientTest {
    private final Boot boot = Host.boot(Dist.CLIENT);

    private List<String> textOfOneFrame() {
        Font font = boot.client.minecraft.f_91062_;
        font.drawn.clear();
        boot.client.frame(0.5f);
        return font.drawn.stream().map(Font.Drawn::text).toList();
    }

    @Test
    void marshLayersOnThePlayerAreDrawnOnTheHud() {
        assertTrue(textOfOneFrame().stream().noneMatch(t -> t.contains("/ " + LernaeanMarsh.MAX_LAYERS)));
        assertTrue(LernaeanMarsh.deepen(boot.player())); // the first layer infects
        assertTrue(LernaeanMarsh.deepen(boot.player()));
        assertEquals(2, LernaeanMarsh.layers(boot.player()));
        boot.tick();
        assertTrue(textOfOneFrame().contains("勒耳那的毒沼  2 / 5"), () -> String.valueOf(boot.client.minecraft.f_91062_.drawn));
    }
}
