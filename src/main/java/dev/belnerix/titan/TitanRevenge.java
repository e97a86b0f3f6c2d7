/*
 * Tracks timed windows per player in persistent NBT under KEY: First, Second and Death hold
 * game-time end ticks, which shared and died write according to the fate ring tier. Each server
 * tick, refresh turns the number of open windows into a REVENGE effect whose amplifier and
 * duration follow those windows. level reads that effect back, and convert, reduce and prevent use
 * the result to roll or scale damage. Ticking only touches players that already carry KEY, and it
 * drops KEY once the player is not alive.
 */
package dev.belnerix.titan;

import dev.belnerix.ares.AresSystem;
import dev.belnerix.brazen.BrazenDamage;
import dev.belnerix.coeus.CoeusSword;
import dev.belnerix.hebe.HebeEffectState;
import dev.belnerix.heracles.HeraclesCopperBurst;
import dev.belnerix.heracles.HeraclesWoundSource;
import dev.belnerix.relics.RelicItems;
import dev.belnerix.twins.TwinsDamage;
import dev.belnerix.twins.TwinsRevenge;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class TitanRevenge {
    public static final String KEY = "belnerix:titan_fate_revenge";
    private static CompoundTag data(ServerPlayer p) {
        CompoundTag root = p.getPersistentData();
        if (!root.m_128441_(KEY)) root.m_128365_(KEY, new CompoundTag());
        return root.m_128469_(KEY);
    }
    private static long now(ServerPlayer p) {
        return p.f_8924_.m_129783_().m_46467_();
    }
    /**
     * Missing tags read as 0, so they count as closed. Both First and Second open gives 2, nothing
     * open with Death passed gives 0, and any other mix gives 1; for example, First at now+40 with
     * Second expired gives 1.
     */
    public static int channels(ServerPlayer p) {
        CompoundTag fate = data(p);
        long time = now(p);
        boolean first = fate.m_128454_("First") > time;
        boolean second = fate.m_128454_("Second") > time;
        return first && second ? 2 : !first && !second && fate.m_128454_("Death") <= time ? 0 : 1;
    }
    /**
     * Returns 0 unless a living player holds a REVENGE effect that AresSystem does not deny;
     * amplifier 0 maps to 1, and any higher amplifier caps at 2.
     */
    public static int level(LivingEntity e) {
        if (!(e instanceof Player) || !e.m_6084_() || TitanRelicEffects.REVENGE == null || !e.m_21023_(TitanRelicEffects.REVENGE)
                || AresSystem.denied(e, TitanRelicEffects.REVENGE)) return 0;
        return Math.min(2, e.m_21124_(TitanRelicEffects.REVENGE).m_19564_() + 1);
    }
    private static void refresh(ServerPlayer p, boolean triggered) {
        CompoundTag fate = data(p);
        int wanted = channels(p), previous = fate.m_128451_("Displayed");
        // An untriggered call does nothing while the window count matches the value last recorded
        // in Displayed.
        if (!triggered && wanted == previous) return;
        fate.m_128405_("Displayed", wanted);
        // Displayed is still updated, but a change noticed only by ticking never adds the effect
        // to a player who lacks it.
        if (!triggered && !p.m_21023_(TitanRelicEffects.REVENGE)) return;
        if (wanted <= 0) {
            p.m_21195_(TitanRelicEffects.REVENGE);
            p.getPersistentData().m_128473_("belnerix:revenge_attribute_snapshot");
            return;
        }
        // Clearing the snapshot when the effect is absent or has run out means the next apply
        // finds no Locked snapshot and captures fresh values.
        if (!p.m_21023_(TitanRelicEffects.REVENGE) || p.m_21124_(TitanRelicEffects.REVENGE).m_19557_() <= 0)
            p.getPersistentData().m_128473_("belnerix:revenge_attribute_snapshot");
        // Two open windows last until the earlier of First and Second ends, and one lasts until
        // the latest end. With now 1000, First 1040 and Second 1100, the effect lasts 40 ticks at
        // amplifier 1, and at least 1 tick is always kept.
        long end = wanted == 2 ? Math.min(fate.m_128454_("First"), fate.m_128454_("Second"))
                : Math.max(fate.m_128454_("Death"), Math.max(fate.m_128454_("First"), fate.m_128454_("Second")));
        MobEffectInstance effect = new MobEffectInstance(TitanRelicEffects.REVENGE, (int) Math.max(1L, end - now(p)), wanted - 1, false, false, true);
        ((HebeEffectState) effect).hebe$mark();
        ((HebeEffectState) effect).hebe$fixLevel();
        // The swap runs inside transition, so a snapshot removal triggered while the old effect is
        // taken off is held back until the new one is in place.
        TitanRevengeAttributes.transition(p, () -> { p.m_21195_(TitanRelicEffects.REVENGE); p.m_7292_(effect); });
    }
    /**
     * Only a tier 2 fate ring opens windows here: a contract pushes Second 100 ticks ahead and
     * anything else pushes First 40 ticks ahead, followed by a forced refresh.
     */
    public static void shared(ServerPlayer p, boolean contract) {
        if (TitanRelics.level(p, RelicItems.FATE_RING) != 2) return;
        data(p).m_128356_(contract ? "Second" : "First", now(p) + (contract ? 100 : 40));
        refresh(p, true);
    }
    /**
     * Tier 1 opens a 200-tick Death window, tier 2 opens Second as a contract would, and other
     * tiers change nothing.
     */
    public static void died(ServerPlayer p) {
        int tier = TitanRelics.level(p, RelicItems.FATE_RING);
        if (tier == 1) { data(p).m_128356_("Death", now(p) + 200L); refresh(p, true); }
        else if (tier == 2) shared(p, true);
    }
    /**
     * Tier 2 or higher takes half damage with 50% true and 80% lethal-save chances, tier 1 takes
     * 0.7 with 30% and 50%, and tier 0 gets no effect.
     */
    public static double incoming(int level) { return level >= 2 ? .5 : level == 1 ? .7 : 1.0; }
    public static double trueChance(int level) { return level >= 2 ? .5 : level == 1 ? .3 : 0.0; }
    public static double lethalChance(int level) { return level >= 2 ? .8 : level == 1 ? .5 : 0.0; }
    public static boolean convert(LivingEntity target, DamageSource source) {
        // Only a player with revenge who hits someone else can convert, and copied sources and the
        // listed special sources are excluded before the roll.
        if (!(source.m_7639_() instanceof ServerPlayer p) || p == target || level(p) == 0
                || TitanCombat.copied(source) || source instanceof HeraclesWoundSource || source instanceof HeraclesCopperBurst.Source || source instanceof BrazenDamage.Source) return false;
        return p.m_217043_().m_188500_() < trueChance(level(p));
    }
    public static float reduce(ServerPlayer p, DamageSource s, float amount) {
        int tier = level(p);
        if (tier == 0 || TwinsRevenge.higher(s, p) || s instanceof TwinsDamage.Source d && d.trueDamage) return amount;
        // The tier reduction and CoeusSword.erosion combine multiplicatively: tier 2 with erosion
        // 0.2 keeps 1 - 0.5 * 0.8 = 0.6 of the damage.
        return amount * (float) (1 - (1 - incoming(tier)) * (1 - CoeusSword.erosion(p)));
    }
    public static boolean prevent(ServerPlayer p, DamageSource s, float amount) {
        int tier = level(p);
        // Only finite, positive damage of at least current health can be prevented, and only if it
        // is neither the excluded damage type nor outranked by TwinsRevenge.higher.
        if (tier == 0 || !Float.isFinite(amount) || amount < p.m_21223_() || amount <= 0
                || s.m_276093_(DamageTypes.f_268724_) || TwinsRevenge.higher(s, p)) return false;
        return p.m_217043_().m_188500_() < lethalChance(tier);
    }
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent e) {
        if (e.phase == TickEvent.Phase.END && e.player instanceof ServerPlayer p && p.getPersistentData().m_128441_(KEY)) {
            if (!p.m_6084_()) { p.getPersistentData().m_128473_(KEY); return; }
            refresh(p, false);
        }
    }
    private TitanRevenge() {}
}
