/*
 * Builds a player melee damage source while a chosen weapon sits in the main hand and passes it to
 * several classifiers: OrionRewards, TwinsLoot, LootContributions and CoeusWeaponMemory's
 * per-weapon key. Each check depends on the weapon being read when the source is made.
 */
package dev.belnerix.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.coeus.CoeusWeaponMemory;
import dev.belnerix.orionextras.OrionRewards;
import dev.belnerix.relics.LootContributions;
import dev.belnerix.twins.TwinsLoot;
import host.Boot;
import host.Host;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** Each new damage source is recorded as it is made, with the weapon its attacker holds then. */
class DamageSourceCreatedTest {
    /**
     * One booted dedicated-server host and its single player per test instance.
     */
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    /**
     * The weapon is put into the main hand before the source is built, so the source sees that
     * exact stack.
     */
    private DamageSource melee(ItemStack weapon) {
        ServerPlayer player = boot.player();
        player.m_21008_(InteractionHand.MAIN_HAND, weapon);
        return boot.level.m_269111_().m_269075_(player);
    }

    @Test
    void orionAndTheTwinsTakeAPlayerSwordBlowAsARewardedKill() {
        // the kinds their drop listeners read off the killing blow
        assertEquals(OrionRewards.Kind.OTHER_PLAYER, OrionRewards.classify(melee(new ItemStack(Items.f_42383_))));
        // A fresh sword stack is used for the second call, so both classifiers read the same kind
        // of weapon independently.
        assertEquals(TwinsLoot.Kind.OTHER_WEAPON, TwinsLoot.classify(melee(new ItemStack(Items.f_42383_))));
    }

    @Test
    void coeusKeepsOneKeyPerWeapon() {
        // Two separate stacks of the same sword, so the key has to tell stacks apart and not just
        // item types.
        ItemStack first = new ItemStack(Items.f_42383_), second = new ItemStack(Items.f_42383_);
        String key = CoeusWeaponMemory.key(melee(first));
        // The key starts with the item id and a slash; the assertion message is the key itself.
        assertTrue(key.startsWith("minecraft:iron_sword/"), key);
        // A second source made with the same stack yields the same key.
        assertEquals(key, CoeusWeaponMemory.key(melee(first)));
        // The second stack, though of the same item, yields a different key.
        assertNotEquals(key, CoeusWeaponMemory.key(melee(second)));
    }

    @Test
    void aPlayersSwordBlowCountsForThePlayerInBossLoot() {
        // A player's sword blow is classified as OTHER_PLAYER for boss loot shares.
        assertEquals(LootContributions.Kind.OTHER_PLAYER, LootContributions.classify(melee(new ItemStack(Items.f_42383_))));
    }
}
