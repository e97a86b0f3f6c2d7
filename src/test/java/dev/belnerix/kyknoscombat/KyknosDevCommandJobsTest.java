/*
 * Drives the developer commands against a dedicated-server boot and checks each command's return
 * value: the number of bosses or items it handled, or 0 when it refuses. kyknos() finds a fighter
 * near the player or spawns one. Each test then reads the fighter's or the held item's state after
 * the commands. In manual mode a second action is refused while one is running, so the guard
 * request is retried once per tick. The max test rewrites held Hermes boots and leaves a two-boot
 * stack and an empty hand unchanged.
 */
package dev.belnerix.kyknoscombat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.ModItems;
import host.Boot;
import host.Console;
import host.Host;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The developer commands (CommandPolicy registers them with -Dbelnerix.developmentCommands=true): Kyknos controls, its combat stats, max equipment. */
class KyknosDevCommandJobsTest {
    static {
        // A static initializer sets the property when the class loads, before any instance field
        // such as boot is initialized.
        System.setProperty("belnerix.developmentCommands", "true");
    }

    /**
     * The leading space lets the selector be appended straight onto a command string. It matches
     * every kyknos_afterimage entity, so the counts below assume a single boss.
     */
    private static final String KYKNOS = " @e[type=belnerix:kyknos_afterimage]";
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    private KyknosFighter kyknos() {
        // The search runs around the player's bounding box with 16, so a boss left by an earlier
        // test is reused.
        List<KyknosFighter> all = boot.level.m_6443_(KyknosFighter.class, boot.player().m_20191_().m_82400_(16), e -> true);
        if (all.isEmpty()) {
            // The spawn command must report 1 before the search is repeated to return the new
            // fighter.
            assertEquals(1, boot.command("/belnerix kyknos spawn"));
            return kyknos();
        }
        return all.get(0);
    }

    private void ticks(int n) {
        for (int i = 0; i < n; i++) boot.tick();
    }

    @Test
    void manualKyknosTakesCommandedActionsTraceEquipmentAndDiagnosis() {
        KyknosFighter kyknos = kyknos();
        assertEquals(1, boot.command("/belnerix kyknos manual" + KYKNOS));
        assertTrue(kyknos.manual());
        ticks(40);
        assertEquals(ActionCatalog.Action.IDLE, kyknos.actions.action()); // a manual boss starts nothing itself
        int thrusts = kyknos.thrusts;
        assertEquals(1, boot.command("/belnerix kyknos thrust" + KYKNOS));
        assertEquals(ActionCatalog.Action.THRUST, kyknos.actions.action());
        assertEquals(thrusts + 1, kyknos.thrusts);
        assertEquals(0, boot.command("/belnerix kyknos heavy" + KYKNOS)); // busy: the second request is refused
        int waited = 0;
        // Each refused guard request (0) costs one tick, for at most 200 ticks. The count
        // therefore measures how long the thrust and its cooldown kept the boss busy.
        while (waited < 200 && boot.command("/belnerix kyknos guard" + KYKNOS) == 0) { boot.tick(); waited++; }
        assertTrue(waited > 5 && waited < 200, "guard after " + waited); // once the thrust and its cooldown are over
        assertEquals(ActionCatalog.Action.GUARD, kyknos.actions.action());

        assertEquals(1, boot.command("/belnerix kyknos trace true" + KYKNOS));
        assertTrue(kyknos.trace());
        assertEquals(1, boot.command("/belnerix kyknos equip minecraft:netherite_sword" + KYKNOS));
        assertEquals("minecraft:netherite_sword", kyknos.weaponProfile().itemId().toString());
        assertEquals(1, boot.command("/belnerix kyknos signature" + KYKNOS));
        // After signature the fighter's held stack is empty, yet its profile is
        // WeaponProfile.SIGNATURE.
        assertTrue(kyknos.m_21205_().m_41619_());
        assertEquals(WeaponProfile.SIGNATURE, kyknos.weaponProfile());
        assertEquals(1, boot.command("/belnerix kyknos diagnose" + KYKNOS));
        assertEquals(1, boot.command("/belnerix kyknos auto" + KYKNOS));
        assertFalse(kyknos.manual());
        // non-Kyknos targets are skipped: the result counts the bosses handled
        assertEquals(0, boot.command("/belnerix kyknos manual @p"));
    }

    @Test
    void combatStatsCommandReportsEachKyknos() {
        kyknos();
        assertEquals(1, boot.command("/kyknoscombatstats" + KYKNOS));
        // @p selects only the player, so no Kyknos is handled.
        assertEquals(0, boot.command("/kyknoscombatstats @p"));
    }

    @Test
    void maxTurnsHermesBootsIntoImperviousOnesAndRefusesWhatItCannotRaise() {
        ServerPlayer player = boot.player();
        Console.execute(boot, "give belnerix:hermes_winged_boots");
        // Damage 7 is written onto the held boots so the test can check that max removes it.
        player.m_21205_().m_41784_().m_128405_("Damage", 7);
        assertEquals(1, boot.command("/belnerix max"));
        ItemStack boots = player.m_21205_();
        assertTrue(boots.m_150930_(ModItems.IMPERVIOUS_HERMES_WINGED_BOOTS.get()));
        assertTrue(boots.m_41783_().m_128471_("Unbreakable"));
        assertFalse(boots.m_41783_().m_128441_("Damage"));
        assertEquals(2, boots.m_41783_().m_128451_("belnerix:titan_forge_level"));
        // a stack of two (only an edited stack holds two boots), and an empty hand, are refused and left as they were
        Console.execute(boot, "give belnerix:hermes_winged_boots");
        // The fresh boots are raised to a count of two, which max must refuse while keeping the
        // count and item.
        player.m_21205_().m_41764_(2);
        assertEquals(0, boot.command("/belnerix max"));
        assertEquals(2, player.m_21205_().m_41613_());
        assertTrue(player.m_21205_().m_150930_(ModItems.HERMES_WINGED_BOOTS.get()));
        // With the main hand set to the empty stack, max has nothing to raise.
        player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        assertEquals(0, boot.command("/belnerix max"));
    }
}
