/*
 * Settles rewards when a Coeus boss dies on a server, at most once per boss through the persistent
 * CoeusRewardSettled flag. It stops early if SharedGuard.admin reports the boss, or the source has
 * either excluded damage type. It also stops if the credited entity is not a ServerPlayer that
 * CoeusHistory.survival accepts. Otherwise every online participant gets the coeus_defeated
 * advancement. When the f_46135_ rule is on, the boss drops a crown tied to the killer, and drops
 * a titan essence reward if ledger claim 0 succeeds for this boss.
 */
package dev.belnerix.coeus;

import dev.belnerix.ModItems;
import dev.belnerix.protection.SharedGuard;
import dev.belnerix.titan.TitanEssenceItem;
import dev.belnerix.titan.TitanEssenceLedger;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;

public final class CoeusRewards {
    private CoeusRewards() { }
    public static void drop(CoeusEntity boss, DamageSource source) {
        if (!(boss.m_9236_() instanceof ServerLevel level)) return;
        if (SharedGuard.admin(boss) || source.m_276093_(DamageTypes.f_286979_) || source.m_276093_(DamageTypes.f_268724_)
                || boss.getPersistentData().m_128471_("CoeusRewardSettled")) return;
        // A ServerPlayer from the source's m_7639_ gets credit first. Otherwise the boss's
        // m_21232_ entity does.
        LivingEntity credit = source.m_7639_() instanceof ServerPlayer direct ? direct : boss.m_21232_();
        if (!(credit instanceof ServerPlayer player) || !CoeusHistory.survival(player)) return;
        // The flag is set before any reward is handed out, so a second call for the same boss
        // returns early.
        boss.getPersistentData().m_128379_("CoeusRewardSettled", true);
        for (CoeusParticipant row : boss.combat.participants()) {
            ServerPlayer target = level.m_7654_().m_6846_().m_11259_(row.player);
            if (target == null) continue;
            var advancement = target.f_8924_.m_129889_().m_136041_(new ResourceLocation("belnerix", "coeus_defeated"));
            if (advancement != null) target.m_8960_().m_135988_(advancement, "defeated");
        }
        if (level.m_46469_().m_46207_(GameRules.f_46135_)) {
            ItemEntity crown = boss.m_19983_(new ItemStack(ModItems.SEEKER_CROWN.get()));
            CoeusHistory.rewardDrop(crown, player, "coeus_victory");
        }
        if (level.m_46469_().m_46207_(GameRules.f_46135_)
                && TitanEssenceLedger.get(level.m_7654_()).claim(0, boss.m_20148_())) {
            level.m_7654_().m_129783_().m_8895_().m_78151_();
            boss.m_19983_(TitanEssenceItem.futureTitanReward());
        }
    }
}
