/*
 * Tracks which kind of attacker removed the Kyknos boss's health and, on death, drops a relic
 * chosen by whichever kind dealt more than half of it. A kind comes from the attacking player's
 * main-hand item. Projectiles have it stamped into their persistent data when they first join the
 * level, and other sources are remembered in a weak map when created is called. committed adds
 * each health loss to a per-kind sum stored on the boss. The drop handler marks that ledger
 * resolved, so later committed calls and a second drops event do nothing.
 */
package dev.belnerix.relics;

import dev.belnerix.AchillesSpearItem;
import dev.belnerix.coeus.CoeusHistory;
import dev.belnerix.combat.ImaginationDamageSource;
import dev.belnerix.combat.SpearDamageSource;
import dev.belnerix.combat.SwordWaveDamageSource;
import dev.belnerix.forge.growth.ForgeBossGrowth;
import dev.belnerix.kyknoscombat.KyknosFighter;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Records which kind of damage source took Kyknos's health and picks the relic drop from the majority contributor. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class LootContributions {
    public static final String LEDGER = "belnerix:kyknos_contributions", SHOT = "belnerix:attack_origin";
    public enum Kind { FAKE_SPEAR, OTHER_PLAYER, TRUE_OR_EX, NON_PLAYER }

    public static Kind weapon(ItemStack s) {
        if (s.m_41720_() instanceof AchillesSpearItem spear) return spear.isAwakened() ? Kind.TRUE_OR_EX : Kind.FAKE_SPEAR;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(s.m_41720_());
        return id != null && id.toString().equals("belnerix:imagination_killer_ex") ? Kind.TRUE_OR_EX : Kind.OTHER_PLAYER;
    }

    /**
     * Weak keys let damage sources be collected once nothing else references them; putIfAbsent
     * keeps the first kind recorded for a source.
     */
    private static final Map<DamageSource, Kind> SOURCES = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * A projectile is judged by its stamp. Otherwise, a player who is both the causing and the
     * direct entity is judged by their main-hand item, a player acting through another entity
     * counts as OTHER_PLAYER, and anything else counts as NON_PLAYER.
     */
    public static void created(DamageSource source) { Entity direct = source.m_7640_(); if (direct instanceof Projectile p) SOURCES.putIfAbsent(source, projectileKind(p)); else SOURCES.putIfAbsent(source, source.m_7639_() instanceof Player p ? (direct == p ? weapon(p.m_21205_()) : Kind.OTHER_PLAYER) : Kind.NON_PLAYER); }

    public static void captureProjectile(Projectile p) {
        // Runs only on the server, at most once per projectile, and only for a player owner; the
        // kind reflects the owner's main-hand item at that moment.
        if (p.m_9236_().f_46443_ || p.getPersistentData().m_128441_(SHOT) || !(p.m_19749_() instanceof Player s)) return;
        CompoundTag origin = new CompoundTag(); origin.m_128362_("Owner", s.m_20148_()); origin.m_128359_("Kind", weapon(s.m_21205_()).name()); p.getPersistentData().m_128365_(SHOT, origin);
    }
    private static Kind projectileKind(Projectile p) {
        CompoundTag origin = p.getPersistentData().m_128469_(SHOT);
        // An unstamped projectile owned by a player counts as OTHER_PLAYER.
        if (!origin.m_128403_("Owner")) return p.m_19749_() instanceof Player ? Kind.OTHER_PLAYER : Kind.NON_PLAYER;
        // If the current owner differs from the stamped one, the stamp is ignored and the hit is
        // NON_PLAYER; a null owner keeps the stamp.
        if (p.m_19749_() != null && !p.m_19749_().m_20148_().equals(origin.m_128342_("Owner"))) return Kind.NON_PLAYER;
        // An empty or unknown Kind string makes valueOf throw, which falls back to NON_PLAYER.
        try { return Kind.valueOf(origin.m_128461_("Kind")); } catch (IllegalArgumentException ignored) { return Kind.NON_PLAYER; }
    }
    /**
     * Entities loaded from disk are skipped, so only newly spawned projectiles are stamped.
     */
    @SubscribeEvent public static void projectileJoined(EntityJoinLevelEvent event) { if (!event.getLevel().f_46443_ && !event.loadedFromDisk() && event.getEntity() instanceof Projectile p) captureProjectile(p); }
    /**
     * Checks run in order: two excluded damage types, then the spear, imagination and sword-wave
     * sources, then projectiles, then the map filled by created. Any unmatched source is
     * NON_PLAYER.
     */
    public static Kind classify(DamageSource source) {
        if (source.m_276093_(DamageTypes.f_286979_) || source.m_276093_(DamageTypes.f_268724_)) return Kind.NON_PLAYER;
        if (source instanceof SpearDamageSource spear) return source.m_7639_() instanceof Player ? (spear.isAwakened() ? Kind.TRUE_OR_EX : Kind.FAKE_SPEAR) : Kind.NON_PLAYER;
        if (source instanceof ImaginationDamageSource || source instanceof SwordWaveDamageSource) return source.m_7639_() instanceof Player ? Kind.TRUE_OR_EX : Kind.NON_PLAYER;
        if (source.m_7640_() instanceof Projectile p) return projectileKind(p);
        return SOURCES.getOrDefault(source, Kind.NON_PLAYER);
    }

    /**
     * The ledger records the boss UUID. If the stored tag is missing or names another entity, a
     * fresh tag replaces it, so sums copied with the data are dropped.
     */
    public static CompoundTag ledger(KyknosFighter boss) { CompoundTag d = boss.getPersistentData(), out = d.m_128469_(LEDGER); if (!out.m_128403_("Entity") || !out.m_128342_("Entity").equals(boss.m_20148_())) { out = new CompoundTag(); out.m_128362_("Entity", boss.m_20148_()); d.m_128365_(LEDGER, out); } return out; }
    /**
     * Example: 30 damage at 12 health adds 12. A negative or non-finite stored sum restarts from
     * zero.
     */
    public static void committed(KyknosFighter boss, Kind kind, float loss, float before) { if (boss.m_9236_().f_46443_ || boss.guardAdministrative() || !Float.isFinite(loss) || !Float.isFinite(before) || loss <= 0 || before <= 0) return; CompoundTag out = ledger(boss); if (out.m_128471_("Resolved")) return; double old = out.m_128459_(kind.name()); if (!Double.isFinite(old) || old < 0) old = 0; out.m_128347_(kind.name(), old + Math.min(loss, before)); }
    /**
     * A single negative or non-finite entry makes the result NON_PLAYER. Example: FAKE_SPEAR 60,
     * OTHER_PLAYER 30, TRUE_OR_EX 10 gives a total of 100, and FAKE_SPEAR wins; a 50/50 split has
     * no strict majority and gives NON_PLAYER.
     */
    public static Kind majority(CompoundTag out) { double total = 0; for (Kind k : Kind.values()) { double v = out.m_128459_(k.name()); if (!Double.isFinite(v) || v < 0) return Kind.NON_PLAYER; total += v; } if (!Double.isFinite(total) || total <= 0.0D) return Kind.NON_PLAYER; for (Kind k : Kind.values()) if (out.m_128459_(k.name()) > total * .5D) return k; return Kind.NON_PLAYER; }
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void drops(LivingDropsEvent e) {
        if (!(e.getEntity() instanceof KyknosFighter boss) || boss.m_9236_().f_46443_) return;
        // Resolved is set before the eligibility checks, so even a death that drops nothing closes
        // the ledger.
        CompoundTag out = ledger(boss); if (out.m_128471_("Resolved")) return; out.m_128379_("Resolved", true);
        // A relic drops only if the attempt is valid, the boss is not administrative, the killing
        // blow classifies as a player kind, and the checked game rule is on.
        if (!ForgeBossGrowth.validAttempt(boss) || boss.guardAdministrative() || classify(e.getSource()) == Kind.NON_PLAYER || !boss.m_9236_().m_46469_().m_46207_(GameRules.f_46135_)) return;
        // Only FAKE_SPEAR and OTHER_PLAYER majorities earn a relic; TRUE_OR_EX and NON_PLAYER give
        // none.
        Item item = switch (majority(out)) { case FAKE_SPEAR -> RelicItems.BONE; case OTHER_PLAYER -> RelicItems.SEAL; default -> null; };
        // The item spawns 0.35 blocks above the boss's feet. When the killer is a server player,
        // the drop is passed to CoeusHistory.rewardDrop before it joins the event's drop list.
        if (item != null) { ItemEntity drop = new ItemEntity(boss.m_9236_(), boss.m_20185_(), boss.m_20186_() + .35D, boss.m_20189_(), new ItemStack(item)); drop.m_32060_(); if (e.getSource().m_7639_() instanceof ServerPlayer ranked) CoeusHistory.rewardDrop(drop, ranked, "kyknos"); e.getDrops().add(drop); }
    }
    private LootContributions() {}
}
