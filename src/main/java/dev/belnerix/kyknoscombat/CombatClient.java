/*
 * Client rendering for KyknosFighter with glTF models. Registration installs the renderer and a
 * reload listener that drops cached assets and views. Renderer loads the body and weapon GLBs once
 * per generation and keeps one View per fighter. Each frame it evaluates a CombatPose, writes
 * per-node overrides, draws the body and then the weapon at a socket matrix, and can draw debug
 * boxes. A client tick closes views whose fighter is removed or in another level. A generation
 * counter makes loads begun before a reload discard their results.
 */
package dev.belnerix.kyknoscombat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.belnerix.orpheus.OrpheusClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.lytharalab.gfbs.gltf.api.animation.NodePose;
import org.lytharalab.gfbs.gltf.api.client.ClientGltfApi;
import org.lytharalab.gfbs.gltf.api.client.GltfInstance;
import org.lytharalab.gfbs.gltf.api.client.GltfRenderer;
import org.lytharalab.gfbs.gltf.api.client.node.GltfNodeState;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;

public final class CombatClient {
    @Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        @SubscribeEvent
        public static void renderer(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(CombatMod.FIGHTER.get(), Renderer::new);
        }

        @SubscribeEvent
        public static void reload(RegisterClientReloadListenersEvent event) {
            // Every resource reload resets all renderer state through Renderer.clear.
            event.registerReloadListener((ResourceManagerReloadListener) resources -> Renderer.clear());
        }
    }

    @Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
    public static final class Renderer extends EntityRenderer<KyknosFighter> {
        private static GltfAsset asset;
        private static GltfAsset weaponAsset;
        private static final ResourceLocation WEAPON_MODEL = new ResourceLocation("belnerix", "models/weapon/kyknos_weapon.glb");
        private static boolean loading;
        private static int generation;
        /**
         * Keyed by fighter object, and each View holds instances that must be closed; cleanup and
         * clear close them before removal.
         */
        public static final Map<KyknosFighter, View> views = new HashMap<>();
        /**
         * Cumulative body and weapon draw time and call count; nothing here resets them.
         */
        public static long renderNanos;
        public static long renderCalls;

        public static final class View implements AutoCloseable {
            public final GltfInstance instance;
            /**
             * Built from the static weaponAsset at construction, so a View must only be created
             * once that asset is loaded, which m_7392_ checks first.
             */
            public final GltfInstance weapon = new GltfInstance(weaponAsset);
            public final CombatPose pose;
            public int lastOverlay;
            public double time;
            public float[] lastWorld;
            public CombatPose.State sampledState;

            View(GltfAsset model) {
                instance = new GltfInstance(model);
                // Node 30 of the body model is hidden on every instance.
                instance.setNodeVisible(30, false);
                pose = new CombatPose(model);
            }

            @Override
            public void close() {
                instance.close();
                weapon.close();
            }
        }

        public Renderer(EntityRendererProvider.Context context) {
            super(context);
            f_114477_ = 0.8F;
        }

        static void clear() {
            views.values().forEach(View::close);
            views.clear();
            asset = null;
            weaponAsset = null;
            loading = false;
            // Bumping generation makes completion callbacks of loads already under way return
            // without storing anything.
            generation++;
        }

        @SubscribeEvent
        public static void cleanup(TickEvent.ClientTickEvent event) {
            if (event.phase == TickEvent.Phase.END)
                views.entrySet().removeIf(entry -> {
                    // Removes views whose fighter reports m_213877_ or sits in a level other than
                    // the client's current one.
                    boolean remove = entry.getKey().m_213877_() || entry.getKey().m_9236_() != Minecraft.m_91087_().f_91073_;
                    if (remove) entry.getValue().close();
                    return remove;
                });
        }

        private static void request() {
            // loading stays true after both loads finish or fail, so only clear() lets a new
            // request start.
            if (loading) return;
            loading = true;
            int gen = generation;
            // Results are moved to the client thread with execute, so assets are only assigned
            // there. A stale generation is ignored, while a failed load throws on that thread.
            ClientGltfApi.models().load(CombatAssets.MODEL).whenComplete((a, error) -> Minecraft.m_91087_().execute(() -> {
                if (gen != generation) return;
                if (error != null) throw new IllegalStateException("Combat GLB load", error);
                asset = a;
            }));
            ClientGltfApi.models().load(WEAPON_MODEL).whenComplete((a, error) -> Minecraft.m_91087_().execute(() -> {
                if (gen != generation) return;
                if (error != null) throw new IllegalStateException("Signature weapon GLB load", error);
                weaponAsset = a;
            }));
        }

        @Override
        public void m_7392_(KyknosFighter fighter, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
            request();
            // Nothing is drawn until both assets have arrived.
            if (asset == null || weaponAsset == null) return;
            View v = views.computeIfAbsent(fighter, k -> new View(asset));
            // Pose time is game time plus the partial tick, mapped through OrpheusClient.poseTime.
            double now = OrpheusClient.poseTime(fighter, (double) fighter.m_9236_().m_46467_() + partialTick);
            CombatPose.State state = fighter.poseState();
            ActionCatalog.Definition def = ActionCatalog.get(state.action());
            v.pose.evaluate(state, now);
            // While f_20919_ is positive, the death pose is applied using sub-tick time.
            if (fighter.f_20919_ > 0) v.pose.death(fighter.f_20919_ + partialTick);
            CombatPose.copy(v.pose.base, v.instance.animations().pose());
            // Every node's overrides are cleared first so none survive from an earlier frame. An
            // override is set only where the evaluated result differs from base in rotation,
            // translation or scale.
            for (int i = 0; i < v.pose.result.nodeCount(); ++i) {
                NodePose base = v.pose.base.node(i);
                NodePose result = v.pose.result.node(i);
                GltfNodeState node = v.instance.nodes().node(i);
                node.clearTransformOverrides();
                if (!Arrays.equals(base.rotation(), result.rotation())
                        || !Arrays.equals(base.translation(), result.translation())
                        || !Arrays.equals(base.scale(), result.scale()))
                    node.transform(result.translation(), result.rotation(), result.scale());
            }
            v.time = now;
            v.sampledState = state;
            // These world matrices feed the weapon socket and the debug blade box below.
            v.lastWorld = v.instance.nodes().computeWorldMatricesView(v.instance.animations().pose(), v.instance.animations().poseRevision());
            poseStack.m_85836_();
            // Heading is interpolated by partialTick between f_19859_ and m_146908_, then applied
            // negated about Axis.f_252436_.
            float heading = Mth.m_14189_(partialTick, fighter.f_19859_, fighter.m_146908_());
            poseStack.m_252781_(Axis.f_252436_.m_252977_(-heading));
            // Everything until the matching pop is drawn in this 1.9× space. That is why the blade
            // box below divides the weapon radius by 1.9.
            poseStack.m_85841_(1.9F, 1.9F, 1.9F);
            int overlay = OverlayTexture.f_118083_;
            v.lastOverlay = overlay;
            // The timer covers only the body and weapon draws.
            long begin = System.nanoTime();
            GltfRenderer.render(v.instance, poseStack, buffer, packedLight, overlay);
            // A weapon is drawn for the signature profile, or when the fighter's m_21205_ stack is
            // not empty.
            if (fighter.weaponProfile() == WeaponProfile.SIGNATURE || !fighter.m_21205_().m_41619_()) {
                org.joml.Matrix4f socket = WeaponSocket.itemMatrix(v.lastWorld, fighter.weaponProfile());
                poseStack.m_85836_();
                poseStack.m_252931_(socket);
                // The normal matrix is multiplied by the inverse transpose of the socket's 3×3
                // part so normals follow the socket transform, even under non-uniform scale.
                poseStack.m_85850_().m_252943_().mul(new Matrix3f(socket).invert().transpose());
                if (fighter.weaponProfile() == WeaponProfile.SIGNATURE)
                    // Full brightness while in the second phase.
                    GltfRenderer.render(v.weapon, poseStack, buffer, fighter.secondPhase() ? 0xF000F0 : packedLight, overlay);
                else
                    Minecraft.m_91087_().m_91291_().m_269128_(fighter.m_21205_(), ItemDisplayContext.NONE, packedLight, overlay, poseStack, buffer, fighter.m_9236_(), fighter.m_19879_());
                // Restores the scaled, rotated body space for the blade box.
                poseStack.m_85849_();
            }
            renderNanos += System.nanoTime() - begin;
            ++renderCalls;
            if (fighter.trace()) {
                WeaponSocket.Blade blade = WeaponSocket.localBlade(v.lastWorld, fighter.weaponProfile());
                // The box is reddish while def is an attack whose active window covers the state's
                // current age, and green otherwise.
                boolean active = def != null && def.attack() && def.active(state.age(now));
                AABB box = new AABB(blade.heel(), blade.tip()).m_82400_(fighter.weaponProfile().radius() / (double) 1.9F);
                LevelRenderer.m_109646_(poseStack, buffer.m_6299_(RenderType.m_110504_()), box, active ? 1.0F : 0.2F, active ? 0.25F : 1.0F, 0.2F, 1.0F);
            }
            // Hurt regions are drawn after this pop, in plain entity space. Their world boxes are
            // shifted by the negated fighter coordinates to make them relative to the entity.
            poseStack.m_85849_();
            if (fighter.trace())
                for (HurtRegion region : fighter.regions)
                    LevelRenderer.m_109646_(poseStack, buffer.m_6299_(RenderType.m_110504_()), region.m_20191_().m_82386_(-fighter.m_20185_(), -fighter.m_20186_(), -fighter.m_20189_()), 0.6F, 0.85F, 1.0F, 1.0F);
            super.m_7392_(fighter, yaw, partialTick, poseStack, buffer, packedLight);
        }

        @Override
        public ResourceLocation m_5478_(KyknosFighter fighter) {
            return CombatAssets.MODEL;
        }
    }
}
