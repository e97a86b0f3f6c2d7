/*
 * Ties a player's active pegasus to its owner so the two count as one life: authority folds that
 * horse into its owner, and redirect forwards damage the horse takes from non-player sources onto
 * the owner. claim keeps a record per player and per tick of which recipient, identified by entity
 * id, first took a hit. That stops one source from landing on both horse and owner in the same
 * tick. A thread-local RELAY marks the owner while redirect forwards a hit, so playerAttack lets
 * that hit through and a nested redirect for the same player returns false. The immunity checks
 * and finalDefense adjust what the owner takes while a horse is active.
 */
package dev.belnerix.pegasus;

import dev.belnerix.artifact.Artifacts;
import dev.belnerix.combat.ExProtectionRules;
import dev.belnerix.combat.TrueDamageSettlement;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/**
 * 同命链：在场的 horse 与主人视为同一生命，horse 受到的伤害转嫁给主人。
 */
public final class PegasusBond {

    /** === 同命链 === */
    public static LivingEntity authority(LivingEntity e) {
        // Only the horse that PegasusService reports as the owner's active one is folded into the
        // owner; any other pegasus, including one whose owner now has a different active horse, is
        // its own authority.
        if (e instanceof PegasusEntity pe) {
            ServerPlayer o = pe.owner();
            if (o != null && PegasusService.active(o) == pe) return o;
        }
        return e;
    }

    /**
     * Two nulls match through the identity check, but a single null never does; otherwise an owner
     * and its active horse resolve to the same authority and match.
     */
    public static boolean sameLife(LivingEntity a, LivingEntity b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return authority(a) == authority(b);
    }

    public static PegasusEntity horse(LivingEntity e) {
        return e instanceof ServerPlayer p ? PegasusService.active(p) : null;
    }

    /**
     * finalDefense uses this to choose the 20% cap branch over the halving branch.
     */
    public static boolean deferOmphalos(LivingEntity entity) {
        return entity instanceof ServerPlayer p && PegasusService.active(p) != null
            && Artifacts.OMPHALOS.isActive(p);
    }

    /**
     * The type is the damage type key's location, or null; the position is filled only when there
     * is neither a direct nor an attacking entity, so environmental hits at different spots stay
     * distinct.
     */
    private record Key(Object type, java.util.UUID direct, java.util.UUID attacker, Vec3 position) {}
    private static final class Seen {
        long tick;
        final Map<Key, Integer> recipients = new HashMap<>();
        final java.util.IdentityHashMap<DamageSource, Integer> identities = new java.util.IdentityHashMap<>();
    }
    /**
     * Weak keys, so a player object's entry does not keep that player reachable.
     */
    private static final Map<ServerPlayer, Seen> SEEN = new WeakHashMap<>();
    /**
     * Set only while redirect forwards a hit, and only on the current thread.
     */
    private static final ThreadLocal<ServerPlayer> RELAY = new ThreadLocal<>();
    /** 诊断用：转嫁给主人的次数 / 被判重复而拒绝的次数。 */
    public static long redirected, duplicates;

    /** 同一 tick 内一击只归属一名受害者（主人或 horse）。 */
    public static boolean claim(ServerPlayer player, DamageSource source, int bearer) {
        Seen seen = SEEN.computeIfAbsent(player, unused -> new Seen());
        long tick = player.f_8924_.m_129783_().m_46467_();
        // The record is wiped whenever the tick changes, so claims can only conflict within a
        // single tick.
        if (seen.tick != tick) {
            seen.tick = tick;
            seen.recipients.clear();
            seen.identities.clear();
        }
        Entity direct = source.m_7640_(), attacker = source.m_7639_();
        Vec3 position = direct == null && attacker == null ? source.m_7270_() : null;
        Key key = new Key(source.m_269150_().m_203543_().map(k -> k.m_135782_()).orElse(null),
            direct == null ? null : direct.m_20148_(), attacker == null ? null : attacker.m_20148_(), position);
        // The exact source object is looked up first, then an equal key from another source
        // object. Example: horse id 57 claims an arrow hit, and later in the same tick the owner,
        // id 12, presents a source with an equal key: pinned is 57, which is not 12, so duplicates
        // grows and false is returned. The same bearer claiming again gets true.
        Integer pinned = seen.identities.get(source);
        if (pinned == null) pinned = seen.recipients.get(key);
        if (pinned != null && pinned != bearer) { duplicates++; return false; }
        // Both maps are overwritten with this bearer, so after a successful claim both lookups
        // point to it.
        seen.identities.put(source, bearer);
        seen.recipients.put(key, bearer);
        return true;
    }

    /** 来源能否追溯到玩家：直接来源、宠物的主人或投射物的主人。 */
    public static boolean playerOrigin(DamageSource s) {
        Entity attacker = s.m_7639_();
        if (attacker instanceof Player || s.m_7640_() instanceof Player) return true;
        if (attacker instanceof OwnableEntity pet
            && pet.m_269323_() instanceof Player) return true;
        if (s.m_7640_() instanceof Projectile p && p.m_19749_() instanceof Player) return true;
        return false;
    }

    /**
     * 把 horse 受到的非玩家来源伤害转嫁给主人；返回主人是否实际受伤。
     */
    public static boolean redirect(PegasusEntity horse, DamageSource src, float damage) {
        ServerPlayer player = horse.owner();
        // Player-origin damage, a missing owner, an owner failing m_6084_, a fading or HEROIC_DASH
        // horse, and non-finite or non-positive damage all leave the hit on the horse.
        if (playerOrigin(src) || player == null || !player.m_6084_()) return false;
        if (horse.state().fading() || horse.state() == PegasusState.HEROIC_DASH) return false;
        if (!Float.isFinite(damage) || damage <= 0) return false;
        // 主人对该来源免疫时不转嫁
        if (projectileImmune(player, src) || liquidFireImmune(player, src)) return false;
        // Claiming comes after every filter, so rejected hits pin nothing; the horse's id is the
        // bearer, so a hit the owner already took this tick is refused.
        if (!claim(player, src, horse.m_19879_())) return false;
        if (RELAY.get() == player) return false; // 防止转嫁过程中重入
        RELAY.set(player);
        try {
            horse.syncPool(player);
            redirected++;
            // Same source and amount; playerAttack sees RELAY set to this player and lets the hit
            // through without a second claim.
            boolean changed = player.m_6469_(src, damage);
            horse.syncPool(player);
            // Only when the owner really took the hit does the horse get f_20916_ set to 10 and
            // status byte 2 broadcast for it.
            if (changed) { horse.f_20916_ = 10; horse.m_9236_().m_7605_(horse, (byte) 2); }
            return changed;
        } finally {
            // Cleared in finally so a failing forward cannot leave RELAY pinned to the player.
            RELAY.remove();
        }
    }

    /** 主人直接受伤时的判定：免疫则拒绝，转嫁中放行，否则按归属去重。 */
    public static boolean playerAttack(ServerPlayer player, DamageSource source) {
        // With no active horse, every hit is allowed and nothing is recorded.
        if (PegasusService.active(player) == null) return true;
        if (projectileImmune(player, source) || liquidFireImmune(player, source)) return false;
        // Outside a redirect the owner claims with its own id, so a hit the horse already took
        // this tick is refused here.
        return RELAY.get() == player || claim(player, source, player.m_19879_());
    }

    /** 同乘且飞行时免疫投射物伤害。 */
    public static boolean projectileImmune(ServerPlayer player, DamageSource source) {
        PegasusEntity horse = PegasusService.active(player);
        // The horse must have the player per m_20363_ and be flying, and the hit must carry the
        // tag or come from a Projectile.
        return horse != null && horse.m_20363_(player) && horse.state().flying()
            && (source.m_269533_(DamageTypeTags.f_268524_) || source.m_7640_() instanceof Projectile);
    }

    /** 同乘且 horse 在液面上时免疫该类伤害。 */
    public static boolean liquidFireImmune(ServerPlayer player, DamageSource source) {
        PegasusEntity horse = PegasusService.active(player);
        return horse != null && horse.m_20363_(player)
            && horse.onLiquidSurface() && source.m_269533_(DamageTypeTags.f_268745_);
    }

    /**
     * horse 在场时主人的最终防御：Omphalos 激活时伤害限制为 20%；
     * 同乘且有泰坦等级或奔跑保护时普通伤害减半。
     */
    public static float finalDefense(ServerPlayer player, DamageSource source, float amount) {
        PegasusEntity horse = PegasusService.active(player);
        // Non-finite or non-positive amounts and the two listed damage types pass through
        // unchanged.
        if (horse == null || !Float.isFinite(amount) || amount <= 0
            || source.m_276093_(DamageTypes.f_286979_)
            || source.m_276093_(DamageTypes.f_268724_))
            return amount;
        if (deferOmphalos(player)) {
            // Example: m_21233_ of 40 and a hit of 100 give min(20, 8) = 8 for limitToHealthFloor,
            // while a hit of 30 gives min(6, 8) = 6.
            float equalFloor = player.m_21233_() * 0.2F;
            return ExProtectionRules.limitToHealthFloor(player, Math.min(amount * 0.2F, equalFloor));
        }
        // Halving through reduceOrdinary with 0.5 needs the horse to have the player per m_20363_,
        // plus titan above 0 or runningProtection.
        return horse.m_20363_(player)
            && (horse.titan() > 0 || horse.runningProtection())
            ? TrueDamageSettlement.reduceOrdinary(player, source, amount, 0.5)
            : amount;
    }

    private PegasusBond() {}
}
