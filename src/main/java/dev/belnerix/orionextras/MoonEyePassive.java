/*
 * Wall-pass and hound logic for Moon Chasing Eye arrows, run mostly on the server. When a
 * supported arrow is issued, added() writes a launch snapshot and, in moon mode with the cooldown
 * free, a wall pass holding owner and dimension. authorized() checks that pass and gates clip(),
 * inside(), boundary(), traveled() and damage(). The shared per-player cooldown is only reserved
 * when something happens: by clip() at the first real wall, or by impact() when the hounds fire.
 * traveled() sets CrossedWall, which damage() turns into a 1.5x multiplier.
 */
package dev.belnerix.orionextras;

import dev.belnerix.ModItems;
import dev.belnerix.twins.TwinsRelicDamage;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.SpectralArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Moon Chasing Eye passive: lets authorized arrows pass through walls, boosts
 * their damage once they have crossed one, and can set the eye hounds on a
 * hostile mob that an arrow hits.
 */
public final class MoonEyePassive {
    /**
     * Persistent-data key of the wall pass compound: Owner and Dimension at grant time, then the
     * Claimed and CrossedWall flags added during flight.
     */
    public static final String PASS = "belnerix:moon_wall_pass";
    /**
     * Persistent-data key of the launch snapshot read by impact(). It is written for every armed
     * shot, whether or not a pass is granted.
     */
    public static final String SNAPSHOT = "belnerix:eye_launch";

    /**
     * Returns the eye stack whose mode counts, checking the main hand, then the offhand, then the
     * main inventory. Returns the empty stack when no eye is found.
     */
    public static ItemStack active(Player player) {
        if (player.m_21205_().m_150930_(ModItems.MOON_CHASING_EYE.get()))
            return player.m_21205_();
        if (player.m_21206_().m_150930_(ModItems.MOON_CHASING_EYE.get()))
            return player.m_21206_();
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(ModItems.MOON_CHASING_EYE.get())) return stack;
        }
        return ItemStack.f_41583_;
    }

    /**
     * Scans the main inventory list and then the offhand; the held main-hand stack sits in one of
     * that list's hotbar slots, so it is covered too.
     */
    public static boolean holds(Player player) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(ModItems.MOON_CHASING_EYE.get())) return true;
        }
        return player.m_21206_().m_150930_(ModItems.MOON_CHASING_EYE.get());
    }

    /**
     * Uses exact class equality, so subclasses of plain or spectral arrows are not supported.
     * Beyond those two classes, only the named obsidian arrow class matches.
     */
    public static boolean supported(Projectile projectile) {
        if (projectile.getClass() == Arrow.class
                || projectile.getClass() == SpectralArrow.class) return true;
        // Apotheosis obsidian arrows are matched by class name.
        return projectile instanceof AbstractArrow && projectile.getClass().getName()
                .equals("dev.shadowsoffire.apotheosis.village.fletching.arrows.ObsidianArrowEntity");
    }

    /**
     * Records the launch snapshot for a freshly issued shot and, in moon mode
     * with the cooldown free, grants the arrow its wall pass.
     */
    public static void added(Projectile projectile) {
        if (projectile.m_9236_().f_46443_ || !supported(projectile)) return;
        // The issued flag is cleared before the remaining checks, so a shot is examined at most
        // once, even when it then fails to arm.
        if (!((LaunchOriginAccess) projectile).moon$issued()) return;
        ((LaunchOriginAccess) projectile).moon$issued(false);
        // A squared speed under 1.0E-8 is a speed below 1.0E-4 blocks per tick.
        if (!(projectile.m_19749_() instanceof ServerPlayer player) || !player.m_6084_()
                || player.m_5833_() || !holds(player)
                // A shot without velocity does not arm.
                || projectile.m_20184_().m_82556_() < 1.0E-8) return;

        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Owner", player.m_20148_());
        // Flags and compounds are copied from other features' persistent data. A missing flag
        // reads false, and a missing compound is stored as an empty copy.
        tag.m_128379_("Airborne", projectile.getPersistentData().m_128471_(
                "belnerix:hermes_shot_airborne"));
        // Hound mode is fixed at launch from the player's active eye, so toggling the eye
        // mid-flight does not change this arrow.
        tag.m_128379_("Hounds", MoonRelicItem.hounds(active(player)));
        tag.m_128359_("Source", "original_projectile");
        if (projectile instanceof AbstractArrow arrow) {
            tag.m_128347_("BaseDamage", arrow.m_36789_());
            tag.m_128379_("VanillaCritical", arrow.m_36792_());
        }
        tag.m_128365_("WeaponOrigin", projectile.getPersistentData()
                .m_128469_("belnerix:orion_weapon_origin").m_6426_());
        tag.m_128365_("Artemis", projectile.getPersistentData()
                .m_128469_("belnerix:ArtemisShot").m_6426_());
        // The time comes from the overworld clock, so shots from every dimension share one
        // timeline.
        tag.m_128356_("Launched", player.f_8924_.m_129783_().m_46467_());
        projectile.getPersistentData().m_128365_(SNAPSHOT, tag);
        // Hound-mode shots never receive a pass, and a pass is offered only while the cooldown
        // reads zero. Nothing is reserved here; clip() reserves the cooldown when a wall is
        // actually met.
        if (tag.m_128471_("Hounds") || MoonEyeCooldowns.get(player.f_8924_)
                .remaining(player.f_8924_, player.m_20148_()) > 0L) return;

        CompoundTag data = new CompoundTag();
        data.m_128362_("Owner", player.m_20148_());
        // Stores the dimension id as a string so authorized() can refuse the pass once the arrow
        // is in another dimension.
        data.m_128359_("Dimension", projectile.m_9236_().m_46472_().m_135782_().toString());
        projectile.getPersistentData().m_128365_(PASS, data);
        ((MoonArrowAccess) projectile).moon$authorized(true);
    }

    /**
     * The client only sees the synced flag and trusts it. The server also requires a pass with an
     * Owner, a recorded dimension equal to the current one, and, while the arrow still has an
     * owner, a matching UUID.
     */
    public static boolean authorized(AbstractArrow arrow) {
        if (!supported(arrow) || !((MoonArrowAccess) arrow).moon$authorized()) return false;
        if (arrow.m_9236_().f_46443_) return true;
        CompoundTag data = arrow.getPersistentData().m_128469_(PASS);
        return data.m_128403_("Owner") && data.m_128461_("Dimension").equals(
                arrow.m_9236_().m_46472_().m_135782_().toString())
                && (arrow.m_19749_() == null || arrow.m_19749_().m_20148_().equals(data.m_128342_("Owner")));
    }

    /**
     * Only the five listed blocks stop an authorized arrow; every other block is passable.
     */
    public static boolean special(BlockState state) {
        return state.m_60713_(Blocks.f_50752_) || state.m_60713_(Blocks.f_50375_)
                || state.m_60713_(Blocks.f_50142_) || state.m_60713_(Blocks.f_50257_)
                || state.m_60713_(Blocks.f_50446_);
    }

    /**
     * Walks the cells between the current position and position plus velocity. The arrow is
     * discarded if any cell lies outside the world border or in an unloaded chunk, rather than
     * passing through it.
     */
    public static void boundary(AbstractArrow arrow) {
        if (arrow.m_9236_().f_46443_ || !authorized(arrow)) return;
        Vec3 from = arrow.m_20182_(), to = from.m_82549_(arrow.m_20184_());
        // The traversal stops at the first non-null hitter result; null means keep walking, and
        // the miss factory yields FALSE, so invalid is never null.
        Boolean invalid = BlockGetter.m_151361_(from, to, arrow, (probe, pos) ->
                !probe.m_9236_().m_6857_().m_61937_(pos)
                        || !probe.m_9236_().m_46805_(pos) ? Boolean.TRUE : null, probe -> Boolean.FALSE);
        if (invalid) arrow.m_146870_();
    }

    public static BlockHitResult clip(AbstractArrow arrow, Level level, ClipContext context) {
        if (!authorized(arrow)) return level.m_45547_(context);
        // On the server, the first real wall decides whether the pass is claimed. Once the pass is
        // claimed, and always on the client, the arrow goes straight to the custom traversal
        // below.
        if (!level.f_46443_ && !arrow.getPersistentData().m_128469_(PASS)
                .m_128471_("Claimed")) {
            BlockHitResult result = level.m_45547_(context);
            if (result.m_6662_() != HitResult.Type.MISS
                    && !special(level.m_8055_(result.m_82425_()))) {
                // Squared distances are compared throughout, which keeps the same ordering without
                // square roots.
                double blockDistance = context.m_45702_().m_82557_(result.m_82450_());
                boolean beforeWall = false;
                // Candidates are pickable entities other than the owner inside the path box grown
                // by 1.0. Each candidate's box is grown by 0.3, and a start point already inside
                // the box counts as a hit at distance zero.
                for (Entity entity : level.m_6249_(arrow, new AABB(context.m_45702_(),
                        context.m_45693_()).m_82400_(1.0), candidate ->
                        candidate.m_6087_() && candidate != arrow.m_19749_())) {
                    AABB box = entity.m_20191_().m_82400_(0.3);
                    Optional<Vec3> hit = box.m_82390_(context.m_45702_()) ? Optional.of(context.m_45702_())
                            : box.m_82371_(context.m_45702_(), context.m_45693_());
                    // An entity in front of the wall is hit first; the pass stays unclaimed.
                    if (hit.isPresent() && context.m_45702_().m_82557_(hit.get()) < blockDistance) {
                        beforeWall = true;
                        break;
                    }
                }

                if (!beforeWall) {
                    Entity owner = arrow.m_19749_();
                    // Claiming requires a server-player owner and a successful reservation. If the
                    // cooldown is busy, the vanilla hit is returned and the arrow loses
                    // authorization for the rest of its flight.
                    if (!(owner instanceof ServerPlayer player) || !MoonEyeCooldowns.get(player.f_8924_)
                            .reserve(player.f_8924_, player.m_20148_())) {
                        // Without a free cooldown the arrow loses its pass and stops at the wall.
                        ((MoonArrowAccess) arrow).moon$authorized(false);
                        return result;
                    }
                    // Claimed makes every later wall free: one reservation covers the whole
                    // flight.
                    arrow.getPersistentData().m_128469_(PASS).m_128379_("Claimed", true);
                    MoonEyeCooldowns.display(player);
                }
            }
        }

        // Only special blocks (and unloaded chunks) stop an authorized arrow.
        return BlockGetter.m_151361_(context.m_45702_(), context.m_45693_(), context,
                (ctx, pos) -> {
                    // An unloaded cell yields a hit at the segment start, facing the axis nearest
                    // the travel vector, so the arrow halts where it is.
                    if (!level.m_46805_(pos))
                        return new BlockHitResult(ctx.m_45702_(), Direction.m_122366_(
                                ctx.m_45693_().m_82546_(ctx.m_45702_()).f_82479_,
                                ctx.m_45693_().m_82546_(ctx.m_45702_()).f_82480_,
                                ctx.m_45693_().m_82546_(ctx.m_45702_()).f_82481_), pos, false);
                    BlockState state = level.m_8055_(pos);
                    if (!special(state)) return null;
                    VoxelShape shape = context.m_45694_(state, level, pos);
                    // A special block with an empty shape for this context is treated as a full
                    // cube, so it still stops the arrow.
                    if (shape.m_83281_()) shape = Shapes.m_83144_();
                    // A null result means the segment misses the shape inside this cell, and the
                    // walk continues.
                    return level.m_45558_(ctx.m_45702_(), ctx.m_45693_(),
                            pos, shape, state);
                }, ctx -> BlockHitResult.m_82426_(ctx.m_45693_(), Direction.m_122366_(
                        ctx.m_45702_().m_82546_(ctx.m_45693_()).f_82479_, ctx.m_45702_().m_82546_(ctx.m_45693_()).f_82480_,
                        ctx.m_45702_().m_82546_(ctx.m_45693_()).f_82481_), BlockPos.m_274446_(ctx.m_45693_())));
    }

    /**
     * Gives the collision shape used for this arrow's block checks: authorized arrows see every
     * non-special block as empty.
     */
    public static VoxelShape inside(AbstractArrow arrow, BlockState state, BlockGetter getter,
            BlockPos pos) {
        if (authorized(arrow) && !special(state)) return Shapes.m_83040_();
        return state.m_60812_(getter, pos);
    }

    /**
     * Marks the pass once the arrow's path between two positions crosses the
     * collision shape of a non-special block.
     */
    public static void traveled(AbstractArrow arrow, Vec3 from, Vec3 to) {
        // Steps shorter than 1.0E-5 blocks (squared 1.0E-10) are ignored.
        if (arrow.m_9236_().f_46443_ || !authorized(arrow) || from.m_82557_(to) < 1.0E-10)
            return;
        CompoundTag tag = arrow.getPersistentData().m_128469_(PASS);
        if (tag.m_128471_("CrossedWall")) return;
        Boolean waypoint = BlockGetter.m_151361_(from, to, arrow, (probe, pos) -> {
            // An unloaded cell ends the search without marking.
            if (!probe.m_9236_().m_46805_(pos)) return Boolean.FALSE;
            BlockState state = probe.m_9236_().m_8055_(pos);
            if (special(state)) return null;
            // A cell counts only if the segment intersects its collision shape, so crossing the
            // empty part of a partial block's cell does not mark a wall.
            return state.m_60812_(probe.m_9236_(), pos).m_83220_(from, to, pos) != null
                    ? Boolean.TRUE : null;
        }, probe -> Boolean.FALSE);
        if (waypoint) tag.m_128379_("CrossedWall", true);
    }

    public static void impact(AbstractArrow arrow, LivingEntity target, boolean accepted) {
        if (arrow.m_9236_().f_46443_ || !accepted || !supported(arrow)) return;
        CompoundTag launch = arrow.getPersistentData().m_128469_(SNAPSHOT);
        // The snapshot's owner must still match the arrow's current owner, and the Hounds value
        // comes from launch time, not from the eye's current mode.
        if (!launch.m_128471_("Hounds") || launch.m_128471_("Triggered")
                || !launch.m_128403_("Owner") || !(arrow.m_19749_() instanceof ServerPlayer player)
                || !player.m_20148_().equals(launch.m_128342_("Owner"))) return;
        // Only a hostile mob hit while the cooldown is free sets the hounds loose.
        if (!(target instanceof Mob mob) || !TwinsRelicDamage.hostile(player, mob)
                || MoonEyeCooldowns.get(player.f_8924_)
                .remaining(player.f_8924_, player.m_20148_()) > 0L) return;
        // "Triggered" keeps the hounds from firing more than once per arrow.
        if (EyeHounds.fire(player, target, launch.m_128471_("Airborne"))) {
            launch.m_128379_("Triggered", true);
            // The cooldown is reserved only after fire() succeeds; a failed fire leaves both the
            // Triggered flag and the cooldown untouched, so a later hit by the same arrow can
            // retry.
            MoonEyeCooldowns.get(player.f_8924_).reserve(player.f_8924_,
                    player.m_20148_());
            MoonEyeCooldowns.display(player);
        }
    }

    /**
     * The multiplier applies on the server only. For example, a base of 6.0 becomes 9.0 after the
     * arrow has crossed a wall; the client always gets the ordinary value.
     */
    public static float damage(AbstractArrow arrow, float ordinary) {
        return !arrow.m_9236_().f_46443_ && authorized(arrow)
                && arrow.getPersistentData().m_128469_(PASS).m_128471_("CrossedWall")
                ? ordinary * 1.5F : ordinary;
    }

    private MoonEyePassive() {}
}
