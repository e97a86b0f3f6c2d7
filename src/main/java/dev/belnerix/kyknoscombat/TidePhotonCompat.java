/*
 * Optionally ties a Photon effect runtime's particles to the AsyncParticles mod through
 * reflection, so they are ticked and rendered synchronously and recorded with its tick behavior.
 * The first prepare call looks up the classes and methods and caches them in static fields. If the
 * mod is missing or a lookup fails, addon stays null and every later call returns at once.
 * Otherwise each call gathers the runtime's root and object instances and registers the ones that
 * qualify.
 */
package dev.belnerix.kyknoscombat;

import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.gameobject.emitter.Emitter;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.particle.Particle;

import org.slf4j.LoggerFactory;

final class TidePhotonCompat {
    /**
     * Set before the lookup, so a failed lookup is never retried.
     */
    private static boolean checked;
    private static Class<?> addon;
    private static Method tickSync;
    private static Method renderSync;
    private static Method record;
    private static Object ticker;

    static void prepare(FXRuntime runtime) {
        if (!checked) {
            checked = true;
            try {
                addon = Class.forName("forge.fun.qu_an.minecraft.asyncparticles.client.addon.ParticleAddon");
                tickSync = addon.getMethod("asyncparticles$setTickSync");
                renderSync = addon.getMethod("asyncparticles$setRenderSync");
                Class<?> behavior = Class.forName("forge.fun.qu_an.minecraft.asyncparticles.client.particle.AsyncTickBehavior");
                ticker = behavior.getMethod("getInstance").invoke(null);
                record = behavior.getMethod("recordSync", Particle.class);
            } catch (ClassNotFoundException absent) {
                addon = null;
            } catch (ReflectiveOperationException ex) {
                addon = null;
                LoggerFactory.getLogger("belnerix/KyknosPhoton")
                        .warn("Optional AsyncParticles instance bridge unavailable", ex);
            }
        }
        if (addon == null) return;
        // Bridge only this runtime's own instances, not every particle of the type.
        Set<Object> owned = Collections.newSetFromMap(new IdentityHashMap<>());
        owned.add(runtime.root);
        owned.addAll(runtime.objects.values());
        try {
            for (Object instance : owned) {
                // Skips anything that is not a Particle or does not implement the addon type,
                // since the reflected methods need both.
                if (!(instance instanceof Particle particle)
                        || !addon.isInstance(instance)) continue;
                if (instance instanceof Emitter emitter && !emitter.m_107276_()) emitter.reset();
                tickSync.invoke(instance);
                renderSync.invoke(instance);
                record.invoke(ticker, particle);
            }
        } catch (ReflectiveOperationException ex) {
            LoggerFactory.getLogger("belnerix/KyknosPhoton")
                    .warn("AsyncParticles instance registration failed", ex);
        }
    }

    private TidePhotonCompat() {}
}
