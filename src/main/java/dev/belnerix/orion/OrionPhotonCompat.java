/*
 * Bridges Photon effect runtimes to the AsyncParticles mod through reflection, so that mod stays
 * optional. The first call to prepare looks up the addon type, its two sync methods, a singleton
 * ticker and its recordSync method, and stores them in static fields. If the lookup fails, addon
 * stays null and every later call returns at once. Otherwise each call walks the runtime's root
 * and spawned objects, marking each match for synchronous tick and render and recording it with
 * the ticker.
 */
package dev.belnerix.orion;

import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.gameobject.emitter.Emitter;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.particle.Particle;

import org.slf4j.LoggerFactory;

/**
 * Registers Photon effect instances with AsyncParticles through reflection, when that mod is present.
 */
final class OrionPhotonCompat {
    /**
     * Set before the lookup, so the reflective search runs at most once even when it fails.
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
                Class<?> type = Class.forName("forge.fun.qu_an.minecraft.asyncparticles.client.particle.AsyncTickBehavior");
                ticker = type.getMethod("getInstance").invoke(null);
                record = type.getMethod("recordSync", Particle.class);
            } catch (ClassNotFoundException absent) {
                // A missing class means the mod is absent, so this case is silent; other
                // reflection failures are logged below.
                addon = null;
            } catch (ReflectiveOperationException ex) {
                addon = null;
                LoggerFactory.getLogger("belnerix/OrionPhoton")
                    .warn("Optional AsyncParticles instance bridge unavailable", ex);
            }
        }
        if (addon == null) return;
        // The runtime root and its spawned objects, each counted once; dead emitters are reset
        // before being marked for synchronous tick and render.
        Set<Object> owned = Collections.newSetFromMap(new IdentityHashMap<>());
        owned.add(runtime.root);
        owned.addAll(runtime.objects.values());
        try {
            for (Object object : owned) {
                // Only objects that are both a Particle and an instance of the addon type are
                // touched; the rest are skipped.
                if (object instanceof Particle p && addon.isInstance(object)) {
                    if (object instanceof Emitter e
                        && !e.m_107276_()) {
                        e.reset();
                    }
                    tickSync.invoke(object);
                    renderSync.invoke(object);
                    record.invoke(ticker, p);
                }
            }
        } catch (ReflectiveOperationException ex) {
            LoggerFactory.getLogger("belnerix/OrionPhoton")
                .warn("AsyncParticles instance registration failed", ex);
        }
    }

    private OrionPhotonCompat() {}
}
