/*
 * Lays out the flying-trial arena above a sanctuary origin. local turns rotated offsets into world
 * positions for the spawn and pedestals. plan samples terrain to pick a lift and builds the fixed
 * ten-ring circuit, and replan redoes this against the live level. inArena, clear and clearRing
 * all check rings against one band: a disc of SKY_RADIUS around the origin, between HEIGHT_MIN and
 * HEIGHT_MAX plus the lift. randomRing draws later rings reproducibly from a trial id and serial,
 * and clear and clearRing test the sky for blocks, liquid and the world border.
 */
package dev.belnerix.pegasus.trial;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PeireneRoutes {
    public static final int RINGS = 10;
    public static final int DURATION = 20 * 60;
    public static final int RING_LIFETIME = 20 * 6;
    public static final int RING_GAP = 4;
    public static final int SUMMON_RADIUS = 32;
    public static final int BOUNDARY = 250;

    private static final int SKY_CLEAR_RADIUS = 35;
    /**
     * Largest lift that plan accepts and that clear tolerates when it recovers the lift from the
     * first ring.
     */
    private static final int MAX_LIFT = 32;
    public static final double SKY_RADIUS = 24.0;
    public static final double HEIGHT_MIN = 26.0;
    public static final double HEIGHT_MAX = 40.0;
    public static final double MAX_RING_RADIUS = 7.0;

    /**
     * rings is the circuit built with this lift, and plan reduces variant into 0..3 before storing
     * it.
     */
    public record Plan(List<TrialRing> rings, int variant, int lift) {}

    /**
     * Player start point 13 blocks along local +Z and 4.5 blocks up, turned with the structure;
     * under CLOCKWISE_90 it lands at x −13, z 0 from the origin block's centre.
     */
    public static Vec3 spawn(BlockPos origin, Rotation rotation) {
        return local(origin, rotation, 0.0, 4.5, 13.0);
    }

    /**
     * Rotation is ignored, so the altar sits straight above the origin whatever the turn.
     */
    public static BlockPos altar(BlockPos origin, Rotation rotation) {
        return origin.m_7918_(0, 6, 0);
    }

    public static List<BlockPos> pedestals(BlockPos origin, Rotation rotation) {
        ArrayList<BlockPos> out = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // Twelve points 30 degrees apart on a radius-8 circle, five blocks up; i = 3 gives
            // angle π/2 and offset (8, 5, 0) before rotation.
            double angle = i * Math.PI / 6.0;
            out.add(origin.m_121955_(new BlockPos((int) Math.round(Math.sin(angle) * 8.0), 5, (int) Math.round(Math.cos(angle) * 8.0)).m_7954_(rotation)));
        }
        return List.copyOf(out);
    }

    /**
     * Rotates a local (x, z) offset about the origin block's centre by quarter turns and adds y
     * unrotated; CLOCKWISE_90 maps (x, z) to (−z, x), so (0, 13) becomes (−13, 0).
     */
    static Vec3 local(BlockPos origin, Rotation rotation, double x, double y, double z) {
        double rotatedX = x;
        double rotatedZ = z;
        switch (rotation) {
            case CLOCKWISE_90 -> {
                rotatedX = -z;
                rotatedZ = x;
            }
            case CLOCKWISE_180 -> {
                rotatedX = -x;
                rotatedZ = -z;
            }
            case COUNTERCLOCKWISE_90 -> {
                rotatedX = z;
                rotatedZ = -x;
            }
            case NONE -> {
            }
        }
        return new Vec3(origin.m_123341_() + 0.5 + rotatedX, origin.m_123342_() + y, origin.m_123343_() + 0.5 + rotatedZ);
    }

    public static List<TrialRing> circuit(BlockPos origin, Rotation rotation, int variant, int lift) {
        ArrayList<TrialRing> rings = new ArrayList<>();
        Vec3 previous = spawn(origin, rotation);
        for (int i = 0; i < RINGS; i++) {
            // Ten steps of 36 degrees go once round the circle, and each variant step adds 45
            // degrees so the loop starts from a different bearing.
            double angle = i * Math.PI / 5.0 + variant * Math.PI / 4.0;
            // Radius cycles 16, 19, 22 and height cycles +0, +6, +12, so ring 0 sits exactly at
            // HEIGHT_MIN + lift; clear relies on this to recover the lift.
            double radius = 16 + (i % 3) * 3;
            Vec3 at = local(origin, rotation, Math.sin(angle) * radius, HEIGHT_MIN + lift + (i % 3) * 6, Math.cos(angle) * radius);
            // The normal is the flat bearing from the previous ring, or from the spawn for ring 0,
            // so each ring faces along the route.
            Vec3 direction = at.m_82546_(previous).m_82542_(1.0, 0.0, 1.0).m_82541_();
            rings.add(new TrialRing(at, direction, ringRadius(i)));
            previous = at;
        }
        return List.copyOf(rings);
    }

    public static double ringRadius(int passed) {
        // 0–2 rings passed give 6.8, 3–6 give 6.0 and 7 or more give 5.2, narrowing the openings
        // as the trial goes on.
        return passed < 3 ? 6.8 : passed < 7 ? 6.0 : 5.2;
    }

    /** Smallest lift, up to MAX_LIFT, that keeps the arena above the surrounding terrain. */
    public static Optional<Plan> plan(BlockPos origin, Rotation rotation, int minY, int maxY, IntBinaryOperator height, int variant) {
        // Starting at zero means the arena is never lowered below its base height.
        int lift = 0;
        for (int x = -SKY_CLEAR_RADIUS; x <= SKY_CLEAR_RADIUS; x += 5) {
            for (int z = -SKY_CLEAR_RADIUS; z <= SKY_CLEAR_RADIUS; z += 5) {
                // Samples every 5 blocks inside a disc of radius 38 around the origin.
                if (Math.hypot(x, z) > SKY_CLEAR_RADIUS + 3) continue;
                int terrain = height.applyAsInt(origin.m_123341_() + x, origin.m_123343_() + z);
                // Lift rises until the bottom of the clear volume, origin y + HEIGHT_MIN − 9, is
                // three blocks above the sampled surface; with origin y 64 and terrain 90, 90 + 3
                // − 81 gives lift 12.
                lift = Math.max(lift, (int) Math.ceil(terrain + 3 - (origin.m_123342_() + HEIGHT_MIN - 7.0 - 2.0)));
            }
        }
        // Rejects the plan when the needed lift passes MAX_LIFT, or when the lifted volume, padded
        // by 9 blocks each way, would come within 2 blocks of the world floor or 4 of its ceiling.
        if (lift > MAX_LIFT || origin.m_123342_() + HEIGHT_MIN + lift - 7.0 - 2.0 < minY + 2 || origin.m_123342_() + HEIGHT_MAX + lift + 7.0 + 2.0 > maxY - 4) {
            return Optional.empty();
        }
        // floorMod keeps the stored variant in 0..3 even for negative input.
        return Optional.of(new Plan(circuit(origin, rotation, variant, lift), Math.floorMod(variant, 4), lift));
    }

    public static boolean inArena(PeireneData.Site site, TrialRing ring) {
        // Checks horizontal distance from the origin block centre and height within the lifted
        // band, each with a 0.001 tolerance so that rounded centres still pass.
        return ring.center().m_82546_(Vec3.m_82512_(site.origin)).m_165924_() <= SKY_RADIUS + 0.001
                && ring.center().f_82480_ >= site.origin.m_123342_() + HEIGHT_MIN + site.lift - 0.001
                && ring.center().f_82480_ <= site.origin.m_123342_() + HEIGHT_MAX + site.lift + 0.001;
    }

    public static TrialRing randomRing(PeireneData.Site site, UUID trial, int serial, int passed, TrialRing previous) {
        // The seed mixes both UUID halves with the serial, so a call with the same trial, serial
        // and site yields the same ring.
        Random random = new Random(trial.getMostSignificantBits() ^ Long.rotateLeft(trial.getLeastSignificantBits(), 23) ^ 0x9E3779B97F4A7C15L * serial);
        Vec3 from = previous == null ? site.spawn : previous.center();
        Vec3 at = null;
        for (int attempt = 0; attempt < 64; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Taking the square root of a uniform value spreads points evenly by area, between
            // about 0.35 and 1 times SKY_RADIUS, roughly 8.3 to 24 blocks.
            double radius = Math.sqrt(0.12 + random.nextDouble() * 0.88) * SKY_RADIUS;
            at = local(site.origin, site.rotation, Math.sin(angle) * radius, HEIGHT_MIN + site.lift + random.nextDouble() * (HEIGHT_MAX - HEIGHT_MIN), Math.cos(angle) * radius);
            double distance = at.m_82546_(from).m_165924_();
            // Keeps the first candidate that lies 16 to 39 blocks away horizontally; after 64
            // misses the last candidate is used anyway.
            if (distance >= 16.0 && distance <= 39.0) break;
        }
        Vec3 direction = at.m_82546_(from).m_82542_(1.0, 0.0, 1.0).m_82541_();
        // A candidate straight above or below from gives a zero flat vector, so +Z is used instead
        // to pass TrialRing's normal check.
        if (direction.m_82556_() < 0.9) direction = new Vec3(0.0, 0.0, 1.0);
        return new TrialRing(at, direction, ringRadius(passed));
    }

    public static boolean clear(ServerLevel level, PeireneData.Site site, List<TrialRing> rings) {
        // Only a full circuit is accepted.
        if (rings.size() != RINGS) return false;
        // Ring 0 of a circuit sits at origin y + HEIGHT_MIN + lift, so subtracting recovers the
        // lift, and rounding absorbs floating error.
        int lift = (int) Math.round(rings.get(0).center().f_82480_ - site.origin.m_123342_() - HEIGHT_MIN);
        if (lift < 0 || lift > MAX_LIFT) return false;
        for (TrialRing ring : rings) {
            if (ring.center().m_82546_(Vec3.m_82512_(site.origin)).m_165924_() > SKY_RADIUS + 0.001
                    || ring.center().f_82480_ < site.origin.m_123342_() + HEIGHT_MIN + lift - 0.001
                    || ring.center().f_82480_ > site.origin.m_123342_() + HEIGHT_MAX + lift + 0.001) return false;
        }
        ArrayList<AABB> boxes = new ArrayList<>();
        double cx = site.origin.m_123341_() + 0.5;
        double cz = site.origin.m_123343_() + 0.5;
        // Covers the sky disc with 7-by-7 columns whose centres lie within SKY_CLEAR_RADIUS, each
        // spanning the ring band padded 9 blocks above and below.
        for (int x = -SKY_CLEAR_RADIUS; x < SKY_CLEAR_RADIUS; x += 7) {
            for (int z = -SKY_CLEAR_RADIUS; z < SKY_CLEAR_RADIUS; z += 7) {
                if (Math.hypot(x + 3.5, z + 3.5) > SKY_CLEAR_RADIUS) continue;
                boxes.add(new AABB(cx + x, site.origin.m_123342_() + HEIGHT_MIN + lift - 7.0 - 2.0, cz + z,
                        cx + x + 7.0, site.origin.m_123342_() + HEIGHT_MAX + lift + 7.0 + 2.0, cz + z + 7.0));
            }
        }
        // Adds a column from head height over the spawn up to the arena floor, widened so the
        // climb path is checked too.
        Vec3 from = site.spawn.m_82520_(0.0, 1.9, 0.0);
        Vec3 above = new Vec3(from.f_82479_, site.origin.m_123342_() + HEIGHT_MIN + lift, from.f_82481_);
        boxes.add(new AABB(from, above).m_82377_(1.15, 1.7, 1.15));
        Set<Long> chunks = new HashSet<>();
        for (AABB box : boxes) {
            // Each box must stay one block inside the build limits and inside the world border, or
            // the site fails before anything is loaded.
            if (box.f_82289_ < level.m_141937_() + 1 || box.f_82292_ >= level.m_151558_() - 1 || !level.m_6857_().m_61935_(box)) return false;
            for (int x = (int) Math.floor(box.f_82288_) >> 4; x <= (int) Math.floor(box.f_82291_) >> 4; x++) {
                for (int z = (int) Math.floor(box.f_82290_) >> 4; z <= (int) Math.floor(box.f_82293_) >> 4; z++) chunks.add(ChunkPos.m_45589_(x, z));
            }
        }
        // Caps the work at 36 chunks; a larger footprint fails instead of loading more.
        if (chunks.size() > 36) return false;
        for (long chunk : chunks) {
            ChunkPos position = new ChunkPos(chunk);
            // Loads every touched chunk first so the collision and liquid checks below see real
            // blocks.
            level.m_6325_(position.f_45578_, position.f_45579_);
        }
        for (AABB box : boxes) {
            // Any block collision shape or any liquid in any box fails the whole check.
            if (level.m_186434_(null, box).iterator().hasNext() || level.m_46855_(box)) return false;
        }
        return true;
    }

    public static boolean clearRing(ServerLevel level, PeireneData.Site site, TrialRing ring) {
        if (!inArena(site, ring)) return false;
        // A cube around the ring centre with half-width radius × 1.2 + 1.2 (8.4 blocks for radius
        // 6.0) must lie inside the border and be free of blocks and liquid.
        AABB area = new AABB(ring.center(), ring.center()).m_82400_(ring.radius() * 1.2 + 1.2);
        return level.m_6857_().m_61935_(area) && !level.m_186434_(null, area).iterator().hasNext() && !level.m_46855_(area);
    }

    public static Optional<Plan> replan(ServerLevel level, PeireneData.Site site) {
        // Reruns plan against the live heightmap, ignoring leaves, and keeps the result only if
        // clear also passes for its rings.
        Optional<Plan> result = plan(site.origin, site.rotation, level.m_141937_(), level.m_151558_(),
                (x, z) -> level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), site.variant);
        if (result.isPresent() && clear(level, site, result.get().rings())) return result;
        return Optional.empty();
    }

    private PeireneRoutes() {}
}
