// Stand-in for Minecraft's net.minecraft.client.particle.Particle: a client particle with position, motion, age/lifetime and colour; ticks for real (no block collision).
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

public abstract class Particle {
    protected ClientLevel level;
    /** xo, yo, zo, x, y, z, xd, yd, zd */
    protected double f_107209_, f_107210_, f_107211_, f_107212_, f_107213_, f_107214_, f_107215_, f_107216_, f_107217_;
    /** hasPhysics, removed */
    protected boolean f_107219_ = true, f_107220_;
    /** age, lifetime */
    protected int f_107224_, f_107225_;
    /** gravity, rCol, gCol, bCol, alpha, roll, oRoll, friction */
    protected float f_107226_, f_107227_ = 1f, f_107228_ = 1f, f_107229_ = 1f, f_107230_ = 1f, f_107231_, f_107204_, f_172258_ = 0.98f;
    protected final RandomSource f_107223_ = RandomSource.m_216327_();
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    protected float f_107221_ = 0.6f, f_107222_ = 1.8f;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        m_107264_(x, y, z);
        f_107209_ = x; f_107210_ = y; f_107211_ = z;
        f_107225_ = (int) (4f / (f_107223_.m_188501_() * 0.9f + 0.1f));
    }

    /** tick: ages, applies gravity, motion and friction */
    public void m_5989_() {
        f_107209_ = f_107212_; f_107210_ = f_107213_; f_107211_ = f_107214_;
        if (f_107224_++ >= f_107225_) { m_107274_(); return; }
        f_107216_ -= 0.04 * f_107226_;
        m_107264_(f_107212_ + f_107215_, f_107213_ + f_107216_, f_107214_ + f_107217_);
        f_107215_ *= f_172258_; f_107216_ *= f_172258_; f_107217_ *= f_172258_;
    }

    /** render */
    public abstract void m_5744_(VertexConsumer out, Camera camera, float partialTick);
    /** getRenderType */
    public abstract ParticleRenderType m_7556_();

    /** setColor */
    public void m_107253_(float r, float g, float b) { f_107227_ = r; f_107228_ = g; f_107229_ = b; }
    /** setPos */
    public void m_107264_(double x, double y, double z) {
        f_107212_ = x; f_107213_ = y; f_107214_ = z;
        float w = f_107221_ / 2f;
        bb = new AABB(x - w, y, z - w, x + w, y + f_107222_, z + w);
    }
    /** setBoundingBox */
    public void m_107259_(AABB box) { bb = box; }
    /** setLifetime */
    public void m_107257_(int lifetime) { f_107225_ = lifetime; }
    /** remove, isAlive */
    public void m_107274_() { f_107220_ = true; }
    public boolean m_107276_() { return !f_107220_; }
    /** getLightColor: the block light at the particle, full sky */
    protected int m_6355_(float partialTick) {
        return net.minecraft.client.renderer.LevelRenderer.m_109541_(level, net.minecraft.core.BlockPos.m_274561_(f_107212_, f_107213_, f_107214_));
    }
}
