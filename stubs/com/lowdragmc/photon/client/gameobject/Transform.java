// Stand-in for Photon's com.lowdragmc.photon.client.gameobject.Transform: position, rotation and scale of an FX object.
package com.lowdragmc.photon.client.gameobject;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Transform {
    private final Vector3f position = new Vector3f(), scale = new Vector3f(1);
    private final Quaternionf rotation = new Quaternionf();
    public Vector3f position() { return position; }
    public Quaternionf rotation() { return rotation; }
    public Vector3f scale() { return scale; }
}
