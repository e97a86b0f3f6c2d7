/*
 * Keeps two stacking afflictions, erosion and weakness, in each living entity's persistent data.
 * Each one is a compound with a stack count and an expiry time, and it is shown as a mob effect.
 * Spartos hits add a stack based on the warrior's role. Erosion is read as a fraction and weakness
 * scales outgoing damage, both at 10% per stack. A tick handler keeps the visible effects in step,
 * and death, player clone and shared protection wipe both afflictions.
 */
package dev.belnerix.colchis;

import dev.belnerix.coeus.CoeusEffects;
import dev.belnerix.combat.ExProtectionRules;
import dev.belnerix.combat.OwnedEffectStorage;
import dev.belnerix.combat.StatusImmunity;
import dev.belnerix.hydra.HydraRain;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class BattleAfflictions {
    public static final String EROSION = "belnerix:dragon_erosion";
    public static final String WEAKNESS = "belnerix:dragon_weakness";
    /**
     * Stacks count only while Until is greater than the value of the level's m_46467_, and the
     * count is clamped to 0..6. Shared protection hides all stacks.
     */
    public static int stacks(LivingEntity e, String key) {
        if (ExProtectionRules.hasSharedProtection(e)) return 0;
        CompoundTag n = e.getPersistentData().m_128469_(key);
        return n.m_128454_("Until") > e.m_9236_().m_46467_() ? Math.max(0, Math.min(6, n.m_128451_("Stacks"))) : 0;
    }
    /**
     * Three stacks give 0.3, and the full six give 0.6.
     */
    public static float erosion(LivingEntity e) { return stacks(e, EROSION) * 0.10F; }
    /**
     * Only a living attacker from m_7639_ is scaled. Two weakness stacks give 0.8, which is then
     * multiplied by the Hydra and Coeus factors; any other source gives 1.
     */
    public static float outgoing(DamageSource source) {
        return source.m_7639_() instanceof LivingEntity e
                ? (1.0F - stacks(e, WEAKNESS) * 0.10F) * HydraRain.outgoing(e) * CoeusEffects.outgoing(e)
                : 1.0F;
    }
    public static void confirmed(LivingEntity target, DamageSource source) {
        // Applies only when the Spartos source was aimed at this exact target and m_6084_ holds
        // for it. Spear warriors add erosion, sword warriors add weakness, and other roles add
        // nothing.
        if (source instanceof SpartosDamage.Source s && s.target == target && target.m_6084_()) {
            if (s.warrior.role == TeethModule.Role.SPEAR) add(target, EROSION);
            if (s.warrior.role == TeethModule.Role.SWORD) add(target, WEAKNESS);
        }
    }
    public static void add(LivingEntity e, String key) {
        // Nothing is added when the level's f_46443_ is set, when m_6084_ fails, or when the
        // entity is immune to all statuses or under shared protection.
        if (e.m_9236_().f_46443_
                || !e.m_6084_()
                || StatusImmunity.all(e)
                || ExProtectionRules.hasSharedProtection(e)) return;
        // Each hit adds one stack and restarts the timer. For example, 5 stacks become 6, and a
        // hit at 6 stays at 6 but pushes Until to 600 past the current time. An expired entry
        // reads 0, so the next hit starts again at 1.
        int next = Math.min(6, stacks(e, key) + 1);
        // A new compound replaces the whole entry, so no field survives from an older entry.
        CompoundTag n = new CompoundTag();
        n.m_128405_("Stacks", next);
        n.m_128356_("Until", e.m_9236_().m_46467_() + 600);
        e.getPersistentData().m_128365_(key, n);
        display(e, key);
    }
    private static MobEffect effect(String key) {
        return key.equals(EROSION) ? TeethModule.EROSION.get() : TeethModule.WEAKNESS.get();
    }
    /**
     * Once the stacks read 0, the entry and the effect are removed. Otherwise the effect is shown
     * with amplifier stacks - 1 for the time left, capped at 600.
     */
    private static void display(LivingEntity e, String key) {
        int stacks = stacks(e, key);
        MobEffect type = effect(key);
        if (stacks == 0) {
            e.getPersistentData().m_128473_(key);
            e.m_21195_(type);
            return;
        }
        int remaining = (int) Math.min(600, e.getPersistentData().m_128469_(key).m_128454_("Until") - e.m_9236_().m_46467_());
        MobEffectInstance old = e.m_21124_(type);
        // No rewrite happens when the existing instance already shows stacks - 1 and its m_19557_
        // is within 2 of remaining, so the effect is not replaced on every tick.
        if (old != null && old.m_19564_() == stacks - 1 && Math.abs(old.m_19557_() - remaining) <= 2) return;
        MobEffectInstance visual = new MobEffectInstance(type, remaining, stacks - 1, false, false, true);
        // With an empty curative list, no curative item removes the visual effect.
        visual.setCurativeItems(List.of());
        OwnedEffectStorage.replace(e, visual, false);
    }
    public static void clear(LivingEntity e) {
        for (String key : new String[] { EROSION, WEAKNESS }) {
            e.getPersistentData().m_128473_(key);
            e.m_21195_(effect(key));
        }
    }
    /**
     * Each tick redisplays every stored key, which is also what clears an entry once it has
     * expired.
     */
    @SubscribeEvent public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity e = event.getEntity();
        if (e.m_9236_().f_46443_) return;
        if (ExProtectionRules.hasSharedProtection(e)) {
            clear(e);
            return;
        }
        for (String key : new String[] { EROSION, WEAKNESS }) {
            if (e.getPersistentData().m_128441_(key)) display(e, key);
        }
    }
    @SubscribeEvent public static void death(LivingDeathEvent event) { clear(event.getEntity()); }
    /**
     * Both the old and the new player are cleared, so no affliction carries over to the cloned
     * player.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) { clear(event.getOriginal()); clear(event.getEntity()); }
    private BattleAfflictions() {}
}
