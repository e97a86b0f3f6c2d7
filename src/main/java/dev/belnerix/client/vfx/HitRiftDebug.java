/*
 * Builds the settings that choose which hit-rift layers draw and how much their animation is
 * slowed. snapshot reads JVM system properties only when the debug flag is set. Otherwise it
 * returns NORMAL, which sets all five layer bits and a scale of one.
 */
package dev.belnerix.client.vfx;

import java.util.Locale;

public final class HitRiftDebug {
    // Five bits mirror HitRiftShape.RIFT, FLASH, RING, SHARDS and EDGE_GLOW.
    public record Settings(int layerMask, float timeScale) {
        public Settings {
            // Invalid JVM values are bounded here so the renderer cannot divide by zero.
            layerMask &= 31; timeScale = Float.isFinite(timeScale) ? Math.max(1.0F, Math.min(5.0F, timeScale)) : 1.0F;
        }
        public boolean allows(int part) { return part >= 0 && part < HitRiftShape.PARTS && (layerMask & (1 << part)) != 0; }
        /**
         * Dividing by timeScale stretches the animation: at scale 5, real tick 10 maps to age 2.
         */
        public float age(float realTick) { return realTick / timeScale; }
        /**
         * Rounds up so the slowed effect covers its last frame; scale 5 gives ceil(8 × 5) = 40
         * ticks.
         */
        public int lifetimeTicks() { return (int) Math.ceil(HitRiftShape.LIFETIME * timeScale); }
    }

    public static final Settings NORMAL = new Settings(31, 1.0F);

    public static Settings snapshot() {
        if (!Boolean.getBoolean("belnerix.exHit.debug")) return NORMAL;
        int mask = 0;
        for (String token : System.getProperty("belnerix.exHit.layers", "ALL").split(",")) {
            int part = switch (token.trim().toUpperCase(Locale.ROOT)) {
                case "RIFT" -> HitRiftShape.RIFT; case "FLASH" -> HitRiftShape.FLASH; case "RING" -> HitRiftShape.RING;
                case "SHARDS" -> HitRiftShape.SHARDS; case "EDGE_GLOW" -> HitRiftShape.EDGE_GLOW; case "ALL" -> -2; default -> -1; };
            // ALL maps to -2 and sets every bit, while unknown tokens map to -1 and are skipped,
            // so a list of only unknown names gives mask 0.
            if (part == -2) mask = 31; else if (part >= 0) mask |= 1 << part;
        }
        // In debug mode the scale defaults to 5, and an unparsable value also keeps 5; NaN or
        // infinity do parse, and the record turns them into 1.
        float scale = 5.0F; try { scale = Float.parseFloat(System.getProperty("belnerix.exHit.timeScale", "5")); } catch (NumberFormatException ignored) {}
        return new Settings(mask, scale);
    }

    private HitRiftDebug() {}
}
