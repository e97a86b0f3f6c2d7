package dev.belnerix.castalia.knowledge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The Castalian Spring's amethyst introduction: told once, the first time a shard is carried. */
class AmethystIntroductionJobsTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void carryingAnAmethystShardTellsTheIntroductionOnce() {
        ServerPlayer player = boot.player();
        for (int i = 0; i < 40; i++) boot.tick();
        assertFalse(SpringKnowledge.profile(player).m_128471_(AmethystIntroduction.SEEN)); // no shard, no story
        Console.execute(boot, "give minecraft:amethyst_shard");
        for (int i = 0; i < 20; i++) boot.tick(); // checked once a second
        assertTrue(SpringKnowledge.profile(player).m_128471_(AmethystIntroduction.SEEN));
        assertFalse(AmethystIntroduction.check(player)); // never again
    }
}
