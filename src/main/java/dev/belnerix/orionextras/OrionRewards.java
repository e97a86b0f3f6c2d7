/*
 * Decides Orion's reward from an origin record that launched() writes onto player projectiles,
 * naming the launching weapon's kind. created() gives each player damage source a kind when it is
 * made, and classify() combines both with the special source types. crossbowStart() and
 * crossbowEnd() bracket a crossbow shot with a per-thread note, so launched() sees the crossbow
 * rather than the item in use. drops() runs at lowest priority and maps FALSE_BOW and OTHER_PLAYER
 * to the two relics; every other kind drops nothing.
 */
package dev.belnerix.orionextras;

import dev.belnerix.ModItems;
import dev.belnerix.combat.ArtemisArrowDamageSource;
import dev.belnerix.combat.ImaginationDamageSource;
import dev.belnerix.orion.OrionEntity;
import dev.belnerix.protection.SharedGuard;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Decides Orion's reward drop from the weapon behind the killing blow: the
 * false Artemis bow yields the Moon Crescent Hunt String, any other player
 * weapon the Moon Chasing Eye. The reward is resolved only once per boss.
 */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class OrionRewards {
    /**
     * ORIGIN keys the record on a projectile; RESOLVED is a flag on the boss.
     */
    public static final String ORIGIN = "belnerix:orion_weapon_origin", RESOLVED = "belnerix:orion_reward_resolved";
    /**
     * Kind names are stored as strings in origin records. A name that valueOf cannot parse is read
     * back as NONE.
     */
    public enum Kind { FALSE_BOW, OTHER_PLAYER, EXCLUDED, NONE }
    // Kind recorded for each damage source when it is created.
    private static final Map<DamageSource, Kind> SOURCES =
            Collections.synchronizedMap(new WeakHashMap<>());
    private record LaunchWeapon(Player owner, ItemStack weapon) {}
    /**
     * This is set by crossbowStart() and must be cleared by crossbowEnd(). Otherwise, later
     * launches by the same player on this thread would keep reporting the stale crossbow.
     */
    private static final ThreadLocal<LaunchWeapon> CROSSBOW = new ThreadLocal<>();

    public static void crossbowStart(LivingEntity owner, ItemStack weapon) {
        if (owner instanceof Player player) CROSSBOW.set(new LaunchWeapon(player, weapon));
    }

    public static void crossbowEnd() {
        CROSSBOW.remove();
    }

    /**
     * For example, the false Artemis bow gives FALSE_BOW, the true bow or the Imagination Killer
     * EX gives EXCLUDED, and an empty hand or any other stack gives OTHER_PLAYER.
     */
    public static Kind weapon(ItemStack item) {
        if (item.m_150930_(ModItems.ARTEMIS_BOW_FALSE.get())) return Kind.FALSE_BOW;
        if (item.m_150930_(ModItems.ARTEMIS_BOW.get()) || item.m_150930_(ModItems.IMAGINATION_KILLER_EX.get())) return Kind.EXCLUDED;
        return Kind.OTHER_PLAYER;
    }

    /** Records which weapon a player's projectile was launched from. */
    public static void launched(Projectile projectile) {
        if (projectile.m_9236_().f_46443_ || !(projectile.m_19749_() instanceof Player player)) return;
        CompoundTag root = projectile.getPersistentData();
        if (root.m_128441_(ORIGIN)) return; // origin is recorded only once
        // Prefers the bracketed crossbow when it belongs to this player, otherwise the item being
        // used, and falls back to the main hand when nothing is in use.
        ItemStack used = CROSSBOW.get() != null && CROSSBOW.get().owner() == player ? CROSSBOW.get().weapon() : player.m_21211_();
        if (used.m_41619_()) used = player.m_21205_();
        CompoundTag shot = new CompoundTag();
        shot.m_128362_("Owner", player.m_20148_());
        shot.m_128359_("Kind", weapon(used).name());
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(used.m_41720_());
        // The registry id is stored only when the item has one.
        if (id != null) shot.m_128359_("Weapon", id.toString());
        root.m_128365_(ORIGIN, shot);
    }

    private static Kind projectile(Projectile projectile) {
        CompoundTag shot = projectile.getPersistentData().m_128469_(ORIGIN);
        // The record counts only while the projectile's current owner has the recorded UUID;
        // otherwise the result is NONE.
        if (!shot.m_128403_("Owner") || projectile.m_19749_() == null
                || !projectile.m_19749_().m_20148_().equals(shot.m_128342_("Owner"))) return Kind.NONE;
        try {
            return Kind.valueOf(shot.m_128461_("Kind"));
        } catch (IllegalArgumentException bad) {
            return Kind.NONE;
        }
    }

    /** Records the kind of a newly created damage source; non-player sources are NONE. */
    public static void created(DamageSource source) {
        // Non-player sources are overwritten with NONE. Player sources use putIfAbsent, so the
        // first kind recorded is kept.
        if (!(source.m_7639_() instanceof Player)) { SOURCES.put(source, Kind.NONE); return; }
        // Direct attacks (direct entity equal to attacker) are judged by the attacker's main-hand
        // item. Player sources that are indirect and not projectiles get NONE.
        SOURCES.putIfAbsent(source, source.m_7640_() instanceof Projectile p
                ? projectile(p) : source.m_7640_() == source.m_7639_()
                ? weapon(((Player) source.m_7639_()).m_21205_()) : Kind.NONE);
    }

    public static Kind classify(DamageSource source) {
        // Two damage types never count toward the reward.
        if (!(source.m_7639_() instanceof Player) || source.m_276093_(DamageTypes.f_286979_)
                || source.m_276093_(DamageTypes.f_268724_)) return Kind.NONE;
        if (source instanceof ArtemisArrowDamageSource a) return a.isAwakened() ? Kind.EXCLUDED : Kind.FALSE_BOW;
        // Imagination Killer damage never earns a reward.
        if (source instanceof ImaginationDamageSource) return Kind.EXCLUDED;
        // Projectile damage is judged by the projectile's own origin record.
        if (source.m_7640_() instanceof Projectile p) return projectile(p);
        // Falls back to the record from created(); a source never recorded gives NONE.
        return SOURCES.getOrDefault(source, Kind.NONE);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof OrionEntity boss) || boss.m_9236_().f_46443_) return;
        CompoundTag data = boss.getPersistentData();
        if (data.m_128471_(RESOLVED)) return; // first drop pass wins
        // The flag is set before the admin and loot-rule checks, so a blocked drop still uses up
        // the one resolution.
        data.m_128379_(RESOLVED, true);
        // Administrative removal and a disabled mob-loot rule give no reward.
        if (SharedGuard.admin(boss) || !boss.m_9236_().m_46469_()
                .m_46207_(GameRules.f_46135_)) return;
        Item item = switch (classify(event.getSource())) {
            case FALSE_BOW -> ModItems.MOON_HUNT_STRING.get();
            case OTHER_PLAYER -> ModItems.MOON_CHASING_EYE.get();
            default -> null;
        };
        if (item != null) {
            // Spawns the relic 0.35 above the boss's position with the default pickup delay.
            ItemEntity drop = new ItemEntity(boss.m_9236_(), boss.m_20185_(),
                    boss.m_20186_() + 0.35, boss.m_20189_(), new ItemStack(item));
            drop.m_32060_();
            event.getDrops().add(drop);
        }
    }

    private OrionRewards() {}
}
