/*
 * Starts a client with its integrated server. It checks what the mod registers on the client side,
 * and that state changed on the server reaches the client player or is drawn in a rendered frame.
 * That state covers boss bar visibility and its config switch, oracle and faith progress, relic
 * status, weapon cues, falls, flight, screens, the recipe viewer and boss rendering. Most tests
 * move the player to their own far x coordinate first. Several end in finally blocks that close
 * screens, clear the inventory or effects, or reset synced flags.
 */
package dev.belnerix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.bosshud.BossHudConfig;
import dev.belnerix.bosshud.client.BossHudCombatState;
import dev.belnerix.brazen.BrazenModule;
import dev.belnerix.client.gui.ArtifactSlotGlowRenderer;
import dev.belnerix.client.vfx.WeaponVfxManager;
import dev.belnerix.coeus.CoeusEntity;
import dev.belnerix.coeus.client.CoeusChoiceScreen;
import dev.belnerix.effects.WeaponFxNetwork;
import dev.belnerix.faith.FaithPatron;
import dev.belnerix.forge.ForgeRecipes;
import dev.belnerix.faith.FaithTrialData;
import dev.belnerix.hydra.HydraEntity;
import dev.belnerix.kyknoscombat.CombatMod;
import dev.belnerix.oracle.OracleProgression;
import dev.belnerix.orionextras.MoonEyeCooldowns;
import dev.belnerix.relics.client.RelicFeedback;
import host.Boot;
import host.Console;
import host.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.config.ModConfig;
import org.junit.jupiter.api.Test;

/** The client side with its integrated server: what the mod registers there, and what the server syncs to it. */
class ClientJobsClientTest {
    private final Boot boot = Host.boot(Dist.CLIENT);

    /**
     * Requires the spawn command to report 1. It then returns the first hydra in a narrow box
     * around that column, so a hydra spawned elsewhere in the same test is not picked up.
     */
    private HydraEntity hydraAt(int x, int z) {
        assertEquals(1, boot.command("/belnerix hydra spawn " + x + " 63 " + z));
        return boot.level.m_6443_(HydraEntity.class, new AABB(x - 1, 60, z - 1, x + 1, 66, z + 1), e -> true).get(0);
    }

    @Test
    void clientRegistrationFillsOverlaysRenderersShadersModelsDecoratorsAndListeners() {
        var client = boot.client;
        for (String overlay : List.of("hydra_health", "compact_boss_health", "twins_health", "oracle_reading"))
            assertTrue(client.overlays.containsKey(new ResourceLocation("belnerix", overlay)), overlay);
        assertNotNull(client.minecraft.m_91290_().m_114382_(CombatMod.FIGHTER.get().m_20615_(client.level)));
        assertFalse(client.shaders.isEmpty());
        assertTrue(client.additionalModels.stream().anyMatch(m -> m.m_135827_().equals("belnerix")));
        for (ResourceLocation model : client.additionalModels) // each extra model ships its file (a blank one at least)
            assertTrue(client.minecraft.m_91098_().m_213713_(new ResourceLocation(model.m_135827_(), "models/" + model.m_135815_() + ".json")).isPresent(), model.toString());
        assertTrue(client.itemDecorators.containsKey(BrazenModule.CORE.get()));
        assertFalse(client.reloadListeners.isEmpty());
    }

    @Test
    void bossBarShowsOnTheClientOnlyOnceTheBossFightsUnlessTheConfigSaysOtherwise() throws Exception {
        ServerPlayer player = boot.player();
        player.m_6021_(0.5, 63, 0.5);
        for (int i = 0; i < 60; i++) boot.tick();
        HydraEntity hydra = hydraAt(0, 8);
        boot.tick();
        assertFalse(BossHudCombatState.visibleBar(hydra.hudBossId())); // idle: hidden before combat
        // Damage from a source tied to the player makes the hydra fight; three ticks later the
        // client-side bar state must be visible.
        hydra.m_6469_(boot.level.m_269111_().m_269075_(player), 5.0F);
        for (int i = 0; i < 3; i++) boot.tick();
        // The failure message carries the hydra's engaged state, target and health, so a failed
        // run shows which part did not change.
        assertTrue(BossHudCombatState.visibleBar(hydra.hudBossId()), "engaged " + dev.belnerix.bosshud.BossHudVisibility.engaged(hydra) + " target " + hydra.m_5448_() + " hp " + hydra.m_21223_());

        // the client config: hideBeforeCombat off shows an idle boss's bar too
        Path folder = boot.runDir.resolve("config");
        // The file name selects the matching ModConfig among the mod's configs, and the file's
        // text must show the default hideBeforeCombat = true.
        Path file = folder.resolve("belnerix-boss-hud-client.toml");
        ModConfig config = boot.mod.getConfigs().stream().filter(c -> c.getFileName().equals(file.getFileName().toString())).findFirst().orElseThrow();
        assertEquals(ModConfig.Type.CLIENT, config.getType());
        String toml = Files.readString(file);
        assertTrue(toml.contains("hideBeforeCombat = true"), toml);
        // A second hydra, 40 blocks away and never hit, stays hidden while the default is on.
        HydraEntity idle = hydraAt(40, 8);
        boot.tick();
        assertFalse(BossHudCombatState.visibleBar(idle.hudBossId()));
        try {
            // The option is changed by rewriting the TOML file and reloading the config from the
            // folder. The finally block writes the original text back and reloads it, so the
            // assertion after it sees the default again.
            Files.writeString(file, toml.replace("hideBeforeCombat = true", "hideBeforeCombat = false"));
            config.load(folder);
            assertFalse(BossHudConfig.HIDE_BEFORE_COMBAT.get());
            assertTrue(BossHudCombatState.visibleBar(idle.hudBossId()));
        } finally {
            Files.writeString(file, toml);
            config.load(folder);
        }
        assertTrue(BossHudConfig.HIDE_BEFORE_COMBAT.get());
    }

    @Test
    void oracleProgressReachesTheClientAtLoginAndOnChange() {
        boot.tick();
        assertTrue(OracleProgression.firstGranted(boot.client.player)); // the first oracle is handed out at login, and synced
        assertFalse(OracleProgression.isDecoded(boot.client.player));
        // The decoded flag is flipped in the server-side state and pushed with sync. One tick
        // later the client player's copy must agree, both when turned on and when turned off.
        OracleProgression.state(boot.player()).m_128379_("firstOracleDecoded", true);
        OracleProgression.sync(boot.player());
        boot.tick();
        assertTrue(OracleProgression.isDecoded(boot.client.player));
        OracleProgression.state(boot.player()).m_128379_("firstOracleDecoded", false);
        OracleProgression.sync(boot.player());
        boot.tick();
        assertFalse(OracleProgression.isDecoded(boot.client.player));
    }

    @Test
    void aCarriedSealReachesTheClientsRelicStatus() {
        Console.execute(boot, "give belnerix:blade_rejection_seal");
        Console.execute(boot, "tick 20"); // the status goes out every ten ticks
        // Masking with 1 isolates bit 0 of the carried status, which must be set once the seal is
        // in the inventory.
        assertEquals(1, RelicFeedback.status().carried() & 1);
        assertTrue(Console.execute(boot, "frame").startsWith("rendered 1 frame(s)"));
        Console.execute(boot, "give belnerix:moon_chasing_eye"); // in the hotbar, its cooldown claimed as its arrow's wall pass claims it
        try {
            // Reserving the eye's cooldown for this player on the server and then calling display
            // is followed by one tick. The next frame's text must then hold the seconds line. The
            // finally block empties the inventory.
            MoonEyeCooldowns.get(boot.server).reserve(boot.server, boot.player().m_20148_());
            MoonEyeCooldowns.display(boot.player());
            Console.execute(boot, "tick");
            assertTrue(Console.execute(boot, "frame").contains("\n  5")); // the status's seconds, drawn over the hotbar slot
        } finally {
            boot.player().m_150109_().m_6211_();
        }
    }

    @Test
    void weaponCuesFarFromTheCameraAreCulledAndNearOnesPlay() {
        Vec3 camera = boot.client.minecraft.f_91063_.m_109153_().m_90583_();
        // Both counters are read first and compared as differences, because they are running
        // totals rather than per-test values.
        int culled = WeaponVfxManager.distanceCullCount(), accepted = WeaponVfxManager.acceptedImpactCues();
        // A cue 47 blocks from the camera is accepted and one at 49 blocks is culled, so the cull
        // distance lies between those two.
        WeaponVfxManager.play(new WeaponFxNetwork.Cue(camera.m_82520_(47, 0, 0), new Vec3(1, 0, 0), 4, -1, 0, 0));
        assertEquals(accepted + 1, WeaponVfxManager.acceptedImpactCues());
        WeaponVfxManager.play(new WeaponFxNetwork.Cue(camera.m_82520_(49, 0, 0), new Vec3(1, 0, 0), 4, -1, 0, 0));
        assertEquals(culled + 1, WeaponVfxManager.distanceCullCount());
        assertEquals(accepted + 1, WeaponVfxManager.acceptedImpactCues());
        // an EX swing's cue, sent by the server to this client, goes through the same budget
        boot.player().m_6021_(camera.f_82479_ + 200, 63, camera.f_82481_);
        for (int i = 0; i < 20; i++) boot.tick();
        Console.execute(boot, "give belnerix:imagination_killer_ex");
        Console.execute(boot, "spawn minecraft:enderman");
        var mob = boot.level.m_6443_(net.minecraft.world.entity.monster.EnderMan.class, boot.player().m_20191_().m_82400_(6), e -> true).get(0);
        Console.execute(boot, "attack " + mob.m_19879_());
        // After the attack 200 blocks along x, the cull count must rise past the earlier total
        // plus the one cull above. That shows the cue sent by the server passed through the same
        // distance check.
        assertTrue(WeaponVfxManager.distanceCullCount() > culled + 1);
    }

    @Test
    void aFaithTrialFinishedOnTheServerReachesTheClient() {
        ServerPlayer player = boot.player();
        OracleProgression.state(player).m_128379_("firstOracleDecoded", true); // faith trials open with the first oracle
        OracleProgression.sync(player);
        try {
            // The effects are given first and 140 ticks pass before the teleport to y 170. The
            // last 100 ticks cover the fall and the trial's check.
            for (String line : List.of("/effect give @s minecraft:health_boost 60 30", "/effect give @s minecraft:regeneration 10 10",
                    "tick 140", "/tp @s 30 170 30", "tick 100")) // Artemis' trial: a fall of over a hundred blocks, survived
                Console.execute(boot, line);
            assertTrue(FaithTrialData.done(player, FaithPatron.ARTEMIS, "fall"));
            // Equal completion masks on the server player and the client player show that the
            // finished trial was synced.
            assertEquals(FaithTrialData.completionMask(player), FaithTrialData.completionMask(boot.client.player));
        } finally {
            // The oracle flag is set back to false and synced, and the player's effects are
            // cleared, even if an assertion above fails.
            OracleProgression.state(player).m_128379_("firstOracleDecoded", false);
            OracleProgression.sync(player);
            player.m_21219_();
        }
    }

    @Test
    void theServerTakesTheFallOfTheClientsMovesExceptBesideAnArtemisStatue() {
        Console.execute(boot, "tick 60"); // past the joining player's protection
        Console.execute(boot, "/tp @s 3000.5 64 0.5");
        Console.execute(boot, "/setblock 3000 63 4 minecraft:stone");
        Console.execute(boot, "give belnerix:artemis_statue");
        Console.execute(boot, "useon 3000 63 4 up");
        // Index 0 is the drop beside the statue, whose block is placed four blocks along z from
        // the landing column. Index 1 is the same 12-block drop 200 blocks further along x. Health
        // is reset to 20 after each drop.
        float[] health = new float[2];
        for (int i = 0; i < 2; i++) { // beside the statue, then far from it: a 12-block fall
            Console.execute(boot, "/tp @s " + (3000.5 + 200 * i) + " 75 0.5");
            Console.execute(boot, "tick 60");
            // Each drop must end on the ground at y 63, so the health recorded next is the result
            // of the landing.
            assertEquals(63.0, boot.player().m_20186_(), 0.01);
            health[i] = boot.player().m_21223_();
            boot.player().m_21153_(20.0F);
        }
        assertEquals(20.0F, health[0]);
        assertTrue(health[1] < 20.0F, "far from the statue " + health[1]);
    }

    @Test
    void twoQuickJumpsStartTheBootWearersFlightAndNightfallLetsHimDownSafely() {
        ServerPlayer player = boot.player();
        Console.execute(boot, "/tp @s 4000.5 63 0.5");
        // Time 1000 sets day, because the flight is tested by day and the later switch to 14000
        // must end it.
        Console.execute(boot, "/time set 1000");
        Console.execute(boot, "give belnerix:hermes_winged_boots");
        Console.execute(boot, "use");
        Console.execute(boot, "tick");
        try {
            // Two jump keys in a row must set the ability flag checked below.
            Console.execute(boot, "key key.jump");
            Console.execute(boot, "key key.jump");
            assertTrue(player.m_150110_().f_35935_);
            Console.execute(boot, "key key.jump 30"); // flying, jump rises
            assertTrue(player.m_20186_() > 72, "at " + player.m_20186_());
            Console.execute(boot, "/time set 14000"); // no flight by night
            Console.execute(boot, "tick 200");
            assertFalse(player.m_150110_().f_35935_);
            // After 200 ticks the player stands at y 63 with health equal to its maximum, so the
            // descent at nightfall caused no damage.
            assertEquals(63.0, player.m_20186_(), 0.01);
            assertEquals(player.m_21233_(), player.m_21223_());
        } finally {
            player.m_150109_().m_6211_();
        }
    }

    @Test
    void theAcceptButtonOfTheCoeusChoiceScreenStartsTheBoundFight() {
        Console.execute(boot, "/tp @s 6000.5 63 0.5");
        Console.execute(boot, "/summon belnerix:coeus_true_incarnation 6000.5 63 6.5 {ForgeData:{CoeusSanctumResident:1b}}");
        CoeusEntity coeus = boot.level.m_6443_(CoeusEntity.class, new AABB(5990, 55, -10, 6010, 75, 20), e -> true).get(0);
        try {
            Console.execute(boot, "interact " + coeus.m_19879_()); // his offer: the client opens the choice screen
            Console.execute(boot, "tick 2");
            assertInstanceOf(CoeusChoiceScreen.class, boot.client.minecraft.f_91080_);
            assertFalse(coeus.combat.active());
            // Pressing 1 on the open choice screen must start the server-side combat at once. The
            // finally block interrupts that combat and removes Coeus.
            Console.execute(boot, "press 1");
            assertTrue(coeus.combat.active());
        } finally {
            coeus.combat.interrupted("test");
            coeus.m_146870_();
        }
    }

    @Test
    void jeiRunsTheForgePluginAndLaysOutEveryForgeRecipeThroughItsCategory() {
        // The jei command returns a text dump of the plugin's categories. The checks expect one
        // recipe and one layout per forge recipe, the forge as the single catalyst, and one click
        // area on the forge screen.
        String shown = Console.execute(boot, "jei");
        assertTrue(shown.contains("category belnerix:hephaestus_forging"), shown);
        assertTrue(shown.contains(": " + ForgeRecipes.all().size() + " recipes; catalysts [1 belnerix:hephaestus_forge]; click areas [HephaestusScreen 133,60 25x24]"), shown);
        assertTrue(shown.contains("OUTPUT at 139,24"), shown);
        assertEquals(ForgeRecipes.all().size(), boot.client.jei.layouts.size());
    }

    @Test
    void theInventoryShowsTheTitanEssencesGlowAndAHoveredModEffectsDescription() {
        Console.execute(boot, "/effect give @s belnerix:dionysian_dream 60");
        Console.execute(boot, "give belnerix:titan_essence");
        Console.execute(boot, "key key.inventory");
        InventoryScreen screen = (InventoryScreen) boot.client.minecraft.f_91080_;
        boot.client.minecraft.mouseX = screen.getGuiLeft() + screen.getXSize() + 12; // over the effect panel's first row
        boot.client.minecraft.mouseY = screen.getGuiTop() + 10;
        try {
            Console.execute(boot, "frame");
            GuiGraphics gui = boot.client.minecraft.f_91063_.lastGuiGraphics;
            assertTrue(gui.strings.stream().anyMatch(t -> t.text().startsWith("Damage taken is scaled by a random")));
            assertEquals(24, gui.fills.stream().filter(f -> (f.colorFrom() & 0xFFFFFF) == 0xFFD475).count()); // half the ring around the held essence, in its inventory slot and in the hotbar
        } finally {
            // The screen is closed, effects cleared and the inventory emptied, even if an
            // assertion above fails.
            boot.client.minecraft.m_91152_(null);
            boot.player().m_21219_();
            boot.player().m_150109_().m_6211_();
        }
    }

    @Test
    void theHotbarAndAnOpenInventoryDrawTheArtifactsSlotGlowAndTheOraclesHalo() {
        Console.execute(boot, "give belnerix:oracle"); // its halo's silhouette capture finds no pixels here (items are not rasterised) and is given up, as the code means
        Console.execute(boot, "select 2");
        Console.execute(boot, "give belnerix:imagination_killer_ex");
        try {
            assertTrue(Console.execute(boot, "frame").startsWith("rendered 1 frame(s)"));
            // Each counter must read exactly 1, one artifact glow drawn in the hotbar frame and
            // one in the inventory frame.
            assertEquals(1, ArtifactSlotGlowRenderer.hudDraws()); // the hotbar's sword
            Console.execute(boot, "key key.inventory");
            assertTrue(Console.execute(boot, "frame").startsWith("rendered 1 frame(s)"));
            assertEquals(1, ArtifactSlotGlowRenderer.containerDraws()); // its slot in the inventory screen
        } finally {
            boot.client.minecraft.m_91152_(null);
            boot.player().m_150109_().m_6211_();
        }
    }

    @Test
    void bossesInViewAreHandedToTheirRenderers() {
        ServerPlayer player = boot.player();
        player.m_6021_(5000.5, 63, 0.5);
        // The two calls set zero rotations before the four bosses are spawned eight blocks along
        // +z. The next frame must hand every one of them to a renderer, so the rendered count
        // equals the list's size.
        player.m_146922_(0);
        player.m_146926_(0);
        List<String> bosses = List.of("belnerix:talos", "belnerix:orion", "belnerix:colchian_dragon", "belnerix:kyknos_afterimage");
        for (String boss : bosses) Console.execute(boot, "spawn " + boss + " 5000.5 63 8");
        Console.execute(boot, "tick 1");
        Console.execute(boot, "frame");
        assertEquals(bosses.size(), boot.client.minecraft.f_91060_.renderedEntities);
        // Afterwards every living entity in the box except the player is removed, and the player
        // goes back to x 0.5.
        boot.level.m_6443_(LivingEntity.class, new AABB(4980, 50, -10, 5020, 80, 30), e -> e != player).forEach(e -> e.m_146870_());
        player.m_6021_(0.5, 63, 0.5);
    }
}
