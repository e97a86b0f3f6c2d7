// Stand-in for Minecraft's net.minecraft.world.entity.monster.Vex: vex summoned by an owner mob.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Vex extends Monster {
    private Mob owner;

    public Vex(EntityType<? extends Vex> type, Level level) {
        super(type, level);
    }

    public Mob m_19749_() { return owner; }
}
