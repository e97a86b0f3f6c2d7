// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.EnderDragon: ender dragon.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class EnderDragon extends Mob implements net.minecraft.world.entity.monster.Enemy {
    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
    }
}
