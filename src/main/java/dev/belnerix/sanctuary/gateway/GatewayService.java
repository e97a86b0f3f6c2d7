/*
 * Tracks each player's progress toward opening a beacon gate and runs the gate entities that carry
 * players to and from the sanctuary. A player earns the reward when a faith trial awakening is
 * recorded, claims a page from a reward entity at the End altar, decodes it, and then uses it on a
 * beacon to open a gate. Progress lives in GatewayData and is mirrored into the player's
 * persistent data, so a login can restore it when the saved data has no record for that player. A
 * once-a-second server tick checks gates, respawns their entities and the sanctuary return gate,
 * and places reward entities. A per-player tick counts ticks spent inside a gate and sends the
 * player through after six.
 */
package dev.belnerix.sanctuary.gateway;

import dev.belnerix.ModEntities;
import dev.belnerix.combat.mixin.GatewayBeaconAccess;
import dev.belnerix.combat.mixin.GatewayDragonAccess;
import dev.belnerix.combat.mixin.GatewayPlayerSaveAccess;
import dev.belnerix.oracle.OracleEntry;
import dev.belnerix.sacred.SacredRegistry;
import dev.belnerix.sanctuary.SanctuaryKeys;
import dev.belnerix.sanctuary.SanctuarySafety;
import dev.belnerix.sanctuary.SanctuaryTravel;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class GatewayService {
    /**
     * The item tag "oracle_id" holds the string form of this id, and isPage compares against that
     * string.
     */
    public static final ResourceLocation PAGE = new ResourceLocation("belnerix", "mountain_afterglow");
    /**
     * Kept in memory only and keyed by player UUID; it is cleared on dimension change, logout and
     * server stop, so a half-finished gate contact never carries over.
     */
    private static final Map<UUID, Contact> CONTACTS = new java.util.HashMap<>();
    /**
     * The clone handler copies this key onto the new player entity, so the mirror survives
     * respawn.
     */
    private static final String MIRROR = "belnerix:gateway_receipt";
    // Consecutive ticks a player has spent inside the same gate.
    private record Contact(UUID gate, int ticks) {}

    /**
     * The key is prefixed, so "claimed" becomes the translation key "gateway.belnerix.claimed".
     */
    public static void message(ServerPlayer p, String key) {
        p.m_5661_(net.minecraft.network.chat.Component.m_237115_("gateway.belnerix." + key), true);
    }
    /**
     * The tag-present check runs before the tag is read, so an oracle item with no tag is rejected
     * rather than read.
     */
    public static boolean isPage(ItemStack s) {
        return s.m_150930_(SacredRegistry.ORACLE) && s.m_41782_() && PAGE.toString().equals(s.m_41783_().m_128461_("oracle_id"));
    }
    public static ItemStack page() { ItemStack s = new ItemStack(SacredRegistry.ORACLE); s.m_41784_().m_128359_("oracle_id", PAGE.toString()); return s; }
    /**
     * Adds the owner and the current token to a plain page, which lets authentic tie the stack to
     * exactly one progress record.
     */
    private static ItemStack reward(GatewayData.Progress p) {
        ItemStack s = page();
        s.m_41784_().m_128362_("GatewayOwner", p.player);
        s.m_41784_().m_128362_("GatewayToken", p.token);
        return s;
    }

    /**
     * Writes Version 1; login restores only a mirror whose Version is 1, which has a Token and
     * which has Earned set.
     */
    private static void mirror(ServerPlayer p, GatewayData.Progress r) {
        CompoundTag n = new CompoundTag();
        n.m_128405_("Version", 1);
        n.m_128362_("Token", r.token);
        n.m_128379_("Earned", r.earned);
        n.m_128379_("Claimed", r.claimed);
        n.m_128379_("Decoded", r.decoded);
        n.m_128379_("Unlocked", r.unlocked);
        p.getPersistentData().m_128365_(MIRROR, n);
    }
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // The mirror is used only when the saved data has no record for this player, so an
        // existing record always takes priority over the copy on the player.
        GatewayData d = GatewayData.get(p.f_8924_);
        CompoundTag n = p.getPersistentData().m_128469_(MIRROR);
        if (!d.players.containsKey(p.m_20148_()) && n.m_128451_("Version") == 1 && n.m_128403_("Token") && n.m_128471_("Earned")) {
            GatewayData.Progress r = d.progress(p.m_20148_());
            r.token = n.m_128342_("Token"); r.earned = true; r.claimed = n.m_128471_("Claimed"); r.decoded = n.m_128471_("Decoded"); r.unlocked = n.m_128471_("Unlocked");
            d.durable(p.f_8924_);
        }
        GatewayData.Progress r = d.players.get(p.m_20148_());
        // Players who have already earned the reward skip the patron scan; otherwise the first
        // patron whose trial flag is set triggers awakened.
        if (r != null && r.earned) return;
        CompoundTag faith = p.getPersistentData().m_128469_("belnerix:faith_trials");
        for (String patron : java.util.List.of("achilles", "artemis", "ares"))
            if (faith.m_128469_(patron).m_128471_("legal_awakened_received")) { awakened(p); return; }
    }
    @SubscribeEvent public static void clone(PlayerEvent.Clone e) {
        CompoundTag n = e.getOriginal().getPersistentData();
        if (n.m_128441_(MIRROR)) e.getEntity().getPersistentData().m_128365_(MIRROR, n.m_128469_(MIRROR).m_6426_());
    }

    /**
     * The owner and the token must both match, so a page belonging to another player, or one
     * minted under a different token, fails.
     */
    private static boolean authentic(ItemStack s, GatewayData.Progress p) {
        return isPage(s) && s.m_41783_().m_128403_("GatewayOwner") && s.m_41783_().m_128342_("GatewayOwner").equals(p.player)
                && s.m_41783_().m_128403_("GatewayToken") && s.m_41783_().m_128342_("GatewayToken").equals(p.token);
    }

    /**
     * Returns at once if already earned, so repeated calls do not resend the message. Otherwise it
     * sets the flag, then mirrors, saves the player and stores the data.
     */
    public static void awakened(ServerPlayer p) {
        GatewayData d = GatewayData.get(p.f_8924_); GatewayData.Progress r = d.progress(p.m_20148_());
        if (r.earned) return;
        r.earned = true; mirror(p, r); ((GatewayPlayerSaveAccess)p.f_8924_.m_6846_()).gateway$save(p); d.durable(p.f_8924_); message(p, "oracle_waits");
    }
    public static void decoded(ServerPlayer p, OracleEntry entry) {
        // Entries other than PAGE are ignored. A decode before both earning and claiming changes
        // nothing.
        if (!entry.oracleId().equals(PAGE)) return;
        GatewayData d = GatewayData.get(p.f_8924_); GatewayData.Progress r = d.progress(p.m_20148_());
        if (!r.earned || !r.claimed) return;
        r.decoded = true; mirror(p, r); ((GatewayPlayerSaveAccess)p.f_8924_.m_6846_()).gateway$save(p); d.durable(p.f_8924_); message(p, "read");
    }

    public static boolean claim(ServerPlayer p, GatewayEntity e) {
        // Only a kind 2 entity owned by this player, in the same level and within the 36 distance
        // limit, can be claimed.
        if (e.kind() != 2 || !p.m_20148_().equals(e.owner()) || p.m_284548_() != e.m_9236_() || p.m_20280_(e) > 36.0D || p.m_5833_()) return false;
        GatewayData d = GatewayData.get(p.f_8924_); GatewayData.Progress r = d.progress(p.m_20148_());
        // The entity's UUID must equal the player's token, so a leftover reward entity from an
        // older token cannot be claimed.
        if (!r.earned || r.claimed || !r.token.equals(e.m_20148_())) return false;
        // If the player already holds an authentic page, no second page is given.
        boolean held = false; for (ItemStack s : p.m_150109_().f_35974_) if (authentic(s, r)) { held = true; break; }
        // With no free slot the method returns false and leaves claimed unset, so the entity stays
        // and the next attempt retries.
        if (!held) { int slot = p.m_150109_().m_36062_(); if (slot < 0) { message(p, "inventory_full"); return false; } p.m_150109_().m_6836_(slot, reward(r)); p.m_150109_().m_6596_(); p.f_36096_.m_38946_(); }
        ((GatewayPlayerSaveAccess)p.f_8924_.m_6846_()).gateway$save(p);
        r.claimed = true; mirror(p, r); ((GatewayPlayerSaveAccess)p.f_8924_.m_6846_()).gateway$save(p); d.durable(p.f_8924_); e.m_146870_(); message(p, "claimed"); return true;
    }

    public static boolean activeBeacon(ServerLevel l, BlockPos p) {
        // Requires a loaded chunk, a beacon entity whose level is at least 1, and a non-empty list
        // from m_58702_.
        if (!l.m_46805_(p) || !(l.m_7702_(p) instanceof BeaconBlockEntity b) || ((GatewayBeaconAccess)b).gateway$levels()<1 || b.m_58702_().isEmpty()) return false;
        // Every block in the 3x3 layer directly below must carry the checked tag.
        for (BlockPos q : net.minecraft.core.BlockPos.m_121940_(p.m_7918_(-1,-1,-1), p.m_7918_(1,-1,1))) if (!l.m_8055_(q).m_204336_(BlockTags.f_13079_)) return false;
        // Any block above the beacon, up to the top height, with a value of 15 or more fails the
        // check, except the one excluded block type.
        for (int y=p.m_123342_()+1;y<l.m_151558_();y++){BlockPos q=new BlockPos(p.m_123341_(),y,p.m_123343_());BlockState s=l.m_8055_(q);if(s.m_60739_(l,q)>=15 && !s.m_60713_(Blocks.f_50752_))return false;}
        return true;
    }
    public static boolean room(ServerLevel l, Vec3 feet, float yaw) {
        // right is perpendicular to the normal in the horizontal plane. The loops test a box 5
        // wide along right, 3 deep along the normal and 5 tall: 75 positions.
        Vec3 n=GatewayGeometry.normal(yaw), right=new Vec3(n.f_82481_,0,-n.f_82479_);
        for(int u=-2;u<=2;u++)for(int v=-1;v<=1;v++)for(int y=0;y<=4;y++) {
            BlockPos q=net.minecraft.core.BlockPos.m_274446_(feet.m_82549_(right.m_82490_(u)).m_82549_(n.m_82490_(v)).m_82520_(0,y,0));
            // Each position must be loaded, pass the border check, have an empty collision shape
            // and hold no fluid.
            if(!l.m_46805_(q)||!l.m_6857_().m_61937_(q)||!l.m_8055_(q).m_60812_(l,q).m_83281_()||!l.m_6425_(q).m_76178_()) return false;
        }
        return feet.f_82480_+5<l.m_151558_();
    }
    /**
     * Used by the tick so that a gate whose surroundings are unloaded is not closed for lacking
     * room.
     */
    private static boolean volumeLoaded(ServerLevel l, Vec3 feet) { BlockPos p=net.minecraft.core.BlockPos.m_274446_(feet); return l.m_46832_(p.m_7918_(-2,0,-2),p.m_7918_(2,4,2)); }
    private static boolean entitiesReady(ServerLevel l, Vec3 feet) { BlockPos p=net.minecraft.core.BlockPos.m_274446_(feet); return l.m_143319_(new net.minecraft.world.level.ChunkPos(p).m_45588_()) && l.m_143340_(p); }
    public static Vec3 feet(GatewayData.Gate g) { return Vec3.m_82539_(g.beacon.m_7494_()); }
    /**
     * The landing point lies 2.5 blocks along the gate's normal from its feet position.
     */
    public static Vec3 landing(GatewayData.Gate g) { return feet(g).m_82549_(GatewayGeometry.normal(g.yaw).m_82490_(2.5)); }
    public static ServerLevel level(net.minecraft.server.MinecraftServer s, ResourceLocation id) { return s.m_129880_(net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, id)); }
    public static boolean validReturn(ServerLevel l, UUID id) {
        GatewayData.Gate g=GatewayData.get(l.m_7654_()).gates.get(id);
        // Returns false for a missing or inactive gate, a gate in another dimension, an inactive
        // beacon or a blocked gate area.
        return g!=null && g.active && g.dimension.equals(l.m_46472_().m_135782_()) && activeBeacon(l,g.beacon) && room(l, feet(g), g.yaw);
    }

    /**
     * Returns false only when the click is neither a page nor a rebuild; every other path returns
     * true, even on failure, so use cancels the click.
     */
    public static boolean activate(ServerPlayer p, BlockPos pos, InteractionHand hand) {
        ServerLevel l = p.m_284548_(); GatewayData d=GatewayData.get(p.f_8924_); GatewayData.Progress r=d.progress(p.m_20148_());
        // A rebuild needs an empty hand, m_6144_ true and an earlier unlock; it reopens a gate
        // without spending a page.
        ItemStack held = p.m_21120_(hand); boolean rebuild=held.m_41619_() && p.m_6144_() && r.unlocked;
        if(!isPage(held) && !rebuild) return false;
        if(!l.m_46472_().equals(Level.f_46428_)){message(p,"overworld");return true;}
        // Clicks that are too far away, or made while the player fails the state checks, are
        // consumed silently with no message.
        if(p.m_5833_()||!p.m_6084_()||p.m_20238_(pos.m_252807_())>36){return true;}
        // All three earlier stages must be complete; a held page must also be authentic unless
        // this is a rebuild.
        if(!r.earned||!r.claimed||!r.decoded||(!rebuild&&!authentic(held,r))){message(p,"not_read");return true;}
        if(d.at(l.m_46472_().m_135782_(),pos)!=null){message(p,"already_open");return true;}
        if(d.owned(p.m_20148_())!=null){message(p,"already_bound");return true;}
        if(!activeBeacon(l,pos)){message(p,"inactive_beacon");return true;}
        Vec3 direction=p.m_20182_().m_82546_(pos.m_252807_());
        // The gate faces along the dominant horizontal axis of the offset from the player to the
        // beacon. Offset (5, 1) gives -90; offset (-2, 4) gives 0; offset (1, -3) gives 180.
        float yaw=Math.abs(direction.f_82479_)>Math.abs(direction.f_82481_)?direction.f_82479_>0?-90:90:direction.f_82481_>0?0:180;
        // The gate keeps a one-item copy of the page, or an empty stack on a rebuild.
        GatewayData.Gate g=new GatewayData.Gate(UUID.randomUUID(),p.m_20148_(),l.m_46472_().m_135782_(),pos,yaw,rebuild?ItemStack.f_41583_:held.m_255036_(1));
        if(!room(l,feet(g),yaw)||SanctuarySafety.nearby(l,landing(g),false)==null){message(p,"no_room");return true;}
        // This owner's inactive gate records are dropped before the new gate is stored.
        d.gates.values().removeIf(old->!old.active&&old.owner.equals(p.m_20148_()));
        d.gates.put(g.id,g); r.unlocked=true; mirror(p,r); d.durable(p.f_8924_);
        // The page is taken from the hand only when it was used; a rebuild consumes nothing.
        if(!rebuild){held.m_41774_(1);p.m_150109_().m_6596_();p.f_36096_.m_38946_();((GatewayPlayerSaveAccess)p.f_8924_.m_6846_()).gateway$save(p);}
        // Spawned at age 0 so entityTick plays its build-up; playerTick ignores gates younger than
        // 200.
        spawn(l,g.id,g.owner,0,feet(g),yaw,0); l.m_5594_(null,pos,SoundEvents.f_11736_,SoundSource.BLOCKS,.8f,.72f); message(p,"started"); return true;
    }
    /**
     * The gate id is the lookup key: an existing gate entity with that id is returned, and any
     * other entity holding it gives null. Null is also returned while entities there are not
     * ready.
     */
    private static GatewayEntity spawn(ServerLevel l, UUID id, UUID owner, int kind, Vec3 feet, float yaw, int age) {
        if (!entitiesReady(l, feet)) return null;
        var found = l.m_8791_(id);
        if (found instanceof GatewayEntity ready) return ready;
        if (found != null) return null;
        GatewayEntity e = new GatewayEntity(ModEntities.SANCTUARY_GATEWAY.get(), l); e.setup(kind, id, owner, age, yaw); e.m_146884_(feet); return l.m_7967_(e) ? e : null;
    }
    // Kind 2 marks an unclaimed reward at the End altar, kind 1 the sanctuary return gate, kind 0 a beacon gate.
    public static void entityTick(GatewayEntity e) {
        // Kind 2 is removed once its progress record is missing, not earned, already claimed or
        // under a different token. When the owner is within 16 in the same level it tries a claim
        // every 20 ticks.
        ServerLevel l=(ServerLevel)e.m_9236_(); GatewayData d=GatewayData.get(l.m_7654_());
        if(e.kind()==2){GatewayData.Progress r=d.players.get(e.owner()); if(r==null||!r.earned||r.claimed||!r.token.equals(e.m_20148_())){e.m_146870_();return;} ServerPlayer p=l.m_7654_().m_6846_().m_11259_(r.player); if(p!=null&&p.m_9236_()==l&&p.m_20280_(e)<16&&e.f_19797_%20==0)claim(p,e); if(e.f_19797_%12==0)l.m_8767_(new DustParticleOptions(new org.joml.Vector3f(1,.79f,.36f),.65f),e.m_20185_(),e.m_20186_()+.1,e.m_20189_(),1,.22,.3,.22,.005);return;}
        // Removes a return gate that is no longer the current return id, or whose position has
        // been cleared.
        if(e.kind()==1){if(!d.returnId.equals(e.m_20148_())||d.returnFeet==null)e.m_146870_();return;}
        // A beacon gate is removed once its record is missing or inactive. Otherwise its age
        // advances: particles every 10 ticks below 80, and sounds at 30, 120 and 200.
        GatewayData.Gate g=d.gates.get(e.m_20148_()); if(g==null||!g.active){e.m_146870_();return;} int before=e.age(); e.advance(); int a=e.age();
        if(a<80&&a%10==0)l.m_8767_(new DustParticleOptions(new org.joml.Vector3f(1,.78f,.33f),.8f),e.m_20185_(),e.m_20186_()+.15,e.m_20189_(),2,.3,.2,.3,.015);
        if(a==30)l.m_5594_(null,g.beacon,SoundEvents.f_11737_,SoundSource.BLOCKS,.6f,.8f);
        if(a==120)l.m_5594_(null,g.beacon,SoundEvents.f_276532_,SoundSource.BLOCKS,.8f,.65f);
        // The before check plays the last sound only on the tick the age reaches 200 from below.
        if(a==200&&before<200)l.m_5594_(null,g.beacon,SoundEvents.f_11739_,SoundSource.BLOCKS,.8f,1.25f);
    }
    /**
     * Marks the gate inactive rather than removing it, so its record stays until the owner's next
     * activate clears it. The owner is told to rebuild, and any live entity is discarded.
     */
    private static void close(MinecraftServer s, GatewayData d, GatewayData.Gate g) { g.active=false; ServerPlayer p=s.m_6846_().m_11259_(g.owner); if(p!=null)message(p,"rebuild"); ServerLevel l=level(s,g.dimension); var e=l==null?null:l.m_8791_(g.id); if(e instanceof GatewayEntity ge)ge.m_146870_(); d.m_77762_(); }
    /**
     * The first call places the return gate 4 blocks along z from the arrival, so (10,64,20) gives
     * (10,64,24); later calls reuse the stored spot. It returns true while entities are not ready,
     * leaving the spawn to the server tick.
     */
    public static boolean ensureReturn(ServerLevel l, Vec3 arrival) { GatewayData d=GatewayData.get(l.m_7654_()); Vec3 feet=d.returnFeet==null?arrival.m_82520_(0,0,4):Vec3.m_82539_(d.returnFeet); if(!room(l,feet,180)||!SanctuarySafety.safe(l,feet)||!SanctuarySafety.safe(l,feet.m_82520_(0,0,-1)))return false; if(d.returnFeet==null){d.returnFeet=net.minecraft.core.BlockPos.m_274446_(feet);d.durable(l.m_7654_());} return !entitiesReady(l,feet) || spawn(l,d.returnId,null,1,feet,180,200)!=null; }
    /**
     * Sets a 100-tick cooldown on top of the current game time, which holds off gate contact in
     * playerTick.
     */
    public static void entered(ServerPlayer p, UUID id) { GatewayData d=GatewayData.get(p.f_8924_); GatewayData.Progress r=d.progress(p.m_20148_()); r.lastGate=id; r.cooldown=p.f_8924_.m_129783_().m_46467_()+100; d.m_77762_(); }
    @SubscribeEvent(priority=EventPriority.HIGH) public static void use(PlayerInteractEvent.RightClickBlock event) {
        if(!event.getLevel().m_8055_(event.getPos()).m_60713_(Blocks.f_50273_))return;
        // Only a page, or an empty hand with m_6144_, is handled; any other click passes through
        // untouched.
        boolean candidate=isPage(event.getItemStack()) || (event.getItemStack().m_41619_() && event.getEntity().m_6144_());
        if(!candidate)return;
        // A non-server player only has page clicks cancelled.
        if(event.getEntity() instanceof ServerPlayer p){if(activate(p,event.getPos(),event.getHand())){event.setCanceled(true);event.setCancellationResult(InteractionResult.SUCCESS);}}else if(isPage(event.getItemStack())){event.setCanceled(true);event.setCancellationResult(InteractionResult.SUCCESS);} }
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once every 20 ticks, at the end phase.
        if(event.phase!=TickEvent.Phase.END||event.getServer().m_129921_()%20!=0)return;
        var s=event.getServer(); GatewayData d=GatewayData.get(s);
        // An unloaded beacon is skipped. A wrong block or a missing level closes the gate. Beacon
        // and room checks are skipped for a respawned entity at age 200 during its first 200
        // ticks, giving it time to settle. A missing entity is respawned already open at age 200.
        for(GatewayData.Gate g:java.util.List.copyOf(d.gates.values())) if(g.active){ServerLevel l=level(s,g.dimension); if(l==null){close(s,d,g);continue;} if(!l.m_46805_(g.beacon))continue; if(!l.m_8055_(g.beacon).m_60713_(Blocks.f_50273_)){close(s,d,g);continue;} var entity=l.m_8791_(g.id); if(entity instanceof GatewayEntity ge&&(ge.age()<200||ge.f_19797_>200)&&(!activeBeacon(l,g.beacon)||(volumeLoaded(l,feet(g))&&!room(l,feet(g),g.yaw)))){close(s,d,g);continue;} if(l.m_8791_(g.id)==null)spawn(l,g.id,g.owner,0,feet(g),g.yaw,200);}
        // spawn returns any existing return gate, so this call only replaces a missing one.
        ServerLevel sanctuary=s.m_129880_(SanctuaryKeys.LEVEL); if(sanctuary!=null&&d.returnFeet!=null&&sanctuary.m_46805_(d.returnFeet))spawn(sanctuary,d.returnId,null,1,Vec3.m_82539_(d.returnFeet),180,200);
        // Rewards are placed only after the dragon is killed, and only while the altar position is
        // loaded.
        ServerLevel end=s.m_129880_(Level.f_46430_); if(end==null||end.m_8586_()==null)return; GatewayDragonAccess fight=(GatewayDragonAccess)end.m_8586_(); BlockPos altar=fight.gateway$portalLocation(); if(!fight.gateway$dragonKilled()||altar==null||!end.m_46805_(altar))return; boolean portal=false; int top=altar.m_123342_();
        // Scans a 7x8x7 box around the altar for the portal block, and raises top to the highest
        // matching block in the altar's own column.
        for(BlockPos q:net.minecraft.core.BlockPos.m_121940_(altar.m_7918_(-3,-2,-3),altar.m_7918_(3,5,3))){if(end.m_8055_(q).m_60713_(Blocks.f_50257_))portal=true; if(q.m_123341_()==altar.m_123341_()&&q.m_123343_()==altar.m_123343_()&&end.m_8055_(q).m_60713_(Blocks.f_50752_))top=Math.max(top,q.m_123342_());}
        // Each earned but unclaimed player gets a reward entity 2.6 above top; because the token
        // is its id, each player gets at most one.
        if(!portal)return; for(GatewayData.Progress r:d.players.values())if(r.earned&&!r.claimed)spawn(end,r.token,r.player,2,new Vec3(altar.m_123341_()+.5,top+2.6,altar.m_123343_()+.5),0,200);
    }
    /**
     * Contact resets during the cooldown or pending travel. Only open gates (age at least 200, not
     * kind 2) count, and a switch to another gate restarts the count at 1. On the sixth
     * consecutive tick the player gets an 80-tick cooldown, and a kind 1 gate sends them home
     * while a beacon gate sends them on only if validReturn still holds.
     */
    @SubscribeEvent public static void playerTick(TickEvent.PlayerTickEvent event){if(event.phase!=TickEvent.Phase.END||!(event.player instanceof ServerPlayer p)||p.m_5833_()||!p.m_6084_())return; GatewayData d=GatewayData.get(p.f_8924_); GatewayData.Progress r=d.players.get(p.m_20148_()); long now=p.f_8924_.m_129783_().m_46467_(); if((r!=null&&r.cooldown>now)||SanctuaryTravel.pending(p.m_20148_())){CONTACTS.remove(p.m_20148_());return;} GatewayEntity gate=null; for(GatewayEntity e:p.m_284548_().m_6443_(GatewayEntity.class,p.m_20191_().m_82400_(2.5),x->x.kind()!=2&&x.age()>=200)) if(GatewayGeometry.contains(e.m_20182_(),e.m_146908_(),p.m_20182_())){gate=e;break;} if(gate==null){CONTACTS.remove(p.m_20148_());return;} Contact old=CONTACTS.get(p.m_20148_()); int count=old!=null&&old.gate.equals(gate.m_20148_())?old.ticks+1:1; CONTACTS.put(p.m_20148_(),new Contact(gate.m_20148_(),count)); if(count<6)return; CONTACTS.remove(p.m_20148_()); r=d.progress(p.m_20148_()); r.cooldown=now+80; d.m_77762_(); if(gate.kind()==1)SanctuaryTravel.returnHome(p);else if(validReturn(p.m_284548_(),gate.m_20148_()))SanctuaryTravel.enterFromGateway(p,gate.m_20148_()); }
    /**
     * A dimension change sets a 100-tick cooldown and drops any partial contact, so arriving
     * beside a gate does not send the player straight back.
     */
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e){if(e.getEntity() instanceof ServerPlayer p){GatewayData d=GatewayData.get(p.f_8924_); d.progress(p.m_20148_()).cooldown=p.f_8924_.m_129783_().m_46467_()+100; d.m_77762_(); CONTACTS.remove(p.m_20148_());}}
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e){CONTACTS.remove(e.getEntity().m_20148_());} @SubscribeEvent public static void stopped(ServerStoppedEvent e){CONTACTS.clear();}
    /**
     * Holds only static members; no instance is ever created.
     */
    private GatewayService(){}
}
