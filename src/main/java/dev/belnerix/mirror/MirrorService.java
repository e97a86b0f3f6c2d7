/*
 * Runs the server side of the mirror item: a sneaking use flips the stack between self and enemy
 * mode, a normal use first captures a snapshot of a target into a per-player pending tag, and a
 * later use releases that snapshot as a MirrorShade at a checked position. Four static UUID-keyed
 * maps hold pending snapshots, each owner's active shade, the shade copied from each original, and
 * each player's last-use tick. Release re-checks everything the capture checked, because game
 * state can change between the two calls. Event handlers prune the maps every tick, clear them on
 * logout, dimension change, death and server stop, and route entity clicks, attacks, damage and
 * mob targeting through the same rules.
 */
package dev.belnerix.mirror;

import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;
import dev.belnerix.bosscore.BossCore;
import dev.belnerix.bosscore.BossRegistry;
import dev.belnerix.combat.StatusImmunity;
import dev.belnerix.stymphalus.StymphalianBird;
import dev.belnerix.titan.TitanForgeLevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Central server-authoritative legality, payload ownership and lifecycle policy. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class MirrorService {
    /**
     * Snapshots captured but not yet released, one per player UUID; a new capture replaces the old
     * one, and the entry is dropped once it is invalid or 600 ticks old.
     */
    private static final Map<UUID, CompoundTag> PENDING = new HashMap<>();
    /**
     * The released shade per owner UUID; release refuses while a shade here has m_213877_ false,
     * so each owner has at most one such shade.
     */
    private static final Map<UUID, MirrorShade> ACTIVE = new HashMap<>();
    /**
     * Keyed by the copied original's UUID, not the owner, so an original can back only one
     * enemy-mode shade across all players; self shades never enter this map.
     */
    private static final Map<UUID, MirrorShade> ENEMIES = new HashMap<>();
    /**
     * Tick of each player's last accepted use; use drops a second call in the same tick, which
     * covers both interact handlers firing for one click.
     */
    private static final Map<UUID, Long> LAST_USE = new HashMap<>();
    /**
     * Entity types carrying this tag are refused by copyable, whatever else they pass.
     */
    private static final TagKey<EntityType<?>> FORBIDDEN = TagKey.m_203882_(
            Registries.f_256939_, new ResourceLocation("belnerix", "mirror_uncopyable"));
    private MirrorService() {}
    /**
     * Tick clock behind every age, cooldown and deadline comparison in this class.
     */
    public static long now(ServerPlayer player) { return player.f_8924_.m_129783_().m_46467_(); }
    public static boolean statusImmune(LivingEntity entity) { return StatusImmunity.all(entity); }
    /**
     * Maps a multipart PartEntity to its living parent, so clicking or aiming at a part copies the
     * whole body; anything else that is not living gives null.
     */
    private static LivingEntity living(Entity entity) {
        if (entity instanceof LivingEntity living) return living;
        if (entity instanceof PartEntity<?> part && part.getParent() instanceof LivingEntity parent) return parent;
        return null;
    }
    /**
     * Messages use the key prefix message.belnerix.mirror., so a key such as invalid resolves to
     * message.belnerix.mirror.invalid.
     */
    private static void tell(ServerPlayer player, String key, Object... args) {
        player.m_5661_(Component.m_237110_(
                "message.belnerix.mirror." + key, args), true);
    }
    /**
     * Each check is run in both directions, source against target and target against source, so
     * one side alone cannot allow the fight.
     */
    public static boolean pvp(ServerPlayer source, Player target) {
        return source != target && source.f_8924_.m_129799_() && source.m_7099_(target)
                && target.m_7099_(source) && !target.m_7500_() && !target.m_5833_();
    }
    /**
     * Legality gate for copying, shared by capture, aiming and snapshot validation; null passes
     * through as false, which lets valid hand it a missing original. Shades, FakePlayers, armor
     * stands, tagged types and other-level entities are refused, players only when pvp allows it,
     * and m_21233_ must be finite and above zero, the same value release later compares with the
     * snapshot's max_health attribute.
     */
    public static boolean copyable(ServerPlayer player, LivingEntity target) {
        return target != null && target != player && !(target instanceof MirrorShade) && !(target instanceof FakePlayer)
                && target.isAddedToWorld() && target.m_6084_() && !target.m_213877_()
                && target.m_9236_() == player.m_9236_() && !target.m_5833_() && target.m_6097_()
                && !target.m_6095_().m_204039_(FORBIDDEN)
                && !(target instanceof ArmorStand) && (!(target instanceof Player enemy) || pvp(player, enemy))
                && MirrorSnapshot.finite(target.m_21233_()) && target.m_21233_() > 0F;
    }
    /**
     * Resolves the stored Original UUID only when the tag's Dimension string matches the player's
     * current dimension id; a missing key, another dimension, or a non-living match all give null.
     */
    public static LivingEntity original(ServerPlayer player, CompoundTag tag) {
        if (!tag.m_128403_("Original") || !player.m_9236_().m_46472_().m_135782_().toString()
                .equals(tag.m_128461_("Dimension"))) return null;
        Entity entity = player.m_284548_().m_8791_(tag.m_128342_("Original"));
        return entity instanceof LivingEntity living ? living : null;
    }
    /**
     * A snapshot stays usable only while its owner is in the recorded dimension; self snapshots
     * need nothing more, while enemy snapshots also need the original still copyable and within
     * 900 of the player.
     */
    public static boolean valid(ServerPlayer player, CompoundTag tag) {
        if (player == null || !player.m_6084_() || player.m_213877_() || !player.m_9236_().m_46472_().m_135782_()
                .toString().equals(tag.m_128461_("Dimension"))) return false;
        if (tag.m_128471_("Self")) return true;
        LivingEntity original = original(player, tag);
        return copyable(player, original) && player.m_20280_(original) <= 900D;
    }
    /**
     * Shade-level check: the owner must be online in the shade's level, its snapshot valid, the
     * shade within 900 of the owner, and the current tick below the deadline that release sets to
     * capture-free now plus 600.
     */
    public static boolean valid(MirrorShade shade) {
        ServerPlayer owner = shade.owner();
        return shade.m_6084_() && owner != null && owner.m_9236_() == shade.m_9236_() && valid(owner, shade.snapshot())
                && owner.m_20280_(shade) <= 900D && now(owner) < shade.deadline();
    }
    /**
     * An entry whose m_213877_ is true counts as no shade here; the map itself is only pruned by
     * tick, clear or removed.
     */
    public static MirrorShade active(ServerPlayer player) {
        MirrorShade shade = ACTIVE.get(player.m_20148_());
        return shade != null && !shade.m_213877_() ? shade : null;
    }
    /**
     * Entry without an item stack; the f_41583_ stack supplies the Titan level and, when m_41619_
     * reports it, skips identity stamping.
     */
    public static boolean capture(ServerPlayer player, LivingEntity target, boolean self) {
        return capture(player, target, self, ItemStack.f_41583_);
    }

    /**
     * Enemy mode must pass copyable, the 900 limit and the m_142582_ check before anything is
     * stored; self mode skips all three. An IllegalArgumentException from MirrorSnapshot.capture
     * ends as the same invalid message, leaving PENDING untouched.
     */
    private static boolean capture(ServerPlayer player, LivingEntity target, boolean self, ItemStack stack) {
        if ((!self && (!copyable(player, target) || player.m_20280_(target) > 900D
                || !player.m_142582_(target)))) {
            tell(player, "invalid");
            return false;
        }
        try {
            CompoundTag snapshot = MirrorSnapshot.capture(player, self ? player : target, self,
                    TitanForgeLevel.level(stack));
            // The stack gets a random TitanMirrorIdentity once, and the snapshot copies it as
            // MirrorIdentity, so use later drops the pending snapshot if a different mirror stack
            // tries to release it.
            if (!stack.m_41619_()) {
                CompoundTag tag = stack.m_41784_();
                if (!tag.m_128403_("TitanMirrorIdentity")) tag.m_128362_("TitanMirrorIdentity", UUID.randomUUID());
                snapshot.m_128362_("MirrorIdentity", tag.m_128342_("TitanMirrorIdentity"));
            }
            PENDING.put(player.m_20148_(), snapshot);
            tell(player, "captured");
            player.m_9236_().m_5594_(null, player.m_20183_(), MirrorModule.CAPTURE.get(), SoundSource.PLAYERS,
                    0.7F, 1F);
            return true;
        } catch (IllegalArgumentException ignored) {
            tell(player, "invalid");
        }
        return false;
    }
    /**
     * Casts 30 blocks along the view; a block hit shortens the end point, so nothing behind a wall
     * can be picked. The entity search covers the eye-to-end box grown by 1, accepts only copyable
     * living entities or their parts, and caps the search at the eye-to-end distance.
     */
    private static LivingEntity aimed(ServerPlayer player) {
        Vec3 eye = player.m_146892_(), end = eye.m_82549_(player.m_20154_().m_82490_(30D));
        BlockHitResult block = player.m_9236_().m_45547_(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (block.m_6662_() != HitResult.Type.MISS) end = block.m_82450_();
        EntityHitResult hit = ProjectileUtil.m_37287_(player, eye, end,
                new AABB(eye, end).m_82400_(1D), entity -> copyable(player, living(entity)), eye.m_82557_(end));
        return hit == null ? null : living(hit.m_82443_());
    }
    /**
     * Steps run in a fixed order: ability permission, same-tick check, mode toggle, cooldown,
     * active shade, pending-snapshot check, then capture or release, so one call does at most one
     * of these actions.
     */
    public static void use(ServerPlayer player, ItemStack stack, BlockHitResult block, LivingEntity clicked) {
        if (!ArtifactAbilityRegistry.allowed(player, stack, "mirror.manifest")) return;
        long time = now(player);
        if (LAST_USE.getOrDefault(player.m_20148_(), -1L) == time) return; // ignore a second use in the same tick
        // Recorded before the mode toggle, so a toggle also uses up the tick.
        LAST_USE.put(player.m_20148_(), time);
        // A snapshot from the old mode no longer fits the new one, so toggling discards it.
        if (player.m_6144_()) {
            stack.m_41784_().m_128379_("Self", !stack.m_41784_().m_128471_("Self"));
            PENDING.remove(player.m_20148_());
            tell(player, stack.m_41783_().m_128471_("Self") ? "mode_self" : "mode_enemy");
            return;
        }
        if (MirrorCooldowns.get(player.f_8924_).remaining(player) > 0L) {
            // Ceiling division of ticks into seconds: 21 remaining gives (21+19)/20 = 2, 20 gives
            // 1, 1 gives 1.
            tell(player, "cooldown", (MirrorCooldowns.get(player.f_8924_).remaining(player) + 19L) / 20L);
            return;
        }
        if (active(player) != null) { tell(player, "active"); return; }
        CompoundTag pending = PENDING.get(player.m_20148_());
        // A pending snapshot is dropped if it no longer passes valid, if 600 or more ticks have
        // passed since Captured (captured at 1000, dead from 1600), or if it carries an identity
        // that this stack lacks or does not match. A snapshot without MirrorIdentity skips the
        // identity test.
        if (pending != null && (!valid(player, pending) || time - pending.m_128454_("Captured") >= 600L
                || (pending.m_128403_("MirrorIdentity")
                && (!stack.m_41784_().m_128403_("TitanMirrorIdentity")
                || !pending.m_128342_("MirrorIdentity")
                .equals(stack.m_41783_().m_128342_("TitanMirrorIdentity")))))) {
            PENDING.remove(player.m_20148_());
            pending = null;
        }
        // With nothing pending this use captures: the player in self mode, otherwise the clicked
        // entity, otherwise whatever aimed finds; the next use then releases.
        if (pending == null) {
            capture(player, stack.m_41784_().m_128471_("Self") ? player
                            : clicked != null ? clicked : aimed(player),
                    stack.m_41783_().m_128471_("Self"), stack);
            return;
        }
        // The pending entry is removed only after a successful release, so a bad placement can be
        // retried until the snapshot expires.
        Vec3 point = placement(player, pending, block);
        if (point == null || !release(player, pending, point)) tell(player, "placement");
        else PENDING.remove(player.m_20148_());
    }

    /**
     * p is the bottom centre of a Width by Height box, with Width in (0, 32] and Height in (0,
     * 64]. For width 0.6 and height 1.8 at (10, 64, 10), the box spans x and z 9.7 to 10.3 and y
     * 64 to 65.8. The sight ray targets p raised by min(1, height/2), here 0.9, so a block between
     * eye and body rejects the spot. Enemy snapshots also need the original within 900 of p. The
     * box must then pass the m_6857_ bound, the m_45772_ space check and overlap no matching
     * entity.
     */
    public static boolean legalPosition(ServerPlayer player, CompoundTag s, Vec3 p) {
        float width = s.m_128457_("Width"), height = s.m_128457_("Height");
        if (!Double.isFinite(p.f_82479_) || !Double.isFinite(p.f_82480_) || !Double.isFinite(p.f_82481_)
                || width <= 0 || height <= 0 || width > 32F || height > 64F
                || player.m_20238_(p) > 900D || !player.m_284548_().m_46805_(BlockPos.m_274446_(p))
                || p.f_82480_ < player.m_9236_().m_141937_()
                || p.f_82480_ + height >= player.m_9236_().m_151558_()) return false;
        if (!s.m_128471_("Self")) {
            LivingEntity original = original(player, s);
            if (original == null || original.m_20238_(p) > 900D) return false;
        }
        AABB box = new AABB(p.f_82479_ - width * 0.5D, p.f_82480_, p.f_82481_ - width * 0.5D,
                p.f_82479_ + width * 0.5D, p.f_82480_ + height, p.f_82481_ + width * 0.5D);
        Vec3 eye = player.m_146892_();
        if (player.m_9236_().m_45547_(new ClipContext(eye, p.m_82520_(0D, Math.min(1D, height * 0.5D), 0D),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_6662_() != HitResult.Type.MISS)
            return false;
        return player.m_9236_().m_6857_().m_61935_(box)
                && player.m_9236_().m_45772_(box)
                && player.m_9236_().m_6249_((Entity) null, box, entity -> entity.m_6084_()
                && (entity.f_19850_ || entity instanceof LivingEntity)).isEmpty();
    }
    /**
     * With no block hit given, as with entity clicks, a 30-block ray supplies one. On a face whose
     * axis passes m_122479_, the point is pushed out by half the width plus 0.025, so a 0.6-wide
     * box placed on a face at x = 5 centres at 5.325. On the DOWN face the point drops by Height,
     * so the top of the box sits 0.025 below the face.
     */
    private static Vec3 placement(ServerPlayer player, CompoundTag s, BlockHitResult hit) {
        if (hit == null) {
            HitResult ray = player.m_19907_(30D, 0F, false);
            if (ray instanceof BlockHitResult block && ray.m_6662_() == HitResult.Type.BLOCK) hit = block;
        }
        if (hit != null) {
            Direction side = hit.m_82434_();
            double lift = side.m_122434_().m_122479_() ? s.m_128457_("Width") * 0.5D + 0.025D : 0.025D;
            Vec3 point = hit.m_82450_().m_82549_(Vec3.m_82528_(side.m_122436_()).m_82490_(lift));
            if (side == Direction.DOWN) point = point.m_82520_(0D, -s.m_128457_("Height"), 0D);
            return legalPosition(player, s, point) ? point : null;
        }
        // Fallback without any block hit: probes ground at 4, 3, then 2 blocks ahead along the
        // flattened look direction, tracing from 2 above to 5 below each spot, and returns the
        // first legal point, so the farthest legal spot wins.
        Vec3 horizontal = player.m_20154_().m_82542_(1D, 0D, 1D).m_82541_();
        for (int distance = 4; distance >= 2; --distance) {
            Vec3 target = player.m_20182_().m_82549_(horizontal.m_82490_(distance));
            BlockHitResult ground = player.m_9236_().m_45547_(new ClipContext(target.m_82520_(0D, 2D, 0D),
                    target.m_82520_(0D, -5D, 0D), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            if (ground.m_6662_() == HitResult.Type.BLOCK) {
                target = ground.m_82450_().m_82520_(0D, 0.025D, 0D);
                if (legalPosition(player, s, target)) return target;
            }
        }
        return null;
    }
    /**
     * Repeats every check from use because this method is public and may be called directly. Any
     * false return comes before map updates and before the cooldown is claimed, so a failed
     * release changes no state here. Aborting on a max-health mismatch over 0.01 rejects a shade
     * whose configure did not apply the snapshot's attributes.
     */
    public static boolean release(ServerPlayer player, CompoundTag s, Vec3 p) {
        if (MirrorCooldowns.get(player.f_8924_).remaining(player) > 0L
                || active(player) != null || !valid(player, s) || now(player) - s.m_128454_("Captured") >= 600L
                || !legalPosition(player, s, p)) return false;
        boolean self = s.m_128471_("Self");
        UUID original = s.m_128342_("Original");
        MirrorShade old = ENEMIES.get(original);
        if (!self && old != null && !old.m_213877_()) return false;
        MirrorShade shade = MirrorModule.SHADE.get().m_20615_(player.m_284548_());
        if (shade == null) return false;
        shade.configure(s.m_6426_(), now(player) + 600L);
        if (Math.abs(shade.m_21233_() - s.m_128469_("Attributes")
                .m_128459_("minecraft:generic.max_health")) > 0.01D) return false;
        shade.m_7678_(p.f_82479_, p.f_82480_, p.f_82481_, player.m_146908_(), 0F);
        if (!player.m_284548_().m_7967_(shade)) return false;
        ACTIVE.put(player.m_20148_(), shade);
        if (!self) ENEMIES.put(original, shade);
        MirrorCooldowns.get(player.f_8924_).claim(player, s.m_128451_("Titan"));
        player.m_9236_().m_5594_(null, shade.m_20183_(), MirrorModule.RELEASE.get(), SoundSource.PLAYERS, 1F, 1F);
        tell(player, "released"); return true;
    }
    /**
     * Two-argument remove deletes only while the key still maps to this shade, so an old shade
     * going away cannot evict a newer one.
     */
    public static void removed(MirrorShade shade) {
        if (shade.snapshot().m_128403_("Owner")) ACTIVE.remove(shade.snapshot().m_128342_("Owner"), shade);
        if (!shade.isSelf() && shade.snapshot().m_128403_("Original"))
            ENEMIES.remove(shade.snapshot().m_128342_("Original"), shade);
    }
    /**
     * Removes the pending snapshot, the last-use tick and the active shade, and calls m_146870_ on
     * a shade whose m_213877_ is false; its ENEMIES entry is left to removed or tick.
     */
    private static void clear(ServerPlayer player) {
        PENDING.remove(player.m_20148_()); LAST_USE.remove(player.m_20148_());
        MirrorShade shade = ACTIVE.remove(player.m_20148_());
        if (shade != null && !shade.m_213877_()) shade.m_146870_();
    }
    /**
     * Refuses the owner, the shade itself and other shades of the same owner, then any target
     * failing the state checks, in another level, passing m_7307_, or beyond 576 from the owner;
     * players only when pvp allows.
     */
    public static boolean combatTarget(MirrorShade shade, LivingEntity target) {
        ServerPlayer owner = shade.owner();
        if (owner == null || target == null || target == owner || target == shade
                || target instanceof MirrorShade other && other.ownerId().equals(shade.ownerId())) return false;
        if (!target.m_6084_() || target.m_213877_() || target.m_5833_() || !target.m_6097_()
                || target.m_9236_() != shade.m_9236_() || shade.m_7307_(target) || owner.m_20280_(target) > 576D)
            return false;
        return !(target instanceof Player enemy) || pvp(owner, enemy);
    }
    /**
     * Applies only to a registered boss on a server level with m_21525_ false, with the search
     * range capped at 40 and legality taken from BossCore.legal.
     */
    public static MirrorShade priority(PathfinderMob boss) {
        if (!(boss.m_9236_() instanceof ServerLevel) || !boss.m_6084_() || boss.m_21525_()
                || !BossRegistry.isBoss(boss)) return null;
        return priority(boss, target -> BossCore.legal(boss, target),
                Math.min(40D, boss.m_21133_(Attributes.f_22277_)));
    }

    /**
     * Bound starts at followRange squared and shrinks to each accepted shade's distance, so the
     * nearest reachable legal self shade wins: range 40 gives 1600, and shades at 900 then 400 end
     * with the one at 400.
     */
    public static MirrorShade priority(Mob boss, Predicate<LivingEntity> legal, double followRange) {
        MirrorShade best = null;
        double range = followRange * followRange;
        for (MirrorShade shade : ACTIVE.values()) {
            if (shade.isSelf() && shade.m_9236_() == boss.m_9236_() && valid(shade)
                    && legal.test(shade) && boss.m_142582_(shade)) {
                double distance = boss.m_20280_(shade);
                if (distance < range && shade.reachableFrom(boss)) { best = shade; range = distance; }
            }
        } return best;
    }
    /**
     * Works on a copy of the entries so removal inside the loop cannot break iteration; pending
     * snapshots of offline players, invalid ones, and those 600 or more ticks old are dropped.
     */
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        for (Map.Entry<UUID, CompoundTag> entry : new ArrayList<>(PENDING.entrySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player == null || !valid(player, entry.getValue())
                    || now(player) - entry.getValue().m_128454_("Captured") >= 600L) PENDING.remove(entry.getKey());
        }
        ACTIVE.values().removeIf(Entity::m_213877_); ENEMIES.values().removeIf(Entity::m_213877_);
    }
    /**
     * LOWEST priority and the cancel check mean only attacks that survived other handlers make a
     * self shade assist.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void attack(AttackEntityEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof LivingEntity target)) return;
        MirrorShade shade = active(player);
        if (shade != null && shade.isSelf()) shade.assist(target);
    }
    /**
     * Runs at HIGHEST so a self shade's hit on its own owner is cancelled before other handlers
     * see it; enemy-mode shades are not covered.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void friendlyDamage(LivingAttackEvent event) {
        if (event.getSource().m_7639_() instanceof MirrorShade shade && shade.isSelf()
                && event.getEntity().m_20148_().equals(shade.ownerId())) event.setCanceled(true);
    }
    /**
     * The event is cancelled for any mirror click on a living entity or part, even when the player
     * is not a ServerPlayer, so the entity's own interaction never runs.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (event.getItemStack().m_41720_() != MirrorModule.MIRROR.get() || living(event.getTarget()) == null) return;
        if (event.getEntity() instanceof ServerPlayer player) use(player, event.getItemStack(), null, living(event.getTarget()));
        event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS);
    }
    /**
     * Same routing as interact; if both events fire for one click in one tick, use ignores the
     * second.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void interactAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (event.getItemStack().m_41720_() != MirrorModule.MIRROR.get() || living(event.getTarget()) == null) return;
        if (event.getEntity() instanceof ServerPlayer player) use(player, event.getItemStack(), null, living(event.getTarget()));
        event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS);
    }
    /**
     * Only vanilla-namespace mobs, registered bosses and StymphalianBird are redirected. When such
     * a mob targets a player whose valid self shade is within 1024, passes m_142582_ and is
     * reachable, the target becomes the shade.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void aggro(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || mob instanceof MirrorShade) return;
        if (!(event.getNewTarget() instanceof ServerPlayer owner)) return;
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        if (id == null || (!id.m_135827_().equals("minecraft")
                && !BossRegistry.isBoss(mob)
                && !(mob instanceof StymphalianBird))) return;
        MirrorShade shade = active(owner);
        if (shade != null && shade.isSelf() && valid(shade) && mob.m_20280_(shade) <= 1024D && mob.m_142582_(shade)
                && shade.reachableFrom(mob)) event.setNewTarget(shade);
    }
    /**
     * Logout, dimension change and death all end the player's mirror session through clear.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void died(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player);
    }
    /**
     * The static maps outlive a single server instance in the same JVM, so they are emptied when
     * it stops.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) {
        ACTIVE.clear(); ENEMIES.clear(); PENDING.clear(); LAST_USE.clear();
    }

    /** Guards against re-entrant damage transfer. */
    private static final ThreadLocal<Boolean> TRANSFERRING = ThreadLocal.withInitial(() -> false);

    /** Lets an active titan-level self shade absorb settled damage dealt to its owner. */
    public static float absorbSettled(ServerPlayer player, DamageSource source, float amount) {
        // Returns amount unchanged for non-positive or non-finite damage, or when a transfer is
        // already running on this thread, so damage that shade.absorbSettled sends back to this
        // path cannot loop. Only an active, valid self shade with Titan level 2 absorbs, and the
        // finally block resets the flag even if absorption throws.
        if (amount <= 0F || !Float.isFinite(amount) || TRANSFERRING.get()) return amount;
        MirrorShade shade = active(player);
        if (shade == null || !shade.isSelf() || shade.snapshot().m_128451_("Titan") != 2 || !valid(shade)) return amount;
        TRANSFERRING.set(true);
        try { return shade.absorbSettled(source, amount); }
        finally { TRANSFERRING.remove(); }
    }
}
