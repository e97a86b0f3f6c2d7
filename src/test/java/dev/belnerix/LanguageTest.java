package dev.belnerix;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.bronze.BronzeIntro;
import dev.belnerix.effects.EffectDescriptions;
import host.Boot;
import host.Console;
import host.Host;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** The mod's en_us.json is loaded as Forge loads a mod's language: what it sends reaches the player as English text. */
class LanguageTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void theSpearsStanceMessageReachesThePlayerInEnglishWithItsStanceFilledIn() {
        Console.execute(boot, "give belnerix:achilles_spear");
        PrintStream out = System.out;
        ByteArrayOutputStream said = new ByteArrayOutputStream();
        System.setOut(new PrintStream(said, true));
        try {
            Console.execute(boot, "use"); // message.belnerix.spear.mode with tooltip.belnerix.spear.mode.sweep as its argument
        } finally {
            System.setOut(out);
        }
        assertTrue(said.toString().contains("[Dev] Stance: Sweep"), said.toString());
    }

    @Test
    void keysTheCodeJoinsFromABranchOrALevelHaveEnglishText() {
        for (int branch = 0; branch <= 2; branch++) // the twins' lines: no gauntlet, its replica, the real one
            for (int line = 0; line < BronzeIntro.count(branch); line++)
                assertNotEquals(BronzeIntro.line(branch, line), Component.m_237115_(BronzeIntro.line(branch, line)).getString());
        for (MobEffect effect : ForgeRegistries.MOB_EFFECTS.getValues()) // an effect's description at levels I to III
            for (int amplifier = 0; amplifier < 3; amplifier++) {
                String key = EffectDescriptions.key(new MobEffectInstance(effect, 20, amplifier));
                if (key != null) assertNotEquals(key, Component.m_237115_(key).getString());
            }
    }
}
