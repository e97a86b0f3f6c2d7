/*
 * Builds and draws the worn boots model. Two layer definitions, plain and impervious, give each
 * leg a leather boot, a medallion and an ankle_wing part with feather or bronze-blade children,
 * and both are registered on the mod bus. At draw time each visible leg's transform, and then its
 * ankle_wing transform, positions a named RelicMeshes mesh whose vertex records crafted writes
 * out. One instance is shared by all wearers, so prepare must set the wing angles for the wearer
 * right before each draw. reloaded drops both cached instances so that they are rebuilt from the
 * new layers.
 */
package dev.belnerix.hermes.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.belnerix.client.relicmodel.RelicMeshes;
import dev.belnerix.hermes.HermesPowers;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Static boots model with dynamically posed ankle wings. */
@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class HermesBootsModel extends HumanoidModel<LivingEntity> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            new ResourceLocation("belnerix", "hermes_boots"), "main");
    public static final ModelLayerLocation IMPERVIOUS_LAYER = new ModelLayerLocation(
            new ResourceLocation("belnerix", "impervious_hermes_boots"), "main");
    /**
     * Shared instances that HermesArmorExtensions reads and fills; null until first use and again
     * after reloaded.
     */
    static HermesBootsModel cached;
    static HermesBootsModel cachedImpervious;
    private final boolean impervious;

    public HermesBootsModel(ModelPart root) { this(root, false); }
    public HermesBootsModel(ModelPart root, boolean impervious) {
        super(root);
        this.impervious = impervious;
    }

    public void prepare(LivingEntity entity) {
        boolean flying = entity instanceof Player player && player.m_150110_().f_35935_;
        // Power flag 4 fans the impervious wings out fully.
        boolean tempest = impervious && entity instanceof Player player
                && HermesPowers.flag(player, 4);
        // Base angle, mirrored per leg below. It is 0.58 when power flag 4 is set on impervious
        // boots. Otherwise, while flying, it is 0.28 for impervious boots and 0.18 for plain ones.
        // Grounded wings get 0.
        float spread = tempest ? .58F : flying ? (impervious ? .28F : .18F) : 0;
        // Follows entity.f_19797_ at 0.22 per unit, so one cycle takes about 28.6 units with an
        // amplitude of ±0.045. It is 0 when not flying.
        float flutter = flying ? (float) Math.sin(entity.f_19797_ * .22D) * .045F : 0;
        for (ModelPart leg : new ModelPart[]{f_102813_, f_102814_}) {
            ModelPart wing = leg.m_171324_("ankle_wing");
            // f_102813_, the leg drawn with the right-side meshes, takes the negative sign so that
            // the two wings mirror each other.
            wing.f_104204_ = (leg == f_102813_ ? -1 : 1) * spread;
            wing.f_104203_ = flutter;
            // This angle is mirrored the same way: ±0.32 in tempest, ±0.13 while flying, 0
            // otherwise.
            wing.f_104205_ = (leg == f_102813_ ? -1 : 1)
                    * (tempest ? .32F : flying ? .13F : 0);
        }
    }

    @Override
    public void m_7695_(com.mojang.blaze3d.vertex.PoseStack pose,
                        com.mojang.blaze3d.vertex.VertexConsumer out,
                        int light, int overlay, float r, float g, float b, float a) {
        // With f_102610_ set, both boots are drawn at half scale and shifted 1.5 along y. The
        // extra pose level is unwound at the end.
        if (f_102610_) {
            pose.m_85836_();
            pose.m_85841_(.5F, .5F, .5F);
            pose.m_85837_(0, 1.5D, 0);
        }
        // Mesh names join prefix, part and side, e.g. hermes_worn_right or
        // hermes_impervious_wing_left.
        String prefix = impervious ? "hermes_impervious" : "hermes";
        for (ModelPart leg : new ModelPart[]{f_102813_, f_102814_}) {
            if (!leg.f_104207_) continue;
            String side = leg == f_102813_ ? "right" : "left";
            pose.m_85836_();
            leg.m_104299_(pose);
            crafted(RelicMeshes.named(prefix + "_worn_" + side), pose, out, light, overlay, r, g, b, a);
            // A second level is stacked on the leg's, so the wing mesh follows both the leg and
            // the angles prepare put on ankle_wing. The two m_85849_ calls below unwind both
            // levels before the next leg.
            pose.m_85836_();
            leg.m_171324_("ankle_wing").m_104299_(pose);
            crafted(RelicMeshes.named(prefix + "_wing_" + side), pose, out, light, overlay, r, g, b, a);
            pose.m_85849_();
            pose.m_85849_();
        }
        if (f_102610_) pose.m_85849_();
    }

    private static void crafted(RelicMeshes.Mesh mesh, com.mojang.blaze3d.vertex.PoseStack pose,
            com.mojang.blaze3d.vertex.VertexConsumer out, int light, int overlay,
            float r, float g, float b, float alpha) {
        // vertices() holds 12-float records. Floats 0–2 go with the pose matrix, 3–5 with
        // entry.m_252943_(), 6–8 scale r, g and b, and 9–10 go to m_7421_. A 24-vertex mesh is 288
        // floats.
        float[] verts = mesh.vertices();
        com.mojang.blaze3d.vertex.PoseStack.Pose entry = pose.m_85850_();
        for (int i = 0; i < verts.length; i += 12)
            out.m_252986_(entry.m_252922_(), verts[i], verts[i + 1], verts[i + 2])
                    .m_85950_(r * verts[i + 6], g * verts[i + 7], b * verts[i + 8], alpha)
                    .m_7421_(verts[i + 9], verts[i + 10]).m_86008_(overlay)
                    .m_85969_(light).m_252939_(entry.m_252943_(), verts[i + 3], verts[i + 4], verts[i + 5])
                    .m_5752_();
    }

    public static LayerDefinition layer() {
        return layer(false);
    }

    public static LayerDefinition imperviousLayer() {
        return layer(true);
    }

    private static LayerDefinition layer(boolean impervious) {
        // Starts from the humanoid mesh, whose parts the HumanoidModel constructor reads. boot
        // then defines right_leg and left_leg as boots pivoted at x ±1.9, y 12.
        MeshDefinition mesh = HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0);
        PartDefinition root = mesh.m_171576_();
        boot(root, "right_leg", -1.9F, -1, impervious);
        boot(root, "left_leg", 1.9F, 1, impervious);
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * outside is -1 for the right leg and +1 for the left. It puts the medallion and wing just
     * past the boot's side at x ±2.3 and ±2.45, and it mirrors the yaws and offsets.
     */
    private static void boot(PartDefinition root, String name, float pivot,
                             int outside, boolean impervious) {
        PartDefinition leg = root.m_171599_(name, CubeListBuilder.m_171558_()
                // Crafted leather cylinder/cuff/sole bands/laces
                .m_171514_(0, 0).m_171481_(-2.12F, 5.1F, -2.16F, 4.24F, 6.8F, 4.32F)
                .m_171514_(0, 16).m_171481_(-2.17F, 9.2F, -3.2F, 4.34F, 2.75F, 5.4F)
                .m_171514_(0, 26).m_171481_(-2.22F, 11.35F, -3.25F, 4.44F, .65F, 5.5F)
                .m_171514_(0, 35).m_171481_(-2.22F, 5.05F, -2.25F, 4.44F, .7F, 4.5F)
                .m_171514_(0, 35).m_171481_(-2.18F, 7.6F, -2.22F, 4.36F, .45F, 4.45F),
                PartPose.m_171419_(pivot, 12, 0));
        leg.m_171599_("medallion", CubeListBuilder.m_171558_().m_171514_(24, 0)
                .m_171481_(-.24F, -.75F, -.75F, .48F, 1.5F, 1.5F),
                PartPose.m_171419_(outside * 2.3F, 6.5F, .4F));
        // ankle_wing has no boxes of its own. It is the pivot that prepare rotates, and every
        // feather or blade child turns with it.
        PartDefinition wing = leg.m_171599_("ankle_wing", CubeListBuilder.m_171558_(),
                PartPose.m_171419_(outside * 2.45F, 6.3F, .5F));
        if (impervious) {
            // Central bronze hub; the blades radiate around this joint.
            wing.m_171599_("forge_hub", CubeListBuilder.m_171558_().m_171514_(24, 0)
                    .m_171481_(-.27F, -.45F, -.35F, .54F, .9F, 1.4F), PartPose.f_171404_);
            // Seven overlapping blades radiate around the ankle joint; each has a raised quill.
            for (int i = 0; i < 7; i++) {
                // Across i = 0..6, arc falls from 0.99 to 0.24 and yaw rises from 0.12 to 0.252.
                // Each blade sits 0.48 higher and 0.16 further out than the last, and lengths grow
                // from 4.8 to 5.88. Texture rows cycle 16, 25, 34, 43.
                float arc = .99F - i * .125F;
                float yaw = outside * (.12F + i * .022F);
                PartDefinition blade = wing.m_171599_("bronze_blade_" + i,
                        CubeListBuilder.m_171558_().m_171514_(32, 16 + (i % 4) * 9)
                                .m_171481_(-.22F, -.36F, 0, .44F, .72F, 4.8F + i * .18F),
                        PartPose.m_171423_(outside * i * .16F, i * .48F, -.15F, arc, yaw, 0));
                blade.m_171599_("raised_quill", CubeListBuilder.m_171558_().m_171514_(24, 0)
                        .m_171481_(-.255F, -.055F, .25F, .51F, .11F, 4.45F + i * .18F),
                        PartPose.f_171404_);
                // The tip starts 0.1 short of the blade's end and runs 0.6 past it, e.g. from 4.7
                // to 5.4 on the 4.8-long first blade.
                blade.m_171599_("feather_tip",
                        CubeListBuilder.m_171558_().m_171514_(44, 16 + (i % 4) * 9)
                                .m_171481_(-.12F, -.18F, 4.7F + i * .18F, .24F, .36F, .7F),
                        PartPose.f_171404_);
            }
            // It hangs from the leg rather than from ankle_wing, so the angles set by prepare
            // leave it still.
            leg.m_171599_("heel_feather", CubeListBuilder.m_171558_().m_171514_(32, 16)
                    .m_171481_(-.22F, -.2F, 0, .44F, .4F, 3.1F),
                    PartPose.m_171423_(0, 9.5F, 2.1F, .35F, outside * .15F, 0));
        } else {
            for (int i = 0; i < 4; i++) {
                // The four feathers get arcs of 0.92, 0.76, 0.60 and 0.44 and lengths from 3.9 to
                // 5.25, with a fixed yaw of 0.1 mirrored by outside.
                float arc = .92F - i * .16F;
                float yaw = outside * .1F;
                wing.m_171599_("feather_" + i, CubeListBuilder.m_171558_()
                        .m_171514_(32, 16 + i * 9)
                        .m_171481_(-.18F, -.3F, 0, .36F, .65F, 3.9F + i * .45F),
                        PartPose.m_171423_(outside * i * .12F, i * .58F, 0, arc, yaw, 0));
            }
        }
    }

    @SubscribeEvent
    public static void definitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // HermesArmorExtensions looks up these same two locations when it builds its cached
        // models.
        event.registerLayerDefinition(LAYER, HermesBootsModel::layer);
        event.registerLayerDefinition(IMPERVIOUS_LAYER, HermesBootsModel::imperviousLayer);
    }

    @SubscribeEvent
    public static void reloaded(EntityRenderersEvent.AddLayers event) {
        // The next armor render then builds fresh instances from the reloaded layers.
        cached = null;
        cachedImpervious = null;
    }
}
