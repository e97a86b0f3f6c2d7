/*
 * Tracks server-side imagination melee swings and launches a sword wave on every third completed
 * swing. Vanilla attacks run through beginAttack and endAttack, and Better Combat swings through
 * beginBetterCombatAttack, captureBetterCombatAttack and endBetterCombatAttack. A client request
 * handled by emptySwing covers swings that hit nothing. Each path calls reserve to gate the swing
 * and freeze its stats into a Snapshot, then complete to broadcast slash FX and count it.
 * Per-player maps hold that state for the damage-source hooks; per-swing entries are cleared at
 * each tick start and everything on logout.
 */
package dev.belnerix.combat;

import dev.belnerix.ModEntities;
import dev.belnerix.artifact.runtime.PlayerRuntimeState;
import dev.belnerix.effects.WeaponFxEvents;
import dev.belnerix.effects.WeaponFxNetwork;
import dev.belnerix.entity.SwordWaveEntity;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LootingLevelEvent;
import net.minecraftforge.event.entity.player.CriticalHitEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;

import org.jetbrains.annotations.Nullable;

/**
 * Lifecycle and state for imagination melee swings and the sword-wave release.
 */

@Mod.EventBusSubscriber(modid = "belnerix")
public final class SwordWaveCombat {
    /**
     * Per-player swing count and last swing tick, tied to the exact held stack instance; refresh
     * replaces it when that instance changes.
     */
    private static final Map<Player, SwingState> STATES = new WeakHashMap<>();
    /**
     * Open Better Combat swing; while an entry exists, beginAttack only pushes frames and
     * endAttack leaves the snapshot and completedSwing to endBetterCombatAttack.
     */
    private static final Map<Player, BetterSwing> BETTER_SWINGS = new WeakHashMap<>();
    /**
     * Snapshot of the swing in progress, read by currentCriticalMultiplier, riftSnapshot and new
     * melee frames.
     */
    private static final Map<Player, Snapshot> CURRENT_SWINGS = new WeakHashMap<>();
    /**
     * One frame per nested beginAttack, popped by endAttack; the top frame feeds
     * createDamageSource and nativeCriticalResolved.
     */
    private static final Map<Player, Deque<MeleeFrame>> MELEE_FRAMES = new WeakHashMap<>();

    /** Per-player counter for FX swing ids. */
    private static final Map<Player, Integer> FX_SEQUENCES = PlayerRuntimeState.create();

    private SwordWaveCombat() {
    }

    private static final class SwingState {
        final ItemStack stack;
        int count;
        /**
         * MIN_VALUE marks no swing yet; reserve tests it before subtracting, because tick 100
         * minus MIN_VALUE overflows to a negative gap and would refuse the first swing.
         */
        int lastSwingTick = Integer.MIN_VALUE;

        SwingState(ItemStack stack) {
            this.stack = stack;
        }
    }

    private static final class BetterSwing {
        boolean captured;
        Snapshot snapshot;
        /**
         * Id shared by every frame pushed during one Better Combat swing without a snapshot; 0
         * until first needed.
         */
        int fxSequence;
    }

    private static final class MeleeFrame {
        final boolean ex;
        final int swingId;
        final Vec3 direction;
        @Nullable Entity target;
        boolean nativeCritical;

        MeleeFrame(Player player, @Nullable Entity target, @Nullable Snapshot snapshot) {
            this.ex = CombatEvents.isHolding(player);
            this.target = target;
            BetterSwing better = BETTER_SWINGS.get(player);
            // Id order: 0 for a non-ex frame, then the snapshot's id, then the open Better Combat
            // swing's lazily drawn id so repeated hits share it, then a fresh id.
            this.swingId = !this.ex ? 0
                    : snapshot != null ? snapshot.swingId()
                    : better != null ? (better.fxSequence == 0
                    ? better.fxSequence = nextFxSequence(player)
                    : better.fxSequence)
                    : nextFxSequence(player);
            // Direction follows the same order: the f_82478_ constant for non-ex frames, the
            // snapshot's frozen direction, then one read from the player now.
            this.direction = !this.ex ? Vec3.f_82478_
                    : snapshot != null ? snapshot.direction() : player.m_20154_().m_82541_();
        }
    }

    private static int nextFxSequence(Player player) {
        int previous = FX_SEQUENCES.getOrDefault(player, 0);
        // Wraps from MAX_VALUE to 1, skipping 0, the no-id value; a player with no entry gets 1.
        int next = previous == Integer.MAX_VALUE ? 1 : previous + 1;
        FX_SEQUENCES.put(player, next);
        return next;
    }

    /**
     * Values read once by reserve and handed to the sword wave, rift strikes and melee frames.
     */
    public record Snapshot(
            ItemStack weapon,
            float baseDamage,
            float cooldown,
            boolean vanillaCritical,
            float criticalMultiplier,
            float knockback,
            Vec3 direction,
            int swingId
    ) {
        /** Creates a snapshot without a swing id. */
        public Snapshot(
                ItemStack weapon,
                float baseDamage,
                float cooldown,
                boolean vanillaCritical,
                float criticalMultiplier,
                float knockback,
                Vec3 direction
        ) {
            this(weapon, baseDamage, cooldown, vanillaCritical,
                    criticalMultiplier, knockback, direction, 0);
        }

        /**
         * Writes every component except direction, which load takes from its caller.
         */
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128365_("Weapon", weapon.m_41739_(new CompoundTag()));
            tag.m_128350_("BaseDamage", baseDamage);
            tag.m_128350_("Cooldown", cooldown);
            tag.m_128379_("VanillaCritical", vanillaCritical);
            tag.m_128350_("CriticalMultiplier", criticalMultiplier);
            tag.m_128350_("Knockback", knockback);
            tag.m_128405_("SwingId", swingId);
            return tag;
        }

        /**
         * A negative stored SwingId is raised to 0, the no-id value.
         */
        public static Snapshot load(CompoundTag tag, Vec3 direction) {
            return new Snapshot(
                    ItemStack.m_41712_(tag.m_128469_("Weapon")),
                    tag.m_128457_("BaseDamage"),
                    tag.m_128457_("Cooldown"),
                    tag.m_128471_("VanillaCritical"),
                    tag.m_128457_("CriticalMultiplier"),
                    tag.m_128457_("Knockback"),
                    direction,
                    Math.max(0, tag.m_128451_("SwingId"))
            );
        }
    }

    private record EmptySwing() {
    }

    /** Registers the empty-swing request. Evaluation happens on the server. */
    public static void initNetwork() {
        // Message id 1, client to server, with an empty payload; receiving it is the whole signal.
        WeaponFxNetwork.channel().messageBuilder(EmptySwing.class, 1, NetworkDirection.PLAY_TO_SERVER)
                .encoder((message, buffer) -> {
                })
                .decoder(buffer -> new EmptySwing())
                .consumerMainThread((message, context) -> {
                    Player player = context.get().getSender();
                    // The server repeats the Better Combat check itself, and emptySwing still
                    // applies every reserve gate; the packet is marked handled even when ignored.
                    if (player != null && !hasBetterCombatAttack(player)) emptySwing(player);
                    context.get().setPacketHandled(true);
                })
                .add();
    }

    /** Sends an empty-swing request from the logical client. */
    public static void sendEmptySwing(Player player) {
        // Sends only when f_46443_ is set, the player passes CombatEvents.isHolding and Better
        // Combat reports no attack of its own.
        if (player.m_9236_().f_46443_ && CombatEvents.isHolding(player)
                && !hasBetterCombatAttack(player))
            WeaponFxNetwork.channel().sendToServer(new EmptySwing());
    }

    /** Isolates the reflective Better Combat API lookup. */
    private static final class BetterApi {
        static final Method CURRENT_ATTACK;

        static {
            try {
                CURRENT_ATTACK = Class.forName("net.bettercombat.logic.PlayerAttackHelper")
                        .getMethod("getCurrentAttack", Player.class, int.class);
            } catch (ReflectiveOperationException exception) {
                // A missing class or method fails class initialization, so every later call also
                // fails instead of reading as no attack.
                throw new IllegalStateException("Unsupported Better Combat API; expected 1.9.x", exception);
            }
        }
    }

    private static boolean hasBetterCombatAttack(Player player) {
        if (!ModList.get().isLoaded("bettercombat")) return false;
        try {
            // Static call with the player and 0; any non-null result counts as an active attack.
            return BetterApi.CURRENT_ATTACK.invoke(null, player, 0) != null;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not inspect Better Combat attack", exception);
        }
    }

    /**
     * Server only. A SwingState survives while the same stack instance is held; switching to
     * another instance, even an equal one, resets count and cooldown, and failing any of the three
     * checks drops it.
     */
    public static void refresh(Player player) {
        if (player.m_9236_().f_46443_) return;
        SwingState state = STATES.get(player);
        if (CombatEvents.isHolding(player) && player.m_6084_() && !player.m_5833_()) {
            if (state == null || state.stack != player.m_21205_()) STATES.put(player, new SwingState(player.m_21205_()));
        } else STATES.remove(player);
    }

    public static int swingCount(Player player) {
        SwingState state = STATES.get(player);
        return state == null ? 0 : state.count;
    }

    public static float currentCriticalMultiplier(Player player) {
        Snapshot snapshot = CURRENT_SWINGS.get(player);
        return snapshot == null ? 0F : snapshot.criticalMultiplier();
    }

    public static void beginAttack(Player player) {
        beginAttack(player, null);
    }

    /**
     * With a Better Combat swing open, only a frame is pushed, reusing any captured snapshot.
     * Otherwise the swing is reserved and completed at once. A frame is pushed on both paths, even
     * when reserve refused, so each call pairs with one pop in endAttack.
     */
    public static void beginAttack(Player player, @Nullable Entity target) {
        if (player.m_9236_().f_46443_) return;
        if (BETTER_SWINGS.containsKey(player)) {
            MELEE_FRAMES.computeIfAbsent(player, ignored -> new ArrayDeque<>())
                    .push(new MeleeFrame(player, target, CURRENT_SWINGS.get(player)));
            return;
        }
        // Clears the previous attack's snapshot so a refused reserve leaves none current.
        CURRENT_SWINGS.remove(player);
        Snapshot snapshot = reserve(player);
        if (snapshot != null) {
            CURRENT_SWINGS.put(player, snapshot);
            complete(player, snapshot);
        }
        MELEE_FRAMES.computeIfAbsent(player, ignored -> new ArrayDeque<>())
                .push(new MeleeFrame(player, target, snapshot));
    }

    /** Ends the current vanilla attack frame. */
    public static void endAttack(Player player) {
        if (!player.m_9236_().f_46443_) {
            Deque<MeleeFrame> frames = MELEE_FRAMES.get(player);
            if (frames != null && !frames.isEmpty()) {
                frames.pop();
                // Empty deques are removed so entries exist only for players mid-attack.
                if (frames.isEmpty()) MELEE_FRAMES.remove(player);
            }
        }
        if (!player.m_9236_().f_46443_
                && !BETTER_SWINGS.containsKey(player)) {
            CURRENT_SWINGS.remove(player);
            WeaponFxEvents.completedSwing(player);
        }
    }

    /** Opens one Better Combat swing. */
    public static void beginBetterCombatAttack(Player player) {
        if (!player.m_9236_().f_46443_) {
            CURRENT_SWINGS.remove(player);
            // Replaces any unclosed swing, discarding its snapshot without completing it.
            BETTER_SWINGS.put(player, new BetterSwing());
        }
    }

    public static void captureBetterCombatAttack(Player player) {
        if (player.m_9236_().f_46443_) return;
        BetterSwing swing = BETTER_SWINGS.get(player);
        // captured is set even when reserve refuses, so one swing reserves at most once however
        // many capture calls arrive.
        if (swing == null || swing.captured) return;
        swing.captured = true;
        swing.snapshot = reserve(player);
        if (swing.snapshot != null) CURRENT_SWINGS.put(player, swing.snapshot);
    }

    /**
     * Closes a Better Combat swing, completing it and resetting the attack
     * strength when a snapshot was captured.
     */
    public static void endBetterCombatAttack(Player player) {
        if (player.m_9236_().f_46443_) return;
        BetterSwing swing = BETTER_SWINGS.remove(player);
        CURRENT_SWINGS.remove(player);
        // Without a matching begin there is nothing to close, and no completedSwing is sent.
        if (swing == null) return;
        if (swing.snapshot != null) {
            complete(player, swing.snapshot);
            player.m_36334_();
        }
        WeaponFxEvents.completedSwing(player);
    }

    public static void emptySwing(Player player) {
        if (player.m_9236_().f_46443_ || BETTER_SWINGS.containsKey(player)) return;
        Snapshot snapshot = reserve(player);
        if (snapshot == null) return;
        // Runs after reserve has read m_36403_, so the gate sees pre-swing progress.
        player.m_36334_();
        complete(player, snapshot);
    }

    private static @Nullable Snapshot reserve(Player player) {
        // Refreshing first matches the state to the stack held now, so a just-swapped item starts
        // at count 0 with no cooldown.
        refresh(player);
        SwingState state = STATES.get(player);
        if (state == null || player.m_6117_()) return null;

        float progress = player.m_36403_(0.5F);
        // Only progress above 0.9 passes; NaN or infinity refuse the swing.
        if (!Float.isFinite(progress) || progress <= 0.9F) return null;

        double speed = player.m_21133_(Attributes.f_22283_);
        if (speed <= 0D || !Double.isFinite(speed)) return null;
        // Minimum gap in f_19797_ ticks is ceil(20 / speed × 0.9), at least 1: speed 1.6 gives
        // ceil(11.25) = 12, speed 4 gives 5, speed 100 gives 1.
        int minimumInterval = Math.max(1, (int) Math.ceil((20D / speed) * 0.9D));
        if (state.lastSwingTick != Integer.MIN_VALUE
                && player.f_19797_ - state.lastSwingTick < minimumInterval) return null;

        float baseDamage = (float) player.m_21133_(Attributes.f_22281_);
        if (baseDamage <= 0F || !Float.isFinite(baseDamage)) return null;
        // Stamped only after every gate passes, so refused attempts do not delay the next allowed
        // swing.
        state.lastSwingTick = player.f_19797_;
        // All seven player checks must hold for vanillaCritical; the critical multiplier is drawn
        // whether or not they do.
        boolean jumpCrit = player.f_19789_ > 0F && !player.m_20096_() && !player.m_6147_()
                && !player.m_20069_() && !player.m_21023_(MobEffects.f_19610_)
                && !player.m_20159_() && !player.m_20142_();
        // Sums the f_22282_ attribute, the EnchantmentHelper bonus and 1 while m_20142_ holds.
        float knockback = (float) player.m_21133_(Attributes.f_22282_)
                + EnchantmentHelper.m_44894_(player) + (player.m_20142_() ? 1 : 0);
        // The swing id is drawn only here, after all gates, so refused attempts consume none.
        return new Snapshot(
                state.stack.m_41777_(),
                baseDamage,
                progress,
                jumpCrit,
                CombatEvents.criticalMultiplier(player.m_217043_().m_188501_()),
                knockback,
                player.m_20154_().m_82541_(),
                nextFxSequence(player)
        );
    }

    /**
     * Returns before counting if the held stack instance changed since reserve or the level is not
     * a ServerLevel, so a swapped weapon's count never advances.
     */
    private static void complete(Player player, Snapshot snapshot) {
        SwingState state = STATES.get(player);
        if (state == null || !CombatEvents.isHolding(player) || state.stack != player.m_21205_()
                || !(player.m_9236_() instanceof ServerLevel level)) return;

        // Slash FX start 0.35 below m_146892_, along the snapshot's direction, tagged with its
        // swing id.
        WeaponFxNetwork.broadcast(
                level,
                player.m_146892_().m_82520_(0.0, -0.35, 0.0),
                snapshot.direction(),
                WeaponFxNetwork.EX_SLASH,
                player.m_19879_(),
                snapshot.swingId(),
                0
        );

        state.count++;
        // Counts run 1, 2, then the third reaches 3, resets to 0 and spawns a wave carrying that
        // swing's snapshot.
        if (state.count < 3) return;
        state.count = 0;

        SwordWaveEntity wave = new SwordWaveEntity(ModEntities.SWORD_WAVE.get(), level);
        wave.initialize(player, snapshot);
        level.m_7967_(wave);
    }

    /**
     * The snapshot a rift's carrier strikes with: the confirmed hit's own swing (the wave's
     * snapshot, or the owner's current melee swing) at that hit's critical multiplier, direction
     * and swing id. Null when the hit has no swing snapshot.
     */
    public static @Nullable Snapshot riftSnapshot(ServerPlayer player, ImaginationDamageSource source, float critical) {
        // Uses the wave entity's snapshot when the direct entity is a wave, else the owner's
        // current swing; damage, cooldown, vanilla critical and knockback carry over unchanged.
        Snapshot swing = source.m_7640_() instanceof SwordWaveEntity wave ? wave.attackSnapshot() : CURRENT_SWINGS.get(player);
        if (swing == null) return null;
        return new Snapshot(swing.weapon().m_41777_(), swing.baseDamage(), swing.cooldown(), swing.vanillaCritical(),
                critical, swing.knockback(), source.direction(), source.swingId());
    }

    /** Confirms a sword-wave source with the dealt amount. */
    public static void confirmDamage(DamageSource source, float amount) {
        // Any other source type is ignored.
        if (source instanceof SwordWaveDamageSource wave) wave.confirm(amount);
    }

    /**
     * Records on the current melee frame whether a native critical hit was resolved.
     */
    public static void nativeCriticalResolved(Player player, Entity target, @Nullable CriticalHitEvent result) {
        Deque<MeleeFrame> frames = MELEE_FRAMES.get(player);
        MeleeFrame frame = frames == null ? null : frames.peek();
        // Returns early with no frame or a non-ex frame, or when the frame is already bound to a
        // different target, so a second entity in one frame cannot overwrite the first hit's flag.
        if (frame == null || !frame.ex || frame.target != null && frame.target != target) return;
        frame.target = target;
        // A null event records no native critical.
        frame.nativeCritical = result != null;
    }

    public static ImaginationDamageSource createDamageSource(Player player) {
        Deque<MeleeFrame> frames = MELEE_FRAMES.get(player);
        MeleeFrame frame = frames == null ? null : frames.peek();
        // Without an ex frame the source gets id 0, no critical, no intended target and a
        // direction read from the player now.
        boolean ex = frame != null && frame.ex;
        return ModDamageSources.ex(
                player, ex ? frame.swingId : 0, ex && frame.nativeCritical,
                ex ? frame.direction : player.m_20154_().m_82541_(),
                ex ? frame.target : null
        );
    }

    /** Confirms imagination damage once health damage is accepted and sends melee impact FX. */
    public static void healthDamageAccepted(LivingEntity target, DamageSource damageSource, float amount) {
        // Only positive finite damage on the server from an ImaginationDamageSource passing the
        // IMAGINATION_CUT check is confirmed.
        if (amount <= 0F || !Float.isFinite(amount) || target.m_9236_().f_46443_
                || !damageSource.m_276093_(CombatEvents.IMAGINATION_CUT)
                || !(damageSource instanceof ImaginationDamageSource source)) return;
        source.confirm(amount);
        // Wave sources are confirmed here but get no melee impact FX from this method.
        if (!(source instanceof SwordWaveDamageSource)
                && target.m_9236_() instanceof ServerLevel level)
            sendConfirmedImpact(level, meleeContactPoint(target, source), source);
    }

    /** Broadcasts only a confirmed impact, keeping the source's swing id. */
    public static void sendConfirmedImpact(ServerLevel level, Vec3 point, ImaginationDamageSource source) {
        // Unconfirmed sources or non-player owners send nothing.
        if (!source.confirmed() || !(source.m_7639_() instanceof Player owner)) return;
        WeaponFxNetwork.broadcast(
                level, point, source.direction(), WeaponFxNetwork.VOID_IMPACT,
                owner.m_19879_(), source.swingId(), source.criticalFlags()
        );
        // Bit 1 of criticalFlags adds a sound at the impact point, volume 0.8 and pitch 1.15.
        if ((source.criticalFlags() & 1) != 0)
            level.m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_,
                    SoundEvents.f_12313_, SoundSource.PLAYERS, 0.8F, 1.15F);
    }

    /** Estimates where the attack direction from the owner's eye meets the damaged hitbox. */
    public static Vec3 meleeContactPoint(LivingEntity damaged, ImaginationDamageSource source) {
        // Without a player owner there is no eye to aim from, so the damaged box's center is used.
        if (!(source.m_7639_() instanceof Player owner)) return damaged.m_20191_().m_82399_();
        Entity intended = source.intendedTarget();
        Entity parent = intended instanceof PartEntity<?> part ? part.getParent() : intended;
        // When the damaged entity is a hit part's parent, the part's own box is used so the impact
        // lands on that part; a null intended target falls through to the damaged entity's box.
        AABB box = parent == damaged ? intended.m_20191_() : damaged.m_20191_();
        Vec3 eye = owner.m_146892_();
        // An eye inside the box is itself the contact point.
        if (box.m_82390_(eye)) return eye;
        Vec3 center = box.m_82399_();
        // The ray reaches past the center: eye-to-center distance 3 plus m_82309_ 0.6 plus 1 gives
        // 4.6.
        double length = eye.m_82554_(center) + box.m_82309_() + 1.0;
        Optional<Vec3> aim = box.m_82371_(eye, eye.m_82549_(source.direction().m_82541_().m_82490_(length)));
        // If the aimed ray misses, clips the line to the center instead, and falls back to the
        // center if that also finds nothing.
        return aim.orElseGet(() -> box.m_82371_(eye, center).orElse(center));
    }

    @SubscribeEvent
    public static void onLooting(LootingLevelEvent event) {
        if (event.getDamageSource() instanceof SwordWaveDamageSource source
                && source.m_7639_() instanceof Player owner) {
            // Replace the owner's current Looting with the level stored on the wave.
            int currentWeapon = EnchantmentHelper.m_44930_(owner);
            // Example: event level 3 while the owner now holds level 3 and the wave stored 1 gives
            // 3 − 3 + 1 = 1; the result is floored at 0.
            event.setLootingLevel(Math.max(0, event.getLootingLevel()
                    - currentWeapon + source.looting()));
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Clears per-swing maps at START of each server tick, so an open swing is dropped without
        // completing and no frame outlives its tick.
        if (event.phase == TickEvent.Phase.START && !event.player.m_9236_().f_46443_) {
            BETTER_SWINGS.remove(event.player);
            CURRENT_SWINGS.remove(event.player);
            MELEE_FRAMES.remove(event.player);
            refresh(event.player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        STATES.remove(event.getEntity());
        BETTER_SWINGS.remove(event.getEntity());
        CURRENT_SWINGS.remove(event.getEntity());
        MELEE_FRAMES.remove(event.getEntity());
        // FX_SEQUENCES comes from PlayerRuntimeState, not a WeakHashMap declared here, so it is
        // removed with the rest.
        FX_SEQUENCES.remove(event.getEntity());
    }
}
