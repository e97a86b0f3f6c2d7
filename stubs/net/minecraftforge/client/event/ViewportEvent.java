// Stand-in for Forge's net.minecraftforge.client.event.ViewportEvent: camera angles, fog colour and fog distances, editable each frame.
package net.minecraftforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/**
 * Fewer setters than Forge's ViewportEvent: RenderFog can change only the near distance, with no
 * setFarPlaneDistance, and ComputeCameraAngles has no setYaw, so the yaw stays as given.
 */
public abstract class ViewportEvent extends Event {
    private final Camera camera;
    private final double partialTick;

    protected ViewportEvent(Camera camera, double partialTick) {
        this.camera = camera;
        this.partialTick = partialTick;
    }

    public Camera getCamera() { return camera; }

    public double getPartialTick() { return partialTick; }

    /** Fog distances; cancel to apply the changed values. */
    @Cancelable
    public static class RenderFog extends ViewportEvent {
        private final FogRenderer.FogMode mode;
        private float farPlaneDistance;
        private float nearPlaneDistance;

        public RenderFog(FogRenderer.FogMode mode, Camera camera, float partialTick, float nearPlaneDistance, float farPlaneDistance) {
            super(camera, partialTick);
            this.mode = mode;
            this.nearPlaneDistance = nearPlaneDistance;
            this.farPlaneDistance = farPlaneDistance;
        }

        public FogRenderer.FogMode getMode() { return mode; }

        public float getFarPlaneDistance() { return farPlaneDistance; }

        public float getNearPlaneDistance() { return nearPlaneDistance; }

        public void setNearPlaneDistance(float distance) { nearPlaneDistance = distance; }
    }

    public static class ComputeFogColor extends ViewportEvent {
        private float red, green, blue;

        public ComputeFogColor(Camera camera, float partialTick, float red, float green, float blue) {
            super(camera, partialTick);
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public float getRed() { return red; }

        public float getGreen() { return green; }

        public float getBlue() { return blue; }

        public void setRed(float red) { this.red = red; }

        public void setGreen(float green) { this.green = green; }

        public void setBlue(float blue) { this.blue = blue; }
    }

    public static class ComputeCameraAngles extends ViewportEvent {
        private float yaw, pitch, roll;

        public ComputeCameraAngles(Camera camera, double partialTick, float yaw, float pitch, float roll) {
            super(camera, partialTick);
            this.yaw = yaw;
            this.pitch = pitch;
            this.roll = roll;
        }

        public float getYaw() { return yaw; }

        public float getPitch() { return pitch; }

        public float getRoll() { return roll; }

        public void setPitch(float pitch) { this.pitch = pitch; }

        public void setRoll(float roll) { this.roll = roll; }
    }
}
