/*
 * Exercises the cornucopia through console actions. A sneaking use toggles a harvest flag read
 * from the held stack, and a plain use then grows or harvests nearby wheat depending on that flag.
 * Eleven items dropped in front of a goat end with the cornucopia item in the player's inventory.
 * Tick commands between steps advance the world so each use's effect can be inspected.
 */
package dev.belnerix.cornucopia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.ModItems;
import host.Boot;
import host.Console;
import host.Host;
import java.util.stream.IntStream;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** The cornucopia: got from Amalthea's goat, and used while sneaking to switch between its growing and harvesting forms. */
class CornucopiaFormTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void sneakingUseSwitchesTheHornsForm() {
        Console.execute(boot, "give belnerix:cornucopia");
        Console.execute(boot, "sneak on");
        Console.execute(boot, "use");
        // The first sneaking use flips the form from growing (false) to harvesting (true), and the
        // second flips it back.
        assertEquals(true, CornucopiaData.harvest(boot.player().m_21120_(InteractionHand.MAIN_HAND)));
        Console.execute(boot, "tick");
        Console.execute(boot, "use");
        assertEquals(false, CornucopiaData.harvest(boot.player().m_21120_(InteractionHand.MAIN_HAND)));
        Console.execute(boot, "sneak off");
    }

    @Test
    void hornGrowsTheWheatBesideItsHolderThenHarvestsIt() {
        // The wheat sits on farmland at (2, 63, 2), 1.5 blocks from the player along each
        // horizontal axis.
        Console.execute(boot, "/tp @s 0.5 63 0.5");
        Console.execute(boot, "/setblock 2 62 2 minecraft:farmland");
        Console.execute(boot, "/setblock 2 63 2 minecraft:wheat");
        Console.execute(boot, "give belnerix:cornucopia");
        Console.execute(boot, "use");
        Console.execute(boot, "tick 2");
        // age=7 is fully grown wheat, reached within two ticks of a single use in the growing
        // form.
        assertEquals("minecraft:wheat Block{Block{minecraft:wheat}}[age=7]", Console.execute(boot, "state block 2 63 2"));
        Console.execute(boot, "sneak on");
        Console.execute(boot, "use"); // to the harvesting form
        Console.execute(boot, "sneak off");
        Console.execute(boot, "tick");
        Console.execute(boot, "use");
        Console.execute(boot, "tick 2");
        assertEquals("minecraft:wheat Block{Block{minecraft:wheat}}[age=0]", Console.execute(boot, "state block 2 63 2")); // replanted
        // The last recorded job reports that it ran in the harvesting form.
        assertTrue(CornucopiaJobs.last(boot.player()).harvest());
        var inventory = boot.player().m_150109_();
        for (String yield : new String[] {"wheat", "wheat_seeds"}) // the yield: the grown crop's wheat and seeds
            assertTrue(IntStream.range(0, inventory.m_6643_()).anyMatch(i -> ForgeRegistries.ITEMS.getKey(inventory.m_8020_(i).m_41720_()).m_135815_().equals(yield)), yield);
    }

    @Test
    void tenGiftsAndTheHornTossedToAGoatRaiseItAndLeaveTheCornucopia() {
        // The player stands a block west of the goat and looks at a point 0.2 above its feet, so
        // each dropped gift is thrown toward it.
        Console.execute(boot, "spawn minecraft:goat 101.5 63 100.5");
        Console.execute(boot, "tick 20");
        for (String gift : new String[] {"wheat", "carrot", "potato", "beetroot", "golden_carrot", "glistering_melon_slice",
                "diamond_hoe", "netherite_hoe", "golden_apple", "enchanted_golden_apple", "goat_horn"}) {
            Console.execute(boot, "give minecraft:" + gift);
            Console.execute(boot, "/tp @s 100.5 63 100.5");
            Console.execute(boot, "look 101.5 63.2 100.5");
            Console.execute(boot, "drop");
            // Each gift gets 20 ticks before the next is given.
            Console.execute(boot, "tick 20");
        }
        Console.execute(boot, "/tp @s 120 63 120"); // out of the gift's reach while the goat rises
        Console.execute(boot, "tick 205");
        // Back beside the goat, 3 blocks up, to collect what it leaves.
        Console.execute(boot, "/tp @s 101.5 66 100.5");
        Console.execute(boot, "tick 60"); // the gift may be picked up after two seconds
        var inventory = boot.player().m_150109_();
        assertTrue(IntStream.range(0, inventory.m_6643_()).anyMatch(i -> inventory.m_8020_(i).m_150930_(ModItems.CORNUCOPIA.get())));
    }
}
