// Stand-in for Minecraft's net.minecraft.world.DifficultyInstance: regional (local) difficulty.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effective;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        this.effective = calculate(base, levelTime, chunkInhabitedTime, moonBrightness);
    }

    private static float calculate(Difficulty d, long levelTime, long inhabited, float moon) {
        if (d == Difficulty.PEACEFUL) return 0.0F;
        boolean hard = d == Difficulty.HARD;
        float f = 0.75F;
        float t = Math.max(0F, Math.min(1F, ((float) levelTime - 72000.0F) / 1440000.0F)) * 0.25F;
        f += t;
        float c = Math.max(0F, Math.min(1F, (float) inhabited / 3600000.0F)) * (hard ? 1.0F : 0.75F);
        c += Math.max(0F, Math.min(t, moon * 0.25F));
        if (d == Difficulty.EASY) c *= 0.5F;
        f += c;
        return (float) d.m_19028_() * f;
    }

    /** getDifficulty */ public Difficulty m_19048_() { return base; }
    /** getEffectiveDifficulty */ public float m_19056_() { return effective; }
    /** getSpecialMultiplier */ public float m_19057_() { return effective < 2.0F ? 0.0F : effective > 4.0F ? 1.0F : (effective - 2.0F) / 2.0F; }
}
