/*
 * Computes the procedural hit-rift animation. For a layer, sprite index, age, seed and critical
 * flag, sample returns one sprite's offset, half sizes, alpha, spin and tilts, or EMPTY when that
 * sprite is hidden. All variation comes from unit, a hash of seed and index, so a given seed
 * always yields the same shape. orientation and outside supply the frame and fallback origin used
 * by the renderer and placement.
 */
package dev.belnerix.client.vfx;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class HitRiftShape {
    public static final int RIFT = 0, FLASH = 1, RING = 2, SHARDS = 3, EDGE_GLOW = 4, PARTS = 5, LIFETIME = 8;
    public record Sprite(Vec3 offset, float halfX, float halfY, float alpha, float spin, float tiltX, float tiltY) {
        public float half() { return Math.max(halfX, halfY); }
    }
    private static final Sprite EMPTY = new Sprite(Vec3.f_82478_, 0f, 0f, 0f, 0f, 0f, 0f);
    public static boolean resource(ResourceLocation id) { return id != null && id.m_135827_().equals("belnerix") && (id.m_135815_().equals("ex_hit_impact") || id.m_135815_().equals("ex_hit_impact_critical")); }
    /**
     * unit is in [0, 1), so the count runs from 4 to 8; for example, unit 0.5 gives 4 + 2 = 6.
     */
    public static int shards(int seed) { return 4 + (int) (unit(seed, 2) * 5.0); }
    public static double unit(int seed, int index) {
        // seed is widened to long before multiplying, so the mixing works on 64 bits.
        long x = seed * 2654435769L + index * 2246822507L; x ^= x >>> 16; x *= 2146121005L; x ^= x >>> 15;
        // Keeping the low 24 bits and dividing by 2^24 gives a value in [0, 1).
        return (x & 0xFFFFFFL) / (double) 0x1000000L;
    }
    public static Vec3 outside(Vec3 contact, Vec3 attackDirection) { return contact.m_82546_(attackDirection.m_82541_().m_82490_(0.035)); }
    public static Quaternionf orientation(Vec3 incoming, int seed) {
        // Face the sprite plane back against the incoming direction.
        Vec3 normal = incoming.m_82556_() < 1.0E-8 ? new Vec3(0, 0, 1) : incoming.m_82541_().m_82490_(-1);
        return new Quaternionf().rotationTo(0, 0, 1, (float) normal.f_82479_, (float) normal.f_82480_, (float) normal.f_82481_)
            .rotateZ((float) ((unit(seed, 7) - 0.5) * 1.35 + incoming.f_82480_ * 0.35));
    }
    private static float clamp(double value) { return (float) Math.max(0, Math.min(1, value)); }
    private static float smooth(float value) { return value * value * (3 - 2 * value); }

    public static Sprite sample(int layer, int index, float age, int seed, boolean critical) {
        // Non-finite or out-of-range ages return EMPTY, so times past LIFETIME draw nothing.
        if (!Float.isFinite(age) || age < 0 || age >= LIFETIME) return EMPTY;
        float energy = critical ? 1.10F : 1.0F;
        Vec3 offset = Vec3.f_82478_; float halfX = 0, halfY = 0, alpha = 0, spin = 0, tiltX = 0, tiltY = 0;
        // opening eases from 0.2 at age 0.4 to 1 at age 1.0; at age 0.7 the clamp is 0.5, giving
        // 0.2 + 0.8 × 0.75 = 0.8.
        float opening = 0.2F + 0.8F * (1.0F - (float) Math.pow(1.0F - clamp((age - 0.4) / 0.6), 2.0));
        // closing rises smoothly from 0 at age 2.2 to 1 at age 7.2.
        float closing = smooth(clamp((age - 2.2) / 5.0));
        // Once fully closed, the width falls to 6% and the height only to 36%, so the rift ends
        // far narrower than it is tall.
        float ax = 0.76F * energy * opening * (1.0F - 0.94F * closing);
        float ay = 0.76F * energy * opening * (1.0F - 0.64F * closing);
        switch (layer) {
            case RIFT -> {
                if (age < 0.4 || age >= 7.2) return EMPTY;
                halfX = ax; halfY = ay;
                float core = 0.78F + 0.22F * clamp((age - 2.2) / 1.2);
                // Fades in over 0.18 from age 0.4 and out with closing, while core brightens from
                // 0.78 to 1 between ages 2.2 and 3.4.
                alpha = core * clamp((age - 0.4) / 0.18) * (1.0F - closing);
            }
            case EDGE_GLOW -> {
                if (age < 0.6 || age >= 3.6) return EMPTY;
                halfX = ax * 1.05F; halfY = ay * 1.05F;
                alpha = 0.96F * clamp((age - 0.6) / 0.4) * (1.0F - smooth(clamp((age - 2.7) / 0.9)));
                offset = new Vec3(0, 0, 0.008);
            }
            case FLASH -> {
                if (age < 0.6 || age >= 2.7) return EMPTY;
                float rise = clamp((age - 0.6) / 0.30);
                float drop = clamp((age - 1.25) / 1.45);
                // Squaring (1 - drop) speeds the early fade; at age 1.975, drop is 0.5 and alpha
                // is 0.94 × 0.25 ≈ 0.235.
                alpha = 0.94F * rise * (1.0F - drop) * (1.0F - drop);
                halfX = halfY = 0.76F * energy * (0.86F + 0.19F * clamp((age - 0.6) / 1.4));
                offset = new Vec3(0, 0, 0.035);
            }
            case RING -> {
                if (age < 1.4 || age >= 4.4) return EMPTY;
                float t = clamp((age - 1.4) / 3.0); float expansion = 1 - (1 - t) * (1 - t);
                // For a normal hit the half size grows from about 0.19 to about 1.58.
                halfX = halfY = (0.15F + 1.1F * expansion) * energy / 0.79F;
                alpha = 0.72F * clamp((age - 1.4) / 0.16) * (float) Math.pow(1 - t, 0.85);
                tiltX = 0.16F; tiltY = -0.11F;
                offset = new Vec3(0, 0, 0.045);
            }
            case SHARDS -> {
                int count = shards(seed); if (index < 0 || index >= count) return EMPTY;
                // Each shard starts between ages 1.6 and 1.85 and lives 3.6 to 5.1 on its own
                // clock.
                float localAge = age - (1.6F + (float) unit(seed, index + 20) * 0.25F);
                float lifetime = 3.6F + (float) unit(seed, index + 40) * 1.5F;
                if (localAge < 0 || localAge >= lifetime) return EMPTY;
                double angle = index * Math.PI * 2 / count + unit(seed, 13) * Math.PI * 2;
                double hitEdge = 0.74 + unit(seed, index + 160) * 0.24;
                // Shard 1 always goes to negative z and shards 0 and 2 to positive z, while later
                // shards pick a side from the seed; the first three also get the larger inward
                // push.
                double zSign = index == 1 ? -1.0 : (index < 3 ? 1.0 : (unit(seed, index + 180) < 0.5 ? -1.0 : 1.0));
                double inward = index < 3 ? 0.38 + unit(seed, index + 200) * 0.18 : 0.10 + unit(seed, index + 200) * 0.13;
                double rawX = Math.cos(angle) * 0.82, rawY = Math.sin(angle) * 0.82;
                // This fixed rotation is applied to both the launch direction and the starting
                // ellipse.
                double cos = 0.9402138421, sin = 0.3405846902;
                Vec3 velocity = new Vec3(rawX * cos + rawY * sin, -rawX * sin + rawY * cos, zSign * inward)
                    .m_82541_().m_82490_(0.7 + unit(seed, index + 60) * 1.1);
                double seconds = localAge * 0.05;
                double ellipseX = Math.cos(angle) * 0.27 * hitEdge * energy;
                double ellipseY = Math.sin(angle) * 0.61 * hitEdge * energy;
                // Shards start on a rotated ellipse of 0.27 by 0.61 times hitEdge, with ±0.02
                // seeded z jitter, then drift along velocity as localAge grows.
                offset = new Vec3(ellipseX * cos + ellipseY * sin, -ellipseX * sin + ellipseY * cos,
                    0.016 + (unit(seed, index + 220) - 0.5) * 0.04).m_82549_(velocity.m_82490_(seconds));
                halfX = (0.055F + (float) unit(seed, index + 80) * 0.035F) * energy;
                halfY = halfX * (0.85F + (float) unit(seed, index + 240) * 0.50F);
                // Fades in over 0.18 and out over the final 1.4 of the shard's lifetime.
                alpha = clamp(localAge / 0.18) * clamp((lifetime - localAge) / 1.4);
                spin = (float) (unit(seed, index + 100) * Math.PI * 2 + seconds * (unit(seed, index + 120) - 0.5) * 12);
                tiltX = (float) ((unit(seed, index + 260) - 0.5) * 1.3 + seconds * (unit(seed, index + 280) - 0.5) * 9.0);
                tiltY = (float) ((unit(seed, index + 300) - 0.5) * 1.3 + seconds * (unit(seed, index + 320) - 0.5) * 9.0);
            }
            // Layer ids outside the five known ones return EMPTY.
            default -> { return EMPTY; }
        }
        return new Sprite(offset, halfX, halfY, alpha, spin, tiltX, tiltY);
    }

    private HitRiftShape() {}
}
