/*
 * Places a Sleeping Wood site with a command on a dedicated-server host, finds its Orion and
 * drives the encounter forward by moving the player near the seat at night. Both placement tests
 * follow the same steps: place the site, tick 21 times, find the Orion in a box around the place
 * position, set the time, move the player, then tick. The spawn test checks the console's refusal
 * string and that no Orion ended up near 700 64 700.
 */
package dev.belnerix.sleepingwood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.orion.OrionEncounter;
import dev.belnerix.orion.OrionEntity;
import host.Boot;
import host.Console;
import host.Host;
import java.util.List;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The Sleeping Wood from its four templates: the command builds the site, its bound Orion sits and makes the offer. */
class SleepingWoodSiteTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own boot.
     */
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void placedSiteSeatsTheBoundOrionWhoOffersTheChallenge() {
        assertEquals(1, boot.command("/belnerix sleeping_wood place 100 64 100 NONE"));
        // The 21 ticks give the placed site time to bring out its Orion before the search.
        for (int i = 0; i < 21; i++) boot.tick();
        // Exactly one Orion must turn up around the place position, so a site that seated two
        // would fail here.
        List<OrionEntity> orions = boot.level.m_6443_(OrionEntity.class, new AABB(100, 64, 100, 101, 65, 101).m_82400_(30), e -> true);
        assertEquals(1, orions.size());
        OrionEntity orion = orions.get(0);
        assertEquals(OrionEncounter.State.SEATED_IDLE, orion.encounter.state());
        boot.command("/time set 14000"); // the bound Orion rests by day and offers only at night
        Vec3 seat = orion.encounter.anchors().seat();
        // The player goes to y 65, six blocks along z from the seat, and the offer must name him
        // within the next 40 ticks.
        boot.player().m_6021_(seat.f_82479_, 65, seat.f_82481_ + 6);
        for (int i = 0; i < 40; i++) boot.tick();
        assertEquals(boot.player().m_20148_(), orion.encounter.challenger());
        assertNotNull(orion.encounter.token());
        // Stops as soon as AWAITING_CHOICE is reached, so accept is sent only once Orion can take
        // it. If 400 ticks pass first, the accept assertion fails instead.
        for (int i = 0; i < 400 && orion.encounter.state() != OrionEncounter.State.AWAITING_CHOICE; i++) boot.tick(); // Orion rises first
        // Accept names both the Orion's id and the token handed to the challenger.
        assertEquals(1, boot.command("/belnerix encounter " + orion.m_20148_() + " " + orion.encounter.token() + " accept"));
        assertEquals(OrionEncounter.State.ENTERING_ARENA, orion.encounter.state());
    }

    @Test
    void orionNeverSpawnsNaturally() {
        // The refusal comes back as the console's text, and the empty search below shows that
        // nothing was added anyway.
        assertEquals("refused by FinalizeSpawn", Console.execute(boot, "spawn belnerix:orion 700 64 700 natural"));
        assertTrue(boot.level.m_6443_(OrionEntity.class, new AABB(700, 64, 700, 701, 65, 701).m_82400_(8), e -> true).isEmpty());
    }

    @Test
    void orionsIntroLineFollowsTheReplicaBowCarried() { // inventory dialogue branch
        boot.command("/belnerix sleeping_wood place -100 64 100 NONE");
        for (int i = 0; i < 21; i++) boot.tick();
        OrionEntity orion = boot.level.m_6443_(OrionEntity.class, new AABB(-100, 64, 100, -99, 65, 101).m_82400_(30), e -> true).get(0);
        boot.command("/time set 14000");
        boot.command("/give @s belnerix:artemis_bow_false");
        Vec3 seat = orion.encounter.anchors().seat();
        boot.player().m_6021_(seat.f_82479_, 65, seat.f_82481_ + 6);
        // Ticks only until a challenger is set, so the next 20 ticks are counted from the moment
        // the offer began.
        for (int i = 0; i < 40 && orion.encounter.challenger() == null; i++) boot.tick();
        for (int i = 0; i < 20; i++) boot.tick(); // the intro line comes 12 ticks after the offer begins
        assertEquals(1, orion.encounter.branch()); // 1: the replica, 2: the true bow, 0: neither
    }
}
