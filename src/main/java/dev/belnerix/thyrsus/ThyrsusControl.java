/*
 * Puts a hostile mob under a timed lease for the player who uses the staff on it. The mob is
 * turned onto the nearest valid creature, or held in stasis when there is none. activate writes
 * the lease into the mob's persistent data under KEY and adds the mob to ACTIVE. valid rechecks
 * every lease condition and calls end on any failure, and end turns the mob back toward the owner.
 * The server tick and the target-change handler reapply the forced target, while the attack,
 * death, logout, dimension, chunk-unload and join handlers end or re-register leases.
 */
package dev.belnerix.thyrsus;

import dev.belnerix.bosscore.BossCore;
import dev.belnerix.bosscore.BossRegistry;
import dev.belnerix.protection.SharedGuard;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** One reversible behavioral lease stored on the source mob itself. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class ThyrsusControl {
    public static final String KEY = "belnerix:thyrsus_control";
    /**
     * Leased mobs per server, held in identity sets; every loop over a set iterates a copy because
     * valid and end remove entries during the loop.
     */
    private static final Map<MinecraftServer, Set<Mob>> ACTIVE = new WeakHashMap<>();
    /**
     * Entity type ids already logged as declined, capped at 256 so each type is logged once and
     * the set stays bounded.
     */
    private static final Set<String> REPORTED = new HashSet<>();
    private static final Logger LOG = LoggerFactory.getLogger("belnerix/Thyrsus");

    /** Raw lease presence, without checking whether the lease is still valid. */
    public static boolean raw(Mob m) {
        // Only server-side mobs count, and the key must hold a compound (NBT type 10); expiry,
        // owner and adapter are left to valid.
        return !m.m_9236_().f_46443_ && m.getPersistentData().m_128425_(KEY, 10);
    }

    public static Mob mob(Entity e) {
        // Resolves a multipart piece to its parent Mob, so clicks and hits on any part reach the
        // same lease; anything else gives null.
        return e instanceof Mob m ? m : e instanceof PartEntity<?> part && part.getParent() instanceof Mob parent ? parent : null;
    }

    private static CompoundTag data(Mob m) {
        return m.getPersistentData().m_128469_(KEY);
    }

    private static long now(Mob m) {
        // Lease times use the same clock ThyrsusCooldowns reads, taken from the server rather than
        // from the mob's own level.
        return m.m_20194_().m_129783_().m_46467_();
    }

    private static boolean alive(LivingEntity e) {
        // A null entity counts as not alive, so playerValid simply fails when no owner was found.
        return e != null && e.m_6084_() && !e.m_213877_() && !e.m_5833_() && e.m_6097_()
                && !e.m_20147_();
    }

    private static boolean playerValid(Mob m, ServerPlayer p) {
        return alive(p) && !p.m_150110_().f_35937_ && p.m_9236_() == m.m_9236_() && m.m_6779_(p);
    }

    public static boolean candidate(Mob m, Player p, LivingEntity t) {
        // Rejects dead targets, the mob itself, the owner, any player and entities in another
        // level; the checks below add tamed pets, horses, failed visibility and attack checks,
        // protected entities, and targets BossCore refuses for registered bosses.
        if (!alive(t) || t == m || t == p || t instanceof Player || t.m_9236_() != m.m_9236_()) return false;
        if (t instanceof TamableAnimal pet && pet.m_21824_()) return false;
        if (t instanceof AbstractHorse horse && horse.m_30614_()) return false;
        if (!m.m_9236_().m_46805_(t.m_20183_())
                || m.m_7307_(t)
                || !m.m_6779_(t)
                || t.m_6673_(m.m_269291_().m_269333_(m))
                || !m.m_142582_(t)) return false;
        if (SharedGuard.protects(t)) return false;
        if (m instanceof PathfinderMob pm
                && BossRegistry.isBoss(m) && !BossCore.legal(pm, t)) return false;
        return true;
    }

    private static LivingEntity brainTarget(Mob m) {
        // Both a null result and an empty value give null.
        var memory = m.m_6274_().m_257414_(MemoryModuleType.f_26372_);
        return memory == null ? null : memory.orElse(null);
    }

    private static void attach(Mob m) {
        ((ThyrsusBrainAccess) m.m_6274_()).thyrsus$owner(m);
    }

    /** The source must already be targeting the player, directly or through its brain. */
    private static boolean hostile(Mob m, ServerPlayer p) {
        return m.m_5448_() == p || brainTarget(m) == p;
    }

    public static boolean activate(ServerPlayer p, Entity clicked) {
        Mob m = mob(clicked);
        // A mob that already holds a lease, even a stale one, is refused, so leases never stack.
        if (m == null || !alive(m) || p.m_5833_() || !p.m_6084_() || raw(m)) return false;
        if (!hostile(m, p) || !playerValid(m, p)) return false;
        double reach = p.m_21133_(ForgeMod.ENTITY_REACH.get());
        AABB box = clicked.m_20191_();
        Vec3 eye = p.m_146892_();
        // Reach is measured to the nearest point of the clicked box: each eye coordinate is
        // clamped into the box, e.g. eye x 5 against box x 6..7 gives 6, and the squared distance
        // is compared with reach squared.
        Vec3 close = new Vec3(Mth.m_14008_(eye.f_82479_, box.f_82288_, box.f_82291_), Mth.m_14008_(eye.f_82480_, box.f_82289_, box.f_82292_),
                Mth.m_14008_(eye.f_82481_, box.f_82290_, box.f_82293_));
        if (eye.m_82557_(close) > reach * reach || m.m_9236_() != p.m_9236_() || !p.m_142582_(clicked)) return false;

        ThyrsusAdapters.Adapter adapter = ThyrsusAdapters.get(m);
        // Missing or unsafe adapters are refused before the cooldown is read, so a refusal costs
        // nothing.
        if (adapter == null || !adapter.safe(m)) {
            String id = String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(m.m_6095_()));
            if (REPORTED.size() < 256 && REPORTED.add(id))
                LOG.info("Control declined for {}: no safe adapter or protected combat phase", id);
            p.m_5661_(Component.m_237115_("message.belnerix.thyrsus.immune"), true);
            return false;
        }

        ThyrsusCooldowns clock = ThyrsusCooldowns.get(p.f_8924_);
        // The cooldown is only checked here and claimed after the lease takes. Example: claimed at
        // tick 1000, at tick 1450 remaining is 150 and the message shows 7.5.
        if (clock.remaining(p) > 0) {
            p.m_5661_(Component.m_237110_("message.belnerix.thyrsus.cooldown",
                    String.format(Locale.ROOT, "%.1f", clock.remaining(p) / 20.0)), true);
            ThyrsusNetwork.send(p);
            return false;
        }

        // Searches a box grown by 10 around the mob, keeps entities whose m_20280_ value is at
        // most 100 and that pass candidate, and takes the lowest value, with UUID order breaking
        // ties. Finding none means stasis.
        LivingEntity best = m.m_9236_().m_6443_(LivingEntity.class,
                m.m_20191_().m_82400_(10.0), e -> m.m_20280_(e) <= 100 && candidate(m, p, e)).stream()
                .min(Comparator.<LivingEntity>comparingDouble(m::m_20280_).thenComparing(Entity::m_20148_)).orElse(null);
        // valid keeps the lease only while Version is 1, Until is ahead and Dimension and Adapter
        // still match.
        CompoundTag n = new CompoundTag();
        n.m_128405_("Version", 1);
        n.m_128362_("Owner", p.m_20148_());
        n.m_128356_("Until", now(m) + ThyrsusRules.CONTROL_TICKS);
        n.m_128359_("Dimension", m.m_9236_().m_46472_().m_135782_().toString());
        n.m_128359_("Adapter", adapter.id());
        n.m_128379_("Stasis", best == null);
        if (best != null) n.m_128362_("Redirect", best.m_20148_());
        // The restore payload captures source-owned state immediately before lease-owned redirects.
        if (m.m_5448_() != null) n.m_128362_("OriginalMobTarget", m.m_5448_().m_20148_());
        if (brainTarget(m) != null)
            n.m_128362_("OriginalBrainTarget", brainTarget(m).m_20148_());
        // Neutral mobs keep their anger time and target so end can restore anger that pointed at
        // the owner.
        if (m instanceof NeutralMob neutral) {
            n.m_128405_("OriginalAngerTime", neutral.m_6784_());
            if (neutral.m_6120_() != null)
                n.m_128362_("OriginalAnger", neutral.m_6120_());
        }
        // The lease is stored and registered before retargeting, so a target-change handler run by
        // setTarget already sees a valid lease and forces the same choice.
        m.getPersistentData().m_128365_(KEY, n);
        attach(m);
        ACTIVE.computeIfAbsent(p.f_8924_, s -> Collections.newSetFromMap(new IdentityHashMap<>())).add(m);
        setTarget(m, best);
        adapter.target(m, best);
        // If the direct target, or a registered brain memory, did not end up on best, the change
        // was vetoed; the lease ends and no cooldown is spent.
        if (m.m_5448_() != best || m.m_6274_().m_21876_(MemoryModuleType.f_26372_,
                MemoryStatus.REGISTERED) && brainTarget(m) != best) {
            end(m, "target_veto");
            return false;
        }
        // Stasis takes hold at once instead of waiting for the next server tick.
        if (best == null) halt(m);
        clock.claim(p);
        ThyrsusNetwork.send(p);
        ThyrsusEffects.cue(p.m_284548_(), m.m_146892_(), 10701995, 12);
        p.m_5661_(Component.m_237115_(best == null ? "message.belnerix.thyrsus.stasis"
                : "message.belnerix.thyrsus.redirect"), true);
        return true;
    }

    /**
     * Using the staff on the air: the nearest mob the look ray hits within reach is treated as the
     * clicked one, and every check of the click still applies.
     */
    public static boolean activate(ServerPlayer p) {
        double reach = p.m_21133_(ForgeMod.ENTITY_REACH.get());
        Vec3 eye = p.m_146892_(), end = eye.m_82549_(p.m_20252_(1F).m_82490_(reach));
        // The ray runs from the eye along the look vector for reach blocks; only hits that resolve
        // to a Mob count.
        EntityHitResult hit = ProjectileUtil.m_37287_(p, eye, end, new AABB(eye, end).m_82400_(1D), e -> mob(e) != null, reach * reach);
        return hit != null && activate(p, hit.m_82443_());
    }

    /**
     * Titan level 2, every 10 ticks: the nearest mob within reach that targets the player is taken
     * over as if clicked. Nothing happens, and nothing is said, while the cooldown runs or when no
     * safe adapter exists for it.
     */
    public static boolean passive(ServerPlayer p) {
        if (!alive(p) || ThyrsusCooldowns.get(p.f_8924_).remaining(p) > 0) return false;
        double reach = p.m_21133_(ForgeMod.ENTITY_REACH.get());
        // Mirrors activate's early checks except reach and playerValid, which activate still
        // applies to the chosen mob.
        Mob m = p.m_9236_().m_6443_(Mob.class, p.m_20191_().m_82400_(reach), x -> alive(x) && !raw(x)
                && hostile(x, p) && p.m_142582_(x) && ThyrsusAdapters.get(x) != null && ThyrsusAdapters.get(x).safe(x)).stream()
                .min(Comparator.<Mob>comparingDouble(p::m_20280_).thenComparing(Entity::m_20148_)).orElse(null);
        return m != null && activate(p, m);
    }

    private static void setTarget(Mob m, LivingEntity t) {
        // The brain memory is written only where that memory type is registered. Neutral mobs get
        // anger at t for 200; a null t leaves their anger unchanged.
        m.m_6710_(t);
        if (m.m_6274_().m_21876_(MemoryModuleType.f_26372_, MemoryStatus.REGISTERED))
            m.m_6274_().m_21886_(MemoryModuleType.f_26372_, Optional.ofNullable(t));
        if (m instanceof NeutralMob neutral && t != null) {
            neutral.m_6925_(t.m_20148_());
            neutral.m_7870_(200);
        }
    }

    /**
     * Any failed check calls end, so calling valid can clear the lease and retarget the mob as a
     * side effect.
     */
    public static boolean valid(Mob m) {
        if (!raw(m)) return false;
        CompoundTag n = data(m);
        ThyrsusAdapters.Adapter adapter = ThyrsusAdapters.get(m);
        ServerPlayer owner = n.m_128403_("Owner") ? m.m_20194_().m_6846_().m_11259_(n.m_128342_("Owner")) : null;
        if (!m.m_6084_() || m.m_213877_() || n.m_128451_("Version") != 1 || now(m) >= n.m_128454_("Until")
                || !n.m_128461_("Dimension").equals(m.m_9236_().m_46472_().m_135782_().toString()) || owner == null
                || !playerValid(m, owner) || adapter == null || !adapter.id().equals(n.m_128461_("Adapter"))
                || !adapter.maintain(m)) {
            end(m, "expired_or_unavailable");
            return false;
        }
        // A stasis lease needs no redirect, so it passes once the shared checks hold.
        if (n.m_128471_("Stasis")) return true;
        Entity t = n.m_128403_("Redirect") ? ((ServerLevel) m.m_9236_()).m_8791_(n.m_128342_("Redirect")) : null;
        // A redirect that has gone or no longer passes candidate ends the lease instead of leaving
        // the mob idle.
        if (!(t instanceof LivingEntity living) || !candidate(m, owner, living)) {
            end(m, "redirect_unavailable");
            return false;
        }
        return true;
    }

    public static LivingEntity forced(Mob m) {
        // Reads the stored redirect without validating; beforeAi and targets run valid first.
        // Stasis gives null.
        return raw(m) && !data(m).m_128471_("Stasis") && m.m_9236_() instanceof ServerLevel sl
                && sl.m_8791_(data(m).m_128342_("Redirect")) instanceof LivingEntity l ? l : null;
    }

    public static boolean stasis(Mob m) {
        return valid(m) && data(m).m_128471_("Stasis");
    }

    public static void halt(Mob m) {
        m.m_21573_().m_26573_();
        m.m_21570_(0.0F);
        m.m_21567_(0.0F);
        m.m_21564_(0.0F);
        m.m_6862_(false);
    }

    public static boolean beforeAi(Mob m) {
        if (!valid(m)) return false;
        // Reapplies the forced target on each call, overwriting any target change made since;
        // returns true only for a valid stasis lease.
        LivingEntity forcedTarget = forced(m);
        setTarget(m, forcedTarget);
        if (data(m).m_128471_("Stasis")) halt(m);
        return data(m).m_128471_("Stasis");
    }

    public static void end(Mob m, String reason) {
        if (!raw(m)) return;
        // A copy is taken because the key is removed below while the owner and anger values are
        // still needed.
        CompoundTag n = data(m).m_6426_();
        if (Boolean.getBoolean("belnerix.thyrsus.trace")) {
            Entity redirect = n.m_128403_("Redirect")
                    ? ((ServerLevel) m.m_9236_()).m_8791_(n.m_128342_("Redirect")) : null;
            ServerPlayer owner = n.m_128403_("Owner")
                    ? m.m_20194_().m_6846_().m_11259_(n.m_128342_("Owner")) : null;
            LOG.info("CONTROL_END type={} reason={} remaining={} sourceAlive={} ownerValid={} "
                            + "sourcePos={} redirect={} redirectAlive={} redirectLOS={} redirectAttackable={}",
                    m.m_6095_(), reason, n.m_128454_("Until") - now(m), m.m_6084_(), playerValid(m, owner),
                    m.m_20182_(), redirect,
                    redirect instanceof LivingEntity l && l.m_6084_(),
                    redirect instanceof LivingEntity l && m.m_142582_(l),
                    redirect instanceof LivingEntity l && m.m_6779_(l));
        }
        // The key is dropped before retargeting, so raw, valid and forced already see a free mob;
        // a target-change handler run from setTarget leaves the target alone, and a nested end
        // returns at once.
        m.getPersistentData().m_128473_(KEY);
        Set<Mob> list = ACTIVE.get(m.m_20194_());
        if (list != null) list.remove(m);
        if (m.m_6084_() && !m.m_213877_()) {
            ServerPlayer owner = n.m_128403_("Owner") ? m.m_20194_().m_6846_().m_11259_(n.m_128342_("Owner"))
                    : null;
            // A mob still present goes back to the owner if the owner is valid and in sight,
            // otherwise to no target.
            LivingEntity target = playerValid(m, owner) && m.m_142582_(owner) ? owner : null;
            setTarget(m, target);
            if (m instanceof NeutralMob neutral) {
                // Anger is restored, with its saved time, only when the saved anger target is that
                // same owner; in every other case it is cleared to zero.
                boolean sameTarget = n.m_128403_("OriginalAnger") && target != null
                        && n.m_128342_("OriginalAnger").equals(target.m_20148_());
                neutral.m_6925_(sameTarget ? target.m_20148_() : null);
                neutral.m_7870_(sameTarget ? n.m_128451_("OriginalAngerTime") : 0);
            }
            ThyrsusAdapters.Adapter adapter = ThyrsusAdapters.get(m);
            if (adapter != null) adapter.target(m, target);
        }
    }

    public static void attacked(LivingEntity victim, DamageSource source) {
        // Only ordinary damage dealt by the owner to their own controlled mob ends the lease; hits
        // from other players leave it running.
        if (victim instanceof Mob m && raw(m) && source.m_7639_() instanceof ServerPlayer p
                && data(m).m_128403_("Owner") && data(m).m_128342_("Owner").equals(p.m_20148_())
                && ThyrsusDamage.ordinary(source, p, false)) end(m, "owner_attack");
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent e) {
        // Any melee attempt by the owner, even at a multipart piece, ends the lease before other
        // handlers run.
        Mob m = mob(e.getTarget());
        if (m == null || !raw(m) || !data(m).m_128403_("Owner")
                || !data(m).m_128342_("Owner").equals(e.getEntity().m_20148_())) return;
        end(m, "owner_melee_attempt");
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingAttackEvent e) {
        attacked(e.getEntity(), e.getSource());
        // A mob in valid stasis deals no damage, because its attacks are cancelled.
        if (e.getSource().m_7639_() instanceof Mob m && stasis(m)) e.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void targets(LivingChangeTargetEvent e) {
        // LOWEST priority lets the forced target replace whatever earlier handlers chose.
        if (e.getEntity() instanceof Mob m && valid(m)) e.setNewTarget(forced(m));
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent e) {
        // Leases are saved with the mob, so on join the brain link is rebuilt and the mob is
        // re-registered while Until is still ahead; otherwise the lease ends.
        if (e.getEntity() instanceof Mob m && raw(m)) {
            attach(m);
            if (data(m).m_128403_("Owner") && data(m).m_128454_("Until") > now(m))
                ACTIVE.computeIfAbsent(m.m_20194_(), s -> Collections.newSetFromMap(new IdentityHashMap<>())).add(m);
            else end(m, "load_expired");
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        if (s == null) return;
        Set<Mob> list = ACTIVE.get(s); if (list == null) return;
        // valid may call end, which edits the set, hence the copy.
        for (Mob m : List.copyOf(list)) {
            if (valid(m)) {
                beforeAi(m);
                if (data(m).m_128471_("Stasis") && m.f_19797_ % 20 == 0)
                    ThyrsusEffects.cue((ServerLevel) m.m_9236_(), m.m_146892_(), 8997535, 2);
            }
        }
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { clearOwner(e.getEntity()); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { clearOwner(e.getEntity()); }
    /**
     * Leases end when the owner leaves, changes dimension or dies, and when the controlled mob
     * dies.
     */
    @SubscribeEvent public static void death(LivingDeathEvent e) {
        if (e.getEntity() instanceof Player p) clearOwner(p);
        if (e.getEntity() instanceof Mob m) end(m, "death");
    }

    private static void clearOwner(Player p) {
        if (!(p instanceof ServerPlayer s)) return;
        Set<Mob> list = ACTIVE.get(s.f_8924_);
        if (list == null) return;
        for (Mob m : List.copyOf(list))
            if (data(m).m_128403_("Owner") && data(m).m_128342_("Owner").equals(p.m_20148_())) end(m, "owner_unavailable");
    }

    @SubscribeEvent
    public static void unload(ChunkEvent.Unload e) {
        if (e.getLevel().m_5776_()) return;
        MinecraftServer s = ServerLifecycleHooks.getCurrentServer();
        Set<Mob> list = ACTIVE.get(s);
        if (list == null) return;
        // Leased mobs in the unloading chunk, matched by level and chunk position, have their
        // lease ended.
        for (Mob m : List.copyOf(list))
            if (m.m_9236_() == e.getLevel() && new ChunkPos(m.m_20183_()).equals(e.getChunk().m_7697_()))
                end(m, "chunk_unload");
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) { ACTIVE.remove(e.getServer()); REPORTED.clear(); }

    private ThyrsusControl() {}
}
