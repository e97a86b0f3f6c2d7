// Stand-in for Minecraft's net.minecraft.world.effect.HealthBoostMobEffect: health boost effect (clamps health on removal via MobEffect).
package net.minecraft.world.effect;

public class HealthBoostMobEffect extends MobEffect {
    public HealthBoostMobEffect(MobEffectCategory category, int color) {
        super(category, color);
    }
}
