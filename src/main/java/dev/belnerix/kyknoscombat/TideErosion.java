/*
 * Applies and runs a timed tide-erosion debuff on living entities, stored as a compound under
 * `KEY` in the entity's persistent data. `apply` writes a 40-tick counter. Each server tick `tick`
 * counts it down once per game time and calls `maintain` to keep the visible Call of the Tide
 * effect and a 10% speed penalty in place. When the counter reaches zero, or on death, login,
 * logout, dimension change or cloning, `clear` removes the data, the effect if this code put it
 * there, and the modifier. Logout, dimension change and cloning also make every loaded Kyknos boss
 * forget the player.
 */
package dev.belnerix.kyknoscombat;

import dev.belnerix.combat.ExAfflictions;
import dev.belnerix.combat.ExProtectionRules;
import dev.belnerix.combat.OwnedAfflictions;
import dev.belnerix.combat.OwnedEffectStorage;
import dev.belnerix.combat.StatusImmunity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class TideErosion {
    /**
     * The fixed UUID lets `maintain` detect an existing modifier and lets `clear` remove it by id.
     */
    public static final UUID MODIFIER = UUID.fromString("f219e7d2-98e5-4b10-a9d8-186820b00201");
    public static final String KEY = "belnerix:tide_erosion";

    public static void apply(LivingEntity entity) {
        // Nothing is stored on the client side, for dead entities, or when a shared protection or
        // full status immunity applies.
        if (entity.m_9236_().f_46443_ || !entity.m_6084_() || ExProtectionRules.hasSharedProtection(entity) || StatusImmunity.all(entity)) {
            return;
        }

        CompoundTag data = new CompoundTag();
        data.m_128405_("Remaining", 40);
        // LastTick is set to the current game time, so the tick handler does not count down again
        // in the same tick.
        data.m_128356_("LastTick", entity.m_9236_().m_46467_());
        entity.getPersistentData().m_128365_(KEY, data);
        maintain(entity);
    }

    private static void maintain(LivingEntity entity) {
        // `remaining` is clamped to 0..40, so the cast never overflows; zero means nothing to
        // show.
        int visibleDuration = (int) remaining(entity);
        if (visibleDuration <= 0) {
            return;
        }

        MobEffectInstance visible = new MobEffectInstance(CombatMod.CALL_OF_TIDE.get(), visibleDuration, 0,
                false, false, true);
        // Either the native effect is forced, or the owned-affliction path is used, but only when
        // no owned copy of this effect is already stored.
        if (ExAfflictions.forcing(entity)) ExAfflictions.forceNative(entity, visible);
        else if (OwnedEffectStorage.get(entity, CombatMod.CALL_OF_TIDE.get()) == null) OwnedAfflictions.apply(entity, visible);

        AttributeInstance speed = entity.m_21051_(Attributes.f_22279_);
        if (speed != null && speed.m_22111_(MODIFIER) == null) {
            // MULTIPLY_TOTAL with -0.10 scales the final speed by 0.9; the null check keeps the
            // modifier from being added twice.
            speed.m_22118_(new AttributeModifier(MODIFIER, "Tidal erosion", -0.10D,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    public static void clear(LivingEntity entity) {
        // The effect is only removed if erosion data existed, so a Call of the Tide from another
        // source survives a `clear` on an entity that was never eroded.
        boolean owned = entity.getPersistentData().m_128441_(KEY);
        entity.getPersistentData().m_128473_(KEY);
        if (owned && entity.m_21023_(CombatMod.CALL_OF_TIDE.get())) {
            entity.m_21195_(CombatMod.CALL_OF_TIDE.get());
        }
        AttributeInstance speed = entity.m_21051_(Attributes.f_22279_);
        if (speed != null) speed.m_22120_(MODIFIER);
    }

    private static void forgetCombat(Player player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        for (ServerLevel world : server.m_129785_()) {
            for (Entity entity : world.m_8583_()) {
                if (entity instanceof KyknosFighter boss) {
                    boss.actions.memory.forget(player.m_20148_());
                    // The boss also drops its current target if that target is this player.
                    if (boss.m_5448_() != null && boss.m_5448_().m_20148_().equals(player.m_20148_())) boss.m_6710_(null);
                }
            }
        }
    }

    public static long remaining(LivingEntity entity) {
        // A shared protection reads as zero time left, so the next tick clears the debuff.
        if (ExProtectionRules.hasSharedProtection(entity)) return 0;
        // Stored values above 40 read as 40 and negatives as 0.
        return Math.max(0, Math.min(40, entity.getPersistentData()
                .m_128469_(KEY).m_128451_("Remaining")));
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // Entities without erosion data are skipped before any other work.
        if (entity.m_9236_().f_46443_ || !entity.getPersistentData().m_128441_(KEY)) return;
        // A dead or removed entity, a player matching either excluded player check, or an entity
        // with zero time left loses the debuff at once.
        if (!entity.m_6084_() || entity.m_213877_()
                || (entity instanceof Player player && (player.m_7500_() || player.m_5833_()))
                || remaining(entity) == 0) {
            clear(entity);
            return;
        }

        CompoundTag data = entity.getPersistentData().m_128469_(KEY);
        long current = entity.m_9236_().m_46467_();
        // The count only drops when the game time has moved. Example: applied at time 100 with 40
        // left, the tick at 100 leaves 40, the tick at 101 gives 39, and the tick at 140 reaches
        // 0.
        if (data.m_128454_("LastTick") != current) {
            data.m_128356_("LastTick", current);
            data.m_128405_("Remaining", Math.max(0, data.m_128451_("Remaining") - 1));
        }
        // The count is checked again after the decrement, so the tick that reaches zero clears
        // instead of reapplying the effect.
        if (remaining(entity) == 0) clear(entity);
        else maintain(entity);
    }

    @SubscribeEvent public static void death(LivingDeathEvent event) { clear(event.getEntity()); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { clear(event.getEntity()); forgetCombat(event.getEntity()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { clear(event.getEntity()); forgetCombat(event.getEntity()); }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { clear(event.getEntity()); }
    /**
     * Both the old and the new player object are cleared, so the debuff is not carried across the
     * clone.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) { clear(event.getOriginal()); clear(event.getEntity()); forgetCombat(event.getOriginal()); }
}
