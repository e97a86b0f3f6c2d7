/*
 * Connects twins effect runtimes to the optional AsyncParticles mod through reflection, so there
 * is no compile-time dependency on it. The first call to prepare looks up the addon interface, two
 * sync setters and the tick-behaviour singleton with its record method. If that mod is absent,
 * this and every later call return at once. Otherwise each new runtime's root and objects that are
 * particles implementing the addon are switched to synchronous tick and render and recorded with
 * the ticker.
 */
package dev.belnerix.twins;

import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.gameobject.emitter.Emitter;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;

import net.minecraft.client.particle.Particle;

import org.slf4j.LoggerFactory;

/** Registers the twins Photon runtime objects with AsyncParticles when that mod is present. */
final class TwinsPhotonCompat {
    /**
     * Set on the first call whether or not the lookup works, so reflection is tried only once per
     * session.
     */
    private static boolean checked;
    private static Class<?> addon;
    private static Method tickSync, renderSync, record;
    private static Object ticker;

    static void prepare(FXRuntime runtime) {
        if (!checked) {
            checked = true;
            try {
                addon = Class.forName("forge.fun.qu_an.minecraft.asyncparticles.client.addon.ParticleAddon");
                tickSync = addon.getMethod("asyncparticles$setTickSync");
                renderSync = addon.getMethod("asyncparticles$setRenderSync");
                var behavior = Class.forName("forge.fun.qu_an.minecraft.asyncparticles.client.particle.AsyncTickBehavior");
                ticker = behavior.getMethod("getInstance").invoke(null);
                record = behavior.getMethod("recordSync", Particle.class);
            } catch (ClassNotFoundException absent) {
                addon = null;
            } catch (ReflectiveOperationException x) {
                addon = null;
                LoggerFactory.getLogger("belnerix/TwinsPhoton")
                        .warn("Optional AsyncParticles instance bridge unavailable", x);
            }
        }
        if (addon == null) return;
        // An identity set stops an object from being registered twice when the root also appears
        // among the runtime objects.
        var owned = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        owned.add(runtime.root);
        owned.addAll(runtime.objects.values());
        try {
            for (Object object : owned) {
                // Only objects that are both vanilla particles and instances of the addon
                // interface can take the sync calls.
                if (object instanceof Particle particle && addon.isInstance(object)) {
                    // Emitters that are no longer alive are reset before being switched to synchronous tick/render.
                    if (object instanceof Emitter emitter && !emitter.m_107276_()) emitter.reset();
                    tickSync.invoke(object);
                    renderSync.invoke(object);
                    // After a failure the loop stops, so later objects in this runtime are left
                    // unregistered.
                    record.invoke(ticker, particle);
                }
            }
        } catch (ReflectiveOperationException x) {
            LoggerFactory.getLogger("belnerix/TwinsPhoton")
                    .warn("AsyncParticles instance registration failed", x);
        }
    }

    private TwinsPhotonCompat() {}
}
