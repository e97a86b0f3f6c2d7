/*
 * Gates and settles damage to a TalosEntity through a stack of Hit scopes: begin filters an
 * attempt and pushes it, commit settles health for the innermost hit once, and end pops it and
 * reports hits with positive loss to the owner. Calls must nest as begin, commit, end on the same
 * Hit. immuneUntil is shared across scopes and opens a HIT_INTERVAL-tick window after any hit that
 * removed health.
 */
package dev.belnerix.talos;

import dev.belnerix.bosscore.BossDamagePolicy;
import dev.belnerix.combat.TrueDamageSettlement;
import dev.belnerix.kyknoscombat.ArtifactSources;
import dev.belnerix.kyknoscombat.api.DamagePolicy;
import dev.belnerix.mirror.MirrorDamage;
import dev.belnerix.pegasus.PegasusDamage;
import dev.belnerix.protection.GuardBoundary;
import dev.belnerix.protection.GuardLife;
import dev.belnerix.protection.SharedGuard;

import java.util.ArrayDeque;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;

public final class TalosDefense {
	private static final Object LIFE_WRITE = GuardBoundary.issue(TalosDefense.class, "guard$write");
	public static final int HIT_INTERVAL = 10;
	private final TalosEntity owner;

	/**
	 * Record of one damage attempt; committed stops commit from settling the same hit twice, and
	 * loss holds the health actually removed after the write.
	 */
	public static final class Hit {
		public final DamageSource source;
		public final float raw;
		public final DamagePolicy policy;
		public float loss;
		boolean committed;
		public boolean core;

		Hit(TalosEntity owner, DamageSource s, float raw) {
			this.source = s;
			this.raw = raw;
			this.policy = ArtifactSources.policy(s, owner);
		}
	}

	private final ArrayDeque<Hit> hits = new ArrayDeque<>();
	private long immuneUntil;
	public long accepted, rejected;

	public TalosDefense(TalosEntity owner) {
		this.owner = owner;
	}

	public boolean active() {
		return !hits.isEmpty();
	}

	public boolean bypass() {
		return active() && hits.peek().policy.bypassDefense();
	}

	/**
	 * Ticks left in the window, never negative: immuneUntil 110 at clock 104 gives 6.
	 */
	public long remaining() {
		return Math.max(0, immuneUntil - owner.m_9236_().m_46467_());
	}

	/**
	 * A null result pushes nothing, so the caller must skip end; sources passing verifiedEx ignore
	 * the immunity window.
	 */
	public Hit begin(DamageSource source, float raw) {
		if (!Float.isFinite(raw) || raw <= 0 || SharedGuard.blockDamage(owner, source, raw)
			|| owner.m_6673_(source) || !owner.m_6084_())
			return null;
		Hit hit = new Hit(owner, source, raw);
		if (owner.m_9236_().m_46467_() < immuneUntil && !BossDamagePolicy.verifiedEx(source)) {
			rejected++;
			return null;
		}
		hit.core = TalosRig.coreHit(owner, source);
		hits.push(hit);
		return hit;
	}

	public void commit(float truncated) {
		Hit hit = hits.peek();
		if (hit == null || hit.committed)
			return;
		hit.committed = true;
		float before = GuardLife.health(owner), loss = before - truncated;
		if (!Float.isFinite(loss) || loss <= 0)
			return;
		// Bypass, absolute and heroic damage keep the full loss; other damage is reduced with 0.75
		// when weakened, else 0.15.
		float settled = hit.policy.bypassDefense()
				|| MirrorDamage.absolute(hit.source) || PegasusDamage.heroic(hit.source)
			? loss
			: TrueDamageSettlement.reduceOrdinary(
				owner, hit.source, loss, owner.weakened() ? 0.75 : 0.15F);
		// Floors the result at the policy minimum, capped by loss: loss 20 reduced to 5 with
		// minimum 8 settles 8.
		settled = Math.max(settled, Math.min(loss, hit.policy.minimumHealthDamage()));
		// Amplified and absolute damage still goes through boss settlement.
		if (BossDamagePolicy.doubledWeapon(hit.source) || MirrorDamage.absolute(hit.source)
			|| PegasusDamage.heroic(hit.source) || hit.source instanceof PegasusDamage.Impact)
			settled = BossDamagePolicy.settle(owner, hit.source, settled);
		float after = Math.max(0, before - settled);
		GuardBoundary.write(LIFE_WRITE, owner, after,
			() -> SharedGuard.commit(owner, after, () -> owner.writeSettledHealth(after)));
		// Measured from health after the write, so a refused write yields zero loss and starts no
		// immunity.
		hit.loss = Math.max(0, before - GuardLife.health(owner));
		if (hit.loss > 0) {
			immuneUntil = owner.m_9236_().m_46467_() + HIT_INTERVAL;
			owner.m_21231_().m_289194_(hit.source, hit.loss);
		}
	}

	public void end(Hit hit) {
		if (hits.peek() != hit)
			throw new IllegalStateException("Unbalanced Talos damage scope");
		hits.pop();
		if (hit.loss > 0) {
			accepted++;
			owner.acceptedHit(hit);
		}
	}

	public void save(CompoundTag t) {
		t.m_128356_("HitImmuneUntil", immuneUntil);
	}

	public void load(CompoundTag t) {
		// Caps a saved deadline at one interval from now: saved 5000 at clock 100 loads as 110.
		immuneUntil = Math.min(t.m_128454_("HitImmuneUntil"),
			owner.m_9236_().m_46467_() + HIT_INTERVAL);
	}
}
