/*
 * Runs a ten-gift offering to goats that ends in an AbundanceGiftEntity reward. Tossed GIFTS items
 * or Items.f_220219_ are tagged and tracked per server in THROWN, and server ticks feed them to
 * absorb. absorb records one gift bit in the nearest eligible goat or, once all ten are set,
 * starts the ritual. goatTick then raises the goat along rise for 160 ticks, spawns the reward and
 * calls m_146870_ on the goat after tick 200. Progress lives under KEY in the goat's persistent
 * data and is mirrored through AmaltheaNetwork.
 */
package dev.belnerix.cornucopia.acquisition;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class AmaltheaRitual {
    /**
     * Goat compound holding Mask, Count, ReadyAt, Gift0 to Gift9, the ritual's Started, Ticks,
     * Phase and X/Y/Z, and its one-shot flags.
     */
    public static final String KEY = "OlympianAmalthea";
    /**
     * Tag on a tossed item holding the player's UUID and the game time At, plus Used and Goat once
     * absorbed.
     */
    public static final String TOSS = KEY + "Toss";
    // Each gift sets one bit of the goat's "Mask"; all ten make it ready for the horn.
    public static final List<Item> GIFTS = List.of(Items.f_42405_, Items.f_42619_, Items.f_42620_, Items.f_42732_, Items.f_42677_, Items.f_42546_, Items.f_42392_, Items.f_42397_, Items.f_42436_, Items.f_42437_);
    /**
     * Per-server sets of tossed items awaiting absorption, compared by identity; stop drops a
     * server's set.
     */
    private static final Map<MinecraftServer, Set<ItemEntity>> THROWN = new WeakHashMap<>();
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1f, .77f, .25f), .7f);

    public static CompoundTag state(Goat g) { return g.getPersistentData().m_128469_(KEY); }
    /**
     * Keeps the low ten bits, one per GIFTS entry; for example, Mask 0b1000000101 gives 3.
     */
    public static int count(Goat g) { return Integer.bitCount(state(g).m_128451_("Mask") & 1023); }
    public static boolean active(Goat g) { return state(g).m_128471_("Started"); }
    public static boolean thrown(ItemEntity e) { return e.getPersistentData().m_128425_(TOSS, 10); }
    public static boolean plains(Goat g) { Holder<Biome> b = g.m_9236_().m_204166_(g.m_20183_()); return b.m_203565_(Biomes.f_48202_) || b.m_203565_(Biomes.f_48176_); }

    /**
     * LOWEST priority means a toss cancelled by any other handler is ignored; fake players and
     * items other than GIFTS and the horn are skipped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void toss(ItemTossEvent e) {
        if (e.isCanceled() || !(e.getPlayer() instanceof ServerPlayer p) || p instanceof FakePlayer) return;
        ItemEntity entity = e.getEntity();
        if (GIFTS.indexOf(entity.m_32055_().m_41720_()) < 0 && !entity.m_32055_().m_150930_(Items.f_220219_)) return;
        CompoundTag data = new CompoundTag(); data.m_128362_("Player", p.m_20148_()); data.m_128356_("At", p.m_284548_().m_46467_()); entity.getPersistentData().m_128365_(TOSS, data); THROWN.computeIfAbsent(p.f_8924_, s -> Collections.newSetFromMap(new IdentityHashMap<>())).add(entity);
    }
    /**
     * Re-tracks tagged items that enter a level again, unless absorb already marked them Used.
     */
    @SubscribeEvent public static void joined(EntityJoinLevelEvent e) { if (e.getLevel() instanceof ServerLevel level && e.getEntity() instanceof ItemEntity item && thrown(item) && !item.getPersistentData().m_128469_(TOSS).m_128471_("Used")) THROWN.computeIfAbsent(level.m_7654_(), s -> Collections.newSetFromMap(new IdentityHashMap<>())).add(item); }
    /**
     * At each tick's END phase, an entry is dropped as soon as any of its four checks fails; the
     * rest try absorb when f_19797_ is a multiple of 4 and leave the set once absorb returns true.
     */
    @SubscribeEvent public static void items(TickEvent.ServerTickEvent e) { if (e.phase != TickEvent.Phase.END) return; for (Set<ItemEntity> set : THROWN.values()) { Iterator<ItemEntity> it = set.iterator(); while (it.hasNext()) { ItemEntity item = it.next(); if (item.m_213877_() || !item.m_6084_() || item.m_32055_().m_41619_() || !((ServerLevel) item.m_9236_()).m_143340_(item.m_20183_())) { it.remove(); continue; } if (item.f_19797_ % 4 == 0 && absorb(item)) it.remove(); } } }

    /**
     * Returns true when the item is spent, whether newly absorbed or already Used, so the caller
     * stops tracking it; false means retry later.
     */
    public static boolean absorb(ItemEntity item) {
        if (!(item.m_9236_() instanceof ServerLevel level) || !thrown(item) || item.m_213877_()) return false;
        CompoundTag toss = item.getPersistentData().m_128469_(TOSS); if (toss.m_128471_("Used")) return true; ItemStack stack = item.m_32055_(); int index = GIFTS.indexOf(stack.m_41720_()); boolean horn = stack.m_150930_(Items.f_220219_); if (index < 0 && !horn) return false;
        // A goat qualifies only if it is alive, not yet started, passes plains and both riding
        // checks, and is within squared distance 2.25 (1.5 blocks). It must also lack this gift's
        // bit, or, for the horn, hold all ten gifts with the toss made after its ReadyAt time.
        List<Goat> candidates = level.m_6443_(Goat.class, item.m_20191_().m_82400_(1.5), g -> g.m_6084_() && !g.m_213877_() && !active(g) && plains(g) && !g.m_20159_() && !g.m_20160_() && g.m_20280_(item) <= 2.25 && (horn ? count(g) == 10 && toss.m_128454_("At") > state(g).m_128454_("ReadyAt") : (state(g).m_128451_("Mask") & 1 << index) == 0));
        // Nearest goat first, ties broken by UUID string, so the choice is deterministic.
        candidates.sort(Comparator.comparingDouble((Goat g) -> g.m_20280_(item)).thenComparing(g -> g.m_20148_().toString())); if (candidates.isEmpty()) return false;
        Goat goat = candidates.get(0); CompoundTag state = state(goat);
        // A blocked horn stays tracked and is retried every fourth tick; hint throttles the
        // message.
        if (horn && !safe(goat, goat.m_20182_())) { hint(level, toss, goat, state); return false; }
        // Only one item is consumed and the rest stays on the entity, which gets m_146870_ once
        // empty; Used set here makes later calls return true early.
        ItemStack original = stack.m_41777_(); original.m_41764_(1); toss.m_128379_("Used", true); toss.m_128362_("Goat", goat.m_20148_()); ItemStack rest = stack.m_41777_(); rest.m_41774_(1); item.m_32045_(rest); if (rest.m_41619_()) item.m_146870_();
        if (horn) {
            // Started switches goatTick into the rise, and the current position becomes the fixed
            // origin it is measured from.
            state.m_128379_("Started", true); state.m_128379_("HornAccepted", true); state.m_128365_("Horn", original.m_41739_(new CompoundTag())); state.m_128405_("Ticks", 0); state.m_128405_("Phase", 1); state.m_128347_("X", goat.m_20185_()); state.m_128347_("Y", goat.m_20186_()); state.m_128347_("Z", goat.m_20189_());
            goat.m_21573_().m_26573_(); goat.m_21557_(true); goat.m_20242_(true); goat.m_20331_(true); goat.m_20225_(true); goat.m_20256_(Vec3.f_82478_); goat.m_21455_(true, true); level.m_5594_(null, goat.m_20183_(), SoundEvents.f_11736_, SoundSource.AMBIENT, .5f, .72f);
        } else {
            // ReadyAt is stamped when the tenth gift lands; pitch climbs 0.06 per gift, for
            // example 0.8 + 5 × 0.06 = 1.1 at five gifts.
            state.m_128405_("Mask", state.m_128451_("Mask") | 1 << index); state.m_128365_("Gift" + index, original.m_41739_(new CompoundTag())); state.m_128405_("Count", Integer.bitCount(state.m_128451_("Mask"))); if (state.m_128451_("Count") == 10) state.m_128356_("ReadyAt", level.m_46467_()); level.m_5594_(null, goat.m_20183_(), SoundEvents.f_144243_, SoundSource.AMBIENT, .22f, .8f + countFrom(state) * .06f);
        }
        // Completion gives a 30-particle burst, otherwise 5 plus the gift count; all trackers then
        // get the new state.
        goat.getPersistentData().m_128365_(KEY, state); goat.m_21530_(); particles(level, goat, countFrom(state) == 10 ? 30 : 5 + countFrom(state)); AmaltheaNetwork.send(goat); return true;
    }
    private static int countFrom(CompoundTag s) { return Integer.bitCount(s.m_128451_("Mask") & 1023); }
    // The goat needs open sky and free room above it to rise.
    public static boolean safe(Goat goat, Vec3 origin) { Level level = goat.m_9236_(); BlockPos head = BlockPos.m_274446_(origin).m_6630_((int) Math.ceil(goat.m_20206_()) + 1); if (!level.m_45527_(head) || origin.f_82480_ + goat.m_20206_() + 3.6 >= level.m_151558_()) return false; AABB path = new AABB(origin.f_82479_ - goat.m_20205_() / 2, origin.f_82480_ + .05, origin.f_82481_ - goat.m_20205_() / 2, origin.f_82479_ + goat.m_20205_() / 2, origin.f_82480_ + goat.m_20206_() + 3.6, origin.f_82481_ + goat.m_20205_() / 2); return level.m_45756_(goat, path); }
    /**
     * Tells the tossing player only if they are online in the same level within squared distance
     * 1024 (32 blocks); NextHint moves 80 ticks ahead even when nobody is told.
     */
    private static void hint(ServerLevel level, CompoundTag toss, Goat goat, CompoundTag data) { if (level.m_46467_() < data.m_128454_("NextHint")) return; ServerPlayer p = toss.m_128403_("Player") ? level.m_7654_().m_6846_().m_11259_(toss.m_128342_("Player")) : null; if (p != null && p.m_284548_() == level && p.m_20280_(goat) < 1024) p.m_5661_(Component.m_237115_("message.belnerix.amalthea.blocked"), true); data.m_128356_("NextHint", level.m_46467_() + 80L); goat.getPersistentData().m_128365_(KEY, data); }
    @SubscribeEvent public static void goatTick(LivingEvent.LivingTickEvent e) { if (!(e.getEntity() instanceof Goat goat) || !(goat.m_9236_() instanceof ServerLevel level)) return; CompoundTag s = state(goat); int count = countFrom(s); if (count == 0) return;
        // Particles come faster and denser with progress: every 45 ticks with 1 particle below 4
        // gifts, 24 ticks with 2 below 8, and 12 ticks with 3 after that; clients resync every 40
        // ticks.
        if (!s.m_128471_("Started")) { if (goat.f_19797_ % (count < 4 ? 45 : count < 8 ? 24 : 12) == 0) particles(level, goat, count < 4 ? 1 : count < 8 ? 2 : 3); if (count >= 4 && goat.f_19797_ % 120 == 0) goat.m_146926_(-12); if (goat.f_19797_ % 40 == 0) AmaltheaNetwork.send(goat); return; }
        // Repeats absorb's settings every tick and resets f_19789_ to 0, so the goat stays held
        // after a reload.
        goat.m_21573_().m_26573_(); goat.m_21557_(true); goat.m_20331_(true); goat.m_20225_(true); goat.m_20242_(true); goat.m_20256_(Vec3.f_82478_); goat.f_19789_ = 0; int ticks = s.m_128451_("Ticks"); Vec3 origin = new Vec3(s.m_128459_("X"), s.m_128459_("Y"), s.m_128459_("Z"));
        // If the box at the next height is blocked, the tick returns before Ticks advances, so the
        // ritual waits instead of skipping; for example, Ticks 39 targets origin Y + rise(40) =
        // 0.32.
        if (ticks < 160) { double nextY = rise(ticks + 1); AABB next = goat.m_20191_().m_82386_(origin.f_82479_ - goat.m_20185_(), origin.f_82480_ + nextY - goat.m_20186_(), origin.f_82481_ - goat.m_20189_()); if (!level.m_45756_(goat, next)) { if (goat.f_19797_ % 20 == 0) AmaltheaNetwork.send(goat); return; } goat.m_6034_(origin.f_82479_, origin.f_82480_ + nextY, origin.f_82481_); }
        // The reward UUID is derived from the goat's UUID, so after a reload or a failed add the
        // lookup finds an existing gift instead of spawning a second one; it appears 1.35 above
        // the origin.
        ticks++; s.m_128405_("Ticks", ticks); s.m_128405_("Phase", ticks < 40 ? 1 : ticks < 100 ? 2 : ticks < 160 ? 3 : 4); if (ticks >= 160) { goat.m_6842_(true); if (!s.m_128471_("RewardCreated")) { UUID rewardId = UUID.nameUUIDFromBytes(("belnerix:amalthea:" + goat.m_20148_()).getBytes(StandardCharsets.UTF_8)); Entity existing = level.m_8791_(rewardId); if (existing instanceof AbundanceGiftEntity) s.m_128379_("RewardCreated", true); else if (existing == null) { AbundanceGiftEntity gift = new AbundanceGiftEntity(AbundanceRegistry.GIFT, level); gift.initialize(rewardId, origin.m_82520_(0, 1.35, 0)); if (level.m_7967_(gift)) s.m_128379_("RewardCreated", true); } } }
        // Particles stop at tick 180; the goat gets m_146870_ only from tick 200 and only once the
        // reward exists.
        goat.getPersistentData().m_128365_(KEY, s); if (ticks % 6 == 0 && ticks < 180) particles(level, goat, 3); if (ticks % 5 == 0 || ticks == 160) AmaltheaNetwork.send(goat); if (ticks >= 200 && s.m_128471_("RewardCreated")) { s.m_128379_("Completed", true); goat.m_146870_(); }
    }
    // Height above the origin: slow ease-in for 40 ticks, then a steady climb up to tick 160.
    public static double rise(double t) { t = Math.max(0, Math.min(160, t)); return t < 40 ? 0.32 * (t / 40) * (t / 40) : .32 + 3.1 * Math.pow((t - 40) / 120, .9); }
    /**
     * Spreads n dust particles centred 0.6 × m_20206_ above the goat's m_20186_.
     */
    private static void particles(ServerLevel l, Goat g, int n) { l.m_8767_(GOLD, g.m_20185_(), g.m_20186_() + g.m_20206_() * .6, g.m_20189_(), n, .45, .55, .45, .015); }
    /**
     * HIGHEST priority cancels any attack on a mid-ritual goat before other handlers act.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void protect(LivingAttackEvent e) { if (e.getEntity() instanceof Goat g && active(g)) e.setCanceled(true); }
    /**
     * A mid-ritual goat cannot die: the event is cancelled and m_21153_ gets at least 1. Otherwise
     * the stored gifts are returned once, with Refunded blocking a repeat, and Mask and Count are
     * cleared.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void death(LivingDeathEvent e) { if (e.getEntity() instanceof Goat g && g.m_9236_() instanceof ServerLevel) { CompoundTag s = state(g); if (active(g)) { e.setCanceled(true); g.m_21153_(Math.max(1, g.m_21223_())); return; } if (countFrom(s) == 0 || s.m_128471_("Refunded")) return; s.m_128379_("Refunded", true); g.getPersistentData().m_128365_(KEY, s); for (int i = 0; i < 10; i++) if (s.m_128425_("Gift" + i, 10)) { g.m_19983_(ItemStack.m_41712_(s.m_128469_("Gift" + i))); s.m_128473_("Gift" + i); } s.m_128405_("Mask", 0); s.m_128405_("Count", 0); } }
    /**
     * A new tracker gets the state at once instead of waiting for the next periodic send.
     */
    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking e) { if (e.getEntity() instanceof ServerPlayer p && e.getTarget() instanceof Goat g && count(g) > 0) AmaltheaNetwork.send(g, p); }
    @SubscribeEvent public static void stop(ServerStoppedEvent e) { THROWN.remove(e.getServer()); }
    private AmaltheaRitual() {}
}
