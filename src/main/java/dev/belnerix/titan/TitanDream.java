/*
 * While a server player has the dream effect, incoming damage is scaled by a random factor between
 * 0.50 and 1.10. Any hit that would be lethal instead ends the effect, cancels the attack and
 * grants 20 ticks of immunity. The attack handler records each LivingAttackEvent at highest
 * priority. settle() later looks that record up by player and source, so one source keeps one roll
 * and a hit that woke the player stays at zero. Records are dropped at each player-tick end or
 * through end(). The cooldown and immunity deadlines live in persistent NBT; clone() carries the
 * cooldown over to the respawned player but not the immunity.
 */
package dev.belnerix.titan;

import dev.belnerix.ModEffects;
import dev.belnerix.combat.TrueDamageSettlement;
import dev.belnerix.protection.SharedGuard;
import dev.belnerix.thyrsus.ThyrsusControl;
import dev.belnerix.twins.TwinsDamage;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class TitanDream {
    public static final String KEY = "belnerix:dionysian_dream";
    /**
     * settled marks that factor has been rolled; woke marks that this hit was turned into a
     * wake-up.
     */
    private static final class Hit {
        final LivingAttackEvent event;
        boolean settled;
        boolean woke;
        float factor;
        Hit(LivingAttackEvent event) { this.event = event; }
    }
    /**
     * Weak player keys let entries for discarded players go away. The inner IdentityHashMap treats
     * two distinct source objects as separate hits even if they are equal.
     */
    private static final Map<ServerPlayer, Map<DamageSource, Hit>> HITS = new WeakHashMap<>();

    /**
     * Creates the sub-tag on first use, so every read and write addresses the same compound.
     */
    private static CompoundTag data(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_(KEY)) root.m_128365_(KEY, new CompoundTag());
        return root.m_128469_(KEY);
    }
    private static long now(ServerPlayer player) { return player.f_8924_.m_129783_().m_46467_(); }

    public static boolean immune(ServerPlayer player) { return data(player).m_128454_("ImmuneUntil") > now(player); }
    /**
     * The draw is clamped to [0,1], so 0 gives 0.50, 0.5 gives 0.80 and 1 gives 1.10.
     */
    public static double multiplier(double draw) { return 0.50 + 0.60 * Math.max(0.0, Math.min(1.0, draw)); }

    public static boolean drink(ServerPlayer player) {
        // Needs wine level 2 and the ReadyAt tick to have passed. The 3,600-tick cooldown is
        // written only if the effect was actually applied, so a refused effect costs no cooldown.
        if (TitanWine.level(player) < 2 || data(player).m_128454_("ReadyAt") > now(player)) return false;
        MobEffectInstance effect = TitanWine.exact(ModEffects.DIONYSIAN_DREAM.get(), 3_600, 0);
        if (!player.m_7292_(effect)) return false;
        data(player).m_128356_("ReadyAt", now(player) + 3_600L);
        return true;
    }

    private static void wake(ServerPlayer player, Hit hit) {
        player.m_21195_(ModEffects.DIONYSIAN_DREAM.get());
        // Immunity lasts 20 ticks from the current game time. Canceling the stored event stops the
        // attack that triggered the wake.
        data(player).m_128356_("ImmuneUntil", now(player) + 20L);
        if (hit != null) {
            hit.woke = true;
            hit.event.setCanceled(true);
        }
    }

    public static float settle(ServerPlayer player, DamageSource source, float amount) {
        // During immunity, all damage is zeroed, even without the dream effect.
        if (immune(player)) return 0.0F;
        if (amount <= 0.0F || !Float.isFinite(amount) || !player.m_21023_(ModEffects.DIONYSIAN_DREAM.get())) return amount;
        Map<DamageSource, Hit> map = HITS.computeIfAbsent(player, k -> new IdentityHashMap<>());
        Hit hit = map.get(source);
        if (hit != null && hit.woke) return 0.0F;
        if (hit == null) {
            // When no attack event was captured for this source, a synthetic event is created so
            // that wake() has an event to cancel.
            hit = new Hit(new LivingAttackEvent(player, source, amount));
            map.put(source, hit);
        }
        if (!hit.settled) {
            hit.settled = true;
            // The factor is rolled once per hit, so repeated settle calls for the same source
            // scale consistently. Example: factor 0.8 turns 10 damage into 8; at 7 health that is
            // lethal and triggers the wake.
            hit.factor = (float) multiplier(player.m_217043_().m_188500_());
        }
        float result = amount * hit.factor;
        if (result >= player.m_21223_()) {
            wake(player, hit);
            TwinsDamage.prevent(player, source);
            TrueDamageSettlement.reject(player, source);
            return 0.0F;
        }
        return result;
    }

    public static boolean woke(ServerPlayer player, DamageSource source) {
        Map<DamageSource, Hit> map = HITS.get(player); Hit h = map == null ? null : map.get(source); return h != null && h.woke;
    }

    public static void end(ServerPlayer player, DamageSource source) {
        Map<DamageSource, Hit> map = HITS.get(player);
        if (map != null) {
            map.remove(source);
            if (map.isEmpty()) HITS.remove(player);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (immune(player)) {
            event.setCanceled(true);
            return;
        }
        // A later attack with the same source object replaces the record, which resets settled and
        // rolls a new factor.
        HITS.computeIfAbsent(player, k -> new IdentityHashMap<>()).put(event.getSource(), new Hit(event));
    }

    /**
     * Returns true when it has handled a direct health write itself. Only reductions on a living
     * server player that SharedGuard has not authorized are handled. Example: health 20 set to 12
     * is a loss of 8; a draw of 0.5 scales it to 6.4, so 13.6 is committed.
     */
    public static boolean health(LivingEntity entity, float value) {
        if (!(entity instanceof ServerPlayer player) || !player.m_6084_() || !Float.isFinite(value)
                || value >= player.m_21223_() || SharedGuard.authorized(entity, value)) return false;
        // During immunity the reduction is swallowed entirely; nothing is committed.
        if (immune(player)) return true;
        if (!player.m_21023_(ModEffects.DIONYSIAN_DREAM.get())) return false;
        float loss = player.m_21223_() - value;
        float result = loss * (float) multiplier(player.m_217043_().m_188500_());
        // A lethal scaled loss wakes the player without a hit to cancel, and no health is
        // committed.
        if (result >= player.m_21223_()) wake(player, null); else SharedGuard.commit(player, player.m_21223_() - result);
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Clearing every tick end means no roll or wake outlives the tick in which it was made.
        HITS.remove(player);
        // Runs the thyrsus passive every 10 ticks while wine level is at least 2.
        if (player.f_19797_ % 10 == 0 && TitanWine.level(player) >= 2) ThyrsusControl.passive(player);
    }

    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        if (!event.getOriginal().getPersistentData().m_128441_(KEY)) return;
        // The copied tag keeps ReadyAt, so the cooldown survives respawn, but ImmuneUntil is
        // removed.
        CompoundTag copy = event.getOriginal().getPersistentData().m_128469_(KEY).m_6426_(); copy.m_128473_("ImmuneUntil"); event.getEntity().getPersistentData().m_128365_(KEY, copy);
    }

    private TitanDream() {}
}
