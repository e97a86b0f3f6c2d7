// Stand-in for Minecraft's net.minecraft.world.phys.Vec3: immutable 3D vector maths.
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;

public class Vec3 {
    /** ZERO */
    public static final Vec3 f_82478_ = new Vec3(0, 0, 0);
    /** x, y, z */
    public final double f_82479_, f_82480_, f_82481_;

    public Vec3(double x, double y, double z) { f_82479_ = x; f_82480_ = y; f_82481_ = z; }
    public Vec3(org.joml.Vector3f v) { this(v.x(), v.y(), v.z()); }

    /** atCenterOf */ public static Vec3 m_82512_(Vec3i p) { return new Vec3(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5); }
    /** atBottomCenterOf */ public static Vec3 m_82539_(Vec3i p) { return new Vec3(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5); }
    /** atLowerCornerOf */ public static Vec3 m_82528_(Vec3i p) { return new Vec3(p.m_123341_(), p.m_123342_(), p.m_123343_()); }
    /** directionFromRotation(pitch, yaw) */
    public static Vec3 m_82498_(float xRot, float yRot) {
        float cy = Mth.m_14089_(-yRot * ((float) Math.PI / 180F) - (float) Math.PI), sy = Mth.m_14031_(-yRot * ((float) Math.PI / 180F) - (float) Math.PI);
        float cx = -Mth.m_14089_(-xRot * ((float) Math.PI / 180F)), sx = Mth.m_14031_(-xRot * ((float) Math.PI / 180F));
        return new Vec3(sy * cx, sx, cy * cx);
    }


    /** add */ public Vec3 m_82549_(Vec3 o) { return m_82520_(o.f_82479_, o.f_82480_, o.f_82481_); }
    public Vec3 m_82520_(double x, double y, double z) { return new Vec3(f_82479_ + x, f_82480_ + y, f_82481_ + z); }
    /** subtract */ public Vec3 m_82546_(Vec3 o) { return m_82520_(-o.f_82479_, -o.f_82480_, -o.f_82481_); }
    public Vec3 m_82492_(double x, double y, double z) { return m_82520_(-x, -y, -z); }
    /** scale */ public Vec3 m_82490_(double f) { return m_82542_(f, f, f); }
    /** multiply */ public Vec3 m_82542_(double x, double y, double z) { return new Vec3(f_82479_ * x, f_82480_ * y, f_82481_ * z); }
    /** normalize */
    public Vec3 m_82541_() { double l = Math.sqrt(m_82556_()); return l < 1.0E-4 ? f_82478_ : new Vec3(f_82479_ / l, f_82480_ / l, f_82481_ / l); }
    /** dot */ public double m_82526_(Vec3 o) { return f_82479_ * o.f_82479_ + f_82480_ * o.f_82480_ + f_82481_ * o.f_82481_; }
    /** cross */ public Vec3 m_82537_(Vec3 o) { return new Vec3(f_82480_ * o.f_82481_ - f_82481_ * o.f_82480_, f_82481_ * o.f_82479_ - f_82479_ * o.f_82481_, f_82479_ * o.f_82480_ - f_82480_ * o.f_82479_); }
    /** distanceTo */ public double m_82554_(Vec3 o) { return Math.sqrt(m_82557_(o)); }
    /** distanceToSqr */ public double m_82557_(Vec3 o) { return m_82531_(o.f_82479_, o.f_82480_, o.f_82481_); }
    public double m_82531_(double x, double y, double z) { double dx = x - f_82479_, dy = y - f_82480_, dz = z - f_82481_; return dx * dx + dy * dy + dz * dz; }
    /** length */ public double m_82553_() { return Math.sqrt(m_82556_()); }
    /** lengthSqr */ public double m_82556_() { return f_82479_ * f_82479_ + f_82480_ * f_82480_ + f_82481_ * f_82481_; }
    /** horizontalDistance */ public double m_165924_() { return Math.sqrt(m_165925_()); }
    /** horizontalDistanceSqr */ public double m_165925_() { return f_82479_ * f_82479_ + f_82481_ * f_82481_; }
    /** lerp */ public Vec3 m_165921_(Vec3 to, double t) { return new Vec3(Mth.m_14139_(t, f_82479_, to.f_82479_), Mth.m_14139_(t, f_82480_, to.f_82480_), Mth.m_14139_(t, f_82481_, to.f_82481_)); }
    /** yRot: rotate around the Y axis */
    public Vec3 m_82524_(float a) { double c = Math.cos(a), s = Math.sin(a); return new Vec3(f_82479_ * c + f_82481_ * s, f_82480_, f_82481_ * c - f_82479_ * s); }
    /** toVector3f */
    public org.joml.Vector3f m_252839_() { return new org.joml.Vector3f((float) f_82479_, (float) f_82480_, (float) f_82481_); }

    @Override public boolean equals(Object o) { return this == o || (o instanceof Vec3 v && Double.compare(v.f_82479_, f_82479_) == 0 && Double.compare(v.f_82480_, f_82480_) == 0 && Double.compare(v.f_82481_, f_82481_) == 0); }
    @Override public int hashCode() { long h = Double.doubleToLongBits(f_82479_); h = 31 * h + Double.doubleToLongBits(f_82480_); h = 31 * h + Double.doubleToLongBits(f_82481_); return (int) (h ^ (h >>> 32)); }
    @Override public String toString() { return "(" + f_82479_ + ", " + f_82480_ + ", " + f_82481_ + ")"; }
}
