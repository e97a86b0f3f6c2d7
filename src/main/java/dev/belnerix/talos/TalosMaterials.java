/*
 * Adds two emissive PNG textures to a glTF asset and, each frame, turns a Talos entity's synced
 * visual tag into per-material overrides. extend copies the asset's texture list, appends the
 * furnace-vein and fracture images, records their indices in two static texture infos and returns
 * a rebuilt asset. apply reads those infos later, so extend has to run on the asset first. apply
 * derives glow factors from the tag's action, timers and heat values, builds one override per
 * material role, and assigns them to primitives by material name, also swapping in render types
 * from TalosMetal.
 */
package dev.belnerix.talos;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.lytharalab.gfbs.gltf.api.client.GltfInstance;
import org.lytharalab.gfbs.gltf.api.client.material.GltfMaterialOverride;
import org.lytharalab.gfbs.gltf.api.client.node.GltfPrimitiveState;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;
import org.lytharalab.gfbs.gltf.api.model.GltfTexture;
import org.lytharalab.gfbs.gltf.api.model.GltfTextureInfo;

public final class TalosMaterials {
    /**
     * Both fields are written by extend and read by apply; they stay null until extend succeeds,
     * and a later extend call replaces them with indices into that newer asset.
     */
    private static GltfTextureInfo heatTexture;
    private static GltfTextureInfo fractureTexture;

    public static GltfAsset extend(GltfAsset asset) {
        try (InputStream stream = Minecraft.m_91087_().m_91098_()
                .m_215595_(new ResourceLocation("belnerix", "textures/entity/talos/talos_forge_veins.png"))) {
            // The source list is copied into a mutable list, and only the copy goes into the
            // returned asset.
            ArrayList<GltfTexture> textures = new ArrayList<>(asset.textures());
            // Captured before the add, so textures.size() is exactly the index the vein texture
            // will occupy; with 5 existing textures it becomes index 5.
            heatTexture = new GltfTextureInfo(
                    textures.size(), 0, 0F, 0F, 1F, 1F, 0F
            );
            // 9728 = GL_NEAREST filtering, 33071 = GL_CLAMP_TO_EDGE wrapping
            textures.add(new GltfTexture(
                    "Talos cast furnace veins",
                    "image/png",
                    ByteBuffer.wrap(stream.readAllBytes()),
                    9728, 9728,
                    33071, 33071
            ));
            try (InputStream fracture = Minecraft.m_91087_().m_91098_()
                    .m_215595_(new ResourceLocation(
                        "belnerix", "textures/entity/talos/talos_furnace_fracture_emissive.png"
                    ))) {
                // Same index rule: the vein texture has already been added, so with 5 original
                // textures this one is index 6.
                fractureTexture = new GltfTextureInfo(
                        textures.size(), 0, 0F, 0F, 1F, 1F, 0F
                );
                textures.add(new GltfTexture(
                        "Talos furnace fractures", "image/png",
                        ByteBuffer.wrap(fracture.readAllBytes()),
                        9728, 9728,
                        33071, 33071
                ));
            }
            // Only the texture list differs from the input; every other component is passed
            // through as it was.
            return new GltfAsset(
                    asset.id(), asset.scenes(), asset.nodes(), asset.meshes(),
                    asset.materials(), textures, asset.skins(),
                    asset.animations(), asset.extensionsUsed(),
                    asset.extensionsRequired(), asset.defaultScene()
            );
        } catch (Exception exception) {
            // Any failure while opening or reading either image, or while building the asset, is
            // rethrown unchecked, so no partly extended asset is returned.
            throw new IllegalStateException(
                    "Talos heat inlay unavailable", exception
            );
        }
    }

    public static void apply(GltfInstance instance, TalosEntity entity) {
        CompoundTag tag = entity.visual();
        // Every later factor keys off this Action string; for an action with no branch below, most
        // factors fall to zero.
        String action = tag.m_128461_("Action");
        boolean dead = !entity.m_6084_(), dormant = action.equals("DORMANT");
        // Only COMBAT and SLAM charge. The value is 0 if HeatCurrent is negative, otherwise (40 -
        // HeatRemaining) / 40, so HeatRemaining 10 gives 0.75 and 0 gives 1.
        float charge = action.equals("COMBAT") || action.equals("SLAM")
                ? tag.m_128451_("HeatCurrent") < 0 ? 0F
                : (40 - tag.m_128451_("HeatRemaining")) / 40F : 0F;
        // Ticks since the action began, floored at 0; the ramps below divide it by their length
        // and cap at 1, so 10 ticks into EYE_BEAM gives 0.5.
        float phaseAge = Math.max(0, entity.m_9236_().m_46467_()
                - tag.m_128454_("ActionStart"));
        float coreDamage = Math.min(
                1F, tag.m_128457_("CoreDamage") / 80F
        );
        float retribution = action.equals("GROUP_RETRIBUTION")
                ? Math.min(1F, phaseAge / 40F) : 0F;
        float eyeBeam = action.equals("EYE_BEAM")
                ? Math.min(1F, phaseAge / 20F) : 0F;
        float slamWindup = action.equals("SLAM")
                ? Math.min(1F, phaseAge / TalosPacing.SLAM_CONTACT) * 0.65F : 0F;
        float awakening = action.equals("AWAKENING")
                ? Math.min(1F, phaseAge / 30F) : 0F;
        // The strongest active ramp wins; slamWindup tops out at 0.65, so a slam alone never
        // drives alarm to 1 unless charge does.
        float alarm = Math.max(awakening, Math.max(
                Math.max(charge, retribution), Math.max(eyeBeam, slamWindup)
        ));
        // 1 once GROUP_RETRIBUTION has run 40 ticks, else (HeatCooldown - 6) / 14 floored at 0;
        // HeatCooldown 13 gives 0.5, and 6 or less gives 0.
        float overheat = Math.max(
                action.equals("GROUP_RETRIBUTION") && phaseAge >= 40
                ? 1F : 0F,
                Math.max(0, (tag.m_128451_("HeatCooldown") - 6) / 14F)
        );
        boolean weakened = action.equals("WEAKENED");
        // Slow idle pulse from the tick counter, swinging between 0.72 and 0.92.
        float ratio = 0.82F + 0.1F * (float) Math.sin(
            entity.f_19797_ * 0.055F
        );
        // Dead, dormant and weakened states use fixed alphas; otherwise alarm 0.5 with no overheat
        // adds 0.675 to the pulse.
        float alpha = dead ? 0F : dormant ? 0.035F
            : weakened ? 0.16F
            : ratio + alarm * 1.35F + overheat * 1.7F;
        float outer = dead ? 0.02F : dormant ? 0.025F
            : weakened ? 0.05F
            : 0.2F + alarm * 0.34F + overheat * 0.32F;
        GltfMaterialOverride cast = GltfMaterialOverride.builder()
                .baseColor(1F, 1F, 1F, outer).emissiveStrength(0F)
                .build();
        GltfMaterialOverride hidden = GltfMaterialOverride.builder()
                .baseColor(1F, 1F, 1F, 0F).emissiveStrength(0F)
                .build();
        // Inner forge alpha is 35% of alpha, capped at 1.
        GltfMaterialOverride innerCast = GltfMaterialOverride.builder()
                .baseColor(1F, 1F, 1F, Math.min(1F, alpha * 0.35F))
            .emissiveStrength(0F).build();
        // Weakened pulses between 4 and 5 on a faster sine; otherwise CoreDamage 40 (0.5) with no
        // charge gives 1 + 2 = 3.
        float strength = dead ? 0F : dormant ? 0.15F
            : weakened
            ? 4.5F + 0.5F * (float)
                Math.sin(entity.f_19797_ * 0.4F)
            : 1F + coreDamage * 4F + charge * 4F;
        GltfMaterialOverride.Builder heatBuilder =
                GltfMaterialOverride.builder()
                .emissive(1F, 0.32F, 0.045F)
                .emissiveStrength(strength);
        // The fracture texture takes over when weakened or when coreDamage exceeds 0.4, which is
        // CoreDamage above 32.
        if (weakened || coreDamage > 0.4F)
            heatBuilder.emissiveTexture(fractureTexture);
        else
            heatBuilder.emissiveTexture(heatTexture);
        GltfMaterialOverride heat = heatBuilder.build();
        float eyes = dead ? 0F : dormant ? 0.04F
            : weakened ? 0.25F
            : 1.1F + alarm * 3F + overheat * 4F;
        GltfMaterialOverride eye = GltfMaterialOverride.builder()
                .emissive(1F, 0.2F, 0.012F).emissiveStrength(eyes)
                .build();
        GltfMaterialOverride ankle = GltfMaterialOverride.builder()
                .baseColor(1F, 1F, 1F, 0F).emissiveStrength(0F)
                .build();
        for (GltfPrimitiveState primitive : instance.nodes()
                .allPrimitives()) {
            // The primitive's material index selects the material name from the asset, so names
            // must match the glTF material names exactly.
            String name = instance.asset().materials().get(
                    primitive.definition().material()
            ).name();
            RenderType metalType = TalosMetal.material(name);
            // A null render type leaves the primitive's current type in place.
            if (metalType != null) primitive.renderType(metalType);
            // Names outside these six keep whatever override they already had.
            if (name.equals("talos_bronze")) {
                primitive.materialOverride(cast);
            } else if (name.equals("talos_inlay")) {
                primitive.materialOverride(hidden);
            } else if (name.equals("talos_inner_forge")) {
                primitive.materialOverride(innerCast);
            } else if (name.equals("talos_furnace")) {
                primitive.materialOverride(heat);
            } else if (name.equals("talos_eyes")) {
                primitive.materialOverride(eye);
            } else if (name.equals("talos_ankle")) {
                primitive.materialOverride(ankle);
            }
        }
    }

    private TalosMaterials() {}
}
