/*
 * Describes the blocks a horn use reaches from an origin point, depending on the form. Harvest
 * form is a ball of radius 10 around the origin, and positions returns the 21-block cube that
 * encloses it, corners included. The other form is a flat patch ten blocks wide and three layers
 * tall, starting at the origin's ground level.
 */
package dev.belnerix.cornucopia;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public record CornucopiaBounds(Vec3 origin, boolean harvest) {
    public boolean contains(BlockPos pos) {
        if (harvest) {
            // The distance is squared, so 100 means a radius of 10. The tiny excess lets a block
            // exactly 10 away still count after floating-point rounding.
            return pos.m_252807_().m_82557_(this.origin) <= 100.0000001;
        } else {
            BlockPos base = BlockPos.m_274446_(this.origin);
            // The 0.125 nudge keeps a point just below a block top on that level: origin y 63.9
            // gives floor(64.025) = 64.
            int groundY = Mth.m_14107_(this.origin.f_82480_ + 0.125);
            // The bounds are lopsided on purpose to give an even width: base x 100 allows 95
            // through 104, ten columns, and z works the same way.
            return pos.m_123341_() >= base.m_123341_() - 5
                && pos.m_123341_() <= base.m_123341_() + 4
                && pos.m_123343_() >= base.m_123343_() - 5
                && pos.m_123343_() <= base.m_123343_() + 4
                && pos.m_123342_() >= groundY
                && pos.m_123342_() <= groundY + 2;
        }
    }

    public Iterable<BlockPos> positions() {
        BlockPos base = BlockPos.m_274446_(this.origin);
        if (this.harvest) {
            return BlockPos.m_121940_(base.m_7918_(-10, -10, -10), base.m_7918_(10, 10, 10));
        } else {
            BlockPos ground = new BlockPos(base.m_123341_(), Mth.m_14107_(this.origin.f_82480_ + 0.125), base.m_123343_());
            return BlockPos.m_121940_(ground.m_7918_(-5, 0, -5), ground.m_7918_(4, 2, 4));
        }
    }
}
