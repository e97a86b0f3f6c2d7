/*
 * Accumulates, per boss, total health loss and the part of it dealt by replica weapons, storing
 * both sums in an NBT tag. On the server, committed measures the real health drop, classifies the
 * source with the classifier for that boss type, and adds it to the ledger. majority later reads
 * the two sums. The AloEntity boss keeps its ledger in its encounter state and marks the twins
 * world data dirty so the sums are saved, while other bosses keep it in entity persistent data.
 */
package dev.belnerix.relics;

import dev.belnerix.alo.AloEntity;
import dev.belnerix.orion.OrionEntity;
import dev.belnerix.orionextras.OrionRewards;
import dev.belnerix.protection.SharedGuard;
import dev.belnerix.twins.TwinsLoot;
import dev.belnerix.twins.TwinsWorldData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Per-boss damage ledger recording total damage and the share dealt by replica weapons; "majority" means the replica share exceeds half of the total. */
public final class BossMaterialLedger {
    public static final String KEY = "belnerix:material_contribution";
    public static CompoundTag ledger(LivingEntity boss) {
        if (boss instanceof AloEntity alo) return alo.combat.encounter().materialDamage;
        // Creates the tag on first use, so callers always get a tag they can write into.
        CompoundTag d = boss.getPersistentData(); if (!d.m_128441_(KEY)) d.m_128365_(KEY, new CompoundTag()); return d.m_128469_(KEY);
    }
    public static void add(CompoundTag ledger, boolean replica, double damage) { if (!Double.isFinite(damage) || damage <= 0) return; ledger.m_128347_("Total", ledger.m_128459_("Total") + damage); if (replica) ledger.m_128347_("Replica", ledger.m_128459_("Replica") + damage); }
    /**
     * Example: Total 100 with Replica 51 gives true, but Replica 50 gives false because the share
     * must be strictly above half.
     */
    public static boolean majority(CompoundTag ledger) { double total = ledger.m_128459_("Total"), fake = ledger.m_128459_("Replica"); return Double.isFinite(total) && Double.isFinite(fake) && total > 0 && fake <= total && fake > total * .5D; }
    /**
     * The loss is capped at the health before the hit, so overkill counts only the health the boss
     * had; a heal gives zero and is ignored.
     */
    public static void committed(LivingEntity boss, DamageSource source, float before, float after) { if (boss.m_9236_().f_46443_ || SharedGuard.admin(boss) || !(boss instanceof AloEntity || boss instanceof OrionEntity)) return; float loss = Math.min(before, Math.max(0, before - after)); if (!Float.isFinite(loss) || loss <= 0) return; boolean replica = boss instanceof AloEntity ? TwinsLoot.classify(source) == TwinsLoot.Kind.FAKE_GAUNTLET : OrionRewards.classify(source) == OrionRewards.Kind.FALSE_BOW; add(ledger(boss), replica, loss); if (boss instanceof AloEntity) TwinsWorldData.get(boss.m_20194_()).m_77762_(); }
    private BossMaterialLedger() {}
}
