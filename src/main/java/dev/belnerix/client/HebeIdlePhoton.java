/*
 * Drives a client-side Photon particle effect at points sampled around each player's hand holding
 * the chalice, reaching Photon 1.1.17 and LDLib only through reflection. sample keeps the latest
 * points per player and hand as anchors. tick then stops runs whose anchor went stale or invalid,
 * moves the rest, and starts a runtime for each new anchor. Each runtime is built from a
 * definition that is loaded once from the resource manager and cached. Both maps are capped at
 * MAX_HELD entries, and any reflective or resource failure calls reject, which halts all work
 * until reload.
 */
package dev.belnerix.client;

import dev.belnerix.ModItems;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.ModList;

import org.joml.Vector3f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class HebeIdlePhoton {
    /**
     * Identifies one held effect; anchors and runs share this key, so each hand of each player has
     * at most one entry in each map.
     */
    private record Key(UUID player, InteractionHand hand) {}
    /**
     * Snapshot from the latest sample; valid compares sampled against tick, and move indexes
     * points from 0 to 4, so a sample needs five points when every named emitter is present.
     */
    private record Anchor(Player player, InteractionHand hand, boolean first, Vector3f[] points, long sampled) {}

    private static final Logger LOG = LoggerFactory.getLogger("belnerix/HebeIdlePhoton");
    private static final ResourceLocation ID = new ResourceLocation("belnerix", "hebe/true_idle_held");
    /**
     * Caps both anchors and runs; at this size sample drops new keys but still updates existing
     * ones.
     */
    private static final int MAX_HELD = 32;

    private final Map<Key, Anchor> anchors = new LinkedHashMap<>();
    private final Map<Key, Run> runs = new LinkedHashMap<>();
    private final Constructor<?> fxConstructor;
    private final Method deserialize;
    private final Method location;
    private final Method createRuntime;
    private final Method root;
    private final Method objects;
    private final Method emmit;
    private final Method destroy;
    private final Method alive;
    private final Method position;
    private final Method name;
    private final Method amount;
    private final Class<?> effectType;
    private final Class<?> particleType;
    /**
     * Cached FX built by definition(); reload sets it back to null, so the next run reads the
     * resource again.
     */
    private Object definition;

    /**
     * Cleared by reject and set again only by reload, so one failure stops every effect until
     * then.
     */
    private boolean enabled = true;
    private int failures;
    private long starts;
    /**
     * Last value passed to tick; valid uses it to drop anchors sampled more than 3 ticks earlier.
     */
    private long tick;

    /** Returns null when Photon or LDLib is absent or Photon is not 1.1.17; the emissive surface remains. */
    static HebeIdlePhoton create() {
        // Both mods must be loaded and the version string must equal 1.1.17 exactly; otherwise
        // null comes back without any lookup, and a missing class or method in the constructor is
        // logged and also yields null.
        ModList mods = ModList.get();
        if (!mods.isLoaded("photon") || !mods.isLoaded("ldlib")) {
            return null;
        }
        String version = mods.getModContainerById("photon").orElseThrow()
                .getModInfo().getVersion().toString();
        if (!version.equals("1.1.17")) {
            return null;
        }
        try {
            return new HebeIdlePhoton();
        } catch (ReflectiveOperationException | LinkageError exception) {
            LOG.warn("Held divinity particles unavailable; emissive surface remains active", exception);
            return null;
        }
    }

    private HebeIdlePhoton() throws ReflectiveOperationException {
        // Classes are looked up without being initialized, and every method is resolved here, so a
        // changed Photon API fails once in create rather than on every tick.
        ClassLoader loader = HebeIdlePhoton.class.getClassLoader();
        Class<?> fx = Class.forName("com.lowdragmc.photon.client.fx.FX", false, loader);
        Class<?> runtime = Class.forName("com.lowdragmc.photon.client.fx.FXRuntime", false, loader);
        Class<?> object = Class.forName("com.lowdragmc.photon.client.gameobject.IFXObject", false, loader);
        effectType = Class.forName("com.lowdragmc.photon.client.fx.IEffect", false, loader);
        particleType = Class.forName("com.lowdragmc.photon.client.gameobject.emitter.IParticleEmitter",
                false, loader);
        fxConstructor = fx.getConstructor();
        deserialize = fx.getMethod("deserializeNBT", CompoundTag.class);
        location = fx.getMethod("setFxLocation", ResourceLocation.class);
        createRuntime = fx.getMethod("createRuntime");
        root = runtime.getMethod("getRoot");
        objects = runtime.getMethod("getObjects");
        emmit = runtime.getMethod("emmit", effectType);
        destroy = runtime.getMethod("destroy", boolean.class);
        alive = runtime.getMethod("isAlive");
        position = object.getMethod("updatePos", Vector3f.class);
        name = object.getMethod("getName");
        amount = particleType.getMethod("getParticleAmount");
    }

    /** Records the held points for a player's hand, ignoring non-finite or far-out coordinates. */
    void sample(Player player, InteractionHand hand, boolean first, Vector3f[] points, long sampled) {
        if (!enabled) {
            return;
        }
        Key key = new Key(player.m_20148_(), hand);
        // A full map still accepts updates for keys it already holds.
        if (anchors.size() >= MAX_HELD && !anchors.containsKey(key)) {
            return;
        }
        // One bad point discards the whole sample and keeps the previous anchor; x and z are
        // range-checked, y only for finiteness.
        for (Vector3f point : points) {
            if (!point.isFinite() || Math.abs(point.x) > 1.0E6F || Math.abs(point.z) > 1.0E6F) {
                return;
            }
        }
        anchors.put(key, new Anchor(player, hand, first, points, sampled));
    }

    private boolean valid(Anchor anchor) {
        Minecraft mc = Minecraft.m_91087_();
        // Requires a loaded level with f_91080_ null, the anchor's player being the same object
        // the level returns for its id, the hand's stack matching HEBE_CHALICE, and a sample at
        // most 3 ticks old (sampled 100 passes until tick 103). It also requires the m_20238_
        // value below 32.0 * 32.0, that is 1024.
        return mc.f_91073_ != null && mc.f_91080_ == null && anchor.player.m_9236_() == mc.f_91073_
                && mc.f_91073_.m_6815_(anchor.player.m_19879_()) == anchor.player
                && anchor.player.m_6084_() && !anchor.player.m_5833_()
                && anchor.player.m_21120_(anchor.hand).m_150930_(ModItems.HEBE_CHALICE.get())
                && tick - anchor.sampled <= 3
                && anchor.player.m_20238_(mc.f_91063_.m_109153_().m_90583_()) < 32.0 * 32.0;
    }

    void tick(long now) {
        // Stored first so valid measures sample ages against this tick.
        tick = now;
        Iterator<Map.Entry<Key, Run>> iterator = runs.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Key, Run> entry = iterator.next();
            Run run = entry.getValue();
            Anchor anchor = anchors.get(entry.getKey());
            // A run ends when its anchor is gone or invalid, the level changed, or the anchor now
            // holds another player object or a different first flag; once reject clears enabled,
            // every remaining run takes this branch.
            if (!enabled || anchor == null || !valid(anchor) || run.level != Minecraft.m_91087_().f_91073_
                    || run.player != anchor.player || run.first != anchor.first) {
                run.stop();
                iterator.remove();
                continue;
            }
            try {
                // Positions are pushed before the liveness check, so a runtime that is still alive
                // follows the hand this tick.
                run.move(anchor);
                if (!(Boolean) alive.invoke(run.runtime)) {
                    run.stop();
                    iterator.remove();
                }
            } catch (ReflectiveOperationException | RuntimeException exception) {
                // reject disables everything, so later entries in this loop are stopped by the
                // branch above.
                reject(exception);
                run.stop();
                iterator.remove();
            }
        }
        // Pruned after the run pass, so a run whose anchor just turned invalid was already
        // stopped.
        anchors.entrySet().removeIf(entry -> !valid(entry.getValue()));
        if (!enabled) {
            return;
        }
        for (Map.Entry<Key, Anchor> entry : anchors.entrySet()) {
            if (runs.containsKey(entry.getKey()) || runs.size() >= MAX_HELD) {
                continue;
            }
            try {
                Run run = new Run(entry.getKey(), entry.getValue());
                // Put into runs before move and emmit, so clear() below also stops it if either
                // call throws.
                runs.put(entry.getKey(), run);
                run.move(entry.getValue());
                emmit.invoke(run.runtime, run.effect);
                starts++;
                // Success goes on to the next anchor; a failure falls through to break, because
                // clear() emptied anchors and this iterator must not advance again.
                continue;
            } catch (ReflectiveOperationException | RuntimeException | IOException exception) {
                reject(exception);
                clear();
            }
            break;
        }
    }

    /**
     * With ID belnerix:hebe/true_idle_held, the resource read is
     * belnerix:fx/hebe/true_idle_held.fx.
     */
    private Object definition() throws IOException, ReflectiveOperationException {
        if (definition != null) {
            return definition;
        }
        Minecraft mc = Minecraft.m_91087_();
        CompoundTag file;
        try (InputStream stream = mc.m_91098_()
                .m_215593_(new ResourceLocation(ID.m_135827_(), "fx/" + ID.m_135815_() + ".fx")).m_215507_()) {
            file = NbtIo.m_128939_(stream);
        }
        ListTag list = file.m_128469_("fx").m_128469_("mainFX").m_128437_("fxObjects", 10);
        // The file must declare _version 1 and list exactly five fxObjects, matching the five
        // emitter names Run maps to points.
        if (file.m_128451_("_version") != 1 || list.size() != 5) {
            throw new IOException("Invalid held-idle definition");
        }
        int cap = 0;
        for (int i = 0; i < list.size(); ++i) {
            CompoundTag object = list.m_128728_(i);
            CompoundTag config = object.m_128469_("config");
            cap += config.m_128451_("maxParticles");
            // Each object must be a particle emitter with parallel update, parallel rendering,
            // bloom, trails and sub-emitters all off; any other object throws.
            if (!object.m_128461_("_type").equals("particle")
                    || config.m_128471_("parallelUpdate") || config.m_128471_("parallelRendering")
                    || config.m_128469_("renderer").m_128471_("bloomEffect")
                    || config.m_128469_("trails").m_128471_("enable")
                    || config.m_128469_("subEmitters").m_128471_("enable")) {
                throw new IOException("Unsupported held-idle emitter");
            }
        }
        // The summed budget must be 1 to 24: five emitters of 4 give 20 and pass, five of 5 give
        // 25 and throw.
        if (cap < 1 || cap > 24) {
            throw new IOException("Held-idle particle budget exceeded");
        }
        Object fx = fxConstructor.newInstance();
        // Only the inner fx compound is deserialized, and the result is cached only after both
        // calls succeed, so a failure leaves definition null for a later try.
        deserialize.invoke(fx, file.m_128469_("fx"));
        location.invoke(fx, ID);
        definition = fx;
        return fx;
    }

    /**
     * One Photon runtime for one key, bound to the player object, first flag and level current at
     * creation; tick compares these with the anchor to decide when to stop it.
     */
    private final class Run {
        final Key key;
        final Player player;
        final boolean first;
        final ClientLevel level;
        final Object runtime;
        final Object rootObject;
        final Object effect;
        final Map<Object, Integer> emitters = new LinkedHashMap<>(); // emitter -> index into the anchor points

        Run(Key key, Anchor anchor) throws ReflectiveOperationException, IOException {
            this.key = key;
            this.player = anchor.player;
            this.first = anchor.first;
            this.level = Minecraft.m_91087_().f_91073_;
            // May load the definition on first use, so resource errors surface here as
            // IOException.
            this.runtime = createRuntime.invoke(definition());
            this.rootObject = root.invoke(runtime);
            // Objects are matched by name, from platinum at point 0 to wing_right at point 4;
            // objects with other names are never positioned.
            for (Object object : ((Map<?, ?>) objects.invoke(runtime)).values()) {
                String n = String.valueOf(name.invoke(object));
                if (n.equals("platinum")) {
                    emitters.put(object, 0);
                } else if (n.equals("cosmic")) {
                    emitters.put(object, 1);
                } else if (n.equals("meteor")) {
                    emitters.put(object, 2);
                } else if (n.equals("wing_left")) {
                    emitters.put(object, 3);
                } else if (n.equals("wing_right")) {
                    emitters.put(object, 4);
                }
            }
            // The proxy is the effect handed to emmit: it reports the run's level and, on tick and
            // frame updates of the root object, re-reads the anchor and either moves or stops the
            // run.
            this.effect = Proxy.newProxyInstance(effectType.getClassLoader(), new Class<?>[] { effectType },
                    (proxy, method, args) -> switch (method.getName()) {
                        case "getLevel" -> level;
                        case "updateFXObjectTick", "updateFXObjectFrame" -> {
                            if (!stopped && args[0] == rootObject) {
                                Anchor current = anchors.get(key);
                                if (current == null || !valid(current)) {
                                    stop();
                                } else {
                                    move(current);
                                }
                            }
                            yield null;
                        }
                        // hashCode and equals go by identity, and any other interface method
                        // throws UnsupportedOperationException.
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "equals" -> args != null && args.length == 1 && proxy == args[0];
                        case "toString" -> "Hebe held divinity " + key;
                        default -> throw new UnsupportedOperationException(method.toString());
                    });
        }

        /**
         * Places the root at point 0, then each named emitter at its mapped point; once stopped it
         * does nothing, so late proxy callbacks never move a destroyed runtime.
         */
        void move(Anchor anchor) throws ReflectiveOperationException {
            if (stopped) {
                return;
            }
            Vector3f center = anchor.points[0];
            position.invoke(rootObject, center);
            for (Map.Entry<Object, Integer> emitter : emitters.entrySet()) {
                position.invoke(emitter.getKey(), anchor.points[emitter.getValue()]);
            }
        }

        boolean stopped;

        /**
         * tick, clear and the proxy can all reach this, but destroy is invoked at most once; a
         * failing destroy still disables the feature.
         */
        void stop() {
            if (stopped) {
                return;
            }
            stopped = true;
            try {
                destroy.invoke(runtime, true);
            } catch (ReflectiveOperationException | RuntimeException exception) {
                reject(exception);
            }
        }
    }

    /**
     * Stops every run before emptying both maps; enabled and the cached definition are left as
     * they are.
     */
    void clear() {
        for (Run run : runs.values()) {
            run.stop();
        }
        runs.clear();
        anchors.clear();
    }

    /**
     * The only path that sets enabled again; dropping definition forces the resource to be read
     * and checked anew.
     */
    void reload() {
        clear();
        definition = null;
        enabled = true;
    }

    /**
     * Only the first failure while enabled is counted and logged, so failures counts disable
     * events, not exceptions.
     */
    private void reject(Throwable exception) {
        if (enabled) {
            enabled = false;
            failures++;
            LOG.warn("Held divinity Photon effect stopped after resource/API failure", exception);
        }
    }

    int activeCount() {
        return runs.size();
    }

    int failures() {
        return failures;
    }

    long starts() {
        return starts;
    }

    /**
     * Sums the amount of every named emitter in every run; a reflective failure disables the
     * feature but the sum goes on with the remaining emitters.
     */
    int particleCount() {
        int total = 0;
        for (Run run : runs.values()) {
            for (Object emitter : run.emitters.keySet()) {
                try {
                    total += ((Number) amount.invoke(emitter)).intValue();
                } catch (ReflectiveOperationException exception) {
                    reject(exception);
                }
            }
        }
        return total;
    }
}
