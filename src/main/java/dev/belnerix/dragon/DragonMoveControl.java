/*
 * Drives the dragon's ground movement by setting velocity directly, and only while its current
 * action allows moving: chase and reset always, bite from age 28, body ram from age 16. Otherwise
 * the wanted move is dropped and horizontal speed decays to 72% each tick. When moving, velocity
 * eases 24% per tick toward a step capped by the speed attribute and the action.
 */
package dev.belnerix.dragon;

import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class DragonMoveControl extends MoveControl {
    private final ColchianDragon dragon;
    public DragonMoveControl(ColchianDragon dragon) { super(dragon); this.dragon = dragon; }

    private boolean mobile() {
        return switch (dragon.action()) {
            case CHASE, RESET -> true;
            case BITE -> dragon.actionAge() >= 28;
            case BODY_RAM -> dragon.actionAge() >= 16;
            default -> false;
        };
    }

    @Override
    public void m_8126_() {
        // Zeroing walk inputs keeps the base travel code from adding its own movement.
        dragon.m_21564_(0F);
        dragon.m_21570_(0F);
        dragon.m_7910_(0F);
        var current = dragon.m_20184_();
        if (!mobile() || f_24981_ != Operation.MOVE_TO) {
            f_24981_ = Operation.WAIT;
            dragon.m_20334_(current.f_82479_ * 0.72D, current.f_82480_, current.f_82481_ * 0.72D);
            return;
        }
        // Resetting to WAIT means each move needs a fresh wanted position on the next tick.
        f_24981_ = Operation.WAIT;
        var wanted = new Vec3(f_24975_, dragon.m_20186_(), f_24977_);
        Path path = dragon.m_21573_().m_26570_();
        // Near the current goal, steer toward the next path node when the body fits there.
        if (path != null && !path.m_77392_() && path.m_77399_() + 1 < path.m_77398_()
                && wanted.m_82557_(dragon.m_20182_()) < 6.25D) {
            var node = path.m_77382_(dragon, path.m_77399_() + 1);
            node = new Vec3(node.f_82479_, dragon.m_20186_(), node.f_82481_);
            // The next node, taken at the dragon's height, is used only if it is inside the
            // grounding bounds and the shifted box has no collision.
            if (dragon.grounding.inside(node) && dragon.m_9236_().m_45756_(
                    dragon, dragon.m_20191_().m_82369_(node.m_82546_(dragon.m_20182_()))))
                wanted = node;
        }
        var offset = wanted.m_82546_(dragon.m_20182_());
        // Early in a body ram, up to age 34, steps may reach 1.08 instead of 0.72.
        double maxStep = dragon.action() == DragonAction.BODY_RAM && dragon.actionAge() <= 34 ? 1.08D : 0.72D;
        double speed = Math.min(maxStep, dragon.m_21133_(Attributes.f_22279_) * f_24978_);
        var target = offset.m_82556_() < 0.02D ? Vec3.f_82478_
                : offset.m_82541_().m_82490_(Math.min(speed, offset.m_82553_() * 0.4D));
        // Starting still with a 0.72 target, the first tick reaches about 0.17.
        dragon.m_20334_(current.f_82479_ + (target.f_82479_ - current.f_82479_) * 0.24D, current.f_82480_,
                current.f_82481_ + (target.f_82481_ - current.f_82481_) * 0.24D);
    }
}
