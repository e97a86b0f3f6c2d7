/*
 * Places the Colchis structures with /place structure and walks a player through them on a server
 * booted by Host.boot. The bull stage is won through CourtController and BullTrials, then the
 * dragon-tooth altar issues a ritual tooth, and dropping that tooth on the field floor moves the
 * FieldSite from TOOTH_ISSUED to EMERGING. Medea's three tables each take one dropped block and
 * give back her potion. The court, its field and player progress stay in the level between tests,
 * so the final test runs last by @Order and resets the court through CourtController.reset.
 */
package dev.belnerix.colchis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.bulls.BullTrials;
import dev.belnerix.colchis.court.CourtController;
import dev.belnerix.colchis.court.CourtData;
import dev.belnerix.dragon.ColchianDragon;
import dev.belnerix.dragon.DragonModule;
import dev.belnerix.dragon.MedeaAlchemy;
import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageTypes;
import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The Colchis sites only world generation makes, placed with /place structure: the dragon-teeth field and the court, whose stages lead to the altar, and Medea's tables. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ColchisSitesTest {
    /**
     * One booted dedicated-server host per test instance. What one test places stays for the later
     * ones, which is why each lookup picks a site by its kind and the final test resets the court.
     */
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    /**
     * Advances the server n ticks, one boot.tick() each; a value of zero or below does nothing.
     */
    private void ticks(int n) { for (int i = 0; i < n; i++) boot.tick(); }

    /** The court placed by /place structure, its controller begun and both its bulls bound: its bull stage won. */
    private CourtData.Site placedCourtWithItsBullStageWon() {
        // The command's result must be 1, meaning the structure was placed once.
        assertEquals(1, boot.command("/place structure belnerix:colchis_court 640 64 640"));
        // Two ticks let the placed structure register its site in CourtData before the lookup
        // below.
        ticks(2);
        // Takes the first site in map order; when no court is registered, next() throws instead of
        // returning null.
        CourtData.Site court = CourtData.get(boot.level).sites.values().iterator().next();
        BlockPos controller = court.at("court_controller");
        // Puts the player at the controller's block centre in x and 2.5 blocks along z from it,
        // close enough for begin to accept them.
        boot.player().m_6021_(controller.m_123341_() + 0.5, controller.m_123342_(), controller.m_123343_() + 2.5);
        CourtController.begin(boot.player(), controller);
        // The trial is found by the id stored on the court, and the assertion below covers a court
        // whose trial was never created.
        BullTrials.Trial trial = BullTrials.get(boot.level).find(court.bullTrial);
        assertNotNull(trial);
        // Binding bulls 0 and 1 to the same player wins the stage; the helper then returns the
        // court with that state.
        for (int i = 0; i < 2; i++) trial.bound(trial.bull(i), boot.player());
        return court;
    }

    @Test
    void placedFieldRegistersItsAltarSiteComplete() {
        assertEquals(1, boot.command("/place structure belnerix:dragon_teeth_field -250 64 500"));
        ticks(2);
        // Sites with courtLayout set belong to a court, so the filter keeps only the free-standing
        // field just placed.
        FieldSite site = FieldData.get(boot.level).sites.values().stream().filter(s -> !s.courtLayout).findFirst().orElse(null);
        assertNotNull(site);
        // The altar site must already be ready when placement is done, without any further setup.
        assertTrue(FieldController.ready(boot.level, site));
    }

    @Test
    void placedCourtRunsTheBullStageAndThenItsAltarIssuesTheRitualTooth() {
        CourtData.Site court = placedCourtWithItsBullStageWon();
        // The bull win must be marked both as the court's first stage and as a win for this
        // player's UUID.
        assertTrue(court.first && court.firstParty.contains(boot.player().m_20148_()));
        BlockPos altar = court.at("dragon_tooth_altar");
        // Stands the player 2.5 blocks along z from the altar, the same offset used at the
        // controller.
        boot.player().m_6021_(altar.m_123341_() + 0.5, altar.m_123342_(), altar.m_123343_() + 2.5);
        FieldController.altar(boot.player(), altar);
        // The field is looked up from the altar position, so the court's altar and its field must
        // be registered together.
        FieldSite field = FieldController.at(boot.level, altar);
        assertEquals(FieldSite.State.TOOTH_ISSUED, field.state);
        // The issuer recorded is the player's UUID, which ties the tooth to the one who took it.
        assertEquals(boot.player().m_20148_(), field.issuer);
    }

    @Test
    void ritualToothTossedOntoThePlacedFieldRaisesTheSpartoi() {
        // The return value is ignored; only the court's bull stage needs to be won before this
        // field issues a tooth.
        placedCourtWithItsBullStageWon(); // the court's bull stage done
        assertEquals(1, boot.command("/place structure belnerix:dragon_teeth_field -250 64 500"));
        ticks(2);
        FieldSite field = FieldData.get(boot.level).sites.values().stream().filter(s -> !s.courtLayout).findFirst().orElseThrow();
        BlockPos altar = field.altar;
        // The player stands 3.5 blocks along z from the altar, facing the field beyond it.
        Console.execute(boot, "/tp @s " + (altar.m_123341_() + 0.5) + " " + altar.m_123342_() + " " + (altar.m_123343_() + 3.5));
        // Using the altar block puts the ritual tooth into the player's inventory.
        Console.execute(boot, "useon " + altar.m_123341_() + " " + altar.m_123342_() + " " + altar.m_123343_());
        assertEquals(FieldSite.State.TOOTH_ISSUED, field.state);
        Console.execute(boot, "select 1"); // the tooth went to the first free slot
        // Aims one block below the altar's height and 6.5 blocks along z, so the dropped tooth
        // lands on the field floor three blocks ahead of the player.
        Console.execute(boot, "look " + (altar.m_123341_() + 0.5) + " " + (altar.m_123342_() - 1) + " " + (altar.m_123343_() + 6.5));
        // The console reply ends with "holding nothing" only when the selected slot is empty after
        // the drop, proving the tooth itself was thrown.
        assertTrue(Console.execute(boot, "drop").endsWith("holding nothing"));
        // Ten ticks give the thrown tooth time to land and start the emergence.
        ticks(10);
        assertEquals(FieldSite.State.EMERGING, field.state);
    }
    @Test
    void medeasTablesInThePlacedCourtTakeTheThreeOfferingsAndBrewHerPotion() {
        assertEquals(1, boot.command("/place structure belnerix:colchis_court 640 64 640"));
        ticks(2);
        CourtData.Site court = CourtData.get(boot.level).sites.values().iterator().next();
        var items = boot.player().m_150109_().f_35974_;
        // Copies every slot before the offerings, so the loop at the end can put the inventory
        // back as it was.
        List<ItemStack> before = items.stream().map(ItemStack::m_41777_).toList(); // the other tests' tossing starts from the inventory they know
        String[] offerings = {"minecraft:gold_block", "minecraft:diamond_block", "minecraft:emerald_block"};
        for (int i = 0; i < 3; i++) { // each tossed onto its table from two blocks in front of it
            // Each table's standing spot is a court-local position at that table's X offset,
            // height 11 and z -42, two blocks in front of the table.
            BlockPos table = MedeaAlchemy.table(court, i), stand = court.local(MedeaAlchemy.X[i], 11, -42);
            Console.execute(boot, "/tp @s " + (stand.m_123341_() + 0.5) + " " + stand.m_123342_() + " " + (stand.m_123343_() + 0.5));
            Console.execute(boot, "give " + offerings[i]);
            // Aims at the centre of the table's top face, one block above its position.
            Console.execute(boot, "look " + (table.m_123341_() + 0.5) + " " + (table.m_123342_() + 1) + " " + (table.m_123343_() + 0.5));
            Console.execute(boot, "drop");
            // Ten ticks let the dropped block reach the table before the next offering is given.
            ticks(10);
        }
        // The potion must turn up somewhere in the inventory once all three blocks are on their
        // tables.
        assertTrue(items.stream().anyMatch(stack -> stack.m_150930_(DragonModule.POTION.get())));
        // Writes back each saved copy by index, which also removes the potion from the slot it
        // landed in.
        for (int i = 0; i < before.size(); i++) items.set(i, before.get(i));
    }

    @Test
    @Order(Integer.MAX_VALUE) // last: its player has then won the field trial, which no other field repeats
    void courtsOwnFieldRaisesTheSpartoiAndItsWinWakesTheGuardianDragon() {
        // Uses the court's own altar and field rather than a freshly placed field.
        CourtData.Site court = placedCourtWithItsBullStageWon();
        BlockPos altar = court.at("dragon_tooth_altar");
        FieldSite field = FieldController.at(boot.level, altar);
        // The standing spot is three blocks along z from the field's local origin, inside the
        // field.
        BlockPos stand = field.local(0, 0, 3);
        Console.execute(boot, "/tp @s " + (stand.m_123341_() + 0.5) + " " + stand.m_123342_() + " " + (stand.m_123343_() + 0.5));
        Console.execute(boot, "useon " + altar.m_123341_() + " " + altar.m_123342_() + " " + altar.m_123343_());
        assertEquals(FieldSite.State.TOOTH_ISSUED, field.state);
        Console.execute(boot, "select 1");
        // The sowing spot is one block down and six blocks along z, on the field floor three
        // blocks beyond the stand.
        BlockPos sow = field.local(0, -1, 6);
        Console.execute(boot, "look " + (sow.m_123341_() + 0.5) + " " + sow.m_123342_() + " " + (sow.m_123343_() + 0.5));
        assertTrue(Console.execute(boot, "drop").endsWith("holding nothing"));
        ticks(10);
        assertEquals(FieldSite.State.EMERGING, field.state); // the floor held the player and the tooth inside the field
        // A damage source of a vanilla type attributed to the player, reused on every warrior
        // below.
        var hit = boot.level.m_269111_().m_268998_(DamageTypes.f_268464_, boot.player());
        // Runs at most 1200 ticks, sixty seconds at twenty ticks each, and stops as soon as the
        // field reports COMPLETED.
        for (int t = 0; t < 1200 && field.state != FieldSite.State.COMPLETED; t++) {
            boot.tick();
            // Health goes back to 20 every tick, so the warriors' attacks cannot end the fight
            // early.
            boot.player().m_21153_(20F); // the player outlasts the Spartoi; each hit takes at most a tenth of a warrior's health
            // Warrior slots 0 to 11 are checked each tick, and any warrior present takes 100
            // damage from the player's source.
            for (int i = 0; i < 12; i++) if (field.unit(boot.level, i) != null) field.unit(boot.level, i).m_6469_(hit, 100F);
        }
        // Winning the field must satisfy the court's second-stage check.
        assertTrue(CourtController.secondValid(boot.level, court));
        // The seal is placed two blocks along x from the stand, within reach of the player
        // standing there.
        BlockPos seal = stand.m_7918_(2, 0, 0); // a grove seal opens to a player who has won the field
        Console.execute(boot, "/tp @s " + (stand.m_123341_() + 0.5) + " " + stand.m_123342_() + " " + (stand.m_123343_() + 0.5));
        Console.execute(boot, "/setblock " + seal.m_123341_() + " " + seal.m_123342_() + " " + seal.m_123343_() + " belnerix:colchis_grove_seal");
        Console.execute(boot, "useon " + seal.m_123341_() + " " + seal.m_123342_() + " " + seal.m_123343_());
        // Using the seal with the field won removes the block, which is what the assertion checks.
        assertTrue(boot.level.m_8055_(seal).m_60795_());
        BlockPos grove = court.at("sleepless_dragon");
        Console.execute(boot, "/tp @s " + (grove.m_123341_() + 0.5) + " " + grove.m_123342_() + " " + (grove.m_123343_() + 0.5));
        // Forty ticks at the grove position give the guardian time to be spawned under the court's
        // stored dragon UUID.
        ticks(40);
        assertTrue(boot.level.m_8791_(court.dragon) instanceof ColchianDragon); // the guardian rises on the grove's ground
        ColchianDragon dragon = (ColchianDragon) boot.level.m_8791_(court.dragon);
        Console.execute(boot, "give belnerix:imagination_killer_ex"); // its verified cut passes the dragon's defence
        // Up to ten swings, each after 20 ticks of recharge, stopping once the dragon is no longer
        // alive.
        for (int i = 0; i < 10 && dragon.m_6084_(); i++) { ticks(20); Console.execute(boot, "attack " + dragon.m_19879_()); }
        // The defeat must be recorded on the court together with this player's UUID in its party.
        assertTrue(court.guardianDefeated && court.guardianParty.contains(boot.player().m_20148_()));
        BlockPos anchor = court.at("golden_fleece_anchor");
        Console.execute(boot, "/tp @s " + (anchor.m_123341_() + 0.5) + " " + anchor.m_123342_() + " " + (anchor.m_123343_() + 2.5));
        Console.execute(boot, "useon " + anchor.m_123341_() + " " + anchor.m_123342_() + " " + anchor.m_123343_());
        assertTrue(court.claimed); // the guardian's fall lets the party take the Golden Fleece
        // Puts the court back to its starting state, because the tests that share this level
        // expect a fresh one.
        CourtController.reset(boot.level, court); // the class's other tests share this court
    }
}
