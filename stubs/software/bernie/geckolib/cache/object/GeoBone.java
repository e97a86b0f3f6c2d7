// Stand-in for GeckoLib's software.bernie.geckolib.cache.object.GeoBone: a baked model bone: pivot, rest and current transform, cubes, children, tracked matrices.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

public class GeoBone implements CoreGeoBone {
    private final String name;
    private final float pivotX, pivotY, pivotZ, initRotX, initRotY, initRotZ;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();
    private float rotX, rotY, rotZ, posX, posY, posZ, scaleX = 1, scaleY = 1, scaleZ = 1;
    private boolean hidden, childrenHidden, trackingMatrices;
    private final Matrix4f localSpaceMatrix = new Matrix4f();

    public GeoBone(GeoBone parent, String name, float pivotX, float pivotY, float pivotZ, float rotX, float rotY, float rotZ) {
        this.name = name; this.pivotX = pivotX; this.pivotY = pivotY; this.pivotZ = pivotZ;
        initRotX = rotX; initRotY = rotY; initRotZ = rotZ;
        resetToInitial();
    }
    public String getName() { return name; }
    public List<GeoBone> getChildBones() { return children; }
    public List<GeoCube> getCubes() { return cubes; }
    public float getPivotX() { return pivotX; } public float getPivotY() { return pivotY; } public float getPivotZ() { return pivotZ; }
    public float getRotX() { return rotX; } public float getRotY() { return rotY; } public float getRotZ() { return rotZ; }
    public float getPosX() { return posX; } public float getPosY() { return posY; } public float getPosZ() { return posZ; }
    public float getScaleX() { return scaleX; } public float getScaleY() { return scaleY; } public float getScaleZ() { return scaleZ; }
    public float getInitialRotX() { return initRotX; } public float getInitialRotY() { return initRotY; } public float getInitialRotZ() { return initRotZ; }
    public void setRotX(float v) { rotX = v; } public void setRotY(float v) { rotY = v; } public void setRotZ(float v) { rotZ = v; }
    public void setPosX(float v) { posX = v; } public void setPosY(float v) { posY = v; } public void setPosZ(float v) { posZ = v; }
    public void setScaleX(float v) { scaleX = v; } public void setScaleY(float v) { scaleY = v; } public void setScaleZ(float v) { scaleZ = v; }
    public boolean isHidden() { return hidden; }
    public boolean isHidingChildren() { return childrenHidden; }
    public boolean isTrackingMatrices() { return trackingMatrices; }
    public void setTrackingMatrices(boolean track) { trackingMatrices = track; }
    /** The bone's transform relative to the entity's render origin, recorded while rendering when tracked. */
    public void setLocalSpaceMatrix(Matrix4f m) { localSpaceMatrix.set(m); }
    public Vector3d getLocalPosition() { org.joml.Vector3f t = localSpaceMatrix.getTranslation(new org.joml.Vector3f()); return new Vector3d(t.x, t.y, t.z); }
    public void resetToInitial() { rotX = initRotX; rotY = initRotY; rotZ = initRotZ; posX = posY = posZ = 0; scaleX = scaleY = scaleZ = 1; }
}
