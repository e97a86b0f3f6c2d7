/*
 * Draws the Orion entity on the client as an animated glTF body with a separate bow model. The
 * first render starts an asynchronous load of both assets; until both have arrived, nothing is
 * drawn. Each entity then gets a View that owns its animation instances, bone indices and world
 * matrices. update advances the animation, plays the shadow-shift layer, softly limits the hips
 * root motion and recomputes matrices only when the pose revision changes. A resource reload runs
 * clear, which closes every View and bumps the generation so any load still in flight is ignored.
 * An end-of-tick sweep closes the Views of entities that are gone.
 */
package dev.belnerix.orion;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import dev.belnerix.orpheus.OrpheusClient;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lytharalab.gfbs.gltf.api.animation.AnimationBlendMode;
import org.lytharalab.gfbs.gltf.api.animation.AnimationMask;
import org.lytharalab.gfbs.gltf.api.animation.LoopMode;
import org.lytharalab.gfbs.gltf.api.animation.PlaybackOptions;
import org.lytharalab.gfbs.gltf.api.client.ClientGltfApi;
import org.lytharalab.gfbs.gltf.api.client.GltfInstance;
import org.lytharalab.gfbs.gltf.api.client.GltfRenderer;
import org.lytharalab.gfbs.gltf.api.client.SyncedGltfAnimations;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;
import org.lytharalab.gfbs.gltf.api.sync.AnimationTargetKey;

/**
 * Also subscribed on the Forge event bus, so the static cleanup handler runs every client tick.
 */
@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class OrionRenderer extends EntityRenderer<OrionEntity> {
  public static final ResourceLocation MODEL = new ResourceLocation("belnerix",
      "models/entity/orion/orion.glb");
  /**
   * Both stay null until both loads succeed; View's constructor reads them, so Views are only
   * built after that point.
   */
  private static GltfAsset body;
  private static GltfAsset bow;
  /**
   * Incremented by clear and captured by request, so a load that completes after a reload is
   * discarded.
   */
  private static int generation;
  /**
   * Set by the first request and reset only by clear, so a failed load is not retried until the
   * next resource reload.
   */
  private static boolean requested;
  /**
   * One View per entity, created lazily when the entity is rendered and closed and removed by
   * cleanup or clear.
   */
  public static final Map<OrionEntity, View> VIEWS = new HashMap<>();
  /**
   * renderCalls and renderNanos only count frames in which the mesh was actually drawn.
   */
  public static long renderCalls;
  public static long renderNanos;
  public static long closedViews;

  @Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
  public static final class Registration {
    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers e) {
      e.registerEntityRenderer(OrionModule.ORION.get(), OrionRenderer::new);
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent e) {
      // Every client resource reload drops all Views and assets; the next render requests the
      // assets again.
      e.registerReloadListener((ResourceManagerReloadListener) r -> clear());
    }
  }

  public static final class View implements AutoCloseable {
    private final OrionEntity entity;
    public final GltfInstance instance;
    public final GltfInstance weapon;
    public final OrionBowAttachment attachment;
    public final AnimationTargetKey key;
    public final int hips;
    public final int rightHand;
    private final int moonLeft;
    private final int moonRight;
    private final int moonBack;
    private final int head;
    /**
     * Holds 16 floats per node, with node n starting at n * 16; it is null until the first update.
     */
    public float[] world;
    public Matrix4f bowMatrix;
    public final Vector3f authoredRoot = new Vector3f();
    private double lastSeconds;
    /**
     * Starts at Long.MIN_VALUE so the first revision never matches; the null check on world covers
     * the first frame as well.
     */
    private long lastPoseRevision = Long.MIN_VALUE;
    /**
     * Holds the shiftStart value the shift layer was started for, or -1 when no shift layer is
     * playing.
     */
    private long shiftLayer = -1;

    View(OrionEntity entity) {
      this.entity = entity;
      instance = new GltfInstance(body);
      weapon = new GltfInstance(bow);
      attachment = new OrionBowAttachment(body);
      hips = OrionBowAttachment.find(body, "mixamorig:Hips");
      rightHand = OrionBowAttachment.find(body, "mixamorig:RightHand");
      moonLeft = OrionBowAttachment.find(body, "mixamorig:LeftArm");
      moonRight = OrionBowAttachment.find(body, "mixamorig:RightArm");
      moonBack = OrionBowAttachment.find(body, "mixamorig:Spine2");
      head = OrionBowAttachment.find(body, "mixamorig:Head");
      key = entity.animationKey();
      lastSeconds = SyncedGltfAnimations.logicalSeconds();
      SyncedGltfAnimations.bind(key, instance);
    }

    /**
     * Must run before world or bowMatrix are read, because both are null until its first full
     * pass.
     */
    void update() {
      var now = SyncedGltfAnimations.logicalSeconds();
      // While frozen, lastSeconds keeps moving forward, so unfreezing does not replay the frozen
      // span as one large elapsed step. The world check still lets the first frame build its
      // matrices.
      if (OrpheusClient.frozen(entity) && world != null) {
        lastSeconds = now;
        return;
      }
      var elapsed = Math.max(0, now - lastSeconds);
      var shifted = entity.shiftStart();
      var shiftAge = (double) entity.m_9236_().m_46467_() + Minecraft.m_91087_().m_91296_() - shifted;
      // The shift lasts 8 units of the same clock that shiftStart uses; a negative shiftStart
      // means no shift.
      boolean shifting = shifted >= 0 && shiftAge >= 0 && shiftAge < 8.0;
      if (shifting) {
        // The layer is started once per shift and seeked every frame, so it follows entity time
        // rather than accumulated elapsed time. For example, an age of 4 seeks to 0.2 seconds into
        // the clip.
        if (shiftLayer != shifted) {
          instance.animations().playLayer("orion_shift", "Orion_Shadow_Shift",
              new PlaybackOptions(1, LoopMode.ONCE, 0.025, Math.max(0, shiftAge * 0.05)), 1, AnimationBlendMode.OVERRIDE,
              AnimationMask.all(body.nodes().size()));
          shiftLayer = shifted;
        }
        instance.animations().seekLayer("orion_shift", Math.max(0, shiftAge * 0.05));
      } else if (shiftLayer >= 0) {
        instance.animations().stopLayer("orion_shift", 0);
        shiftLayer = -1;
      }
      if (elapsed > 0)
        instance.update(elapsed);
      lastSeconds = now;
      long revision = instance.animations().poseRevision();
      // If the pose has not changed, the cached world and bowMatrix are reused.
      if (world != null && revision == lastPoseRevision)
        return;
      lastPoseRevision = revision;
      var pose = instance.animations().pose();
      var root = pose.node(hips).translation();
      authoredRoot.set(root[0], root[1], root[2]);
      // Elastically limit the horizontal root drift around the rest position.
      float rx = 0.0034375f, rz = 0.0145811f;
      // tanh keeps x within rx ± 0.06 while leaving small drift almost unchanged. An offset of
      // 0.06 becomes 0.06 * tanh(1) ≈ 0.046, and an offset of 0.3 is capped near 0.06.
      float x = rx + .06f * (float) Math.tanh((root[0] - rx) / .06);
      float z = rz + .06f * (float) Math.tanh((root[2] - rz) / .06);
      float y = root[1];
      if (entity.intro() == OrionCombat.State.JUMPING_DOWN.ordinal() ||
          instance.animations().currentClip()
              .map(c -> c.name().equals("Orion_Escape") || c.name().equals("Orion_Sidestep"))
              .orElse(false)) {
        // Softly limit the vertical root motion while jumping down, escaping or sidestepping.
        y = .94f + .1f * (float) Math.tanh((y - .94f) / .1);
      }
      // The limited translation is written onto the instance node before the world matrices are
      // computed; authoredRoot keeps the unlimited value.
      instance.nodes().node(hips).translation(x, y, z);
      world = instance.nodes().computeWorldMatricesView(pose, instance.animations().poseRevision());
      bowMatrix = attachment.matrix(world);
    }

    /**
     * Takes the head node's local +Z axis, flattens it onto the horizontal plane and normalizes
     * it. It falls back to +Z when the result is near zero, then rotates by the negated entity yaw
     * in radians.
     */
    public Vec3 headDirection(float partial) {
      var head4 = new Matrix4f().set(world, head * 16);
      var v = head4.transformDirection(new Vector3f(0, 0, 1));
      float yaw = (float) -Math.toRadians(Mth.m_14189_(partial, entity.f_19859_, entity.m_146908_()));
      var local = new Vec3(v.x, 0, v.z).m_82541_();
      if (local.m_82556_() <= .001)
        local = new Vec3(0, 0, 1);
      return local.m_82524_(yaw);
    }

    // Sockets 0 to 2 sit on the arms and the back, 3 and 4 on the bow tips.
    public Vec3 moonPoint(int socket, float partial) {
      // Bow sockets sit ±0.65 along the bow's Y axis. Body sockets take the bone's translation
      // plus an offset; for socket 0 that is (0.1, 0.09, 0.1), which becomes (0.26, 0.234, 0.26)
      // after the 2.6 scale that matches the render scale.
      Vector3f p;
      if (socket >= 3) {
        p = bowMatrix.transformPosition(new Vector3f(.065f, socket == 3 ? .65f : -.65f, .06f));
      } else {
        int bone = socket == 0 ? moonLeft : socket == 1 ? moonRight : moonBack;
        p = new Matrix4f().set(world, bone * 16).getTranslation(new Vector3f());
        p.add(socket == 0 ? .1f : socket == 1 ? -.1f : 0, socket == 2 ? 0 : .09f, socket == 2 ? -.14f : .1f);
      }
      p.mul(2.6f);
      float yaw = (float) -Math.toRadians(Mth.m_14189_(partial, entity.f_19859_, entity.m_146908_()));
      return entity.m_20318_(partial).m_82549_(new Vec3(p.x, p.y, p.z).m_82524_(yaw));
    }

    /**
     * Uses the local +Y axis of the same bone or bow as moonPoint, rotated by yaw but not
     * translated.
     */
    public Vec3 moonDirection(int socket, float partial) {
      var m = socket >= 3 ? bowMatrix : new Matrix4f().set(world, (socket == 0 ? moonLeft
          : socket == 1 ? moonRight : moonBack) * 16);
      Vector3f d = m.transformDirection(new Vector3f(0, 1, 0)).normalize();
      float yaw = (float) -Math.toRadians(Mth.m_14189_(partial, entity.f_19859_, entity.m_146908_()));
      return new Vec3(d.x, d.y, d.z).m_82524_(yaw);
    }

    @Override
    public void close() {
      SyncedGltfAnimations.unbind(key);
      instance.close();
      weapon.close();
      closedViews++;
    }
  }

  public OrionRenderer(EntityRendererProvider.Context c) {
    super(c);
    this.f_114477_ = 0.55f;
  }

  /**
   * Views are closed before the assets are dropped, and the generation bump invalidates any load
   * still pending.
   */
  public static void clear() {
    VIEWS.values().forEach(View::close);
    VIEWS.clear();
    body = null;
    bow = null;
    requested = false;
    generation++;
  }

  @SubscribeEvent
  public static void cleanup(TickEvent.ClientTickEvent e) {
    if (e.phase == TickEvent.Phase.END)
      VIEWS.entrySet().removeIf(v -> {
        // A View is closed when its entity reports m_213877_ or its level is no longer the
        // client's current level.
        boolean remove = v.getKey().m_213877_() || v.getKey().m_9236_() != Minecraft.m_91087_().f_91073_;
        if (remove)
          v.getValue().close();
        return remove;
      });
  }

  private static void request() {
    if (requested)
      return;
    requested = true;
    int gen = generation;
    // Both models load concurrently and are combined into one array. Completion is handed to
    // Minecraft's executor, so body and bow are assigned on the client thread; if either load
    // fails, both stay null.
    ClientGltfApi.models().load(MODEL).thenCombine(ClientGltfApi.models().load(OrionBowAttachment.ASSET),
        (a, b) -> new GltfAsset[] { a, b }).whenComplete((a, error) -> Minecraft.m_91087_().execute(() -> {
          if (gen != generation)
            return;
          if (error != null) {
            LogUtils.getLogger().error("Orion GLB resources could not be loaded", error);
            return;
          }
          body = a[0];
          bow = a[1];
          LogUtils.getLogger().info("ORION_ASSETS_READY clips={}", body.animationNames());
        }));
  }

  @Override
  public void m_7392_(OrionEntity entity, float yaw, float partial, PoseStack stack, MultiBufferSource buffers,
      int light) {
    request();
    if (body == null || bow == null)
      return;
    // The View is built on the first frame after the assets are ready and updated on every render
    // call.
    var v = VIEWS.computeIfAbsent(entity, View::new);
    v.update();
    // The mesh is hidden for part of the shadow shift.
    double shiftAge = (double) entity.m_9236_().m_46467_() + partial - entity.shiftStart();
    if (!entity.m_20145_() && (entity.shiftStart() < 0 ||
        !(shiftAge >= 2.8 && shiftAge < 3.8))) {
      long begin = System.nanoTime();
      stack.m_85836_();
      stack.m_252781_(Axis.f_252436_.m_252977_(-Mth.m_14189_(partial, entity.f_19859_, entity.m_146908_())));
      // Rotates by the negated interpolated yaw and scales by 2.6, the same factor the socket
      // maths in View applies.
      stack.m_85841_(2.6f, 2.6f, 2.6f);
      GltfRenderer.render(v.instance, stack, buffers, light, OverlayTexture.f_118083_);
      stack.m_85836_();
      stack.m_252931_(v.bowMatrix);
      // The stack's 3×3 matrix is multiplied by the inverse transpose of bowMatrix, which keeps
      // normals perpendicular even if the bow matrix scales unevenly.
      stack.m_85850_().m_252943_().mul(new Matrix3f(v.bowMatrix).invert().transpose());
      // The bow renders fully lit in finale stage 1 and during action 2 of skill 1.
      GltfRenderer.render(v.weapon, stack, buffers,
          entity.finaleStage() == 1
              || entity.skillIndex() == 1 && entity.action() == 2
                  ? 0xf000f0
                  : light,
          OverlayTexture.f_118083_);
      // These two calls balance the two m_85836_ calls above.
      stack.m_85849_();
      stack.m_85849_();
      renderNanos += System.nanoTime() - begin;
      renderCalls++;
      // Only reached when the mesh was drawn, so the base behaviour is skipped while the mesh is
      // hidden.
      super.m_7392_(entity, yaw, partial, stack, buffers, light);
    }
  }

  @Override
  public ResourceLocation m_5478_(OrionEntity e) {
    return MODEL;
  }
}
