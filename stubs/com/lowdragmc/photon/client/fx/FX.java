// Stand-in for Photon's com.lowdragmc.photon.client.fx.FX: an FX definition deserialized from a .fx file's NBT; creates runtimes.
package com.lowdragmc.photon.client.fx;

import com.lowdragmc.photon.client.gameobject.FXGroup;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleConfig;
import com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter;
import com.lowdragmc.photon.client.gameobject.emitter.trail.TrailConfig;
import com.lowdragmc.photon.client.gameobject.emitter.trail.TrailEmitter;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

public class FX {
    /** The object definitions of one FX layer (mainFX). */
    public record Layer(List<CompoundTag> objects) {}

    private ResourceLocation fxLocation;
    private Layer mainFX = new Layer(List.of());

    public FX() {}
    public void setFxLocation(ResourceLocation location) { fxLocation = location; }
    public Layer getMainFX() { return mainFX; }

    /** Reads {mainFX: {fxObjects: [{_type: particle|trail, name, config: {...}}]}, subFXs: {...}}. */
    public void deserializeNBT(CompoundTag tag) {
        ListTag list = tag.m_128469_("mainFX").m_128437_("fxObjects", 10);
        List<CompoundTag> objects = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) objects.add(list.m_128728_(i).m_6426_());
        mainFX = new Layer(List.copyOf(objects));
    }

    public FXRuntime createRuntime() { return createRuntime(false); }

    /** Instantiates every object of the main layer under a fresh root group. */
    public FXRuntime createRuntime(boolean force) {
        FXRuntime runtime = new FXRuntime(this, new FXGroup(fxLocation == null ? "fx" : fxLocation.toString()));
        Minecraft mc = Minecraft.m_91087_();
        var level = mc == null ? null : mc.f_91073_;
        for (CompoundTag object : mainFX.objects()) {
            String name = object.m_128461_("name");
            CompoundTag config = object.m_128469_("config");
            IFXObject created = switch (object.m_128461_("_type")) {
                case "trail" -> new TrailEmitter(level, name, TrailConfig.fromNBT(config));
                default -> new ParticleEmitter(level, name, ParticleConfig.fromNBT(config));
            };
            runtime.add(created);
        }
        return runtime;
    }
}
