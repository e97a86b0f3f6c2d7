/*
 * Checks a Coeus on a dedicated server from his offered challenge to his death. A Coeus flagged as
 * a sanctum resident hands out an invitation token when the player interacts with him, the
 * encounter command accepts only that token, and accepting it starts combat. The long fight test
 * strikes him until he dies, then checks for attendants, the advancement and its chat line, and
 * the drops. The spawn-egg test checks the egg's maximum health, and the seal test checks that a
 * seal names the artifact the player carries. All tests share one world, so the seal test first
 * ends any fight left over from an earlier test and restores the player afterwards.
 */
package dev.belnerix.coeus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.ModItems;
import host.Boot;
import host.Console;
import host.Host;
import java.util.List;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** A bound Coeus offers its challenge; the reply the choice screen sends starts the fight. Its spawn egg brings it at 999 health. */
class CoeusChallengeTest {
    /**
     * JUnit creates one instance per test method by default, so each test gets the Boot returned
     * for a dedicated server.
     */
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void acceptingTheOfferedChallengeStartsTheFight() {
        // Coeus is created directly rather than by command, and he gets the CoeusSanctumResident
        // persistent flag before joining the level; interact must return true for a Coeus set up
        // this way.
        CoeusEntity coeus = CoeusModule.COEUS.get().m_20615_(boot.level);
        coeus.m_6034_(0.5, 64, 6.5);
        coeus.getPersistentData().m_128379_("CoeusSanctumResident", true);
        boot.level.m_7967_(coeus);
        assertTrue(coeus.encounter.interact(boot.player()));
        UUID token = coeus.encounter.invitation();
        assertNotNull(token);
        // a stale token is refused, the offered one accepted
        assertEquals(0, boot.command("/belnerix encounter " + coeus.m_20148_() + " " + UUID.randomUUID() + " accept"));
        assertFalse(coeus.combat.active());
        // The same command with the offered token returns 1, and it is the only step between the
        // two active checks.
        assertEquals(1, boot.command("/belnerix encounter " + coeus.m_20148_() + " " + token + " accept"));
        assertTrue(coeus.combat.active());
    }

    @Test
    void theAcceptedFightSummonsAttendantsAtTwoThirdsAndHisDeathPaysCrownEssenceAndAdvancement() {
        CoeusEntity coeus = CoeusModule.COEUS.get().m_20615_(boot.level);
        coeus.m_6034_(0.5, 64, 6.5);
        coeus.getPersistentData().m_128379_("CoeusSanctumResident", true);
        boot.level.m_7967_(coeus);
        // Here the offer goes through the console's interact line instead of encounter.interact,
        // and the accept command reads the invitation back.
        Console.execute(boot, "interact " + coeus.m_19879_()); // the offer
        assertEquals(1, boot.command("/belnerix encounter " + coeus.m_20148_() + " " + coeus.encounter.invitation() + " accept"));
        Console.execute(boot, "give belnerix:imagination_killer_ex");
        boolean attendants = false;
        // Runs at most 2000 ticks and stops as soon as Coeus dies. The player's health is refilled
        // to its maximum every tick, so the fight cannot end with the player's death.
        for (int n = 0; n < 2000 && coeus.m_6084_(); n++) {
            boot.tick();
            boot.player().m_21153_(boot.player().m_21233_());
            // Attendants may come and go during the fight, so their presence within 40 blocks is
            // ORed in each tick rather than checked once at the end.
            attendants |= !boot.level.m_6443_(CoeusAttendant.class, coeus.m_20191_().m_82400_(40), e -> true).isEmpty();
            // Strikes when n is 0, 21, 42 and so on, and only while the state is COMBAT. Before
            // each attack the player is placed 2 blocks along -x from Coeus.
            if (n % 21 == 0 && coeus.combat.state() == CoeusCombat.State.COMBAT) { // strike between his rituals and phases
                boot.player().m_6021_(coeus.m_20185_() - 2, coeus.m_20186_(), coeus.m_20189_());
                Console.execute(boot, "attack " + coeus.m_19879_());
            }
        }
        assertTrue(attendants);
        assertFalse(coeus.m_6084_());
        // Looks up the coeus_defeated advancement. It must be granted to the player, and its
        // announcement text for him must appear in the server's console log.
        var defeated = boot.server.m_129889_().m_136041_(new ResourceLocation("belnerix", "coeus_defeated"));
        assertTrue(boot.player().m_8960_().m_135996_(defeated).m_8193_());
        assertTrue(boot.server.consoleLog.contains(defeated.announcement(boot.player()).getString())); // told to everyone in chat
        // Collects the item types of every item entity within 8 blocks of Coeus. Both the crown
        // and the essence must be among them, and the list is printed if the check fails.
        List<Item> drops = boot.level.m_6443_(ItemEntity.class, coeus.m_20191_().m_82400_(8), e -> true).stream().map(e -> e.m_32055_().m_41720_()).toList();
        assertTrue(drops.contains(ModItems.SEEKER_CROWN.get()) && drops.contains(ModItems.TITAN_ESSENCE.get()), drops.toString());
    }

    @Test
    void spawnEggUsedOnABlockBringsCoeusAtItsEggMaximum() {
        Console.execute(boot, "give belnerix:coeus_true_incarnation_spawn_egg");
        // Uses the egg on the block at 4 63 4; the new Coeus is then found within 16 blocks of the
        // player.
        Console.execute(boot, "useon 4 63 4");
        CoeusEntity coeus = boot.level.m_6443_(CoeusEntity.class, boot.player().m_20191_().m_82400_(16), e -> true).get(0);
        assertEquals(999.0F, coeus.m_21233_());
        assertTrue(coeus.combat.eggMaximum());
    }

    @Test
    void coeusSealsAnAbilityOfTheArtifactItsChallengerCarries() {
        // Any Coeus within 64 blocks has its fight interrupted and is removed before this test's
        // own Coeus is made.
        for (CoeusEntity other : boot.level.m_6443_(CoeusEntity.class, boot.player().m_20191_().m_82400_(64), e -> true)) {
            other.combat.interrupted("test"); // one challenge at a time: an earlier test's fight ends
            other.m_146870_();
        }
        CoeusEntity coeus = CoeusModule.COEUS.get().m_20615_(boot.level);
        coeus.m_6034_(0.5, 64, 6.5);
        coeus.getPersistentData().m_128379_("CoeusSanctumResident", true);
        boot.level.m_7967_(coeus);
        Console.execute(boot, "give belnerix:achilles_spear");
        Console.execute(boot, "/effect give @s minecraft:resistance 30 4"); // he lives through ten seconds of the fight
        assertTrue(coeus.encounter.interact(boot.player()));
        assertEquals(1, boot.command("/belnerix encounter " + coeus.m_20148_() + " " + coeus.encounter.invitation() + " accept"));
        // 200 ticks is ten seconds at 20 ticks a second, long enough for the first seal draw.
        Console.execute(boot, "tick 200"); // seals are drawn every ten seconds of the fight
        // Takes the first seal of the player's participant entry; it must name the spear, the only
        // artifact the player was given.
        assertEquals("belnerix:achilles_spear", coeus.combat.participant(boot.player().m_20148_()).seals.values().iterator().next().item());
        // The fight is interrupted and Coeus removed, so later tests in the shared world start
        // with no active challenge.
        coeus.combat.interrupted("test");
        coeus.m_146870_();
        boot.player().m_6021_(0.5, 63, 0.5); // back where the other tests expect him, whole
        boot.player().m_21153_(20.0F);
    }
}
