/*
 * Drives a dedicated-server player through console actions and vanilla commands. It checks that
 * actions beyond reach are refused and that vanilla behaviours the jobs rely on hold. Each test
 * works in its own x band (3000, 3100, 3200, 3300), so golems and blocks from one test sit far
 * from another's. playerAt readies the player at a given x, and golem spawns one iron golem and
 * looks it up again near its spawn point.
 */
package dev.belnerix.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.coeus.CoeusEntity;
import dev.belnerix.coeus.CoeusModule;
import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** The game's own rules and commands as the jobs meet them: reach, a vanilla sword's sweep, a bed by day, the vanilla commands. */
class VanillaRulesTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    /**
     * The call on the next line is applied to the player before the teleport to (x, 63, 0.5).
     */
    private ServerPlayer playerAt(double x) {
        ServerPlayer player = boot.player();
        player.m_150109_().m_6211_();
        boot.command("/tp @s " + x + " 63 0.5");
        Console.execute(boot, "tick 20"); // a full-strength swing
        return player;
    }

    private IronGolem golem(double x, double z) {
        Console.execute(boot, "spawn minecraft:iron_golem " + x + " 63 " + z);
        // The box spans 0.1 either side of the spawn point and one block up, so it finds the golem
        // just spawned. get(0) throws if nothing spawned there.
        return boot.level.m_6443_(IronGolem.class, new net.minecraft.world.phys.AABB(x - 0.1, 63, z - 0.1, x + 0.1, 64, z + 0.1), e -> true).get(0);
    }

    @Test
    void attacksAndInteractionsBeyondTheReachAreRefused() {
        // The golem stands 10 blocks east, out of reach. The refused attack leaves its two
        // compared values equal. From 3007.5 the gap is 3 blocks and the attack lands.
        playerAt(3000.5);
        IronGolem golem = golem(3010.5, 0.5);
        assertTrue(Console.execute(boot, "attack " + golem.m_19879_()).startsWith("refused, out of reach: minecraft:iron_golem"));
        assertEquals(golem.m_21233_(), golem.m_21223_());
        boot.command("/tp @s 3007.5 63 0.5");
        assertTrue(Console.execute(boot, "attack " + golem.m_19879_()).startsWith("attacked minecraft:iron_golem"));
        assertTrue(golem.m_21223_() < golem.m_21233_());

        CoeusEntity coeus = CoeusModule.COEUS.get().m_20615_(boot.level); // a bound Coeus offers its challenge to a right-click
        coeus.m_6034_(3000.5, 63, 12.5);
        // Setting this persistent flag makes the Coeus bound for this test.
        coeus.getPersistentData().m_128379_("CoeusSanctumResident", true);
        boot.level.m_7967_(coeus);
        // At z 0.5 the Coeus is 12 blocks away and the interaction is refused. At z 9.5 the gap is
        // 3 blocks, and the interaction creates the invitation.
        boot.command("/tp @s 3000.5 63 0.5");
        assertTrue(Console.execute(boot, "interact " + coeus.m_19879_()).startsWith("refused, out of reach: "));
        assertNull(coeus.encounter.invitation());
        boot.command("/tp @s 3000.5 63 9.5");
        Console.execute(boot, "interact " + coeus.m_19879_());
        assertNotNull(coeus.encounter.invitation());
        coeus.m_146870_();
    }

    @Test
    void aVanillaSwordSweepsTheMobsBesideItsTarget() { // the sweep trial counts such sweeps
        playerAt(3100.5);
        Console.execute(boot, "give minecraft:diamond_sword");
        // The player stands 2 blocks from the target, and the second golem is 1.4 blocks from the
        // target along z, close enough to be swept.
        IronGolem target = golem(3102.5, 0.5), beside = golem(3102.5, 1.9);
        Console.execute(boot, "attack " + target.m_19879_());
        assertTrue(beside.m_21223_() < beside.m_21233_());
    }

    @Test
    void aBedUsedByDayTakesTheClickAndTheHeldItemIsNotUsed() {
        ServerPlayer player = playerAt(3200.5);
        // Time 1000 is daytime, so the bed refuses sleep, yet the click is still taken by the bed.
        boot.command("/time set 1000");
        boot.command("/setblock 3200 63 3 minecraft:red_bed");
        Console.execute(boot, "give minecraft:stone");
        // The held stone stays at count 1 afterwards, which shows the item was not used.
        assertEquals("used on minecraft:red_bed at 3200 63 3; holding 1 minecraft:stone", Console.execute(boot, "useon 3200 63 3"));
        assertFalse(player.m_5803_());
        assertTrue(boot.level.m_8055_(new BlockPos(3200, 64, 3)).m_60795_()); // nothing placed on it
    }

    @Test
    void theVanillaCommandsAndItemsBehaveAsInTheGame() {
        ServerPlayer player = playerAt(3300.5);
        // The downward velocity is set first so that the teleport must clear it. The zero
        // tolerance demands exactly 0.0.
        player.m_20256_(new Vec3(0, -2, 0));
        boot.command("/tp @s 3300.5 63 0.5"); // lands standing: the fall speed is gone
        assertEquals(0.0, player.m_20184_().f_82480_, 0.0);
        // a player-only argument refuses a selector that may pick other entities, and keeps type=
        IronGolem near = golem(3303.5, 0.5), far = golem(3315.5, 0.5);
        // Refused with 0 because the selector could match non-players, even with limit=1. With
        // type=minecraft:player the same argument succeeds.
        assertEquals(0, boot.command("/belnerix knowledge @e[type=minecraft:iron_golem,limit=1]"));
        assertTrue(boot.command("/belnerix knowledge @e[type=minecraft:player,limit=1]") > 0);
        // The golems are 3 and 15 blocks away, both within 20. sort=furthest with limit=1 kills
        // only the 15-block one, so the command returns 1.
        assertEquals(1, boot.command("/kill @e[type=minecraft:iron_golem,distance=..20,sort=furthest,limit=1]"));
        assertFalse(far.m_6084_());
        assertTrue(near.m_6084_());
        // slowness and weakness given and cleared, one then all
        MobEffect slowness = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("slowness")), weakness = ForgeRegistries.MOB_EFFECTS.getValue(new ResourceLocation("weakness"));
        // Baseline taken before any effect, so the drop caused by slowness can be compared.
        double speed = player.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_);
        assertEquals(1, boot.command("/effect give @s minecraft:slowness 10"));
        assertEquals(1, boot.command("/effect give @s minecraft:weakness 10"));
        assertTrue(player.m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_) < speed);
        assertEquals(1, boot.command("/effect clear @s minecraft:slowness"));
        assertTrue(!player.m_21023_(slowness) && player.m_21023_(weakness));
        // The first bare clear removes the remaining weakness and returns 1. The second finds
        // nothing to clear and returns 0.
        assertEquals(1, boot.command("/effect clear"));
        assertEquals(0, boot.command("/effect clear"));
        // give: past the stack size more stacks go to the inventory; none is no give
        assertEquals("holding 1 belnerix:pegasus_bridle", Console.execute(boot, "give belnerix:pegasus_bridle 3"));
        // Counts the held item across the whole inventory, so all three copies must have arrived.
        assertEquals(3, player.m_150109_().m_18947_(player.m_21205_().m_41720_()));
        assertEquals("gave nothing (count 0)", Console.execute(boot, "give minecraft:stone 0"));
        // An id without a namespace resolves under minecraft.
        for (String id : new String[] {"diamond_sword", "iron_axe", "dirt"}) assertTrue(ForgeRegistries.ITEMS.containsKey(new ResourceLocation(id)), id);
        Console.execute(boot, "give minecraft:stone");
        // Unlike on the bed, using stone on the block at y 62 places it in the block above, at y
        // 63.
        Console.execute(boot, "useon 3300 62 3");
        assertTrue(boot.level.m_8055_(new BlockPos(3300, 63, 3)).m_60713_(Blocks.f_50069_));
    }
}
