// Stand-in for Photon's com.lowdragmc.photon.client.gameobject.IFXObject: an object of an FX runtime (emitter or group): name, transform, visibility.
package com.lowdragmc.photon.client.gameobject;

import com.lowdragmc.photon.client.fx.IEffect;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public interface IFXObject {
    String getName();
    Transform transform();
    void updatePos(Vector3f position);
    void updateRotation(Quaternionf rotation);
    void updateScale(Vector3f scale);
    void setVisible(boolean visible);
    void remove(boolean force);
    void setEffect(IEffect effect);
}
