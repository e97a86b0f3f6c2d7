// Stand-in for Photon's com.lowdragmc.photon.client.gameobject.particle.TileParticle: a quad (or model) particle of a particle emitter, posed in emitter space.
package com.lowdragmc.photon.client.gameobject.particle;

import com.lowdragmc.lowdraglib.client.renderer.impl.IModelRenderer;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleConfig;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class TileParticle implements IParticle {
    protected final ParticleEmitter emitter;
    protected final ParticleConfig config;
    protected final RandomSource random;
    public float r = 1, g = 1, b = 1, a = 1, ro = 1, go = 1, bo = 1, ao = 1;
    public float rotationX, rotationY, rotationZ, rotationXo, rotationYo, rotationZo;
    public float sizeX, sizeY, sizeZ, sizeXo, sizeYo, sizeZo;
    protected final Vector3f localPos = new Vector3f(), localPosO = new Vector3f();
    public final Vector3f velocity = new Vector3f();
    /** Start size and colour drawn from the config when the particle is made. */
    protected final Vector3f initialSize = new Vector3f();
    protected final Vector4f initialColor = new Vector4f(1);
    protected int age, lifetime;
    protected boolean removed;

    public TileParticle(ParticleEmitter emitter, ParticleConfig config, RandomSource random) {
        this.emitter = emitter; this.config = config; this.random = random;
        initialSize.set(config.startSize[0].get(random, 0), config.startSize[1].get(random, 0), config.startSize[2].get(random, 0));
        sizeX = sizeXo = initialSize.x; sizeY = sizeYo = initialSize.y; sizeZ = sizeZo = initialSize.z;
        lifetime = (int) config.startLifetime.get(random, 0);
    }

    public ParticleEmitter getEmitter() { return emitter; }
    public Object getRenderType() { return config.material; }
    public void setLifetime(int lifetime) { this.lifetime = lifetime; }
    public boolean isRemoved() { return removed; }
    public void setRemoved(boolean removed) { this.removed = removed; }
    /** Sets the emitter-space position; {@code origin} also resets the previous position (no interpolation). */
    public void setLocalPos(float x, float y, float z, boolean origin) { localPos.set(x, y, z); if (origin) localPosO.set(x, y, z); }
    public void setLocalPos(Vector3f pos, boolean origin) { setLocalPos(pos.x, pos.y, pos.z, origin); }
    public Vector3f getLocalPos(float partial) { return new Vector3f(localPosO).lerp(localPos, partial); }
    public void setColor(Vector4f c) { r = c.x; g = c.y; b = c.z; a = c.w; }
    public void setRotation(Vector3f rot) { rotationX = rot.x; rotationY = rot.y; rotationZ = rot.z; }
    public void setSize(Vector3f size) { sizeX = size.x; sizeY = size.y; sizeZ = size.z; }
    public Vector4f getRealColor(float p) { return new Vector4f(ro + (r - ro) * p, go + (g - go) * p, bo + (b - bo) * p, ao + (a - ao) * p); }
    public Vector3f getRealSize(float p) { return new Vector3f(sizeXo + (sizeX - sizeXo) * p, sizeYo + (sizeY - sizeYo) * p, sizeZo + (sizeZ - sizeZo) * p); }
    public Vector3f getRealRotation(float p) { return new Vector3f(rotationXo + (rotationX - rotationXo) * p, rotationYo + (rotationY - rotationYo) * p, rotationZo + (rotationZ - rotationZo) * p); }
    public int getRealLight(float partial) { return 0xF000F0; }
    public Vector4f getRealUVs(float partial) { return new Vector4f(0, 0, 1, 1); }
    /** Emitter space to world: the emitter's position, rotation and scale. */
    public Matrix4f getSpaceTransform() { return new Matrix4f().translationRotateScale(emitter.transform().position(), emitter.transform().rotation(), emitter.transform().scale()); }
    /** World position: the local position through the emitter's transform. */
    public Vector3f getWorldPos(float partial) { return getLocalPos(partial).mulPosition(getSpaceTransform()); }
    public Vector3f getSpaceScale() { return new Vector3f(emitter.transform().scale()); }

    public void tick() {
        ro = r; go = g; bo = b; ao = a;
        rotationXo = rotationX; rotationYo = rotationY; rotationZo = rotationZ;
        sizeXo = sizeX; sizeYo = sizeY; sizeZo = sizeZ;
        localPosO.set(localPos);
        localPos.add(velocity);
        if (++age >= lifetime) removed = true;
    }

    public void render(VertexConsumer buffer, Camera camera, float partial) { renderInternal(buffer, camera, partial); }

    /** With a model renderer each model quad goes through putBulkData; otherwise a camera-facing quad. */
    public void renderInternal(VertexConsumer buffer, Camera camera, float partial) {
        Vector3f at = getWorldPos(partial);
        Vec3 cam = camera.m_90583_();
        Vector4f color = getRealColor(partial), uv = getRealUVs(partial);
        Vector3f size = getRealSize(partial).mul(getSpaceScale()), rot = getRealRotation(partial);
        int light = getRealLight(partial);
        IModelRenderer model = config.renderer.getModel();
        if (model != null) {
            Matrix4f m = new Matrix4f().translate((float) (at.x - cam.f_82479_), (float) (at.y - cam.f_82480_), (float) (at.z - cam.f_82481_))
                    .rotateXYZ(rot.x, rot.y, rot.z).scale(size);
            for (BakedQuad quad : model.getQuads(random)) putBulkData(m, buffer, quad, 1F, uv, color.x, color.y, color.z, color.w, light);
            return;
        }
        Quaternionf q = new Quaternionf(camera.m_253121_()).rotateZ(rot.z);
        float[][] corners = {{-1, -1, uv.z, uv.w}, {-1, 1, uv.z, uv.y}, {1, 1, uv.x, uv.y}, {1, -1, uv.x, uv.w}};
        for (float[] c : corners) {
            Vector3f v = q.transform(new Vector3f(c[0] * size.x, c[1] * size.y, 0));
            buffer.m_5483_(at.x + v.x - cam.f_82479_, at.y + v.y - cam.f_82480_, at.z + v.z - cam.f_82481_).m_7421_(c[2], c[3])
                    .m_85950_(color.x, color.y, color.z, color.w).m_85969_(light).m_5752_();
        }
    }

    /** Writes one baked quad (8 ints per vertex: xyz, colour, uv, light, normal) transformed by matrix, with uv remapped into the given rect. */
    public void putBulkData(Matrix4f matrix, VertexConsumer out, BakedQuad quad, float shade, Vector4f uv, float red, float green, float blue, float alpha, int light) {
        int[] data = quad.m_111303_();
        for (int i = 0; i + 8 <= data.length; i += 8) {
            Vector4f p = matrix.transform(new Vector4f(Float.intBitsToFloat(data[i]), Float.intBitsToFloat(data[i + 1]), Float.intBitsToFloat(data[i + 2]), 1F));
            float u = Float.intBitsToFloat(data[i + 4]), v = Float.intBitsToFloat(data[i + 5]);
            out.m_5483_(p.x, p.y, p.z).m_7421_(uv.x + (uv.z - uv.x) * u, uv.y + (uv.w - uv.y) * v)
                    .m_85950_(red * shade, green * shade, blue * shade, alpha).m_85969_(light).m_5752_();
        }
    }
}
