/*
 * Places the Peirene sanctuary structure on a dedicated server and reads its site back from
 * PeireneData: one registered site, a hollow basin in the altar, and the whole trial from gold
 * offerings and a heart of the sea to the saddle, the ring flight and the bridle reward. Every
 * test places the structure at the same coordinates before reading the site. The ring flight feeds
 * the horse's input method directly each tick, steering first to a point in front of the active
 * ring and then to one beyond it.
 */
package dev.belnerix.pegasus.trial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.ModItems;
import dev.belnerix.pegasus.PegasusEntity;
import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** `/place structure` finds the Peirene sanctuary a site on the western slope, by its own site search and ring route plan:
 *  its altar registers the trial site. */
class PeireneSanctuarySiteTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void placedSanctuaryAltarRegistersTheTrialSite() {
        assertEquals(1, boot.command("/place structure belnerix:peirene_sanctuary -4600 64 0"));
        // The site count is read only after three ticks, so registration may land on a tick after
        // placement; exactly one site is expected.
        for (int i = 0; i < 3; i++) boot.tick();
        assertEquals(1, PeireneData.get(boot.server).sites.size());
    }

    @Test
    void theAltarsBasinIsHollowWithinItsRim() {
        assertEquals(1, boot.command("/place structure belnerix:peirene_sanctuary -4600 64 0"));
        boot.tick();
        // With one placement, the first registered site is the one just placed.
        BlockPos a = PeireneData.get(boot.server).sites.values().iterator().next().altar;
        // a block out on each axis from the centre: inside the 1.87 basin, its floor at 1.88
        double x = a.m_123341_() + 1.5, y = a.m_123342_(), z = a.m_123343_() + 1.5;
        // A thin box from y + 1.95 to y + 2.3, just above the floor at 1.88, must meet nothing
        // solid.
        assertTrue(boot.level.m_45772_(new AABB(x - .05, y + 1.95, z - .05, x + .05, y + 2.3, z + .05)));
        // A box from y + 1.7 to y + 1.85, just under that floor, must collide with the basin's
        // solid part.
        assertFalse(boot.level.m_45772_(new AABB(x - .05, y + 1.7, z - .05, x + .05, y + 1.85, z + .05)));
    }

    @Test
    void goldOfferingsAndAHeartGiveTheSaddleWhoseHorseFlownThroughTenRingsEarnsTheBridle() {
        assertEquals(1, boot.command("/place structure belnerix:peirene_sanctuary -4600 64 0"));
        boot.tick();
        PeireneData.Site site = PeireneData.get(boot.server).sites.values().iterator().next();
        boot.command("/belnerix knowledge"); // the bridle's lesson is wanted
        // The inventory is cleared so that the held stack holds only the gold given next.
        boot.player().m_150109_().m_6211_();
        Console.execute(boot, "give minecraft:gold_block 12");
        for (BlockPos p : site.pedestals) {
            // The player stands one block east of each pedestal before using the held gold on it.
            boot.player().m_6021_(p.m_123341_() + 1.5, p.m_123342_(), p.m_123343_() + 0.5);
            Console.execute(boot, "useon " + p.m_123341_() + " " + p.m_123342_() + " " + p.m_123343_());
        }
        assertTrue(boot.player().m_21205_().m_41619_()); // all twelve taken
        Console.execute(boot, "give minecraft:heart_of_the_sea");
        boot.player().m_6021_(site.altar.m_123341_() + 3.5, site.altar.m_123342_(), site.altar.m_123343_() + 0.5);
        Console.execute(boot, "useon " + site.altar.m_123341_() + " " + site.altar.m_123342_() + " " + site.altar.m_123343_());
        assertTrue(boot.player().m_21205_().m_150930_(PeireneModule.SADDLE.get())); // the heart paid, the saddle given
        boot.player().m_6021_(site.spawn.f_82479_ + 3, site.spawn.f_82480_, site.spawn.f_82481_);
        Console.execute(boot, "use");
        assertTrue(PeireneTrials.protectedPlayer(boot.player())); // the run is on
        // The trial horse is the first pegasus within 8 blocks whose isTrial is true.
        PegasusEntity horse = boot.level.m_6443_(PegasusEntity.class, boot.player().m_20191_().m_82400_(8), PegasusEntity::isTrial).get(0);
        Console.execute(boot, "interact " + horse.m_19879_());
        PeireneData.Account account = PeireneData.get(boot.server).account(boot.player().m_20148_());
        TrialRing aimed = null;
        boolean through = false;
        // The loop is capped at 1200 ticks and stops as soon as the account is completed.
        for (int t = 0; t < 1200 && !account.completed; t++) { // the rider's input, as its packets bring it: through each ring in turn
            TrialRing ring = account.run.activeRing;
            // With no active ring, the goal is one unit along the horse's look vector, so it keeps
            // flying straight.
            Vec3 h = horse.m_20182_(), goal = h.m_82549_(horse.m_20154_());
            if (ring != null) {
                // A new ring resets the passed flag, so each ring is approached before it is
                // crossed.
                if (ring != aimed) { aimed = ring; through = false; }
                // The side is chosen by the horse's offset along the normal: for normal (0,0,1)
                // with the horse 10 blocks out on +z, the dot product is 10 > -0.5, so n becomes
                // (0,0,-1) and the approach point is c + (0,0,5), on the horse's side.
                Vec3 c = ring.center().m_82492_(0, 1.65, 0), n = h.m_82546_(c).m_82526_(ring.normal()) > -0.5 && !through ? ring.normal().m_82490_(-1) : ring.normal();
                Vec3 before = c.m_82546_(n.m_82490_(5));
                // Once within 1.5 blocks of the approach point horizontally, the flag stays set
                // for this ring because of the or-assign.
                through |= Math.hypot(before.f_82479_ - h.f_82479_, before.f_82481_ - h.f_82481_) < 1.5;
                // After passing, the goal is 4 blocks past the centre on the far side.
                goal = through ? c.m_82549_(n.m_82490_(4)) : before;
                goal = new Vec3(goal.f_82479_, c.f_82480_, goal.f_82481_);
            }
            // The yaw is atan2(h.x - goal.x, goal.z - h.z) in degrees: a goal due +z gives 0, and
            // a goal due +x gives -90. The sixth argument is true while the horse is more than 0.3
            // below the goal.
            horse.input(boot.player(), 1, 0, (float) Math.toDegrees(Math.atan2(h.f_82479_ - goal.f_82479_, goal.f_82481_ - h.f_82481_)), 0, h.f_82480_ < goal.f_82480_ - 0.3, false);
            boot.tick();
        }
        assertTrue(account.completed);
        // The reward can come later than completion, so up to 600 more ticks are allowed.
        for (int t = 0; t < 600 && !account.rewardGiven; t++) boot.tick();
        assertTrue(boot.player().m_150109_().f_35974_.stream().anyMatch(stack -> stack.m_150930_(ModItems.PEGASUS_BRIDLE.get())));
        assertTrue(boot.player().m_20182_().m_82554_(site.spawn) < 1.5); // sent back to the sanctuary's floor, not the world spawn
    }
}
