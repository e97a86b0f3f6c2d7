/*
 * Decides which boss deaths count toward oracle progress and passes each one that counts to
 * OracleProgression.bossDefeated with the ServerPlayer who earns it. Ordinary deaths go through
 * afterDeathAccepted, which finds the credited entity from the damage source or the target's
 * fallback and then hands a pet's kill to its owner. The twin encounter is reported only through
 * twinsDefeated, once its settled state and final-kill record are complete.
 */
package dev.belnerix.oracle;

import dev.belnerix.alo.AloEntity;
import dev.belnerix.alo.AloModule;
import dev.belnerix.twins.TwinsEncounter;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraftforge.common.util.FakePlayer;

public final class BossOracleProgress {
    /**
     * Lookup is by exact ResourceLocation, so an id outside these five never qualifies.
     */
    private static final Set<ResourceLocation> BOSSES = Set.of(
            new ResourceLocation("belnerix", "kyknos_afterimage"),
            new ResourceLocation("belnerix", "orion"),
            new ResourceLocation("belnerix", "alo_afterimage"),
            new ResourceLocation("belnerix", "ade_afterimage"),
            new ResourceLocation("belnerix", "hydra_afterimage")
    );

    public static boolean qualifies(ResourceLocation id) {
        return id != null && BOSSES.contains(id);
    }

    public static boolean qualifies(EntityType<?> type) {
        // Resolves the type's registry key, then defers to the id overload; a null type is false
        // before any lookup.
        return type != null && qualifies(BuiltInRegistries.f_256780_.m_7981_(type));
    }

    /** Records only accepted server deaths caused by a living player responsible party. */
    public static void afterDeathAccepted(LivingEntity target, DamageSource source) {
        if (target.m_9236_().f_46443_ || !qualifies(target.m_6095_())
                || source.m_276093_(DamageTypes.f_286979_)) {
            return;
        }
        // Any AloEntity death stops here, whatever its type; twin kills are credited through
        // twinsDefeated instead.
        if (target instanceof AloEntity) return;
        // Credit goes to the source's m_7639_ entity when it is living, and otherwise to the
        // target's m_21232_ value.
        LivingEntity credit = source.m_7639_() instanceof LivingEntity living ? living : target.m_21232_();
        // Only one level of ownership is followed: an owned entity's kill moves to its owner only
        // when that owner is a ServerPlayer, otherwise the owned entity stays as credit and fails
        // the next check.
        if (credit instanceof OwnableEntity owned && owned.m_269323_() instanceof ServerPlayer owner) {
            credit = owner;
        }
        // Fake players, and players for whom m_5833_ is true, earn nothing.
        if (!(credit instanceof ServerPlayer player) || player instanceof FakePlayer || player.m_5833_()) {
            return;
        }
        OracleProgression.bossDefeated(player, target.m_6095_());
    }

    /** The encounter final-settlement path, after players receive the reward. */
    public static void twinsDefeated(ServerLevel level, TwinsEncounter encounter) {
        // Every condition must hold: state exactly "VICTORY", reward settled, both twins present
        // and marked dead, and a final-kill record holding a player id with a true
        // divineChallengeKill flag.
        if (!encounter.state.equals("VICTORY") || !encounter.rewardSettled
                || encounter.alo == null || encounter.ade == null || !encounter.deadA || !encounter.deadD
                || !encounter.finalKill.m_128403_("player") || !encounter.finalKill.m_128471_("divineChallengeKill")) {
            return;
        }
        // Looks up the stored player id on the server's player list; a player who is not online
        // there gives null.
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(encounter.finalKill.m_128342_("player"));
        // The player must also be in this encounter's level.
        if (player == null || player.m_284548_() != level) return;
        // The "ade" flag in the final-kill record picks the credited twin; a missing or false flag
        // credits ALO.
        EntityType<?> defeated = encounter.finalKill.m_128471_("ade") ? AloModule.ADE.get() : AloModule.ALO.get();
        OracleProgression.bossDefeated(player, defeated);
    }

    private BossOracleProgress() {
    }
}
