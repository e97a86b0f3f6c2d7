// Stand-in for Photon's com.lowdragmc.photon.client.fx.IEffect: callbacks of an effect that drives an FX runtime.
package com.lowdragmc.photon.client.fx;

import net.minecraft.world.level.Level;
import com.lowdragmc.photon.client.gameobject.IFXObject;

public interface IEffect {
    Level getLevel();
    default void updateFXObjectTick(IFXObject object) {}
    default void updateFXObjectFrame(IFXObject object, float partialTicks) {}
}
