/*
 * Moves true-shot arrows on the server by sweeping each call's velocity segment itself, damaging
 * eligible entities along it nearest first. start() saves a versioned tag under KEY with the
 * arrow's base damage and zeroes the arrow's own. step() reads that tag, lists struck victims in
 * it so none is hit twice across calls, and sets Stopped to pause itself. While a target's hurt
 * call runs, a thread-local stack lets contact() hand out the exact hit point once.
 */
package dev.belnerix.combat;

import dev.belnerix.effects.ArrowVfxDataAccess;
import dev.belnerix.heracles.HeraclesAmmo;
import dev.belnerix.heracles.HeraclesImpact;
import dev.belnerix.heracles.HeraclesPiercing;
import dev.belnerix.heracles.HeraclesPiercingAccess;
import dev.belnerix.orionextras.MoonEyePassive;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ArtemisBallistics {
    public static final String KEY = "belnerix:ArtemisBallistics";
    private record Collision(Entity entity, Vec3 point, double distance) {}
    private ArtemisBallistics() {}
    public static void start(AbstractArrow arrow) {
        ArtemisArrowDamageSource damage = BowCombatEvents.createArrowSource(arrow, arrow.m_19749_());
        if (damage == null || !damage.isTrueShot()) return;
        CompoundTag data = arrow.getPersistentData().m_128469_(KEY);
        // A missing or different Version resets the tag, so Damage is taken from the base damage
        // before it is zeroed below.
        if (data.m_128451_("Version") != 1) { data = new CompoundTag(); data.m_128405_("Version", 1); data.m_128347_("Damage", arrow.m_36789_()); arrow.getPersistentData().m_128365_(KEY, data); }
        arrow.m_36781_(0.0);
    }
    /**
     * The client decides by moon style variant 3 or 4; the server decides by whether start wrote a
     * Version 1 tag.
     */
    public static boolean visual(AbstractArrow arrow) { if (arrow.m_9236_().f_46443_) { int variant = ((ArrowVfxDataAccess) arrow).belnerix$moonStyle(); return variant == 3 || variant == 4; } return arrow.getPersistentData().m_128469_(KEY).m_128451_("Version") == 1; }
    private static final ThreadLocal<ArrayDeque<Contact>> CONTACTS = ThreadLocal.withInitial(ArrayDeque::new);
    private static final class Contact {
        final AbstractArrow arrow; final Vec3 point; boolean reported;
        Contact(AbstractArrow arrow, Vec3 point) { this.arrow = arrow; this.point = point; }
    }
    /**
     * Gives the point only to the arrow on top of the stack, and only on its first request; later
     * requests during the same hurt get null.
     */
    public static Vec3 contact(AbstractArrow arrow) { Contact current = CONTACTS.get().peek(); if (current == null || current.arrow != arrow || current.reported) return null; current.reported = true; return current.point; }
    /**
     * A false result makes step mark the shot Stopped instead of sweeping through unloaded or
     * out-of-border blocks.
     */
    private static boolean clearLoadedSegment(ServerLevel level, Vec3 from, Vec3 to) {
        return !Boolean.TRUE.equals(BlockGetter.m_151361_(from, to, level, (reader, pos) -> reader.m_46805_(pos) && reader.m_6857_().m_61937_(pos) ? null : Boolean.TRUE, reader -> Boolean.FALSE)); // The traversal stops with TRUE at the first unloaded or out-of-border block.
    }
    /**
     * Hits are keyed by the UUID of HeraclesPiercing.victim, so entities mapping to the same
     * victim count as one.
     */
    private static UUID identity(Entity entity) { return HeraclesPiercing.victim(entity).m_20148_(); }
    /**
     * A player is only eligible when the shooter is not a player or is allowed to harm that
     * player.
     */
    private static boolean eligible(AbstractArrow arrow, Entity entity, Set<UUID> seen) { return !seen.contains(identity(entity)) && ((ArtemisBallisticAccess) arrow).belnerix$canHit(entity) && (!(entity instanceof Player player) || !(arrow.m_19749_() instanceof Player owner) || owner.m_7099_(player)); }
    /**
     * Returns true only when this call discarded the arrow or bounced it back, and false
     * otherwise.
     */
    public static boolean step(AbstractArrow arrow) {
        if (!(arrow.m_9236_() instanceof ServerLevel level) || !visual(arrow)) return false;
        arrow.m_36781_(0.0); CompoundTag data = arrow.getPersistentData().m_128469_(KEY);
        // Landing in the ground clears Stopped, so a later flight is swept again.
        if (arrow.m_213877_()) return false; if (((ArrowVfxDataAccess) arrow).imaginationkiller$isInGround()) { data.m_128473_("Stopped"); return false; }
        if (data.m_128471_("Stopped")) return false;
        ArtemisArrowDamageSource damage = BowCombatEvents.createArrowSource(arrow, arrow.m_19749_());
        if (damage == null || !damage.isTrueShot()) { data.m_128379_("Stopped", true); return false; }
        // A near-zero velocity returns without setting Stopped; a non-finite end point or a
        // segment touching unloaded blocks stops the shot.
        Vec3 from = arrow.m_20182_(), velocity = arrow.m_20184_(), end = from.m_82549_(velocity); if (velocity.m_82556_() < 1.0E-12) return false; if (!Double.isFinite(end.f_82479_ + end.f_82480_ + end.f_82481_) || !clearLoadedSegment(level, from, end)) { data.m_128379_("Stopped", true); return false; }
        BlockHitResult block = MoonEyePassive.clip(arrow, level, new ClipContext(from, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, arrow)); Vec3 limit = block.m_6662_() == HitResult.Type.MISS ? end : block.m_82450_();
        ListTag entries = data.m_128437_("Contacts", 11); Set<UUID> seen = new HashSet<>(); for (int index = 0; index < entries.size(); index++) seen.add(NbtUtils.m_129233_(entries.get(index)));
        // Candidates come from the swept box grown by 1. Each candidate's box is grown by 0.3, and
        // an arrow already inside a box hits at from.
        List<Collision> collisions = new ArrayList<>(); for (Entity entity : level.m_6249_(arrow, arrow.m_20191_().m_82369_(velocity).m_82400_(1.0), candidate -> eligible(arrow, candidate, seen))) { AABB box = entity.m_20191_().m_82400_(0.30000001192092896); Optional<Vec3> hit = box.m_82390_(from) ? Optional.of(from) : box.m_82371_(from, limit); if (hit.isPresent()) collisions.add(new Collision(entity, hit.get(), from.m_82557_(hit.get()))); }
        collisions.sort(Comparator.comparingDouble(Collision::distance));
        // Without infinite piercing, pierce level 0 allows 1 victim and level 2 allows 3, counting
        // victims recorded by earlier calls.
        boolean infinite = HeraclesAmmo.piercing(arrow); int capacity = infinite ? 4096 : Math.max(1, arrow.m_36796_() + 1);
        for (Collision collision : collisions) {
            Entity entity = collision.entity(); UUID key = identity(entity); if (seen.contains(key)) continue;
            if (seen.size() >= capacity) { arrow.m_146870_(); return true; }
            if (!((HeraclesPiercingAccess) arrow).heracles$contact(entity)) continue;
            // The victim is recorded before damage, so a rejected hurt still won't be retried on
            // it.
            seen.add(key); entries.add(NbtUtils.m_129226_(key)); data.m_128365_("Contacts", entries);
            MoonEyePassive.traveled(arrow, from, collision.point());
            // Damage scales with speed and rounds up: speed 3.0 times Damage 2.0 gives 6, and
            // speed 2.9 gives 5.8, which rounds to 6.
            float damageValue = Mth.m_14165_(Mth.m_14008_(velocity.m_82553_() * Math.max(0.0, data.m_128459_("Damage")), 0.0, Integer.MAX_VALUE));
            damageValue = MoonEyePassive.damage(arrow, damageValue);
            // Fire ticks are saved so a rejected hit can put them back; endermen are never ignited
            // here.
            int fuse = entity.m_20094_(); boolean enderman = entity.m_6095_() == EntityType.f_20566_;
            if (arrow.m_6060_() && !enderman) entity.m_20254_(5); float before = entity instanceof LivingEntity living ? living.m_21223_() + living.m_6103_() : 0.0F;
            if (arrow.m_19749_() instanceof LivingEntity owner) owner.m_21335_(entity);
            // The contact is pushed before hurt so code running inside it can read the point
            // through contact(); finally pops it and drops the stack once it is empty.
            Contact contact = new Contact(arrow, collision.point()); CONTACTS.get().push(contact); HeraclesImpact.begin(arrow, entity); boolean hurt;
            // After a successful hit on a living non-enderman, a non-piercing arrow raises the
            // target's arrow count. Knockback pushes horizontally by level times 0.6 times one
            // minus resistance (level 2 with no resistance gives 1.2), plus 0.1 upward. The
            // enchantment and postHurt hooks then run.
            try { hurt = entity.m_6469_(damage, HeraclesImpact.firstImpact(arrow, damageValue)); HeraclesImpact.directFinished(arrow, entity); if (hurt && !enderman && entity instanceof LivingEntity living) { if (arrow.m_36796_() <= 0) living.m_21317_(living.m_21234_() + 1); if (arrow.m_150123_() > 0) { double knock = Math.max(0.0, 1.0 - living.m_21133_(Attributes.f_22278_)); Vec3 horizontal = velocity.m_82542_(1.0, 0.0, 1.0); Vec3 direction = horizontal.m_82541_(); if (knock > 0.0) { Vec3 impulse = direction.m_82490_(arrow.m_150123_() * 0.6 * knock); if (impulse.m_82556_() > 0.0) living.m_5997_(impulse.f_82479_, 0.1, impulse.f_82481_); } } if (arrow.m_19749_() instanceof LivingEntity owner) { EnchantmentHelper.m_44823_(living, owner); EnchantmentHelper.m_44896_(owner, living); } ((ArtemisBallisticAccess) arrow).belnerix$postHurt(living); HeraclesImpact.accepted(arrow, living); } } finally { HeraclesImpact.end(arrow); CONTACTS.get().pop(); if (CONTACTS.get().isEmpty()) CONTACTS.remove(); }
            // The impact callback learns whether health plus absorption fell below the value taken
            // before the hit.
            if (entity instanceof LivingEntity living) MoonEyePassive.impact(arrow, living, living.m_21223_() + living.m_6103_() < before);
            if (hurt) {
                // An enderman that took the hit lets the arrow fly on with no sound and no
                // discard.
                if (enderman) continue;
                // The pitch is 1.2 divided by a value from 0.9 to 1.1, so about 1.09 to 1.33.
                arrow.m_5496_(((ArtemisBallisticAccess) arrow).belnerix$hitSound(), 1.0F, 1.2F / (level.f_46441_.m_188501_() * 0.2F + 0.9F));
                if (!infinite && arrow.m_36796_() <= 0) { arrow.m_146884_(collision.point()); arrow.m_146870_(); return true; }
            } else { entity.m_7311_(fuse); if (!infinite) { arrow.m_20256_(velocity.m_82490_(-0.1)); arrow.m_146922_(arrow.m_146908_() + 180.0F); arrow.f_19859_ += 180.0F; return true; } }
        }
        // A block hit ends the sweep with Stopped set, which holds until the arrow is found in the
        // ground.
        if (block.m_6662_() != HitResult.Type.MISS) data.m_128379_("Stopped", true); return false;
    }
}
