/*
 * Builds a copy of a glTF asset with extra materials that clone material 0 with a different
 * base-color image, then switches every primitive of an instance between the original and those
 * clones. extend appends the Ade material and, when the probe flag is set, the probe material
 * after it. apply finds them by counting back from the end of the material list, so the flag must
 * hold the same value for both calls.
 */
package dev.belnerix.alo;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import org.lytharalab.gfbs.gltf.api.client.GltfInstance;
import org.lytharalab.gfbs.gltf.api.client.material.GltfMaterialOverride;
import org.lytharalab.gfbs.gltf.api.client.node.GltfPrimitiveState;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;
import org.lytharalab.gfbs.gltf.api.model.GltfMaterial;
import org.lytharalab.gfbs.gltf.api.model.GltfTexture;
import org.lytharalab.gfbs.gltf.api.model.GltfTextureInfo;

/** Appends isolated materials and top-level textures for the Ade form and the optional material probe. */
public final class AloProbeMaterials {
    public static final ResourceLocation TEXTURE=new ResourceLocation("belnerix","textures/debug/ade_material_probe.png");
    public static final ResourceLocation ADE_TEXTURE=new ResourceLocation("belnerix","textures/entity/ade/ade_basecolor.jpg");
    public static GltfAsset extend(GltfAsset base){
        // Every primitive must use material 0, because the clones copy only that material.
        if(base.meshes().stream().flatMap(m->m.primitives().stream()).anyMatch(p->p.material()!=0))
            throw new IllegalStateException("Shared twins expect audited primitive material 0");
        GltfMaterial original=base.materials().get(0);
        // Copies leave the base asset's lists untouched. Appending fixes the indices: with one
        // base material, Ade becomes 1 and the probe 2.
        ArrayList<GltfTexture> textures=new ArrayList<>(base.textures());
        ArrayList<GltfMaterial> materials=new ArrayList<>(base.materials());
        append(base,original,textures,materials,ADE_TEXTURE,"Ade_BaseColor");
        if(AloMaterialProbe.ENABLED)append(base,original,textures,materials,TEXTURE,"AdeMaterialProbe_TEST_ONLY");
        return new GltfAsset(base.id(),base.scenes(),base.nodes(),base.meshes(),materials,textures,base.skins(),
                base.animations(),base.extensionsUsed(),base.extensionsRequired(),base.defaultScene());
    }
    private static void append(GltfAsset base,GltfMaterial original,ArrayList<GltfTexture> textures,ArrayList<GltfMaterial> materials,ResourceLocation res,String name){
        try(InputStream in=Minecraft.m_91087_().m_91098_().m_215595_(res)){
        GltfTextureInfo info=original.baseColorTextureInfo();
        // The new texture reuses the filters and wrap modes of material 0's texture. texture is
        // its index: with three existing textures it becomes 3.
        GltfTexture sampler=base.textures().get(info.texture());
        int texture=textures.size();
        // Only a .jpg path is labelled image/jpeg; any other extension is labelled image/png.
        textures.add(new GltfTexture(name,res.m_135815_().endsWith(".jpg")?"image/jpeg":"image/png",ByteBuffer.wrap(in.readAllBytes()),
                sampler.magFilter(),sampler.minFilter(),sampler.wrapS(),sampler.wrapT()));
        GltfTextureInfo replacement=new GltfTextureInfo(texture,info.texCoord(),info.offsetU(),info.offsetV(),info.scaleU(),info.scaleV(),info.rotation());
        materials.add(GltfMaterialOverride.builder().baseColorTexture(replacement).build().resolve(original));
        }catch(Exception ex){throw new IllegalStateException("Cannot load isolated twin material "+res,ex);}
    }
    /**
     * Variant 0 restores the original materials; variant 1 selects the appended Ade material and variant 2 the one
     * after it, the probe material.
     */
    public static void apply(GltfInstance instance,int variant){
        // With the probe on and one base material the list has three entries, so ade is 3-2=1 and
        // variant 2 selects 2.
        int ade=instance.asset().materials().size()-(AloMaterialProbe.ENABLED?2:1);
        for(GltfPrimitiveState primitive:instance.nodes().allPrimitives()){
            // Any nonzero variant other than 2 selects the Ade material.
            if(variant==0)primitive.resetMaterial(); else primitive.material(ade+(variant==2?1:0));
        }
    }
    private AloProbeMaterials(){}
}
