/*
 * Looks up the optional async particle addon by reflection the first time it is called. When the
 * addon is present, each Particle among a Photon FX runtime's root and objects that is also an
 * addon instance is switched to synchronous ticking and rendering and recorded with the addon's
 * ticker. If the lookup fails, later calls return at once.
 */
package dev.belnerix.talos;

import com.lowdragmc.photon.client.fx.FXRuntime;
import com.lowdragmc.photon.client.gameobject.emitter.Emitter;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.particle.Particle;

import org.slf4j.LoggerFactory;

final class TalosPhotonCompat {
    /**
     * Set before the lookup, so the reflection is tried only once per run, and a failed lookup is
     * never retried.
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
                // A missing class is the normal case without the addon, so it is not logged.
                addon = null;
            } catch (ReflectiveOperationException ex) {
                addon = null;
                LoggerFactory.getLogger("belnerix/TalosPhoton")
                        .warn("Optional AsyncParticles instance bridge unavailable", ex);
            }
        }
        if (addon == null) {
            return;
        }
        // An identity set means the root is handled once even if it also appears among the runtime
        // objects, whatever equals says.
        Set<Object> owned = Collections.newSetFromMap(new IdentityHashMap<>());
        owned.add(runtime.root);
        owned.addAll(runtime.objects.values());
        // One reflective failure ends the loop, so later objects stay unregistered. The error is
        // logged and not thrown.
        try {
            for (Object object : owned) {
                if (object instanceof Particle p && addon.isInstance(object)) {
                    if (object instanceof Emitter e && !e.m_107276_()) e.reset();
                    tickSync.invoke(object);
                    renderSync.invoke(object);
                    record.invoke(ticker, p);
                }
            }
        } catch (ReflectiveOperationException ex) {
            LoggerFactory.getLogger("belnerix/TalosPhoton")
                    .warn("AsyncParticles instance registration failed", ex);
        }
    }

    private TalosPhotonCompat() {
    }
}
