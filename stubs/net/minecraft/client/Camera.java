// Stand-in for Minecraft's net.minecraft.client.Camera: the render camera, placed at the followed entity's eyes each frame.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private float xRot, yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0f, 0f, 1f), up = new Vector3f(0f, 1f, 0f), left = new Vector3f(1f, 0f, 0f);
    private Entity entity;
    private BlockGetter level;
    private boolean detached;

    /** setup: eye position and view rotation of the entity, interpolated by the partial tick */
    public void m_90575_(BlockGetter level, Entity entity, boolean detached, boolean mirror, float partialTick) {
        this.entity = entity;
        this.level = level;
        this.detached = detached;
        float y = lerp(partialTick, entity.f_19859_, entity.m_146908_()), x = lerp(partialTick, entity.f_19860_, entity.m_146909_());
        if (mirror) { y += 180f; x = -x; }
        xRot = x; yRot = y;
        final float d = (float) Math.PI / 180f;
        rotation.rotationYXZ(-yRot * d, xRot * d, 0f);
        forwards.set(0f, 0f, 1f).rotate(rotation);
        up.set(0f, 1f, 0f).rotate(rotation);
        left.set(1f, 0f, 0f).rotate(rotation);
        // The current eye height is added, not one interpolated from the previous tick as vanilla
        // does.
        position = new Vec3(lerp(partialTick, entity.f_19854_, entity.m_20185_()),
                lerp(partialTick, entity.f_19855_, entity.m_20186_()) + entity.m_20192_(),
                lerp(partialTick, entity.f_19856_, entity.m_20189_()));
        // The camera moves straight back four blocks with no collision check; vanilla shortens
        // that distance so the camera stops short of blocks.
        if (detached) position = position.m_82520_(-forwards.x() * 4, -forwards.y() * 4, -forwards.z() * 4);
    }
    /** Sets the view angles (Forge's ComputeCameraAngles result), roll about the view axis. */
    public void setAngles(float yaw, float pitch, float roll) {
        yRot = yaw; xRot = pitch;
        final float d = (float) Math.PI / 180f;
        rotation.rotationYXZ(-yRot * d, xRot * d, 0f);
        if (roll != 0f) rotation.rotateZ(roll * d);
        forwards.set(0f, 0f, 1f).rotate(rotation);
        up.set(0f, 1f, 0f).rotate(rotation);
        left.set(1f, 0f, 0f).rotate(rotation);
    }
    /** getXRot, getYRot */
    public float m_90589_() { return xRot; }
    public float m_90590_() { return yRot; }
    private static float lerp(float t, float a, float b) { return a + t * (b - a); }
    private static double lerp(float t, double a, double b) { return a + t * (b - a); }

    /** getPosition */
    public Vec3 m_90583_() { return position; }
    /** getFluidInCamera: the fluid at the camera's block */
    public FogType m_167685_() {
        if (level == null) return FogType.NONE;
        // Only the fluid type at the camera's block decides here; vanilla also requires the camera
        // to be below the fluid surface and reports powder snow.
        Fluid fluid = level.m_6425_(BlockPos.m_274446_(position)).m_76152_();
        return fluid == Fluids.f_76193_ ? FogType.WATER : fluid == Fluids.f_76195_ ? FogType.LAVA : FogType.NONE;
    }
    /** getUpVector, getLeftVector */
    public Vector3f m_253028_() { return up; }
    public Vector3f m_252775_() { return left; }
    /** rotation */
    public Quaternionf m_253121_() { return rotation; }
    /** getEntity */
    public Entity m_90592_() { return entity; }
    /** isDetached */
    public boolean m_90594_() { return detached; }
}
