package dev.belnerix.bosshud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferUploader;
import dev.belnerix.bosshud.client.TrialBossHud;
import dev.belnerix.dragon.ColchianDragon;
import dev.belnerix.hydra.HydraEntity;
import dev.belnerix.kyknoscombat.KyknosFighter;
import dev.belnerix.media.mixin.BossOverlayAccessor;
import dev.belnerix.protection.GuardLife;
import dev.belnerix.stymphalus.StymphalusBattles;
import host.Boot;
import host.Console;
import host.Host;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The compact boss HUD on the client: one row per boss near the player, filled from the health the integrated server holds. */
class CompactBossHudClientTest {
    private final Boot boot = Host.boot(Dist.CLIENT);

    private <T extends Entity> T one(Class<T> type) {
        return boot.level.m_6443_(type, boot.player().m_20191_().m_82400_(16), e -> true).get(0);
    }

    private static float ratio(LivingEntity boss) { return GuardLife.health(boss) / boss.m_21233_(); }

    private static float time() {
        return BufferUploader.frameDraws.stream().filter(d -> d.shader().equals("belnerix:redrawn_boss_health")).findFirst().orElseThrow().uniforms().get("Time")[0];
    }

    @Test
    void rowsOfNearbyBossesAreDrawnFromTheirHealth() throws ReflectiveOperationException {
        Console.execute(boot, "/belnerix hydra spawn 6 64 0");
        Console.execute(boot, "/belnerix kyknos spawn");
        Console.execute(boot, "spawn belnerix:colchian_dragon");
        HydraEntity hydra = one(HydraEntity.class);
        KyknosFighter kyknos = one(KyknosFighter.class);
        ColchianDragon dragon = one(ColchianDragon.class);
        hydra.m_6469_(boot.level.m_269111_().m_269549_(), 30.0F); // fire: the hydra's guard lets it through
        for (LivingEntity boss : List.of(hydra, kyknos, dragon)) {
            boss.m_6457_(boot.player()); // the server's tracking: the boss is seen by the player and adds it to its bar
            Console.execute(boot, "attack " + boss.m_19879_()); // combat shows the row
        }
        Console.execute(boot, "tick 8");
        Console.execute(boot, "frame");

        GuiGraphics gui = boot.client.minecraft.f_91063_.lastGuiGraphics;
        List<String> titles = List.of("Kyknos, Son of Ares", "Hydra", "Colchian Dragon");
        assertEquals(titles, gui.strings.stream().map(GuiGraphics.Text::text).filter(titles::contains).toList()); // Kyknos' own panel draws too
        for (String theme : List.of("kyknos", "hydra", "dragon")) // each row's title font ships, referring to the default font
            assertTrue(boot.client.minecraft.m_91098_().m_213713_(new ResourceLocation("belnerix", "font/boss_" + theme + ".json")).isPresent(), theme);
        List<Float> filled = BufferUploader.frameDraws.stream().filter(d -> d.shader().equals("belnerix:redrawn_boss_health"))
                .map(d -> d.uniforms().get("Slots0")[0]).toList();
        assertEquals(List.of(ratio(kyknos), ratio(hydra), ratio(dragon)), filled);
        assertEquals(0.95F, ratio(hydra), 0.01F);

        // On a world in its twenty millionth tick the bars' clock still moves between two frames of one tick.
        var gameTime = Level.class.getDeclaredField("gameTime"); // no command sets it; a long-running save holds it
        gameTime.setAccessible(true);
        gameTime.setLong(boot.level, 20_000_000L);
        Console.execute(boot, "tick");
        boot.client.frame(0.25F);
        float early = time();
        boot.client.frame(0.75F);
        assertEquals(0.025F, time() - early, 0.001F);
    }

    @Test
    void anActivatedTalosGroupsBarReachesTheClientsBossOverlay() {
        Console.execute(boot, "/belnerix talos activate 0 62 0");
        Console.execute(boot, "tick 65"); // the group awakens, then shows its bar to the participants near it
        ServerBossEvent bar = ServerBossEvent.SEEN.stream().filter(b -> b.m_18861_().getString().startsWith("Talos: ")).findFirst().orElseThrow();
        var shown = ((BossOverlayAccessor) boot.client.minecraft.f_91065_.m_93090_()).media$bossEvents().get(bar.m_18860_());
        assertEquals(bar.m_18861_(), shown.m_18861_());
    }

    @Test
    void theStymphalianBattlesBarCarriesEveryBirdsHealthToTheClient() {
        var home = boot.player().m_20182_();
        Console.execute(boot, "/place structure belnerix:stymphalian_lake 2100 64 2100");
        Console.execute(boot, "tick 2");
        var platform = StymphalusBattles.get(boot.level).sites().iterator().next().platform();
        Console.execute(boot, "/tp @s " + platform.m_123341_() + " " + platform.m_123342_() + " " + platform.m_123343_());
        Console.execute(boot, "tick 8");
        ServerBossEvent bar = ServerBossEvent.SEEN.stream().filter(b -> b.m_18861_().getString().startsWith("Stymphalian birds: ")).findFirst().orElseThrow();
        TrialBossBars.State state = TrialBossHud.compactState(bar.m_18860_());
        assertEquals(TrialBossBars.BIRDS, state.kind());
        assertEquals(1.0F, state.ratio(11), 1e-4); // twelve birds at full health
        assertEquals(0.0F, state.ratio(12));
        assertTrue(Console.execute(boot, "frame").contains("\n  " + Component.m_237115_("gui.belnerix.boss49.birds").getString())); // the row's title drawn
        Console.execute(boot, "/tp @s " + home.f_82479_ + " " + home.f_82480_ + " " + home.f_82481_); // back for the other rows
    }
}
