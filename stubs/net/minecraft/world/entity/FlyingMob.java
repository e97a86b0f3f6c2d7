// Stand-in for Minecraft's net.minecraft.world.entity.FlyingMob: mob that flies (ghast, phantom).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class FlyingMob extends Mob {
    protected FlyingMob(EntityType<? extends FlyingMob> type, Level level) {
        super(type, level);
    }
}
