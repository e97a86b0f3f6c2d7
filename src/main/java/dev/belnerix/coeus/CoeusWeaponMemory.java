/*
 * Gives weapon stacks a persistent UUID in their tag and turns damage sources into string keys
 * that name the weapon, projectile or entity behind them. Server-side use events record each
 * player's last used item with its tick. Projectile spawns stamp the projectile with the identity
 * of the weapon that launched it. created maps a damage source to a key when it is made, and key
 * reads that key back later. All state sits in weak maps keyed by DamageSource, Player and
 * ItemStack.
 */
package dev.belnerix.coeus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class CoeusWeaponMemory {
    /**
     * ITEM holds the stack's UUID in its tag; SHOT holds a weapon identity string in a
     * projectile's persistent data.
     */
    private static final String ITEM = "belnerix:weapon_memory_id";
    private static final String SHOT = "belnerix:coeus_shot_weapon";
    /**
     * Filled by created and read by key; a source never passed to created falls back to an
     * indirect key.
     */
    private static final Map<DamageSource, String> SOURCES =
            Collections.synchronizedMap(new WeakHashMap<>());
    private record Use(ItemStack stack, long tick) {
    }
    /**
     * launchItem only trusts an entry made in the current game tick.
     */
    private static final Map<Player, Use> USES =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * The cached id wins over the tag, so a tracked stack keeps its id when duplicates are split.
     */
    private static final Map<ItemStack, UUID> LIVE =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Returns "" for a stack without an id and never creates one; otherwise it uses the same
     * format as identity.
     */
    public static String existingIdentity(ItemStack stack) {
        return !(stack.m_41782_() && stack.m_41783_().m_128403_(ITEM)) ? "" :
                ForgeRegistries.ITEMS.getKey(stack.m_41720_()) + "/"
                + stack.m_41783_().m_128342_(ITEM);
    }

    /**
     * An empty hand yields a per-user unarmed key. For players, reconcile runs first so that
     * copied ids are split before this stack is cached. The cached id is written back if the tag
     * lacks it or holds a different value.
     */
    public static String identity(LivingEntity user, ItemStack stack) {
        if (stack.m_41619_()) return "unarmed/" + user.m_20148_();
        if (user instanceof Player player) reconcile(player);
        var id = LIVE.computeIfAbsent(stack, s -> {
            var tag = s.m_41784_();
            if (!tag.m_128403_(ITEM)) tag.m_128362_(ITEM, UUID.randomUUID());
            return tag.m_128342_(ITEM);
        });
        if (!stack.m_41784_().m_128403_(ITEM) || !id.equals(stack.m_41783_().m_128342_(ITEM)))
            stack.m_41783_().m_128362_(ITEM, id);
        return ForgeRegistries.ITEMS.getKey(stack.m_41720_()) + "/" + id;
    }

    public static void created(DamageSource source) {
        // Only server-side sources with a living attacker are recorded. Projectiles use their
        // stamped weapon identity, or a per-projectile key if unstamped, and melee uses the
        // attacker's main hand.
        if (!(source.m_7639_() instanceof LivingEntity attacker)
                || attacker.m_9236_().f_46443_) return;
        if (source.m_7640_() instanceof Projectile arrow) {
            String shot = arrow.getPersistentData().m_128461_(SHOT);
            SOURCES.put(source, shot.isEmpty() ? "projectile/" + arrow.m_20148_() : shot);
        } else SOURCES.put(source, identity(attacker, attacker.m_21205_()));
    }

    public static String key(DamageSource source) {
        // A non-player attacker is keyed by its own UUID whatever weapon or projectile it used.
        if (source.m_7639_() instanceof LivingEntity entity && !(entity instanceof Player))
            return "entity/" + entity.m_20148_();
        return SOURCES.getOrDefault(source, "indirect/" + source.m_19385_());
    }

    // Gives duplicated ids in the inventory (e.g. from copied stacks) fresh ones,
    // keeping the id on stacks that are already tracked
    private static void reconcile(Player player) {
        var seen = new HashMap<UUID, ItemStack>();
        var stacks = new ArrayList<ItemStack>();
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            var s = player.m_150109_().m_8020_(i);
            if (!s.m_41619_() && s.m_41782_() && s.m_41783_().m_128403_(ITEM))
                stacks.add(s);
        }
        // Tracked stacks sort first, and the sort is stable, so they claim their id in seen before
        // untracked copies. Example: A (tracked) and B share id X, so A keeps X and B gets a fresh
        // UUID.
        stacks.sort(Comparator.comparingInt(s -> LIVE.containsKey(s) ? 0 : 1));
        for (var s : stacks) {
            var id = LIVE.getOrDefault(s, s.m_41783_().m_128342_(ITEM));
            var other = seen.putIfAbsent(id, s);
            if (other != null && other != s) {
                id = UUID.randomUUID();
                seen.put(id, s);
            }
            // Every listed stack is written and cached, so untracked stacks become tracked here.
            s.m_41783_().m_128362_(ITEM, id);
            LIVE.put(s, id);
        }
    }

    @SubscribeEvent
    public static void used(PlayerInteractEvent.RightClickItem event) {
        if (!event.getLevel().f_46443_)
            USES.put(event.getEntity(), new Use(event.getItemStack(), event.getLevel().m_46467_()));
    }

    @SubscribeEvent
    public static void released(LivingEntityUseItemEvent.Stop event) {
        if (event.getEntity() instanceof Player player && !player.m_9236_().f_46443_)
            USES.put(player, new Use(event.getItem(), player.m_9236_().m_46467_()));
    }

    /**
     * Order: a use recorded this tick, then the item in use, then the offhand when only it is a
     * projectile weapon, else the main hand.
     */
    private static ItemStack launchItem(LivingEntity shooter) {
        var recent = USES.get(shooter);
        if (recent != null && recent.tick() == shooter.m_9236_().m_46467_())
            return recent.stack();
        if (shooter.m_6117_()) return shooter.m_21211_();
        if (!(shooter.m_21205_().m_41720_() instanceof ProjectileWeaponItem)
                && shooter.m_21206_().m_41720_() instanceof ProjectileWeaponItem)
            return shooter.m_21206_();
        return shooter.m_21205_();
    }

    @SubscribeEvent
    public static void projectile(EntityJoinLevelEvent event) {
        // Reloaded, client-side, ownerless or already stamped projectiles are skipped, so the
        // weapon identity is fixed at first spawn.
        if (event.loadedFromDisk() || event.getLevel().f_46443_
                || !(event.getEntity() instanceof Projectile shot)
                || !(shot.m_19749_() instanceof LivingEntity owner)
                || shot.getPersistentData().m_128441_(SHOT)) return;
        shot.getPersistentData().m_128359_(SHOT, identity(owner, launchItem(owner)));
    }

    private CoeusWeaponMemory() {
    }
}
