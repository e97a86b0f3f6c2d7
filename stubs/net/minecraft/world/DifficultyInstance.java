// Stand-in for Minecraft's net.minecraft.world.DifficultyInstance: regional (local) difficulty handed to spawn hooks.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effective;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        // Unlike vanilla, no getter exposes this computed value; only toString shows it.
        this.effective = calculate(base, levelTime, chunkInhabitedTime, moonBrightness);
    }

    private static float calculate(Difficulty d, long levelTime, long inhabited, float moon) {
        if (d == Difficulty.PEACEFUL) return 0.0F;
        float t = Math.max(0F, Math.min(1F, ((float) levelTime - 72000.0F) / 1440000.0F)) * 0.25F;
        float c = Math.max(0F, Math.min(1F, (float) inhabited / 3600000.0F)) * (d == Difficulty.HARD ? 1.0F : 0.75F);
        c += Math.max(0F, Math.min(t, moon * 0.25F));
        if (d == Difficulty.EASY) c *= 0.5F;
        return (float) d.m_19028_() * (0.75F + t + c);
    }

    @Override public String toString() { return "DifficultyInstance[" + base + ", " + effective + "]"; }
}
