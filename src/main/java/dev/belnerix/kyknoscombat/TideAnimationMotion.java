/*
 * Derives a tide pose state from the fighter's mobility phase and ground contact, keeping when the
 * state began, an anchor position taken whenever the state changes, and three motion components.
 * update advances this state each call and write stores it in a CompoundTag.
 */
package dev.belnerix.kyknoscombat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

final class TideAnimationMotion {
	private double anchorX, anchorY, anchorZ;
	private int phase;
	private long start;
	private float vy, forward, side;
	private boolean ground = true, wasAir;

	boolean update(KyknosFighter fighter) {
		int old = phase;
		int animPhase = fighter.mobility.phase().ordinal();
		long now = fighter.m_9236_().m_46467_();
		ground = fighter.m_20096_();
		if (!fighter.m_6084_()) {
			phase = 0;
			wasAir = false;
		} else if (animPhase == 1 || animPhase == 3) {
			if (phase != animPhase) {
				phase = animPhase;
				start = now;
			}
			wasAir = false;
		} else if (animPhase == 2 || animPhase == 4 || !ground && (wasAir || phase == 2 || phase == 4)) {
			// Once in 4, it stays 4 while the airborne branch holds, even if the mobility phase
			// reports 2.
			int next = animPhase == 4 || phase == 4 ? 4 : 2;
			if (phase != next) {
				phase = next;
				start = now;
			}
			wasAir = true;
			// Landing only counts more than 1 unit after the airborne state started, so it cannot
			// end on the update that began it.
			if (ground && now - start > 1) {
				phase = 5;
				start = now;
				wasAir = false;
			}
		} else if (ground && wasAir || animPhase == 5 && phase != 5 || animPhase == 0 && (phase == 1 || phase == 3)) {
			phase = 5;
			start = now;
			wasAir = false;
		} else if (phase == 5 && now - start >= 8) {
			phase = 0;
			start = now;
		}
		if (phase != old) {
			// Airborne states anchor on the f_19854_ fields, others on the accessor values.
			anchorX = phase == 2 || phase == 4 ? fighter.f_19854_ : fighter.m_20185_();
			anchorY = phase == 2 || phase == 4 ? fighter.f_19855_ : fighter.m_20186_();
			anchorZ = phase == 2 || phase == 4 ? fighter.f_19856_ : fighter.m_20189_();
		}
		// Velocity in the fighter's local frame
		Vec3 local = fighter.m_20184_().m_82524_((float) Math.toRadians(fighter.m_146908_()));
		vy = (float) local.f_82480_;
		forward = (float) local.f_82481_;
		side = (float) local.f_82479_;
		// Reports true while a pose is active and on the update that returns it to 0.
		return phase != 0 || old != phase;
	}
	void write(CompoundTag tag) {
		tag.m_128347_("tideAnchorX", anchorX);
		tag.m_128347_("tideAnchorY", anchorY);
		tag.m_128347_("tideAnchorZ", anchorZ);
		tag.m_128405_("tidePose", phase);
		tag.m_128356_("tidePoseStart", start);
		tag.m_128350_("tideVy", vy);
		tag.m_128350_("tideForward", forward);
		tag.m_128350_("tideSide", side);
		tag.m_128379_("tideGround", ground);
	}
}
