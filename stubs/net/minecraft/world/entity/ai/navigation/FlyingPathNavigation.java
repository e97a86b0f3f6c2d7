// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.FlyingPathNavigation: path following for flyers.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class FlyingPathNavigation extends PathNavigation {
    private boolean canOpenDoors;

    public FlyingPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    /**
     * The flag is only stored here; Minecraft hands it to its flying node evaluator.
     */
    public void m_26440_(boolean canOpenDoors) { this.canOpenDoors = canOpenDoors; }
}
