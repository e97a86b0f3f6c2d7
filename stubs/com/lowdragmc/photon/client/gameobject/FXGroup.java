// Stand-in for Photon's com.lowdragmc.photon.client.gameobject.FXGroup: the root object of a runtime: moves its children with it.
package com.lowdragmc.photon.client.gameobject;

import com.lowdragmc.photon.client.fx.IEffect;
import java.util.ArrayList;
import java.util.List;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class FXGroup implements IFXObject {
    private final String name;
    public final List<IFXObject> children = new ArrayList<>();
    private final Transform transform = new Transform();

    public FXGroup(String name) { this.name = name; }
    public String getName() { return name; }
    public Transform transform() { return transform; }
    public void updatePos(Vector3f p) { transform.position().set(p); for (IFXObject c : children) c.updatePos(p); }
    public void updateRotation(Quaternionf r) { transform.rotation().set(r); for (IFXObject c : children) c.updateRotation(r); }
    public void updateScale(Vector3f s) { transform.scale().set(s); for (IFXObject c : children) c.updateScale(s); }
    public void setVisible(boolean v) { for (IFXObject c : children) c.setVisible(v); }
    public void remove(boolean force) { for (IFXObject c : children) c.remove(force); }
    public void setEffect(IEffect effect) { for (IFXObject c : children) c.setEffect(effect); }
}
