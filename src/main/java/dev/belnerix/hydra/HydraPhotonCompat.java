/*
 * Client helper that moves Photon FX objects into a level and, when AsyncParticles classes load,
 * flags them for synchronous tick and render. position writes each Particle's transform position
 * into its current and previous coordinates and a box around it. prepare resolves the
 * AsyncParticles members once by reflection and caches them in static fields, then registers each
 * Particle the runtime owns. If the lookup fails, addon stays null, and every later prepare
 * returns at once.
 */
package dev.belnerix.hydra;

import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.gameobject.IFXObject;
import com.lowdragmc.photon.client.gameobject.emitter.Emitter;

import dev.belnerix.hydra.mixin.HydraParticlePositionAccessor;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;
import org.slf4j.LoggerFactory;

/** Places Photon FX particles in the level and, when AsyncParticles is present, registers them for synchronous ticking. */
final class HydraPhotonCompat {
    /**
     * Set before the lookup runs, so a failing lookup is tried once and never retried.
     */
    private static boolean checked;
    private static Class<?> addon;
    private static Method tickSync;
    private static Method renderSync;
    private static Method record;
    private static Object ticker;
    private HydraPhotonCompat() {}
    static void position(FXRuntime runtime, ClientLevel level) {
        position(runtime.root, level);
        // root is handled first, and the loop skips it if objects also holds it, so it is not
        // positioned twice.
        for (IFXObject object : runtime.objects.values()) if (object != runtime.root) position(object, level);
    }
    private static void position(IFXObject object, ClientLevel level) { if (object instanceof Particle particle) {
        Vector3f p = object.transform().position(); HydraParticlePositionAccessor raw = (HydraParticlePositionAccessor) particle;
        raw.hydra$setLevel(level); raw.hydra$setX(p.x); raw.hydra$setY(p.y); raw.hydra$setZ(p.z); raw.hydra$setXo(p.x); raw.hydra$setYo(p.y); raw.hydra$setZo(p.z);
        // The box reaches 0.5 either side of the position: at (10, 64, 3) it runs from (9.5, 63.5,
        // 2.5) to (10.5, 64.5, 3.5).
        particle.m_107259_(new AABB(p.x - 0.5, p.y - 0.5, p.z - 0.5, p.x + 0.5, p.y + 0.5, p.z + 0.5));
    } }
    static void prepare(FXRuntime runtime) {
        if (!checked) { checked = true; try {
            addon = Class.forName("forge.fun.qu_an.minecraft.asyncparticles.client.addon.ParticleAddon");
            tickSync = addon.getMethod("asyncparticles$setTickSync"); renderSync = addon.getMethod("asyncparticles$setRenderSync");
            Class<?> type = Class.forName("forge.fun.qu_an.minecraft.asyncparticles.client.particle.AsyncTickBehavior");
            ticker = type.getMethod("getInstance").invoke(null); record = type.getMethod("recordSync", Particle.class);
        } catch (ClassNotFoundException absent) { addon = null; } catch (ReflectiveOperationException ex) { addon = null;
            LoggerFactory.getLogger("belnerix/HydraPhoton").warn("Optional AsyncParticles instance bridge unavailable", ex); } }
        // An identity set merges root with the map values, so an object present in both is
        // registered once whatever its equals says.
        if (addon == null) return; Set<Object> owned = Collections.newSetFromMap(new IdentityHashMap<>());
        owned.add(runtime.root); owned.addAll(runtime.objects.values());
        // Only objects that are both a Particle and an instance of the addon class are touched,
        // and one reflective failure stops the rest of the loop.
        try { for (Object object : owned) if (object instanceof Particle p && addon.isInstance(object)) {
            // An Emitter for which m_107276_ returns false is reset before it is registered.
            if (object instanceof Emitter e && !e.m_107276_()) e.reset();
            tickSync.invoke(object); renderSync.invoke(object); record.invoke(ticker, p);
        } } catch (ReflectiveOperationException ex) {
            LoggerFactory.getLogger("belnerix/HydraPhoton").warn("AsyncParticles instance registration failed", ex); }
    }
}
