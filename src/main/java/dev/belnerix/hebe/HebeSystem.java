/*
 * Runs the Hebe chalice mechanics for players on the server. Each player has one compound in
 * persistent data that holds collected blessing ids, the drink cooldown timestamp, the forged food
 * window, the ritual token and the ascension countdown. drink grants random permanent vanilla
 * beneficial effects and may arm the replica stack for the ritual. The event handlers cancel
 * attacks, damage or death while the ritual, the ascension countdown or titan protection is
 * active, and they roll revival chances on death. Login, respawn and dimension change all run
 * restore, while the tick handler advances the ritual or countdown and clamps the cooldown.
 */
package dev.belnerix.hebe;

import dev.belnerix.ModItems;
import dev.belnerix.advancement.Milestones;
import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;
import dev.belnerix.artifact.runtime.PlayerRuntimeState;
import dev.belnerix.combat.EffectBoosting;
import dev.belnerix.combat.ExAfflictions;
import dev.belnerix.combat.mixin.HebeRespawnInvoker;
import dev.belnerix.forge.DivineForgeProgress;
import dev.belnerix.forge.ForgeTierBalance;
import dev.belnerix.heracles.HealingRequests;
import dev.belnerix.hydra.LernaeanMarsh;
import dev.belnerix.titan.TitanHebe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class HebeSystem {
    /**
     * Key of the per-player compound; clone copies the whole compound to the new entity, so every
     * value stored under it survives respawn.
     */
    public static final String DATA = "belnerix:hebe";
    public static final String HISTORY = "hebe_blessings_obtained";
    public static final String ARMED = "hebe_ascension_armed";
    public static final String TOKEN = "hebe_ritual_token";
    public static final String OWNER = "hebe_ritual_owner";
    /**
     * COOLDOWN caps what remainingCooldown reports, in ticks; BLESSINGS_REQUIRED is the number of
     * distinct effect ids complete needs.
     */
    public static final int COOLDOWN = 12000, BLESSINGS_REQUIRED = 17;

    /**
     * Outcome of the last true-chalice inventory scan, with the game tick it was taken on.
     */
    private record Cache(long tick, boolean active) {}

    /**
     * Entries are keyed by the player object, so clone and restore remove them explicitly and
     * started clears the whole map.
     */
    private static final Map<Player, Cache> CACHE = PlayerRuntimeState.create();
    /**
     * UUIDs of players currently inside a ritual start or a revival attempt; when add returns
     * false, a nested call for the same player is already running, and finally blocks always
     * remove the id again.
     */
    private static final Set<UUID> BUSY = new HashSet<>();

    private HebeSystem() {
    }

    /**
     * Creates the compound when the key is missing or holds a non-compound tag (type 10), so
     * callers can read and write without null checks; writes land directly in persistent data.
     */
    public static CompoundTag data(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128425_(DATA, 10)) {
            root.m_128365_(DATA, new CompoundTag());
        }
        return root.m_128469_(DATA);
    }

    /**
     * The list is rebuilt on every call and holds only effects in the "minecraft" namespace that
     * are beneficial and fail the m_8093_ check, so effects from other namespaces never appear.
     */
    public static List<MobEffect> pool() {
        return BuiltInRegistries.f_256974_.m_123024_().filter(effect -> "minecraft".equals(BuiltInRegistries.f_256974_.m_7981_(effect).m_135827_())
                && effect.m_19483_() == MobEffectCategory.BENEFICIAL && !effect.m_8093_()).toList();
    }

    /**
     * Reads the list as string tags (type 8) into a new set, so repeated entries count once.
     */
    public static Set<String> history(Player player) {
        Set<String> result = new HashSet<>();
        for (Tag tag : data(player).m_128437_(HISTORY, 8)) {
            result.add(tag.m_7916_());
        }
        return result;
    }

    /**
     * Clamped, so a history of 20 ids still reports 17.
     */
    public static int progress(Player player) {
        return Math.min(BLESSINGS_REQUIRED, history(player).size());
    }

    public static boolean complete(Player player) {
        return progress(player) >= BLESSINGS_REQUIRED;
    }

    /**
     * Always the overworld's game time, which keeps stored timestamps comparable after the player
     * changes dimension.
     */
    public static long now(Player player) {
        return player.m_20194_().m_129783_().m_46467_();
    }

    /**
     * drink_ready_at minus now, clamped to 0..COOLDOWN; an absent key reads as 0, so there is no
     * cooldown. Example: ready at 15000 and now 10000 gives 5000; ready at 40000 gives 12000.
     */
    public static int remainingCooldown(Player player) {
        return (int) Math.max(0L, Math.min(COOLDOWN, data(player).m_128454_("drink_ready_at") - now(player)));
    }

    /**
     * Needs a complete collection, at least five active beneficial effects, health within 0.0001
     * of maximum to absorb float error, and a food value of exactly 20, plus both m_7500_ and
     * m_5833_ being false.
     */
    public static boolean eligible(Player player) {
        return !player.m_7500_() && !player.m_5833_() && complete(player)
                && player.m_21220_().stream().filter(effect -> effect.m_19544_().m_19483_() == MobEffectCategory.BENEFICIAL).count() >= 5
                && player.m_21223_() + 0.0001F >= player.m_21233_() && player.m_36324_().m_38702_() == 20;
    }

    public static void drink(ServerPlayer player, ItemStack stack) {
        if (!ArtifactAbilityRegistry.allowed(player, stack, "hebe.drink")) {
            return;
        }
        // Only the replica chalice can be drunk, and only when no stored cooldown remains.
        if (!stack.m_150930_(ModItems.HEBE_CHALICE_FAKE.get()) || remainingCooldown(player) > 0 || player.m_5833_()) {
            return;
        }
        List<MobEffect> pool = new ArrayList<>(pool());
        if (pool.isEmpty()) {
            return;
        }
        int tier = DivineForgeProgress.level(stack);
        // Evaluated before any effect is applied or food is given, so arming reflects the player's
        // state at the moment of drinking.
        boolean arm = eligible(player) && DivineForgeProgress.canAwaken(stack);
        MobEffect selected = null;
        boolean anyNew = false;
        player.m_36324_().m_38707_(8, 0F);
        // Draws ForgeTierBalance.blessings(tier) distinct effects without replacement and stops
        // early if the pool empties. Each effect is removed first and then re-added with duration
        // -1 at amplifier 0, so the fixed-level instance replaces any existing one.
        for (int i = 0; i < ForgeTierBalance.blessings(tier) && !pool.isEmpty(); i++) {
            selected = pool.remove(player.m_217043_().m_188503_(pool.size()));
            // Checked before the effect is added below, because adding it fires effect(), which
            // can record the id through collectBlessing.
            anyNew |= !history(player).contains(BuiltInRegistries.f_256974_.m_7981_(selected).toString());
            player.m_21195_(selected);
            MobEffectInstance instance = new MobEffectInstance(selected, -1, 0);
            ((HebeEffectState) instance).hebe$fixLevel();
            player.m_7292_(instance);
        }
        LernaeanMarsh.drank(player);
        // A forged chalice opens a food window of foodTicks(tier). The floor is read after the
        // food added above has been applied.
        if (ForgedChalice.isForged(stack)) {
            data(player).m_128356_("forged_food_until", now(player) + ForgeTierBalance.foodTicks(tier));
            data(player).m_128405_("forged_food_floor", player.m_36324_().m_38702_());
        }
        int cooldownTicks = ForgeTierBalance.cooldown(tier);
        // The stored timestamp and the item cooldown are set together; restore rebuilds the item
        // cooldown from the timestamp after login.
        data(player).m_128356_("drink_ready_at", now(player) + cooldownTicks);
        player.m_36335_().m_41524_(ModItems.HEBE_CHALICE_FAKE.get(), cooldownTicks);
        // The cue carries the m_19484_ value of the last effect drawn.
        HebeNetwork.cue(player, anyNew ? "fake_new_blessing" : "fake_blessing", selected.m_19484_());
        sound(player, SoundEvents.f_11911_, 0.6F, 0.8F);
        if (anyNew) {
            sound(player, SoundEvents.f_144243_, 0.65F, 1.1F);
        }
        // A fresh random token goes to both the player data and the stack, along with the owner
        // UUID; armedSlot accepts only a stack whose token and owner both match, so stacks armed
        // earlier become stale.
        if (arm) {
            UUID token = UUID.randomUUID();
            data(player).m_128362_(TOKEN, token);
            stack.m_41784_().m_128379_(ARMED, true);
            stack.m_41784_().m_128362_(TOKEN, token);
            stack.m_41784_().m_128362_(OWNER, player.m_20148_());
            HebeNetwork.cue(player, "ascension_armed", 0);
            sound(player, SoundEvents.f_11700_, 0.35F, 1.3F);
            player.m_5661_(Component.m_237115_("message.belnerix.hebe.armed"), true);
        }
        // Marks the inventory changed and broadcasts menu changes so the edited stack tag reaches
        // the client.
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        HebeNetwork.sync(player);
    }

    /**
     * Linear scan over every slot, returning on the first match.
     */
    public static boolean has(Container inventory, Item item) {
        for (int i = 0; i < inventory.m_6643_(); i++) {
            if (inventory.m_8020_(i).m_150930_(item)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasTrue(Player player) {
        return has(player.m_150109_(), ModItems.HEBE_CHALICE.get());
    }

    /**
     * Server side only. True while the true chalice is present (through the cache) with hebe.food
     * allowed, or while the forged food window is open with hebe.food allowed for the replica.
     */
    public static boolean preservesFood(Player player) {
        return !player.m_9236_().f_46443_ && ((cachedTrue(player)
                && ArtifactAbilityRegistry.allowed(player, ModItems.HEBE_CHALICE.get(), "hebe.food"))
                || (data(player).m_128454_("forged_food_until") > now(player)
                && ArtifactAbilityRegistry.allowed(player, ModItems.HEBE_CHALICE_FAKE.get(), "hebe.food")));
    }

    /**
     * Returns the recorded floor only on the server while the window is open and allowed; 0
     * otherwise, meaning no floor.
     */
    public static int protectedFoodFloor(Player player) {
        return !player.m_9236_().f_46443_ && ArtifactAbilityRegistry.allowed(player, ModItems.HEBE_CHALICE_FAKE.get(), "hebe.food")
                && data(player).m_128454_("forged_food_until") > now(player)
                ? data(player).m_128451_("forged_food_floor")
                : 0;
    }

    /**
     * Only ever raises the floor within the window: a floor of 14 with food 18 becomes 18, and
     * with food 10 it stays 14.
     */
    public static void rememberFood(Player player, int food) {
        if (!player.m_9236_().f_46443_ && data(player).m_128454_("forged_food_until") > now(player)) {
            data(player).m_128405_("forged_food_floor", Math.max(food, data(player).m_128451_("forged_food_floor")));
        }
    }

    /**
     * Rescans the inventory at most once per 10 ticks, or whenever the level time moved backwards.
     * Example: a cache taken at tick 100 is reused at 105 and rescanned at 110.
     */
    public static boolean cachedTrue(Player player) {
        if (player.m_9236_().f_46443_) {
            return false;
        }
        long tick = player.m_9236_().m_46467_();
        Cache cache = CACHE.get(player);
        if (cache == null || tick - cache.tick >= 10L || tick < cache.tick) {
            cache = new Cache(tick, hasTrue(player));
            CACHE.put(player, cache);
        }
        return cache.active;
    }

    /**
     * Returns the slot of the single stack armed for this player. It returns -1 when no token is
     * stored, when no stack matches, or when two or more match, so a duplicated armed stack blocks
     * the ritual.
     */
    public static int armedSlot(Player player) {
        if (!data(player).m_128403_(TOKEN)) {
            return -1;
        }
        UUID token = data(player).m_128342_(TOKEN);
        int found = -1;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            CompoundTag tag = stack.m_41783_();
            if (stack.m_150930_(ModItems.HEBE_CHALICE_FAKE.get()) && DivineForgeProgress.canAwaken(stack) && tag != null && tag.m_128471_(ARMED)
                    && tag.m_128403_(TOKEN) && tag.m_128403_(OWNER)
                    && token.equals(tag.m_128342_(TOKEN)) && player.m_20148_().equals(tag.m_128342_(OWNER))) {
                if (found != -1) {
                    return -1;
                }
                found = i;
            }
        }
        return found;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Every attack is cancelled while the ritual runs, the ascension countdown is above 0 or
        // titan protection holds.
        if (HebeRitual.active(player) || data(player).m_128451_("ascension_ticks") > 0 || TitanHebe.protectedNow(player)) {
            event.setCanceled(true);
            return;
        }
        // Only the one damage type checked here starts the ritual, and only for a player who has
        // an armed slot.
        if (player.m_7500_() || player.m_5833_() || !event.getSource().m_276093_(DamageTypes.f_268724_)) {
            return;
        }
        int slot = armedSlot(player);
        // The attack is cancelled before begin runs, and BUSY stops re-entry if begin produces
        // another attack on the same player.
        if (slot >= 0 && BUSY.add(player.m_20148_())) {
            try {
                event.setCanceled(true);
                HebeRitual.begin(player, slot);
            } finally {
                BUSY.remove(player.m_20148_());
            }
        }
    }

    /**
     * The gravity flag is read before the keys are cleared, then restored after the teleport. The
     * player then gets full health, food 20 and f_19802_ set to 40.
     */
    private static void finishAscension(ServerPlayer player) {
        boolean noGravity = data(player).m_128471_("prior_no_gravity");
        data(player).m_128473_("ascension_ticks");
        teleportHome(player);
        player.m_20242_(noGravity);
        data(player).m_128473_("prior_no_gravity");
        data(player).m_128473_("ascension_ticks");
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38705_(20);
        player.m_36324_().m_150378_(0F);
        player.f_19802_ = 40;
        HebeNetwork.cue(player, "ascension_teleport_arrive", 0);
        sound(player, SoundEvents.f_144243_, 0.7F, 1.3F);
    }

    /**
     * Tries the stored respawn point in its dimension first. If that level or position is missing,
     * or no usable spot is found, it falls back to the overworld shared spawn, using the
     * HebeRespawnInvoker result when non-null and the base position otherwise. Fall distance and
     * motion are reset after the teleport.
     */
    public static void teleportHome(ServerPlayer player) {
        ServerLevel level = player.m_20194_().m_129880_(player.m_8963_());
        BlockPos bed = player.m_8961_();
        Optional<Vec3> found = Optional.empty();
        if (level != null && bed != null) {
            found = Player.m_36130_(level, bed, player.m_8962_(), player.m_8964_(), true);
        }
        if (found.isEmpty()) {
            level = player.m_20194_().m_129783_();
            BlockPos base = level.m_220360_();
            BlockPos spawn = HebeRespawnInvoker.hebe$find(level, base.m_123341_(), base.m_123343_());
            found = Optional.of(Vec3.m_82539_(spawn != null ? spawn : base));
        }
        Vec3 destination = found.orElseThrow();
        player.m_8999_(level, destination.f_82479_, destination.f_82480_, destination.f_82481_, player.m_8962_(), 0F);
        player.f_19789_ = 0F;
        player.m_20256_(Vec3.f_82478_);
    }

    /**
     * Which cup, if any, saved the player in tryProtection.
     */
    public enum Protection { NONE, TRUE_CUP, FAKE_CUP }

    /**
     * Succeeds only when the sample is strictly below the chance: 0.74 against 0.75 passes, 0.75
     * fails.
     */
    public static boolean roll(float sample, float chance) {
        return sample < chance;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void death(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // During the ritual or ascension, death is cancelled and health refilled, skipping the
        // revival rolls.
        if (HebeRitual.active(player) || data(player).m_128451_("ascension_ticks") > 0) {
            event.setCanceled(true);
            player.m_21153_(player.m_21233_());
            return;
        }
        // If LethalOrder already attempted the cup for this damage source, no second roll happens
        // here.
        if (LethalOrder.cupAttempted(player, event.getSource())) {
            return;
        }
        if (tryProtection(player) != Protection.NONE) {
            event.setCanceled(true);
        }
    }

    /**
     * The true chalice is tried first, and the replica only if the true one is absent, disallowed
     * or fails its roll. BUSY returns NONE for a nested call, for example if healing leads to
     * another death event for the same player.
     */
    public static Protection tryProtection(ServerPlayer player) {
        if (player.m_7500_() || player.m_5833_() || !BUSY.add(player.m_20148_())) {
            return Protection.NONE;
        }
        try {
            boolean allowAmbrosia = hasTrue(player)
                    && ArtifactAbilityRegistry.allowed(player, ModItems.HEBE_CHALICE.get(), "hebe.revival");
            boolean allowEternalYouth = has(player.m_150109_(), ModItems.HEBE_CHALICE_FAKE.get())
                    && ArtifactAbilityRegistry.allowed(player, ModItems.HEBE_CHALICE_FAKE.get(), "hebe.revival");
            // Chance is 0.80 at any titan level above 0, otherwise 0.75.
            if (allowAmbrosia && roll(player.m_217043_().m_188501_(), TitanHebe.level(player) > 0 ? 0.80F : 0.75F)) {
                // Iterates over a copy because removing negative effects changes the active effect
                // collection.
                for (MobEffectInstance instance : new ArrayList<>(player.m_21220_())) {
                    if (EffectBoosting.isNegative(instance.m_19544_())) {
                        ExAfflictions.removeNegative(player, instance.m_19544_());
                    }
                }
                // Requests the missing health as recovery, with a callback that sets health to
                // maximum.
                HealingRequests.recovery(player,
                        Math.max(0F, player.m_21233_() - player.m_21223_()),
                        "hebe_true_revival", () -> player.m_21153_(player.m_21233_()));
                player.f_20919_ = 0;
                player.m_36324_().m_38705_(20);
                player.m_36324_().m_38717_(5F);
                // At titan level 2 or more, the 200-tick amplifier-4 effect is deferred 60 ticks
                // through TitanResistanceAt, which tick applies; below that it is applied at once.
                if (TitanHebe.level(player) >= 2) {
                    data(player).m_128356_("TitanShelterUntil", now(player) + 60L);
                    data(player).m_128356_("TitanResistanceAt", now(player) + 60L);
                } else {
                    exactEffect(player, MobEffects.f_19606_, 200, 4);
                }
                HebeNetwork.cue(player, "true_death_proc", 0);
                sound(player, SoundEvents.f_12513_, 0.7F, 1.25F);
                return Protection.TRUE_CUP;
            }
            if (allowEternalYouth && roll(player.m_217043_().m_188501_(), ForgedChalice.revivalChance(player))) {
                // Targets 10% of maximum health with a 0.01 minimum: with max 20 and health 0, it
                // requests 2.0 and sets health to 2.0.
                HealingRequests.recovery(player,
                        Math.max(0F, Math.max(0.01F, player.m_21233_() * 0.10F) - player.m_21223_()),
                        "hebe_replica_revival", () -> player.m_21153_(Math.max(0.01F, player.m_21233_() * 0.10F)));
                player.f_20919_ = 0;
                exactEffect(player, MobEffects.f_19606_, 6_000, 1);
                exactEffect(player, MobEffects.f_19605_, 6_000, 2);
                HebeNetwork.cue(player, "fake_eternal_youth_proc", 0);
                sound(player, SoundEvents.f_144242_, 0.7F, 0.65F);
                return Protection.FAKE_CUP;
            }
            return Protection.NONE;
        } finally {
            BUSY.remove(player.m_20148_());
        }
    }

    /**
     * Removes any existing instance of the effect first, so the marked, fixed-level one always
     * replaces it regardless of remaining duration.
     */
    private static void exactEffect(Player player, MobEffect effect, int time, int amplifier) {
        MobEffectInstance instance = new MobEffectInstance(effect, time, amplifier);
        ((HebeEffectState) instance).hebe$mark();
        ((HebeEffectState) instance).hebe$fixLevel();
        player.m_21195_(effect);
        player.m_7292_(instance);
    }

    /**
     * For true chalice holders with hebe.blessing, flags the incoming instance as titan when the
     * titan level is above 0, then scales it; other entities are left untouched.
     */
    public static void prepareForcedEffect(LivingEntity entity, MobEffectInstance incoming) {
        if (!(entity instanceof ServerPlayer player) || !hasTrue(player) || !ArtifactAbilityRegistry.allowed(player, "hebe.blessing")) {
            return;
        }
        if (TitanHebe.level(player) > 0) {
            ((HebeEffectState) incoming).hebe$titan();
        }
        ((HebeEffectState) incoming).hebe$scale();
    }

    /**
     * The titan branch rejects negative, non-m_8093_, unprocessed effects whose duration is under
     * 200 or over 1200 ticks: 100 or 2000 is rejected, 600 is kept, and -1 is kept because it
     * fails duration >= 0. Without titan, HebeDurationRules decides, again only for true chalice
     * holders.
     */
    public static boolean rejectsShortEffect(LivingEntity entity, MobEffectInstance incoming) {
        if (entity instanceof ServerPlayer player && hasTrue(player)
                && ArtifactAbilityRegistry.allowed(player, "hebe.blessing") && TitanHebe.level(player) > 0) {
            int duration = incoming.m_19557_();
            return EffectBoosting.isNegative(incoming.m_19544_())
                    && !incoming.m_19544_().m_8093_()
                    && !((HebeEffectState) incoming).hebe$processed()
                    && duration >= 0 && (duration < 200 || duration > 1_200);
        }
        return entity instanceof ServerPlayer player
                && HebeDurationRules.rejects(incoming.m_19557_(),
                        EffectBoosting.isNegative(incoming.m_19544_()),
                        incoming.m_19544_().m_8093_(),
                        ((HebeEffectState) incoming).hebe$processed())
                && hasTrue(player) && ArtifactAbilityRegistry.allowed(player, "hebe.blessing");
    }

    /**
     * Applies the same marking as prepareForcedEffect, then passes every added effect to
     * collectBlessing whether or not the chalice check passed.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void effect(MobEffectEvent.Added event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (hasTrue(player) && ArtifactAbilityRegistry.allowed(player, "hebe.blessing")) {
            if (TitanHebe.level(player) > 0) {
                ((HebeEffectState) event.getEffectInstance()).hebe$titan();
            }
            ((HebeEffectState) event.getEffectInstance()).hebe$scale();
        }
        collectBlessing(player, event.getEffectInstance().m_19544_());
    }

    /**
     * Records only beneficial effects, and only while a replica is in the inventory. The list is
     * rewritten sorted so stored order is stable. The milestone is recorded on each new id once
     * complete, but the message and cue fire once because of completion_announced.
     */
    private static void collectBlessing(ServerPlayer player, MobEffect effect) {
        if (effect.m_19483_() != MobEffectCategory.BENEFICIAL || !has(player.m_150109_(), ModItems.HEBE_CHALICE_FAKE.get())) {
            return;
        }
        Set<String> values = history(player);
        if (!values.add(BuiltInRegistries.f_256974_.m_7981_(effect).toString())) {
            return;
        }
        ListTag list = new ListTag();
        values.stream().sorted().forEach(id -> list.add(StringTag.m_129297_(id)));
        data(player).m_128365_(HISTORY, list);
        if (complete(player)) {
            Milestones.record(player, "blessings");
        }
        if (complete(player) && !data(player).m_128471_("completion_announced")) {
            data(player).m_128379_("completion_announced", true);
            player.m_5661_(Component.m_237115_("message.belnerix.hebe.complete"), true);
            HebeNetwork.cue(player, "fake_all_blessings", 0);
        }
        HebeNetwork.sync(player);
    }

    /**
     * Copies the original's compound to the new entity with m_6426_ and drops the old entity's
     * cache entry.
     */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        event.getEntity().getPersistentData().m_128365_(DATA, data(event.getOriginal()).m_6426_());
        CACHE.remove(event.getOriginal());
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            restore(player);
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            restore(player);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            restore(player);
        }
    }

    /**
     * Clears the cache, recovers the ritual, finishes any pending ascension at once, then
     * re-applies the remaining cooldown to the item cooldown and syncs.
     */
    private static void restore(ServerPlayer player) {
        CACHE.remove(player);
        HebeRitual.recover(player);
        if (data(player).m_128451_("ascension_ticks") > 0) {
            finishAscension(player);
        }
        int cooldown = remainingCooldown(player);
        if (cooldown > 0) {
            player.m_36335_().m_41524_(ModItems.HEBE_CHALICE_FAKE.get(), cooldown);
        }
        HebeNetwork.sync(player);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on server players runs; each tick does at most one of the ritual tick
        // or the normal steps below.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        if (HebeRitual.active(player)) {
            HebeRitual.tick(player);
            return;
        }
        HebeRitual.deliverPending(player);
        TitanHebe.refresh(player);
        // Deferred resistance from a titan revival: both keys are removed when due, and the effect
        // is given only if m_6084_ is true.
        if (data(player).m_128441_("TitanResistanceAt") && now(player) >= data(player).m_128454_("TitanResistanceAt")) {
            data(player).m_128473_("TitanResistanceAt");
            data(player).m_128473_("TitanShelterUntil");
            if (player.m_6084_()) {
                exactEffect(player, MobEffects.f_19606_, 200, 4);
            }
        }
        // Countdown with motion and fall distance zeroed each tick: a value of 3 becomes 2, then
        // 1, then finishes on the third tick.
        int ceremony = data(player).m_128451_("ascension_ticks");
        if (ceremony > 0) {
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0F;
            if (ceremony == 1) {
                finishAscension(player);
            } else {
                data(player).m_128405_("ascension_ticks", ceremony - 1);
            }
            return;
        }
        // Called for its side effect of refreshing the cache.
        cachedTrue(player);
        // Shortens a cooldown that exceeds the strongest chalice's cooldown: 9000 remaining with a
        // maximum of 6000 is reset to 6000 and synced.
        int maxCooldown = ForgeTierBalance.cooldown(ForgedChalice.strongestLevel(player));
        if (remainingCooldown(player) > maxCooldown) {
            data(player).m_128356_("drink_ready_at", now(player) + maxCooldown);
            player.m_36335_().m_41524_(ModItems.HEBE_CHALICE_FAKE.get(), maxCooldown);
            HebeNetwork.sync(player);
        }
        // Every 20 ticks while the true chalice is in either hand, checked against f_19797_.
        if (player.f_19797_ % 20 == 0
                && !player.m_5833_() && !player.m_7500_()
                && (player.m_21205_().m_150930_(ModItems.HEBE_CHALICE.get())
                || player.m_21206_().m_150930_(ModItems.HEBE_CHALICE.get()))) {
            HebeNetwork.cue(player, "true_idle", 0);
        }
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // Static state is cleared at server start because it is keyed by runtime objects and UUIDs
        // from the previous run.
        CACHE.clear();
        BUSY.clear();
        LoggerFactory.getLogger("belnerix/Hebe").info("Hebe blessing pool ({}): {}", pool().size(), pool().stream().map(BuiltInRegistries.f_256974_::m_7981_).toList());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void titanHurt(LivingHurtEvent event) {
        // Applies to any Player, not only server players, while titan protection holds.
        if (event.getEntity() instanceof Player player && TitanHebe.protectedNow(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void titanDamage(LivingDamageEvent event) {
        if (event.getEntity() instanceof Player player && TitanHebe.protectedNow(player)) {
            event.setCanceled(true);
        }
    }

    private static void sound(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        // Passing null as the excluded player means the sound is played for everyone nearby,
        // including the player.
        player.m_284548_().m_5594_(null, player.m_20183_(), sound, SoundSource.PLAYERS, volume, pitch);
    }
}
