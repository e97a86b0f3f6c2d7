package dev.belnerix.coeus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.orpheus.OrpheusModule;
import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** Coeus unbound, as a player meets him: spawned, provoked, fought, left behind. */
class CoeusJobsTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    private CoeusEntity spawnAt(double x) {
        if (!boot.player().m_6084_()) boot.server.m_6846_().respawn(boot.player(), false); // an earlier fight may have killed him
        ServerPlayer player = boot.player();
        player.m_150109_().m_6211_();
        player.m_6021_(x + 0.5, 63, 0.5);
        for (int i = 0; i < 60; i++) boot.tick();
        player.m_21153_(player.m_21233_());
        Console.execute(boot, "give minecraft:iron_sword");
        Console.execute(boot, "spawn belnerix:coeus_true_incarnation");
        return boot.level.m_6443_(CoeusEntity.class, player.m_20191_().m_82400_(8), e -> true).get(0);
    }

    @Test
    void unboundCoeusDodgesTheOpeningHitStealsMaxHealthAndResetsWhenLeft() {
        CoeusEntity coeus = spawnAt(0);
        ServerPlayer player = boot.player();
        assertEquals(CoeusCombat.State.DORMANT, coeus.combat.state());
        assertEquals(99.0F, coeus.m_21223_());
        for (int i = 0; i < 20; i++) boot.tick();
        Console.execute(boot, "attack " + coeus.m_19879_());
        assertTrue(coeus.combat.active()); // the hit starts the fight...
        assertEquals(99.0F, coeus.m_21223_()); // ...and is dodged, as every opening one is
        assertNotNull(coeus.combat.participant(player.m_20148_()));
        float before = coeus.m_21223_();
        for (int n = 0; n < 5; n++) {
            for (int i = 0; i < 20; i++) boot.tick();
            player.m_6021_(coeus.m_20185_() - 2, coeus.m_20186_(), coeus.m_20189_());
            Console.execute(boot, "attack " + coeus.m_19879_());
            assertTrue(before - coeus.m_21223_() <= 99.0F * 0.04F + 1e-4, "over the 4 % cap: " + (before - coeus.m_21223_()));
            before = coeus.m_21223_();
        }
        assertTrue(coeus.m_21223_() < 99.0F); // hits land between dodges
        assertTrue(player.m_21233_() < 20.0F, "no max health stolen"); // his questions take max health
        assertTrue(player.m_21223_() < 20.0F);
        // the only challenger leaves: the fight resets, Coeus whole, what he took given back
        player.m_6021_(500.5, 63, 0.5);
        for (int i = 0; i < 400 && coeus.combat.active(); i++) boot.tick();
        assertEquals(CoeusCombat.State.DORMANT, coeus.combat.state());
        assertEquals(99.0F, coeus.m_21223_());
        boot.tick();
        assertEquals(20.0F, player.m_21233_());
    }

    @Test
    void hitsWithoutALivingAttackerAreRefusedAndLandedOnesOpenTwentyTicks() {
        CoeusEntity coeus = spawnAt(1000);
        ServerPlayer player = boot.player();
        DamageSource fire = boot.level.m_269111_().m_269549_();
        assertFalse(coeus.m_6469_(fire, 10.0F));
        assertEquals(CoeusCombat.State.DORMANT, coeus.combat.state()); // nor does such a hit wake him
        DamageSource blow = boot.level.m_269111_().m_269075_(player);
        for (int i = 0; i < 40 && coeus.m_21223_() == 99.0F; i++) { // until one hit is not dodged
            for (int t = 0; t < 21; t++) boot.tick();
            coeus.f_19802_ = 0;
            coeus.m_6469_(blow, 50.0F);
        }
        assertEquals(99.0F - 99.0F * 0.04F, coeus.m_21223_(), 1e-3); // capped at 4 % of max health
        assertEquals(20, coeus.defense.remaining());
        coeus.f_19802_ = 0;
        assertFalse(coeus.m_6469_(blow, 50.0F));
        assertEquals(99.0F - 99.0F * 0.04F, coeus.m_21223_(), 1e-3);
    }
    @Test
    void aLyreDebtStillOwedWhenTheCopyRunsOutIsRepaid() {
        CoeusEntity coeus = spawnAt(2000);
        ServerPlayer player = boot.player();
        for (int i = 0; i < 20; i++) boot.tick();
        Console.execute(boot, "attack " + coeus.m_19879_()); // the fight begins
        coeus.combat.copies.start(player, new ItemStack(OrpheusModule.LYRE.get()));
        for (int i = 0; i < 60; i++) boot.tick();
        // a lethal hit 60 ticks into the 200-tick copy is deferred, its repayment due 160 ticks on
        float health = coeus.m_21223_();
        assertEquals(0.0F, coeus.combat.copies.reduce(boot.level.m_269111_().m_269075_(player), health, health));
        for (int i = 0; i < 200 && coeus.combat.copies.active(); i++) {
            player.m_21153_(20.0F);
            boot.tick();
        }
        assertFalse(coeus.combat.copies.active());
        assertEquals(20, coeus.defense.remaining()); // the repayment landed as the copy ran out
    }
}
