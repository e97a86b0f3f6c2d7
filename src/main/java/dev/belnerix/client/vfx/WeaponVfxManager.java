/*
 * Turns client-side weapon effect cues and item rendering into visual effects, and records blade
 * trails for the IMAGINATION_KILLER_EX item by sampling a root and tip point on each render frame.
 * Client ticks advance a shared tick clock, expire trails and tick the other effect systems. Level
 * render stages capture the frame's base matrix at AFTER_SKY and draw world trails at
 * AFTER_PARTICLES. Item renderers must call beginItem/endItem and beginWorldEntity/endWorldEntity
 * in nested pairs so renderItem can find the holder, and beginNativeHand must come before
 * first-person sampling. Any change of client level runs clear(), which resets the clock, trails
 * and sub-effects.
 */
package dev.belnerix.client.vfx;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.AchillesSpearItem;
import dev.belnerix.ArtemisBowItem;
import dev.belnerix.ModItems;
import dev.belnerix.client.MoonDustOverlay;
import dev.belnerix.client.WeaponAuraRenderer;
import dev.belnerix.client.WeaponWorldEffects;
import dev.belnerix.client.vfx.achilles.SpearVfx;
import dev.belnerix.client.vfx.artemis.BowVfx;
import dev.belnerix.effects.WeaponFxNetwork;
import dev.belnerix.effects.WeaponVfxConfig;
import dev.belnerix.vfx.VfxBudget;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class WeaponVfxManager {
    /**
     * Stays null until initialize() runs, and every use below checks for null and then does
     * nothing or reports zero.
     */
    private static PhotonVfxBackend photon;
    private static boolean initialized;
    private static boolean exSdk() { return ModList.get().isLoaded("photon"); }
    /**
     * When non-null, this test override replaces the config flag inside usePhoton().
     */
    private static Boolean photonOverride;
    private static ClientLevel world;
    /**
     * Counts unpaused client ticks since the last clear(). Blade sample times, impact start times,
     * effectAge and animationTime are all measured on this clock.
     */
    private static volatile long ticks;
    private static int nativeFallbacks, distanceCulls, generation, frustumCulls, acceptedImpactCues;
    /**
     * Captured at AFTER_SKY together with the level it belongs to, and nulled by clear().
     */
    private static Frustum frameFrustum; private static ClientLevel frustumWorld;
    /**
     * Written only by accepted EX_VOID_IMPACT cues. The start time is in clock ticks plus the
     * partial tick.
     */
    private static Vec3 lastImpactOrigin = Vec3.f_82478_; private static int lastImpactFlags; private static double lastImpactStartedAt;
    public static double lastImpactStartedAt() { return lastImpactStartedAt; }
    /**
     * A sample older than this many ticks is trimmed, and a track with no new sample for this long
     * is dropped.
     */
    public static final int BLADE_TRAIL_TICKS = 13;
    /**
     * The vertex budget is shared by the hand and world passes within one frame, and it is reset
     * at AFTER_SKY.
     */
    private static final int MAX_BLADE_TRACKS = 16, MAX_BLADE_FRAME_VERTICES = 2048;
    private static final BladeTrail[] bladeTracks = new BladeTrail[MAX_BLADE_TRACKS];
    /**
     * A stack of item holders indexed by itemDepth. Depth may grow past 32, but only the first 32
     * levels are stored, so begin and end stay balanced while deeper items are ignored.
     */
    private static final LivingEntity[] itemOwners = new LivingEntity[32];
    private static final Entity[] worldEntities = new Entity[16];
    /**
     * worldBase/worldInverse come from AFTER_SKY and handBase/handInverse from beginNativeHand,
     * while bladeMatrix is scratch space reused on every sample.
     */
    private static final Matrix4f worldBase = new Matrix4f(), worldInverse = new Matrix4f(), handBase = new Matrix4f(), handInverse = new Matrix4f(), bladeMatrix = new Matrix4f();
    private static final Vector3f bladeRoot = new Vector3f(), bladeTip = new Vector3f();
    private static Vec3 worldCamera = Vec3.f_82478_;
    private static int itemDepth, worldDepth, bladeFrameVertices;
    private static boolean worldBaseReady, nativeHandPass;
    private static long frameId, bladeSamples, firstPersonSamples, worldSamples;
    private static ItemDisplayContext lastBladeContext = ItemDisplayContext.NONE;
    /**
     * Holds the root x, y, z and then the tip x, y, z of the most recently accepted blade sample.
     */
    private static final double[] lastBladeEndpoints = new double[6];
    private WeaponVfxManager() {}
    /**
     * Repeated calls do nothing, so the backend is created only once.
     */
    public static void initialize() { if (initialized) return; initialized = true;
        photon = PhotonVfxBackend.create();
    }
    /**
     * Compares levels by identity. Any change, including to or from null, clears all trail and
     * effect state before the new level is adopted, so nothing carries over between levels.
     */
    private static void bindWorld() { ClientLevel current = Minecraft.m_91087_().f_91073_; if (world == current) return; clear(); world = current; }
    /**
     * Both conditions are needed: the override or config flag, and the particle setting at ALL. At
     * DECREASED or MINIMAL, tick() clears the backend every tick.
     */
    private static boolean usePhoton() { return (photonOverride != null ? photonOverride : WeaponVfxConfig.PHOTON_ENABLED.get()) && Minecraft.m_91087_().f_91066_.m_231929_().m_231551_() == ParticleStatus.ALL; }
    public static void play(Vec3 origin, Vec3 direction, int cue) { play(new WeaponFxNetwork.Cue(origin, direction, cue)); }
    /**
     * Rejects an unknown kind, a missing level, non-finite vectors, an owner id below -1 (so -1
     * passes), a negative swing id, and crit flags outside the low two bits (3 passes, 4 is
     * rejected).
     */
    public static void play(WeaponFxNetwork.Cue cue) {
        WeaponVfxType type = WeaponVfxType.fromCue(cue.kind()); Minecraft mc = Minecraft.m_91087_(); Vec3 origin = cue.origin(), direction = cue.direction();
        if (type == null || mc.f_91073_ == null || !finite(origin) || !finite(direction) || cue.ownerEntityId() < -1 || cue.swingId() < 0 || (cue.critFlags() & ~3) != 0) return;
        // A cue that fails the weapon budget's cull test is only counted.
        bindWorld(); if (VfxBudget.WEAPON.culled(origin.m_82557_(mc.f_91063_.m_109153_().m_90583_()))) { distanceCulls++; return; }
        // Spear cues stop here, before ExRuleState ever sees them.
        if (type == WeaponVfxType.SPEAR_THRUST || type == WeaponVfxType.SPEAR_SWEEP) return;
        ExRuleState.cue(cue);
        // Flags of 1 always pass the markBladeCritical check, so a settled cue always marks the
        // owner's tracks.
        if (type == WeaponVfxType.EX_SETTLED) { markBladeCritical(cue.ownerEntityId(), cue.swingId(), 1); return; }
        if (type == WeaponVfxType.EX_RELEASE || type == WeaponVfxType.EX_SLASH) return;
        // With ticks at 200 and a partial tick of 0.25, the impact start time is 200.25.
        if (type == WeaponVfxType.EX_VOID_IMPACT) { acceptedImpactCues++; lastImpactOrigin = origin; lastImpactFlags = cue.critFlags(); lastImpactStartedAt = (double) ticks + mc.m_91296_(); markBladeCritical(cue.ownerEntityId(), cue.swingId(), cue.critFlags()); return; }
    }
    /**
     * Once four or more collapses exist, the oldest one is evicted. The oldest Photon EX effect is
     * stopped only if that eviction succeeded, which keeps the two systems in step.
     */
    private static void reserveCollapse() {
        if (WeaponWorldEffects.collapseCount() >= 4 && WeaponWorldEffects.evictOldestCollapse() && photon != null) photon.stopOldestEx();
    }
    private static boolean finite(Vec3 v) { return v != null && Double.isFinite(v.f_82479_) && Double.isFinite(v.f_82480_) && Double.isFinite(v.f_82481_); }
    /**
     * Leaves the diagnostic counters, reloadGeneration and photonOverride untouched.
     */
    public static void clear() {
        ExRuleState.clear(); ExRuleImpact.clear(); ExRefraction.clear();
        SpearVfx.clear();
        BowVfx.clear(); if (exSdk()) ExPhoton.clear(); if (photon != null) photon.clear(); WeaponWorldEffects.clear();
        // The clock restarts at 0 here, so start times stored under the previous level no longer
        // line up with it. The blade tracks and both render stacks are emptied at the same moment.
        world = null; ticks = 0L; Arrays.fill(bladeTracks, null); Arrays.fill(itemOwners, null); Arrays.fill(worldEntities, null); bladeFrameVertices = 0; worldDepth = itemDepth = 0; nativeHandPass = false; worldBaseReady = false; frameFrustum = null; frustumWorld = null;
    }
    /**
     * clear() runs before the backends reload. generation is bumped last so readers of
     * reloadGeneration can detect that a reload happened.
     */
    public static void reload() { clear(); if (photon != null) photon.reload(); if (exSdk()) ExPhoton.reload(); SpearVfx.reload(); BowVfx.reload(); generation++; }
    /**
     * Acts only in the END phase. The clock advances while a level exists and mc.m_91104_() is
     * false, and expiry uses that same clock, so trails do not age while the clock is stopped.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return; Minecraft mc = Minecraft.m_91087_(); bindWorld();
        if (world != null && !mc.m_91104_()) ticks++;
        expireBladeTracks(ticks);
        // While Photon is disabled the backend is cleared on every tick instead of ticked.
        if (photon != null) { if (!usePhoton()) photon.clear(); else photon.tick(ticks); }
        if (exSdk()) ExPhoton.tick(); SpearVfx.tick(); BowVfx.tick(); WeaponWorldEffects.tick(event);
    }
    /**
     * AFTER_SKY has to arrive first in each frame, because it sets the base matrices, the camera
     * and the vertex budget that the AFTER_PARTICLES drawing relies on. Aura and world effects see
     * every stage.
     */
    @SubscribeEvent public static void worldFrame(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            bindWorld(); frameId++; ExRefraction.beginFrame(); SpearVfx.beginFrame(); bladeFrameVertices = 0;
            // worldInverse lets sampleBlade strip this base transform from an item pose. That
            // leaves camera-relative coordinates, to which worldCamera is then added.
            worldBase.set(event.getPoseStack().m_85850_().m_252922_()); worldInverse.set(worldBase).invert();
            worldCamera = event.getCamera().m_90583_(); frameFrustum = event.getFrustum(); frustumWorld = world;
            // If either matrix is non-finite, world blade sampling and world trail rendering are
            // skipped for this frame.
            worldBaseReady = worldBase.isFinite() && worldInverse.isFinite();
        }
        WeaponAuraRenderer.beginWorldFrame(event); WeaponWorldEffects.render(event);
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) { renderWorldBladeTrails(event); ExRuleImpact.render(event); SpearVfx.render(event); BowVfx.render(event); }
    }
    @SubscribeEvent public static void hud(RenderGuiEvent.Post event) { MoonDustOverlay.render(event); }
    /**
     * Depth increases even past capacity, so the matching endItem stays balanced.
     */
    public static void beginItem(LivingEntity user, ItemStack stack) { if (itemDepth < itemOwners.length) itemOwners[itemDepth] = user; itemDepth++; WeaponAuraRenderer.beginScope(user, stack); }
    /**
     * Depth is decremented only when positive, so an unmatched endItem cannot drive it negative.
     */
    public static void endItem() { WeaponAuraRenderer.endScope(); if (itemDepth > 0 && --itemDepth < itemOwners.length) itemOwners[itemDepth] = null; }
    /**
     * Draws the aura first, then samples the blade, then feeds the bow and spear samplers using
     * the same hand and world tests as sampleBlade. The hand test needs an active native-hand
     * pass, a first-person context and the local player. The world test needs a third-person hand
     * context where the innermost world entity being rendered is the owner.
     */
    public static void renderItem(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, BakedModel model) { WeaponAuraRenderer.render(stack, context, pose, buffers, model); sampleBlade(stack, context, pose, buffers); if (stack.m_41720_() instanceof ArtemisBowItem && itemDepth > 0 && itemDepth <= itemOwners.length) { LivingEntity owner = itemOwners[itemDepth - 1]; boolean hand = nativeHandPass && context.m_269069_() && owner == Minecraft.m_91087_().f_91074_, world = !context.m_269069_() && (context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) && worldBaseReady && worldDepth > 0 && worldDepth <= worldEntities.length && worldEntities[worldDepth - 1] == owner; BowVfx.sample(owner, stack, pose, hand, world, hand ? handInverse : worldInverse, worldCamera); } if (AchillesSpearItem.isSpear(stack) && itemDepth > 0 && itemDepth <= itemOwners.length) { LivingEntity owner = itemOwners[itemDepth - 1]; boolean hand = nativeHandPass && context.m_269069_() && owner == Minecraft.m_91087_().f_91074_, world = !context.m_269069_() && (context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) && worldBaseReady && worldDepth > 0 && worldDepth <= worldEntities.length && worldEntities[worldDepth - 1] == owner; SpearVfx.sample(owner, stack, context, pose, buffers, hand, world, hand ? handInverse : worldInverse, handBase, worldCamera); } }
    /**
     * A parallel stack of entities whose rendering is in progress. renderItem matches its top
     * entry against the item holder.
     */
    public static void beginWorldEntity(Entity entity) { if (worldDepth < worldEntities.length) worldEntities[worldDepth] = entity; worldDepth++; }
    public static void endWorldEntity() { if (worldDepth > 0 && --worldDepth < worldEntities.length) worldEntities[worldDepth] = null; }
    /**
     * Runs bindWorld first so a level change clears state before hand data is stored. The pass is
     * enabled only if the pose and its inverse are finite, and endNativeHand must follow or later
     * items would be taken as hand-rendered.
     */
    public static void beginNativeHand(PoseStack pose) { bindWorld(); handBase.set(pose.m_85850_().m_252922_()); handInverse.set(handBase).invert(); nativeHandPass = handBase.isFinite() && handInverse.isFinite(); }
    public static void endNativeHand() { nativeHandPass = false; }
    /**
     * A ring buffer of up to 24 samples, each with a root, a tip and a time in parallel arrays.
     * first is the slot of the oldest sample and count is the number of valid samples.
     */
    public static final class BladeTrail {
        public static final int CAPACITY = 24; public final double[] rootX = new double[CAPACITY], rootY = new double[CAPACITY], rootZ = new double[CAPACITY], tipX = new double[CAPACITY], tipY = new double[CAPACITY], tipZ = new double[CAPACITY], time = new double[CAPACITY];
        /**
         * attackToken is compared by identity, and progress is kept so that a drop in swing
         * progress can be detected as a new swing.
         */
        public int first, count; private final LivingEntity owner; private final ItemStack weapon; private Object attackToken; private boolean swinging; private float progress; private long lastFrame = -1L; private double lastSample;
        public boolean nativeHand, critical;
        private BladeTrail(LivingEntity owner, ItemStack weapon, boolean nativeHand) { this.owner = owner; this.weapon = weapon; this.nativeHand = nativeHand; }
        /**
         * With now at 100.5, a sample at 87.5 is exactly 13 ticks old and is dropped, while one at
         * 87.6 is kept.
         */
        private void trim(double now) { while (count > 0 && now - time[first] >= BLADE_TRAIL_TICKS) { first = (first + 1) % CAPACITY; count--; } }
    }
    /**
     * The path for each frame is: find the holder, decide between hand space and world space, pick
     * or restart a track, append at most one sample, then draw hand trails right away. World
     * trails are drawn later by renderWorldBladeTrails.
     */
    private static void sampleBlade(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers) {
        if (!stack.m_150930_(ModItems.IMAGINATION_KILLER_EX.get()) || itemDepth < 1 || itemDepth > itemOwners.length) return;
        LivingEntity owner = itemOwners[itemDepth - 1]; Minecraft mc = Minecraft.m_91087_();
        // Requires the holder to still be the entity registered under its id in the current level,
        // to still hold this exact stack instance in the main hand, and to pass m_6084_().
        if (owner == null || mc.f_91073_ == null || mc.f_91073_.m_6815_(owner.m_19879_()) != owner || owner.m_21205_() != stack || !owner.m_6084_()) return;
        boolean hand = nativeHandPass && context.m_269069_() && owner == mc.f_91074_;
        boolean world = !context.m_269069_() && (context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) && worldBaseReady && worldDepth > 0 && worldDepth <= worldEntities.length && worldEntities[worldDepth - 1] == owner;
        // A world sample is also skipped when owner.m_20238_(worldCamera) exceeds 1600.0, the same
        // limit used when world trails are drawn.
        if (!hand && !world || (world && owner.m_20238_(worldCamera) > 1600.0)) return;
        float partial = mc.m_91296_(); double now = (double) ticks + partial;
        // A controlled combat phase drives the swing; otherwise the vanilla attack progress is used.
        ExCombatAnimation.State combat = owner instanceof AbstractClientPlayer pl ? ExCombatAnimation.state(pl, stack, partial) : new ExCombatAnimation.State(false, null, false, false, 0f);
        // The native swing counts only above 0.001 and only for the main hand, or when no hand is
        // recorded.
        Object token = combat.token(); float swing = owner.m_21324_(partial); boolean nativeSwing = swing > 0.001F && (owner.f_20912_ == null || owner.f_20912_ == InteractionHand.MAIN_HAND);
        // The track is created only while the blade is moving. When it is still, an existing track
        // is returned or null comes back.
        boolean motion = !owner.m_6117_() && (combat.controlled() ? combat.active() : nativeSwing); BladeTrail track = findBladeTrail(owner, stack, hand, motion); if (track == null) return;
        // A cancelled controlled attack wipes the samples and stops the Photon blade for this
        // owner.
        if (combat.controlled() && combat.cancelled() && track.attackToken != null) { track.first = 0; track.count = 0; if (exSdk()) ExPhoton.stopBlade(owner.m_19879_()); }
        // Hand samples are stored in hand space with no camera offset and world samples in
        // absolute coordinates. Switching between the two wipes the track so points from different
        // spaces are never joined.
        if (track.nativeHand != hand) { if (exSdk()) ExPhoton.stopBlade(owner.m_19879_()); track.first = 0; track.count = 0; track.swinging = false; track.nativeHand = hand; }
        track.trim(now);
        // A new swing starts when motion begins, when the token changes, or when progress without
        // a token drops by more than 0.01 (0.8 to 0.1 qualifies). The critical flag is then read
        // again from ExRuleState.
        if (motion && (!track.swinging || token != null && token != track.attackToken || token == null && swing + 0.01F < track.progress)) { track.count = 0; track.first = 0; if (exSdk()) ExPhoton.stopBlade(owner.m_19879_()); track.critical = ExRuleState.empowered(owner); }
        track.swinging = motion; track.attackToken = token; track.progress = combat.controlled() ? combat.progress() : swing;
        // Each track takes at most one sample per frame, spaced at least 0.3 ticks apart unless
        // the track is empty.
        if (motion && track.lastFrame != frameId && (track.count == 0 || now - track.lastSample >= 0.3)) {
            // Remove the frame's base transform so blade points are camera-relative (world) or hand-relative.
            bladeMatrix.set(hand ? handInverse : worldInverse).mul(pose.m_85850_().m_252922_());
            // These are fixed model-space points for the blade root and tip, which bladeMatrix
            // carries into hand space or camera-relative space.
            bladeRoot.set(0.5f, 0.59f, 0.5f); bladeTip.set(0.52f, 2.07f, 0.5f);
            bladeMatrix.transformPosition(bladeRoot); bladeMatrix.transformPosition(bladeTip);
            if (bladeRoot.isFinite() && bladeTip.isFinite()) {
                // Adding the camera position turns a camera-relative world sample into absolute
                // coordinates, while a hand sample gets no offset.
                double cx = hand ? 0 : worldCamera.f_82479_, cy = hand ? 0 : worldCamera.f_82480_, cz = hand ? 0 : worldCamera.f_82481_;
                double rx = bladeRoot.x + cx, ry = bladeRoot.y + cy, rz = bladeRoot.z + cz, tx = bladeTip.x + cx, ty = bladeTip.y + cy, tz = bladeTip.z + cz;
                // Adding CAPACITY keeps the index non-negative, so first 20 with count 6 gives (20
                // + 6 - 1 + 24) % 24 = 1. An empty track uses 1.0 as its motion value, so the
                // index is not read.
                int last = (track.first + track.count - 1 + BladeTrail.CAPACITY) % BladeTrail.CAPACITY; double motionSq = track.count == 0 ? 1.0 : distanceSquared(tx, ty, tz, track.tipX[last], track.tipY[last], track.tipZ[last]);
                // A tip jump with a squared distance above 16 (4 blocks) restarts the trail
                // instead of drawing a streak across the gap.
                if (track.count > 0 && motionSq > 16.0) { track.first = track.count = 0; }
                // Movement below a squared distance of 1e-07 is not recorded, which avoids
                // near-duplicate points.
                if (track.count == 0 || motionSq > 1e-07) {
                    // When the buffer is full, the oldest sample is discarded to make room.
                    if (track.count == BladeTrail.CAPACITY) { track.first = (track.first + 1) % BladeTrail.CAPACITY; track.count--; }
                    int slot = (track.first + track.count++) % BladeTrail.CAPACITY;
                    track.rootX[slot] = rx; track.rootY[slot] = ry; track.rootZ[slot] = rz; track.tipX[slot] = tx; track.tipY[slot] = ty; track.tipZ[slot] = tz; track.time[slot] = track.lastSample = now; track.lastFrame = frameId;
                    if (track.count > 1) {
                        // The tip movement since the previous sample is computed here. For hand
                        // samples it is transformed by the camera's m_253121_() before ExPhoton
                        // and ExRuleImpact receive it.
                        Vector3f motionVector = new Vector3f((float) (tx - track.tipX[last]), (float) (ty - track.tipY[last]), (float) (tz - track.tipZ[last]));
                        if (hand) mc.f_91063_.m_109153_().m_253121_().transform(motionVector);
                        if (exSdk()) ExPhoton.motion(owner.m_19879_(), new Vec3(motionVector.x, motionVector.y, motionVector.z), now);
                        ExRuleImpact.motion(owner.m_19879_(), new Vec3(motionVector.x, motionVector.y, motionVector.z), now);
                    }
                    // These diagnostic counters and endpoint copies are read only through the
                    // public accessors below.
                    bladeSamples++; if (hand) firstPersonSamples++; else worldSamples++; lastBladeContext = context; lastBladeEndpoints[0] = rx; lastBladeEndpoints[1] = ry; lastBladeEndpoints[2] = rz; lastBladeEndpoints[3] = tx; lastBladeEndpoints[4] = ty; lastBladeEndpoints[5] = tz;
                }
            }
        }
        // Hand trails are drawn during this item pass in handBase space with a zero camera offset,
        // so they follow the first-person pose.
        if (hand && track.count > 1 && bladeFrameVertices < MAX_BLADE_FRAME_VERTICES) {
            boolean refracted = ExRefraction.capture(true); int first = bladeFrameVertices;
            // Layer 0 is drawn only if refraction capture succeeds. Each layer's budget is its
            // layerLimit minus the vertices already used, and an immediate BufferSource is flushed
            // after every layer.
            for (int layer = refracted ? 0 : 1; layer <= 5; layer++) { RenderType type = layer == 0 ? ExRenderTypes.REFRACTION : ExRenderTypes.HAND_SCAR; VertexConsumer buffer = buffers.m_6299_(type); bladeFrameVertices += BladeTrailRenderer.render(track, buffer, handBase, Vec3.f_82478_, now, layerLimit(first,layer) - bladeFrameVertices, quality(), layer); if (buffers instanceof MultiBufferSource.BufferSource source) source.m_109912_(type); }
        }
    }
    /**
     * Each owner has at most one track. A track for the same owner but a different stack instance
     * is discarded, and its slot can be reused at once. Returns null when create is false or all
     * 16 slots are taken.
     */
    private static BladeTrail findBladeTrail(LivingEntity owner, ItemStack weapon, boolean hand, boolean create) {
        int empty = -1;
        for (int i = 0; i < bladeTracks.length; i++) {
            BladeTrail track = bladeTracks[i];
            if (track != null && track.owner == owner) { if (track.weapon == weapon) return track; bladeTracks[i] = null; }
            if (bladeTracks[i] == null && empty < 0) empty = i;
        }
        if (!create || empty < 0) return null;
        return bladeTracks[empty] = new BladeTrail(owner, weapon, hand);
    }
    /**
     * Runs on every client tick and drops tracks whose owner left the level, failed m_6084_(),
     * changed its main-hand stack, had a controlled attack cancelled, or produced no sample for 13
     * ticks.
     */
    private static void expireBladeTracks(double now) {
        for (int i = 0; i < bladeTracks.length; i++) {
            BladeTrail track = bladeTracks[i]; if (track == null) continue;
            track.trim(now); boolean cancelled = false;
            if (track.owner instanceof AbstractClientPlayer pl) { ExCombatAnimation.State state = ExCombatAnimation.state(pl, track.weapon, 0f); cancelled = state.controlled() && state.cancelled() && track.attackToken != null; if (cancelled && exSdk()) ExPhoton.stopBlade(pl.m_19879_()); }
            if (cancelled || world == null || track.owner.m_9236_() != world || !track.owner.m_6084_() || track.owner.m_21205_() != track.weapon || now - track.lastSample >= BLADE_TRAIL_TICKS) bladeTracks[i] = null;
        }
    }
    /**
     * Draws every trail recorded in world space with this frame's pose and camera, using whatever
     * vertex budget the hand pass left over.
     */
    private static void renderWorldBladeTrails(RenderLevelStageEvent event) {
        if (!worldBaseReady || world == null || bladeFrameVertices >= MAX_BLADE_FRAME_VERTICES) return; MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_(); double now = (double) ticks + Minecraft.m_91087_().m_91296_(); Vec3 camera = event.getCamera().m_90583_();
        // Returns before refraction capture when there are no world tracks with at least two
        // samples.
        boolean any = false; for (BladeTrail track : bladeTracks) if (track != null && !track.nativeHand && track.count > 1) { any = true; break; } if (!any) return;
        boolean refracted = ExRefraction.capture(false); int first = bladeFrameVertices;
        // Each track is tested against the frustum with bladeBounds. A culled track is counted
        // only on layer 5, so it is counted once per frame.
        for (int layer = refracted ? 0 : 1; layer <= 5; layer++) { RenderType type = layer == 0 ? ExRenderTypes.REFRACTION : ExRenderTypes.WORLD_SCAR; VertexConsumer buffer = buffers.m_6299_(type); for (BladeTrail track : bladeTracks) { if (track == null || track.nativeHand || track.count < 2 || track.owner.m_20238_(camera) > 1600.0) continue; track.trim(now); if (track.count >= 2) { if (event.getFrustum().m_113029_(bladeBounds(track))) bladeFrameVertices += BladeTrailRenderer.render(track, buffer, event.getPoseStack().m_85850_().m_252922_(), camera, now, layerLimit(first,layer) - bladeFrameVertices, quality(), layer); else if (layer == 5) frustumCulls++; } } buffers.m_109912_(type); }
    }
    /**
     * Limits are cumulative shares of the remaining budget. With first at 0, layer 1 is capped at
     * 614 (2048 × 0.30 = 614.4), layer 4 at 1945 and layer 5 at 2048. With first at 1000, layer 2
     * is capped at 1000 + 419. Because of this, early layers cannot use up the later layers'
     * share.
     */
    private static int layerLimit(int first, int layer) { float share = switch (layer) { case 0 -> 0.12F; case 1 -> 0.30F; case 2 -> 0.40F; case 3 -> 0.62F; case 4 -> 0.95F; default -> 1F; }; return first + (int)((MAX_BLADE_FRAME_VERTICES - first) * share); }
    /**
     * Builds a box around every root and tip point, then applies m_82400_(0.03).
     */
    private static AABB bladeBounds(BladeTrail track) { double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX, maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX; for (int i = 0; i < track.count; i++) { int slot = (track.first + i) % BladeTrail.CAPACITY; minX = Math.min(minX, Math.min(track.rootX[slot], track.tipX[slot])); minY = Math.min(minY, Math.min(track.rootY[slot], track.tipY[slot])); minZ = Math.min(minZ, Math.min(track.rootZ[slot], track.tipZ[slot])); maxX = Math.max(maxX, Math.max(track.rootX[slot], track.tipX[slot])); maxY = Math.max(maxY, Math.max(track.rootY[slot], track.tipY[slot])); maxZ = Math.max(maxZ, Math.max(track.rootZ[slot], track.tipZ[slot])); } return new AABB(minX, minY, minZ, maxX, maxY, maxZ).m_82400_(0.03); }
    private static double distanceSquared(double ax, double ay, double az, double bx, double by, double bz) { double x = ax - bx, y = ay - by, z = az - bz; return x * x + y * y + z * z; }
    /**
     * Flags with neither low bit set do nothing. Otherwise every track whose owner has this entity
     * id is marked.
     */
    public static void markBladeCritical(int ownerEntityId, int swingId, int flags) { if ((flags & 0b11) == 0) return; for (BladeTrail track : bladeTracks) if (track != null && track.owner.m_19879_() == ownerEntityId) track.critical = true; }
    /**
     * Counts only tracks that hold at least one sample.
     */
    public static int activeBladeTrackCount() { int count = 0; for (BladeTrail track : bladeTracks) if (track != null && track.count > 0) count++; return count; }
    public static long bladeSampleCount() { return bladeSamples; } public static int bladeVertexCount() { return bladeFrameVertices; }
    public static long firstPersonBladeSamples() { return firstPersonSamples; } public static long worldBladeSamples() { return worldSamples; }
    public static ItemDisplayContext lastBladeSampleContext() { return lastBladeContext; }
    public static Vec3 lastCapturedBladeRoot() { return new Vec3(lastBladeEndpoints[0], lastBladeEndpoints[1], lastBladeEndpoints[2]); }
    public static Vec3 lastCapturedBladeTip() { return new Vec3(lastBladeEndpoints[3], lastBladeEndpoints[4], lastBladeEndpoints[5]); }
    /**
     * Calls initialize() first, so this can be used before any explicit initialization.
     */
    public static boolean photonAvailable() { initialize(); return photon != null && photon.available(); }
    public static int photonValidatedModelFaces() { return photon == null ? 0 : photon.validatedModelFaces(); }
    public static int photonRotationChanges() { return photon == null ? 0 : photon.rotationChanges(); }
    public static float photonRiftPeakAlpha(int part) { return photon == null ? 0F : photon.riftPeakAlpha(part); }
    public static int activePhotonCount() { return photon == null ? 0 : photon.activeCount(); }
    public static int startedPhotonCount() { return photon == null ? 0 : photon.startedCount(); }
    public static int photonFailureCount() { return photon == null ? 0 : photon.failureCount(); }
    public static int nativeFallbackCount() { return nativeFallbacks; }
    public static int distanceCullCount() { return distanceCulls; }
    public static int frustumCullCount() { return frustumCulls; }
    public static int acceptedImpactCues() { return acceptedImpactCues; }
    public static Vec3 lastImpactOrigin() { return lastImpactOrigin; }
    public static int lastImpactFlags() { return lastImpactFlags; }
    /**
     * With ticks at 120, started at 100 and a partial tick of 0.5, the age is 20.5.
     */
    public static float effectAge(long started, float partialTick) { return ticks - started + partialTick; }
    public static int reloadGeneration() { return generation; } public static long tickClock() { return ticks; }
    /**
     * Wrapping at a million ticks keeps the value small enough that a float can still resolve the
     * partial tick.
     */
    public static float animationTime(float partialTick) { return ticks % 1_000_000L + partialTick; }
    /**
     * MINIMAL maps to LOW, DECREASED to MEDIUM and everything else to HIGH, and the result is that
     * level's density.
     */
    public static float quality() { Minecraft mc = Minecraft.m_91087_(); ParticleStatus status = mc.f_91066_.m_231929_().m_231551_(); VfxQuality quality = status == ParticleStatus.MINIMAL ? VfxQuality.LOW : status == ParticleStatus.DECREASED ? VfxQuality.MEDIUM : VfxQuality.HIGH; return quality.density; }
    public static int photonParticleCount() { return photon == null ? 0 : photon.particleCount(); }
    public static int photonTrailNodeCount() { return photon == null ? 0 : photon.trailNodeCount(); } public static int photonLateCrackNodeCount(float partial) { return photon == null ? 0 : photon.lateCrackNodeCount(partial); } public static float photonMaxTrailSegmentLength() { return photon == null ? 0 : photon.maxTrailSegmentLength(); }
    /**
     * Clears the backend so that effects started under the previous mode do not linger.
     */
    public static void setPhotonEnabledForTest(Boolean enabled) { photonOverride = enabled; if (photon != null) photon.clear(); }
    /**
     * When there is no backend or it declines to play, the native world effect is used instead
     * with 4 and counted as a fallback. A collapse slot is reserved before either path runs.
     */
    public static boolean playResourceForTest(ResourceLocation id, Vec3 origin, Vec3 direction) {
        bindWorld(); initialize();
        if (world == null || !finite(origin) || !finite(direction)) return false;
        reserveCollapse();
        boolean handled = photon != null && photon.play(id, origin, direction, ticks, 14);
        if (!handled) { nativeFallbacks++; WeaponWorldEffects.accept(origin, direction, 4); }
        return handled;
    }
}
