/*
 * Applies the bulls' two afflictions, stun and scorch, and enforces them each server tick and
 * through high-priority event cancels. put() applies an effect, and stun() also records where the
 * entity stood in HELD. The tick handler then pins a stunned entity to that spot and zeroes its
 * motion, and adds or removes the scorch speed penalty. Stun and scorch status is read from
 * OwnedEffectStorage, and shared protection hides both. HELD entries are dropped when the stun
 * ends, on death, on server stop and by clearArena.
 */
package dev.belnerix.bulls;

import dev.belnerix.combat.ExAfflictions;
import dev.belnerix.combat.ExProtectionRules;
import dev.belnerix.combat.OwnedAfflictions;
import dev.belnerix.combat.OwnedEffectStorage;
import dev.belnerix.heracles.HealingRequests;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class BullAfflictions {
    /**
     * A fixed UUID lets the tick find, skip re-adding and later remove the very modifier it added,
     * and lets clearArena remove it too.
     */
    public static final UUID SLOW = UUID.fromString("360df64d-a843-4123-853c-7bf5934a44fb");
    // Position each stunned entity is pinned to.
    private static final Map<LivingEntity, Vec3> HELD = new WeakHashMap<>();
    private BullAfflictions() {}
    /**
     * Returns false on the client, for a dead entity or for one under shared protection; otherwise
     * it returns whatever forceNative or OwnedAfflictions.apply reports. The instance has
     * amplifier 0, no ambient flag, hidden particles and a visible icon.
     */
    private static boolean put(LivingEntity e, MobEffect effect, int duration) {
        if (e.m_9236_().f_46443_ || !e.m_6084_() || ExProtectionRules.hasSharedProtection(e)) return false;
        var inst = new MobEffectInstance(effect, duration, 0, false, false, true);
        return ExAfflictions.forcing(e) ? ExAfflictions.forceNative(e, inst) : OwnedAfflictions.apply(e, inst);
    }
    public static boolean stunned(LivingEntity e) {
        return !ExProtectionRules.hasSharedProtection(e) && OwnedEffectStorage.get(e, BullModule.STUN.get()) != null;
    }
    /**
     * Overwrites the pinned spot with the current position, so a deliberate move is kept instead
     * of being undone next tick; stun() by contrast keeps an existing pin.
     */
    public static void externalDisplacement(Mob e) { if (stunned(e)) HELD.put(e, e.m_20182_()); }
    public static boolean scorched(LivingEntity e) {
        return !ExProtectionRules.hasSharedProtection(e) && OwnedEffectStorage.get(e, BullModule.SCORCH.get()) != null;
    }
    /**
     * Forty ticks; putIfAbsent means re-stunning an already pinned entity keeps the original spot.
     */
    public static void stun(LivingEntity e) { if (put(e, BullModule.STUN.get(), 40)) HELD.putIfAbsent(e, e.m_20182_()); }
    public static void scorch(LivingEntity e) { put(e, BullModule.SCORCH.get(), 20); }
    /**
     * Runs at lowest priority so the suppression sees the heal after other listeners have changed
     * it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void heal(LivingHealEvent e) {
        if (!e.getEntity().m_9236_().f_46443_ && scorched(e.getEntity())) HealingRequests.suppress(e, 0.2F);
    }
    /**
     * Server only: keeps the speed modifier in step with scorch, then either pins a stunned entity
     * or forgets its pin.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void tick(LivingEvent.LivingTickEvent ev) {
        LivingEntity e = ev.getEntity();
        if (e.m_9236_().f_46443_) return;
        var speed = e.m_21051_(Attributes.f_22279_);
        if (speed != null) {
            if (scorched(e)) {
                // MULTIPLY_TOTAL at -0.30 scales final speed by 0.7, so 0.25 becomes 0.175; the
                // null check stops a second copy being added each tick.
                if (speed.m_22111_(SLOW) == null) speed.m_22118_(new AttributeModifier(SLOW, "Divine furnace scorch", -0.30D,
                        AttributeModifier.Operation.MULTIPLY_TOTAL));
            } else speed.m_22120_(SLOW);
        }
        if (stunned(e)) {
            // computeIfAbsent covers an entity that became stunned without going through stun(),
            // pinning it where it is now.
            Vec3 at = HELD.computeIfAbsent(e, k -> e.m_20182_());
            e.m_20334_(0,0,0);
            e.f_20900_ = 0;
            e.f_20902_ = 0;
            if (e instanceof Mob mob) mob.m_21573_().m_26573_();
            // The threshold is a squared distance, so any drift beyond 0.01 blocks is undone;
            // players go through their connection so the client moves too.
            if (e.m_20182_().m_82557_(at) > 1.0E-4D) {
                if (e instanceof ServerPlayer sp) sp.f_8906_.m_9774_(at.f_82479_, at.f_82480_, at.f_82481_, sp.m_146908_(), sp.m_146909_());
                else e.m_146884_(at);
            }
            if (e instanceof Player player) {
                player.m_5810_();
                // A flying player is grounded and the changed abilities are pushed out.
                if (player.m_150110_().f_35935_) { player.m_150110_().f_35935_ = false; player.m_6885_(); }
            }
        } else HELD.remove(e);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void attack(LivingAttackEvent e) {
        // Cancels any attack whose source entity is stunned, at highest priority so later
        // listeners never act on it.
        if (e.getSource().m_7640_() instanceof LivingEntity source && stunned(source)) e.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void swing(AttackEntityEvent e) { if (stunned(e.getEntity())) e.setCanceled(true); }
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void jump(LivingEvent.LivingJumpEvent e) {
        // Instead of cancelling, the jump is undone by zeroing velocity.
        if (stunned(e.getEntity())) e.getEntity().m_20256_(Vec3.f_82478_);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void use(PlayerInteractEvent.RightClickItem e) { if (stunned(e.getEntity())) e.setCanceled(true); }
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void block(PlayerInteractEvent.RightClickBlock e) {
        if (stunned(e.getEntity())) e.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void entity(PlayerInteractEvent.EntityInteract e) { if (stunned(e.getEntity())) e.setCanceled(true); }
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void entityAt(PlayerInteractEvent.EntityInteractSpecific e) { if (stunned(e.getEntity())) e.setCanceled(true); }
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void breakBlock(BlockEvent.BreakEvent e) { if (stunned(e.getPlayer())) e.setCanceled(true); }
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void useStart(LivingEntityUseItemEvent.Start e) {
        if (stunned(e.getEntity())) e.setCanceled(true);
    }
    @SubscribeEvent public static void death(LivingDeathEvent e) { HELD.remove(e.getEntity()); }
    /**
     * Clears every pin when the server stops.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent e) { HELD.clear(); }
    public static void clearArena(ServerLevel level, Vec3 center) {
        // The zero-size box is inflated by 28 on each side, a 56-block cube around the center;
        // each entity there loses both effects, the speed modifier and its pin.
        for (LivingEntity e : level.m_45976_(LivingEntity.class, new AABB(center, center).m_82400_(28))) {
            e.m_21195_(BullModule.STUN.get()); e.m_21195_(BullModule.SCORCH.get());
            var a = e.m_21051_(Attributes.f_22279_); if (a != null) a.m_22120_(SLOW);
            HELD.remove(e);
        }
    }
}
