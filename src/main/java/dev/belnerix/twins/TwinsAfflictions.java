/*
 * Tracks stacking, timed penalties that twin-attack moves put on server players. The penalties are
 * stored under one compound in the player's persistent data and applied as attribute modifiers.
 * onHit maps a move to a Kind, and add appends a deadline through TwinsExpiry, capped at that
 * kind's maximum. refresh then rewrites one multiply-total modifier per attribute from stack count
 * times fraction. prune drops expired deadlines; it runs on each live player's start-phase tick
 * and before every read or write. Heal and outgoing physical damage are scaled at lowest priority,
 * and death, logout, login, dimension and clone handlers clear or rebuild the modifiers.
 */
package dev.belnerix.twins;

import dev.belnerix.alo.AloEntity;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class TwinsAfflictions {
    /**
     * Each kind has an NBT key, a penalty per stack and a stack cap; ARMOR at 3 stacks gives 3 ×
     * 0.10 = 0.30, a 30% cut.
     */
    public enum Kind {
        ARMOR("armor", 0.10, 3),
        HEALING("healing", 0.15, 2),
        SPEED("speed", 0.10, 2),
        PHYSICAL("physical", 0.15, 2);

        public final String key;
        public final double fraction;
        public final int maximum;

        Kind(String key, double fraction, int maximum) {
            this.key = key;
            this.fraction = fraction;
            this.maximum = maximum;
        }
    }

    /**
     * Root key holding the per-kind deadline arrays, their counters, the "active" flag and the
     * last-hit fields.
     */
    private static final String KEY = "belnerix:twins_afflictions";
    private static final TagKey<DamageType> PHYSICAL_TYPES = TagKey.m_203882_(Registries.f_268580_,
            new ResourceLocation("belnerix", "player_physical"));
    /**
     * Fixed ids let modifier find and replace its own entry on each attribute; the ARMOR kind uses
     * both ARMOR and TOUGHNESS.
     */
    private static final UUID ARMOR = UUID.fromString("7f125916-1a81-48ad-8987-882b8d9f0801");
    private static final UUID TOUGHNESS = UUID.fromString("7f125916-1a81-48ad-8987-882b8d9f0802");
    private static final UUID HEALING = UUID.fromString("7f125916-1a81-48ad-8987-882b8d9f0803");
    private static final UUID SPEED = UUID.fromString("7f125916-1a81-48ad-8987-882b8d9f0804");
    private static final UUID PHYSICAL = UUID.fromString("7f125916-1a81-48ad-8987-882b8d9f0805");

    /**
     * Clock that stored deadlines are written in and compared against.
     */
    private static long now(ServerPlayer player) {
        return player.m_20194_().m_129783_().m_46467_();
    }

    /**
     * The nested compound is returned live, so writes to it persist; with create false a player
     * without it gets null, which callers treat as zero stacks.
     */
    private static CompoundTag state(ServerPlayer player, boolean create) {
        CompoundTag root = player.getPersistentData();
        // 10 is the NBT compound tag type
        if (!root.m_128425_(KEY, 10)) {
            if (!create) {
                return null;
            }
            root.m_128365_(KEY, new CompoundTag());
        }
        return root.m_128469_(KEY);
    }

    /**
     * Keeps at most one modifier per id with amount -penalty: if the existing amount plus penalty
     * is within 1e-9 of zero nothing changes, otherwise it is removed and, for a positive penalty,
     * re-added, so a zero penalty only removes it. A multiply-total of -0.30 scales the total by
     * 0.70.
     */
    private static void modifier(ServerPlayer player, Attribute attribute, UUID id, double penalty) {
        AttributeInstance value = player.m_21051_(attribute);
        if (value == null) {
            return;
        }
        AttributeModifier previous = value.m_22111_(id);
        if (previous != null && Math.abs(previous.m_22218_() + penalty) < 1.0e-9) {
            return;
        }
        if (previous != null) {
            value.m_22120_(id);
        }
        if (penalty > 0) {
            value.m_22118_(new AttributeModifier(id, "Twin attack weakening", -penalty,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /**
     * Null data means no afflictions; two HEALING stacks give 2 × 0.15 = 0.30.
     */
    private static double penalty(CompoundTag data, Kind kind) {
        return data == null ? 0 : data.m_128467_(kind.key).length * kind.fraction;
    }

    /**
     * The ARMOR penalty hits armor and armor toughness alike; passing null removes all five
     * modifiers.
     */
    private static void refresh(ServerPlayer player, CompoundTag data) {
        modifier(player, Attributes.f_22284_, ARMOR, penalty(data, Kind.ARMOR));
        modifier(player, Attributes.f_22285_, TOUGHNESS, penalty(data, Kind.ARMOR));
        modifier(player, TwinsModule.HEALING_RECEIVED.get(), HEALING, penalty(data, Kind.HEALING));
        modifier(player, Attributes.f_22279_, SPEED, penalty(data, Kind.SPEED));
        modifier(player, TwinsModule.PHYSICAL_DAMAGE.get(), PHYSICAL, penalty(data, Kind.PHYSICAL));
    }

    private static void prune(ServerPlayer player) {
        CompoundTag data = state(player, false);
        // The flag lets idle players skip the per-tick scan.
        if (data == null || !data.m_128471_("active")) {
            return;
        }
        boolean changed = false;
        boolean active = false;
        long time = now(player);
        for (Kind kind : Kind.values()) {
            long[] before = data.m_128467_(kind.key);
            long[] after = TwinsExpiry.active(before, time, kind.maximum);
            if (!Arrays.equals(before, after)) {
                // The expired counter grows by the number of deadlines dropped, never by a
                // negative amount.
                data.m_128356_(kind.key + "_expired",
                        data.m_128454_(kind.key + "_expired") + Math.max(0, before.length - after.length));
                data.m_128388_(kind.key, after);
                changed = true;
            }
            active |= after.length > 0;
        }
        // Once every kind is empty the flag is cleared, so later prunes return early.
        data.m_128379_("active", active);
        // Refreshing when nothing is active also strips modifiers left over when the arrays were
        // already empty.
        if (changed || !active) {
            refresh(player, data);
        }
    }

    private static void add(ServerPlayer player, AloEntity source, Kind kind) {
        // Pruning first keeps expired stacks from counting toward the cap.
        prune(player);
        CompoundTag data = state(player, true);
        long time = now(player);
        long[] previous = data.m_128467_(kind.key);
        long[] next = TwinsExpiry.add(previous, time, kind.maximum);
        data.m_128388_(kind.key, next);
        data.m_128379_("active", true);
        data.m_128356_(kind.key + "_applications", data.m_128454_(kind.key + "_applications") + 1);
        // A hit landing on an already full stack is counted as a refresh.
        if (previous.length == kind.maximum) {
            data.m_128356_(kind.key + "_refreshes", data.m_128454_(kind.key + "_refreshes") + 1);
        }
        data.m_128362_("last_attacker", source.m_20148_());
        data.m_128362_("last_pair", source.combat.encounter().id);
        data.m_128356_("last_applied", time);
        refresh(player, data);
    }

    /**
     * Only living server players are affected. PUNCH adds no stack and instead strikes for 1% of
     * the source's value plus 5% of the player's: 200 and 20 give 2.0 + 1.0 = 3.0.
     */
    public static void onHit(AloEntity source, LivingEntity target, TwinsMoves.Move move) {
        if (!(target instanceof ServerPlayer player) || !player.m_6084_()) {
            return;
        }
        if (move == TwinsMoves.BOX) {
            add(player, source, Kind.ARMOR);
        } else if (move == TwinsMoves.JABS) {
            add(player, source, Kind.HEALING);
        } else if (move == TwinsMoves.ROUND) {
            add(player, source, Kind.SPEED);
        } else if (move == TwinsMoves.BACK) {
            add(player, source, Kind.PHYSICAL);
        } else if (move == TwinsMoves.PUNCH) {
            TwinsDamage.bonusStrike(source, player,
                    source.m_21233_() * 0.01f + player.m_21233_() * 0.05f);
        }
    }

    /**
     * A missing attribute leaves amounts unchanged, and the clamp at 0 keeps a scaled heal or hit
     * from going negative.
     */
    private static double multiplier(Player player, Attribute attribute) {
        AttributeInstance instance = player.m_21051_(attribute);
        return instance == null ? 1 : Math.max(0, instance.m_22135_());
    }

    /**
     * The mod's own tag wins first; the excluded tags and types are then checked before the
     * generic ones, so this order decides the overlapping cases.
     */
    public static boolean physical(DamageSource source) {
        if (source.m_269533_(PHYSICAL_TYPES)) {
            return true;
        }
        if (source.m_269533_(DamageTypeTags.f_268490_) || source.m_269533_(DamageTypeTags.f_268745_)
                || source.m_276093_(DamageTypes.f_268515_) || source.m_276093_(DamageTypes.f_268530_)) {
            return false;
        }
        return source.m_276093_(DamageTypes.f_268464_) || source.m_269533_(DamageTypeTags.f_268524_)
                || source.m_269533_(DamageTypeTags.f_268415_);
    }

    /**
     * Lowest priority scales the amount after other listeners have changed it. Pruning first lets
     * expired stacks stop applying; with an attribute total of 1.0 and two stacks, a heal of 10
     * becomes 7.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void heal(LivingHealEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && event.getAmount() > 0) {
            prune(player);
            event.setAmount((float) (event.getAmount()
                    * multiplier(player, TwinsModule.HEALING_RECEIVED.get())));
        }
    }

    /**
     * Only physical damage dealt by a server player is scaled, using that player's own penalty.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void outgoing(LivingHurtEvent event) {
        if (event.getSource().m_7639_() instanceof ServerPlayer player && event.getAmount() > 0
                && physical(event.getSource())) {
            prune(player);
            event.setAmount((float) (event.getAmount()
                    * multiplier(player, TwinsModule.PHYSICAL_DAMAGE.get())));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Work is done once per tick and only server-side.
        if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // A dead player loses every stack and counter.
        if (!player.m_6084_()) {
            clear(player);
            return;
        }
        prune(player);
    }

    /**
     * Drops the whole compound, counters included, then strips the modifiers.
     */
    public static void clear(ServerPlayer player) {
        player.getPersistentData().m_128473_(KEY);
        refresh(player, null);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // prune refreshes only on change, so the explicit refresh rebuilds the modifiers from
            // stored data.
            prune(player);
            refresh(player, state(player, false));
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Only the modifiers are removed; the stored stacks remain for the next login to
            // reapply.
            refresh(player, null);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            prune(player);
            refresh(player, state(player, false));
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // A death clears everything; any other clone carries the original's compound over before
        // rebuilding.
        if (event.isWasDeath()) {
            clear(player);
            return;
        }
        if (event.getOriginal().getPersistentData().m_128425_(KEY, 10)) {
            player.getPersistentData().m_128365_(KEY,
                    event.getOriginal().getPersistentData().m_128469_(KEY).m_6426_());
        }
        prune(player);
        refresh(player, state(player, false));
    }

    /**
     * Per kind this reports stacks, the rounded percent (3 ARMOR stacks → 30), ticks left on each
     * deadline floored at 0, and the three counters, then current armor and toughness.
     */
    public static Map<String, Object> statistics(ServerPlayer player) {
        prune(player);
        CompoundTag data = state(player, false);
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        long time = now(player);
        for (Kind kind : Kind.values()) {
            long[] deadlines = data == null ? new long[0] : data.m_128467_(kind.key);
            result.put(kind.key, Map.of(
                    "stacks", deadlines.length,
                    "penaltyPercent", Math.round(deadlines.length * kind.fraction * 100),
                    "remainingTicks", Arrays.stream(deadlines).map(t -> Math.max(0, t - time)).boxed().toList(),
                    "applications", data == null ? 0L : data.m_128454_(kind.key + "_applications"),
                    "refreshes", data == null ? 0L : data.m_128454_(kind.key + "_refreshes"),
                    "expired", data == null ? 0L : data.m_128454_(kind.key + "_expired")));
        }
        result.put("effectiveArmor", player.m_21133_(Attributes.f_22284_));
        result.put("armorToughness", player.m_21133_(Attributes.f_22285_));
        return result;
    }

    private TwinsAfflictions() {
    }
}
