package dev.belnerix.ares;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** A divine Ares gauntlet hit is confirmed once the hurt is over: the mob is wounded and its beneficial effects stripped.
 *  Its holder's actual death strikes the hostile mobs near them (Ares' wrath). */
class AresGauntletHitTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void divineGauntletHitWoundsAndSuppressesTheMob() {
        Console.execute(boot, "give belnerix:ares_gauntlet");
        Console.execute(boot, "spawn minecraft:enderman");
        ServerPlayer player = boot.player();
        LivingEntity mob = boot.level.m_6443_(EnderMan.class, new AABB(player.m_20182_(), player.m_20182_()).m_82400_(5.0), e -> true).get(0);
        mob.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 400));
        for (int i = 0; i < 20; i++) boot.tick(); // a full attack charge
        float before = mob.m_21223_();
        Console.execute(boot, "attack " + mob.m_19879_());
        assertTrue(mob.m_21223_() < before);
        // AresDamageHooks.end confirms the hit: a divine hit suppresses every beneficial effect
        assertFalse(mob.m_21023_(MobEffects.f_19605_));
    }

    @Test
    void theHoldersDeathStrikesTheMobsNearThem() {
        Console.execute(boot, "give belnerix:ares_gauntlet");
        String spawned = Console.execute(boot, "spawn minecraft:enderman 2.5 64 2.5");
        ServerPlayer player = boot.player();
        LivingEntity mob = (LivingEntity) boot.level.m_6815_(Integer.parseInt(spawned.replaceAll(".*#(\\d+).*", "$1")));
        Console.execute(boot, "tick 60"); // the joining player's spawn protection lapses
        player.m_6469_(boot.level.m_269111_().m_269425_(), 40.0F); // a lethal hit
        assertTrue(player.m_21224_());
        assertTrue(mob.m_21224_());
        Console.execute(boot, "respawn");
    }
}
