/*
 * Drives the Hephaestus forge on a dedicated server as a player would. The forge item is placed on
 * stone and a right-click opens its menu. Clicks move items into input slots 0 to 2, and after 101
 * ticks the result is taken from slot 3. The forge helper repeats this with divine fuel so several
 * recipes run in a row on one open forge.
 */
package dev.belnerix.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import host.Boot;
import host.Console;
import host.Host;
import dev.belnerix.ModItems;
import dev.belnerix.titan.TitanForgeLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The Hephaestus forge: placed from its item, opened by a right-click, fed through its menu, it forges the recipe's result. */
class HephaestusForgeTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void forgeTurnsHermesBootsWithFeathersAndFuelIntoImperviousBoots() {
        Console.execute(boot, "/setblock 3 63 0 minecraft:stone");
        Console.execute(boot, "/setblock 4 63 0 minecraft:stone");
        Console.execute(boot, "give belnerix:hephaestus_forge");
        // Used on the stone's top face, the forge lands one block up, at 3 64 0, where its block
        // entity is checked.
        Console.execute(boot, "useon 3 63 0 up");
        assertInstanceOf(HephaestusBlockEntity.class, boot.level.m_7702_(new BlockPos(3, 64, 0)));
        Console.execute(boot, "give belnerix:hermes_winged_boots");
        Console.execute(boot, "useon 3 64 0");
        assertInstanceOf(HephaestusMenu.class, boot.player().f_36096_);
        String[][] inputs = {{"belnerix:hermes_winged_boots", "0"}, {"belnerix:stymphalian_feather 2", "1"}, {"belnerix:divine_forge_fuel", "2"}};
        for (String[] input : inputs) {
            Console.execute(boot, "give " + input[0]); // into the selected hotbar slot, menu slot 31
            // The click on slot 31 picks the given stack up on the cursor, and the next click
            // drops it into the input slot paired with it.
            Console.execute(boot, "click 31");
            Console.execute(boot, "click " + input[1]);
        }
        Console.execute(boot, "tick 101");
        // The menu listing after the cursor part of the reply is cut off, so only the clicked slot
        // and the carried stack are compared.
        assertEquals("clicked 3; carrying 1 belnerix:impervious_hermes_winged_boots", Console.execute(boot, "click 3").replaceAll("; menu.*", ""));
    }

    /**
     * Puts the input in slot 0, the material in slot 1 and one divine forge fuel in slot 2, then
     * waits 101 ticks and takes slot 3 onto the cursor. It reads the cursor's stack before
     * clicking slot 31 to put it back, so the next call starts with an empty cursor.
     */
    private ItemStack forge(String input, String material) {
        for (String[] put : new String[][] {{input, "0"}, {material, "1"}, {"belnerix:divine_forge_fuel", "2"}}) {
            Console.execute(boot, "give " + put[0]);
            Console.execute(boot, "click 31");
            Console.execute(boot, "click " + put[1]);
        }
        Console.execute(boot, "tick 101");
        Console.execute(boot, "click 3");
        ItemStack result = boot.player().f_36096_.m_142621_().m_41777_();
        Console.execute(boot, "click 31"); // back into the held slot
        return result;
    }

    @Test
    void forgeRaisesAReplicaTierATitanLevelAndConvertsTheHydraCrystal() {
        Console.execute(boot, "/setblock 3 63 0 minecraft:stone");
        Console.execute(boot, "give belnerix:hephaestus_forge");
        Console.execute(boot, "useon 3 63 0 up");
        Console.execute(boot, "useon 3 64 0");
        ItemStack spear = forge("belnerix:achilles_spear_false", "belnerix:unbreakable_bone");
        assertEquals(1, DivineForgeProgress.level(spear));
        assertEquals(1, spear.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_).stream()
                .filter(m -> m.m_22218_() == 2).count()); // a forged spear strikes 2 harder
        // The same open forge is reused: the slots are emptied by the previous call, so the real
        // spear and titan essence start fresh.
        ItemStack titan = forge("belnerix:achilles_spear", "belnerix:titan_essence");
        assertEquals(1, TitanForgeLevel.level(titan));
        assertEquals(1, titan.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_).stream()
                .filter(m -> m.m_22218_() == 6).count()); // a titan spear strikes 6 harder
        // With a lava bucket as material the crystal comes out as a flowing hydra venom bucket;
        // only the item type is compared.
        assertEquals(ModItems.FLOWING_HYDRA_VENOM_BUCKET.get(), forge("belnerix:immortal_head_crystal", "minecraft:lava_bucket").m_41720_());
    }
}
