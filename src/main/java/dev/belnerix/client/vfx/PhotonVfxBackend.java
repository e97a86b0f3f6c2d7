/*
 * Connects this client's weapon and idle effects to the Photon particle library through
 * reflection. It reads gzip NBT .fx resources, checks them against fixed budgets both before and
 * after Photon builds them, and then moves some of their particles by hand on every frame. The
 * constructor resolves every Photon member once. play() and startOracleIdle() load and cache a
 * definition, build and validate a runtime, place its root, and emit it with a proxy IEffect whose
 * tick and frame callbacks drive Structure, RiftStructure or OracleIdleHandle. tick() expires Run
 * entries, and failures destroy the runtime and reject the id until reload().
 */
package dev.belnerix.client.vfx;

import dev.belnerix.client.SharedEffectTextures;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PhotonVfxBackend {
    private static final Logger LOGGER = LoggerFactory.getLogger("belnerix/PhotonVfxBackend");
    /**
     * Cap on concurrently tracked runs. Once it is reached, only an EX or rift effect can still
     * start, and only when the EX budget is also full, so that evicting the oldest EX run frees a
     * slot.
     */
    private static final int MAX_RUNTIMES = 8;
    /**
     * Shared cap on cached plus rejected ids. Past it, definition() returns null without
     * rejecting, oracleIdleDefinition() throws, and reject() stops recording new ids.
     */
    private static final int MAX_RESOURCES = 32;
    /**
     * Most top-level objects a plain, non-EX, non-rift effect may declare; validateRuntime allows
     * one more for the root.
     */
    private static final int MAX_EMITTERS = 4;
    /**
     * Ceiling for one plain emitter's maxParticles and for the summed maxParticles of any
     * validated runtime.
     */
    private static final int MAX_PARTICLES = 128;
    /**
     * Most runs that may carry a Structure or RiftStructure at once; a new one over this count
     * evicts the oldest.
     */
    private static final int MAX_EX_RUNTIMES = 4;
    /**
     * Tick lifetime of every EX run. The EX .fx files must author exactly this value for particle
     * startLifetime and for trail duration and time.
     */
    private static final int EX_LIFETIME = 14;
    /**
     * Number of tail nodes each crack trail is rebuilt from on every frame.
     */
    private static final int TRAIL_NODES = 6;
    /**
     * Largest gzip payload accepted. Reading stops at one byte past this, so an oversized file is
     * detected without reading all of it.
     */
    private static final int MAX_COMPRESSED_BYTES = 64 * 1024;
    /**
     * Largest absolute world coordinate accepted. Positions are cast to float before they reach
     * Photon.
     */
    private static final double MAX_COORDINATE = 1_000_000.0;

    /**
     * Photon members resolved once in the constructor and used through Method.invoke and Field
     * access. A renamed or retyped member makes construction throw, and create() then returns
     * null.
     */
    private final Constructor<?> fxConstructor;
    private final Method deserialize;
    private final Method setLocation;
    private final Method createRuntime;
    private final Method getRoot;
    private final Method getObjects;
    private final Method updatePos;
    private final Method updateRotation;
    private final Method updateScale;
    private final Method emmit;
    private final Method isAlive;
    private final Method destroy;
    private final Method getLevel;
    private final Method updateTick;
    private final Method updateFrame;
    private final Method getParticleAmount;
    private final Method configMaxParticles;
    private final Method configLooping;
    private final Method configParallelUpdate;
    private final Method configParallelRendering;
    private final Class<?> effectType;
    private final Class<?> particleEmitterType;
    private final Class<?> particleCounterType;
    private final Field emitterConfig;
    private final Field particleMaterial;
    private final Field trailMaterial;
    private final Method materialObject;
    private final Method materialBlend;
    private final Method blendEnabled;
    private final Method blendSrc;
    private final Method blendDst;
    private final Method blendSrcAlpha;
    private final Method blendDstAlpha;
    private final Method blendFunction;
    private final Class<?> trailEmitterType;
    private final Class<?> headSupplierType;
    private final Field trailConfig;
    private final Field trailParticle;
    private final Field tailPosition;
    private final Field tailLife;
    private final Field tailColor;
    private final Field tailWidth;
    private final Field sizeXo;
    private final Field sizeYo;
    private final Field sizeZo;
    private final Field alphaPrevious;
    private final Constructor<?> tailConstructor;
    private final Method getName;
    private final Method getParticles;
    private final Method tilePosition;
    private final Method tileRotation;
    private final Method tileSize;
    private final Method tileRealSize;
    private final Method tileRemoved;
    private final Method tileColor;
    private final Method tileRealRotation;
    private final Method setVisible;
    private final Method removeObject;
    private final Method setTrailRemoved;
    private final Field rotationXo;
    private final Field rotationYo;
    private final Field rotationZo;
    private final Method createSprite;
    private final Method spriteRenderType;
    private final Method rawTails;
    private final Method drawnTails;
    private final Method clearTails;
    private final Method addTail;
    private final Method sizeTails;
    private final Method setHeadSupplier;
    private final Method trailDuration;
    private final Method trailTime;
    private final Method trailLooping;
    private final Method trailSmooth;
    private final Method trailCompute;
    private final Method trailParallel;
    /**
     * Deserialized FX definitions keyed by id and shared by every runtime built from them; an
     * entry is dropped when its id is rejected.
     */
    private final Map<ResourceLocation, Object> definitions = new HashMap<>();
    /**
     * Ids that failed once. play() and startOracleIdle() refuse them until reload() clears the
     * set.
     */
    private final Set<ResourceLocation> rejected = new HashSet<>();
    /**
     * Active short effects in start order. evictOldestEx relies on this order, because new runs
     * are always appended.
     */
    private final ArrayList<Run> runs = new ArrayList<>(MAX_RUNTIMES);
    /**
     * Cleared only when destroying a runtime fails in stop(). Every entry point then refuses work
     * and tick() stops all runs.
     */
    private boolean enabled = true;
    /**
     * Diagnostic counters. They are only ever incremented and are reset by nothing in this class.
     */
    private int started;
    private int failures;
    private int validatedModelFaces;
    private int rotationChanges;
    private long tickCallbacks;
    private long frameCallbacks;
    /**
     * Longest crack segment accepted by Crack.update, kept for diagnostics.
     */
    private float maxTrailSegment;
    public int validatedModelFaces() { return validatedModelFaces; }
    public int rotationChanges() { return rotationChanges; }

    /**
     * Per-rift-part diagnostics, indexed in RIFT_NAMES order: the peak sampled alpha, the frames
     * that showed a visible sprite, and the sprites primed.
     */
    private final float[] riftPeakAlpha = new float[5];
    private final long[] riftLayerFrames = new long[5];
    private final int[] riftPrimedParticles = new int[5];

    /**
     * These accessors throw ArrayIndexOutOfBoundsException for a part outside 0 to 4.
     */
    public float riftPeakAlpha(int part) { return riftPeakAlpha[part]; }
    public long riftLayerFrames(int part) { return riftLayerFrames[part]; }
    public int riftPrimedParticles(int part) { return riftPrimedParticles[part]; }

    /**
     * One emitted short effect. structure is set only for EX ids and rift only for hit-rift ids.
     * lifetime is in ticks and is compared against tick minus started.
     */
    private record Run(
            ResourceLocation id,
            Object runtime,
            ClientLevel level,
            long started,
            int lifetime,
            Structure structure,
            RiftStructure rift
    ) {}

    /**
     * Per-variant settings for the two EX impact ids: the crack trail count and a scale that Crack
     * applies to its local node offsets.
     */
    private enum ExProfile {
        NORMAL(5, 1.0F),
        CRITICAL(8, 1.28F);

        final int trails;
        final float scale;

        ExProfile(int trails, float scale) {
            this.trails = trails;
            this.scale = scale;
        }

        /**
         * Returns null for a null id, for a m_135827_ other than belnerix, or for any other
         * m_135815_. Callers treat null as "not an EX effect".
         */
        static ExProfile of(ResourceLocation id) {
            if (id == null || !"belnerix".equals(id.m_135827_())) {
                return null;
            }
            return switch (id.m_135815_()) {
                case "ex_void_impact" -> NORMAL;
                case "ex_void_impact_critical" -> CRITICAL;
                default -> null;
            };
        }

        /**
         * Expected maxParticles for each authored EX emitter name. Unknown names give -1, which
         * validateExFile rejects through count > 0. The totals are NORMAL 5+5+4+10 = 24 and
         * CRITICAL 7+7+7+12 = 33, matching validateRuntime.
         */
        int particleCount(String name) {
            return switch (name) {
                case "outward_crystal_0", "outward_crystal_1" -> this == CRITICAL ? 7 : 5;
                case "outward_crystal_2" -> this == CRITICAL ? 7 : 4;
                case "inward_dust" -> this == CRITICAL ? 12 : 10;
                default -> -1;
            };
        }
    }

    /**
     * Returns null, which leaves callers on the native backend, when photon or ldlib is not
     * loaded, when the Photon version string differs from the single checked value, or when any
     * reflective lookup fails.
     */
    public static PhotonVfxBackend create() {
        ModList mods = ModList.get();
        if (!mods.isLoaded("photon") || !mods.isLoaded("ldlib")) {
            return null;
        }
        String version = mods.getModContainerById("photon").orElseThrow()
                .getModInfo().getVersion().toString();
        // The reflective bridge is only trusted against the exact Photon build it was checked with.
        if (!"1.1.17".equals(version)) {
            LOGGER.warn("Photon {} has not been verified; weapon effects use the native backend", version);
            return null;
        }
        try {
            return new PhotonVfxBackend();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            rethrowFatal(exception);
            LOGGER.warn("Photon bridge is unavailable; weapon effects use the native backend ({})", reason(exception));
            return null;
        }
    }

    /**
     * Classes load without initialization through this class's loader. Public members come from
     * getMethod and getField, while private ones use getDeclared* plus trySetAccessible, which
     * throws IllegalAccessException when access is refused.
     */
    private PhotonVfxBackend() throws ReflectiveOperationException {
        ClassLoader loader = PhotonVfxBackend.class.getClassLoader();
        Class<?> fxType = Class.forName("com.lowdragmc.photon.client.fx.FX", false, loader);
        Class<?> runtimeType = Class.forName("com.lowdragmc.photon.client.fx.FXRuntime", false, loader);
        Class<?> objectType = Class.forName("com.lowdragmc.photon.client.gameobject.IFXObject", false, loader);
        effectType = Class.forName("com.lowdragmc.photon.client.fx.IEffect", false, loader);
        particleEmitterType = Class.forName(
                "com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleEmitter", false, loader);
        particleCounterType = Class.forName(
                "com.lowdragmc.photon.client.gameobject.emitter.IParticleEmitter", false, loader);
        Class<?> configType = Class.forName(
                "com.lowdragmc.photon.client.gameobject.emitter.particle.ParticleConfig", false, loader);
        fxConstructor = fxType.getConstructor();
        deserialize = fxType.getMethod("deserializeNBT", CompoundTag.class);
        setLocation = fxType.getMethod("setFxLocation", ResourceLocation.class);
        createRuntime = fxType.getMethod("createRuntime");
        getRoot = runtimeType.getMethod("getRoot");
        getObjects = runtimeType.getMethod("getObjects");
        updatePos = objectType.getMethod("updatePos", Vector3f.class);
        updateRotation = objectType.getMethod("updateRotation", Quaternionf.class);
        updateScale = objectType.getMethod("updateScale", Vector3f.class);
        // emmit keeps Photon's spelling. It takes the IEffect proxy that later receives the tick
        // and frame callbacks.
        emmit = runtimeType.getMethod("emmit", effectType);
        isAlive = runtimeType.getMethod("isAlive");
        destroy = runtimeType.getMethod("destroy", boolean.class);
        getLevel = effectType.getMethod("getLevel");
        updateTick = effectType.getMethod("updateFXObjectTick", objectType);
        updateFrame = effectType.getMethod("updateFXObjectFrame", objectType, float.class);
        // Looked up on the IParticleEmitter interface, so particleCount() can sum any emitter kind
        // that implements it.
        getParticleAmount = particleCounterType.getMethod("getParticleAmount");
        emitterConfig = particleEmitterType.getField("config");
        particleMaterial = configType.getField("material");
        configMaxParticles = configType.getMethod("getMaxParticles");
        configLooping = configType.getMethod("isLooping");
        configParallelUpdate = configType.getMethod("isParallelUpdate");
        configParallelRendering = configType.getMethod("isParallelRendering");
        getName = objectType.getMethod("getName");
        setVisible = objectType.getMethod("setVisible", boolean.class);
        removeObject = objectType.getMethod("remove", boolean.class);
        getParticles = particleEmitterType.getMethod("getParticles");
        // Private factory that RiftStructure.prime calls to create sprites without going through
        // Photon's own emission.
        createSprite = particleEmitterType.getDeclaredMethod("createNewParticle");
        if (!createSprite.trySetAccessible()) throw new IllegalAccessException("Photon sprite factory unavailable");
        spriteRenderType = Class.forName(
                "com.lowdragmc.photon.client.gameobject.particle.IParticle", false, loader)
                .getMethod("getRenderType");
        Class<?> tileType = Class.forName(
                "com.lowdragmc.photon.client.gameobject.particle.TileParticle", false, loader);
        tileRealRotation = tileType.getMethod("getRealRotation", float.class);
        tileColor = tileType.getMethod("setColor", Vector4f.class);
        // Private previous-frame fields on TileParticle. The frame callbacks write them to the
        // same values as the current state.
        alphaPrevious = accessibleField(tileType, "ao");
        tilePosition = tileType.getMethod("setLocalPos", Vector3f.class, boolean.class);
        tileRotation = tileType.getMethod("setRotation", Vector3f.class);
        tileSize = tileType.getMethod("setSize", Vector3f.class);
        tileRealSize = tileType.getMethod("getRealSize", float.class);
        tileRemoved = tileType.getMethod("setRemoved", boolean.class);
        rotationXo = accessibleField(tileType, "rotationXo");
        rotationYo = accessibleField(tileType, "rotationYo");
        rotationZo = accessibleField(tileType, "rotationZo");
        sizeXo = accessibleField(tileType, "sizeXo");
        sizeYo = accessibleField(tileType, "sizeYo");
        sizeZo = accessibleField(tileType, "sizeZo");
        trailEmitterType = Class.forName(
                "com.lowdragmc.photon.client.gameobject.emitter.trail.TrailEmitter", false, loader);
        trailConfig = trailEmitterType.getField("config");
        // Private field that holds each trail emitter's particle. Crack reads it both at bind time
        // and again when ending.
        trailParticle = trailEmitterType.getDeclaredField("trailParticle");
        if (!trailParticle.trySetAccessible()) throw new IllegalAccessException("Photon trail field is not accessible");
        Class<?> trailConfigType = Class.forName(
                "com.lowdragmc.photon.client.gameobject.emitter.trail.TrailConfig", false, loader);
        trailMaterial = trailConfigType.getField("material");
        Class<?> materialType = Class.forName(
                "com.lowdragmc.photon.client.gameobject.emitter.data.MaterialSetting", false, loader);
        Class<?> blendType = Class.forName(
                "com.lowdragmc.photon.client.gameobject.emitter.data.material.BlendMode", false, loader);
        materialObject = materialType.getMethod("getMaterial");
        materialBlend = materialType.getMethod("getBlendMode");
        blendEnabled = blendType.getMethod("isEnableBlend");
        blendSrc = blendType.getMethod("getSrcColorFactor");
        blendDst = blendType.getMethod("getDstColorFactor");
        blendSrcAlpha = blendType.getMethod("getSrcAlphaFactor");
        blendDstAlpha = blendType.getMethod("getDstAlphaFactor");
        blendFunction = blendType.getMethod("getBlendFunc");
        trailDuration = trailConfigType.getMethod("getDuration");
        trailTime = trailConfigType.getMethod("getTime");
        trailLooping = trailConfigType.getMethod("isLooping");
        trailSmooth = trailConfigType.getMethod("isSmoothInterpolation");
        trailCompute = trailConfigType.getMethod("isCalculateSmoothByShader");
        trailParallel = trailConfigType.getMethod("isParallelRendering");
        Class<?> trailParticleType = Class.forName(
                "com.lowdragmc.photon.client.gameobject.particle.TrailParticle", false, loader);
        Class<?> tailType = Class.forName(
                "com.lowdragmc.photon.client.gameobject.particle.TrailParticle$Tail", false, loader);
        Class<?> tailArrayType = Class.forName(
                "com.lowdragmc.photon.client.gameobject.particle.TrailParticle$TailArray", false, loader);
        // fastutil's Float2ObjectFunction is the head-position supplier type. Crack implements it
        // with a proxy that returns a fixed vector.
        headSupplierType = Class.forName(
                "it.unimi.dsi.fastutil.floats.Float2ObjectFunction", false, loader);
        setHeadSupplier = trailParticleType.getMethod("setHeadPositionSupplier", headSupplierType);
        setTrailRemoved = trailParticleType.getMethod("setRemoved", boolean.class);
        rawTails = trailParticleType.getMethod("getRawTails");
        drawnTails = trailParticleType.getMethod("getTails");
        clearTails = tailArrayType.getMethod("clear");
        addTail = tailArrayType.getMethod("add", tailType);
        sizeTails = tailArrayType.getMethod("size");
        // Tail nodes are built by Crack from a Vector3f and a float lifetime; width, lifeTime and
        // color are then set as public fields.
        tailConstructor = tailType.getConstructor(Vector3f.class, float.class);
        tailPosition = tailType.getField("position");
        tailLife = tailType.getField("lifeTime");
        tailColor = tailType.getField("color");
        tailWidth = tailType.getField("width");
    }

    /**
     * Returns a declared field that has been made accessible, or throws IllegalAccessException, so
     * that a failure aborts construction.
     */
    private static Field accessibleField(Class<?> type, String name)
            throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        if (!field.trySetAccessible()) {
            throw new IllegalAccessException("Photon field is not accessible: " + name);
        }
        return field;
    }

    /**
     * Seed 0 means no hebe tint and a default seed for the EX and rift shapes.
     */
    public boolean play(ResourceLocation fxId, Vec3 origin, Vec3 direction, long tick, int lifetime) {
        return play(fxId, origin, direction, tick, lifetime, 0);
    }

    /**
     * Takes the current HitRiftDebug snapshot at call time.
     */
    public boolean play(ResourceLocation fxId, Vec3 origin, Vec3 direction, long tick, int lifetime, int seed) {
        return play(fxId, origin, direction, tick, lifetime, seed, HitRiftDebug.snapshot());
    }

    /**
     * Main entry. It returns false when refused or failed. On success it appends a Run and counts
     * a start; on failure it destroys any half-built runtime and rejects the id.
     */
    public boolean play(ResourceLocation fxId, Vec3 origin, Vec3 direction, long tick, int lifetime,
                        int seed, HitRiftDebug.Settings settings) {
        Minecraft mc = Minecraft.m_91087_();
        ExProfile profile = ExProfile.of(fxId);
        boolean hitRift = HitRiftShape.resource(fxId);
        // Because && binds tighter than ||, a full runs list refuses a plain effect outright, and
        // refuses an EX or rift effect unless activeExCount has reached 4. With 8 runs, 3 of them
        // EX, a new EX is refused; with 4 EX it goes ahead and evicts the oldest.
        if (!enabled || !mc.m_18695_() || mc.f_91073_ == null || fxId == null
                || !finite(origin) || !finite(direction)
                || outOfFloatRange(origin)
                || rejected.contains(fxId)
                || runs.size() >= MAX_RUNTIMES
                && ((profile == null && !hitRift) || activeExCount() < MAX_EX_RUNTIMES)) {
            return false;
        }
        Object runtime = null;
        Structure createdStructure = null;
        RiftStructure createdRift = null;
        try {
            // A null definition means the resource budget is full. That refusal is not recorded as
            // a rejection.
            Object definition = definition(fxId);
            if (definition == null) return false;
            runtime = createRuntime.invoke(definition);
            // Validation runs before the runtime is positioned or emitted, so a runtime that
            // exceeds the limits is destroyed in the catch without ever rendering.
            validateRuntime(runtime, profile, hitRift);
            Object root = getRoot.invoke(runtime);
            updatePos.invoke(root, new Vector3f((float) origin.f_82479_, (float) origin.f_82480_,
                    (float) origin.f_82481_));
            // The rotation turns +Y onto the normalized direction. For example, direction (0, 0,
            // -2) has length 2 and maps +Y to (0, 0, -1). Rift effects and near-zero or non-finite
            // lengths keep the identity.
            Quaternionf rotation = new Quaternionf();
            double length = direction.m_82553_();
            if (!hitRift && length > 1.0E-8 && Double.isFinite(length)) {
                rotation.rotationTo(0.0F, 1.0F, 0.0F, (float) (direction.f_82479_ / length),
                        (float) (direction.f_82480_ / length), (float) (direction.f_82481_ / length));
            }
            updateRotation.invoke(root, rotation);
            updateScale.invoke(root, new Vector3f(1.0F, 1.0F, 1.0F));
            ClientLevel level = mc.f_91073_;
            // Structure copies the origin and rotation now, so its later frames use these values
            // even if the root moves.
            Structure structure = profile == null
                    ? null : new Structure(profile, origin, rotation, tick, seed);
            createdStructure = structure;
            // The critical rift variant is chosen by an m_135815_ ending in _critical. Null
            // settings fall back to a fresh debug snapshot.
            RiftStructure rift = hitRift
                    ? new RiftStructure(fxId.m_135815_().endsWith("_critical"), direction, tick, seed,
                    settings == null ? HitRiftDebug.snapshot() : settings)
                    : null;
            createdRift = rift;
            // The proxy answers getLevel with the level captured here, feeds tick and frame
            // callbacks into the structure or rift, and gives identity semantics to Object
            // methods. Any other IEffect method throws UnsupportedOperationException.
            Object effect = Proxy.newProxyInstance(effectType.getClassLoader(), new Class<?>[]{ effectType },
                    (proxy, method, args) -> {
                        if (method.equals(getLevel)) return level;
                        if (method.equals(updateTick)) {
                            tickCallbacks++;
                            // hebe effects with a non-zero seed read the seed as packed RGB for
                            // the potion_color emitter's particles. For example, seed 0xFF8000
                            // gives (1.0, 0.502, 0.0) with alpha 0.8.
                            if (fxId.m_135815_().startsWith("hebe/") && seed != 0
                                    && particleEmitterType.isInstance(args[0])
                                    && "potion_color".equals(String.valueOf(getName.invoke(args[0])))) {
                                Map<?, ?> queues = (Map<?, ?>) getParticles.invoke(args[0]);
                                for (Object queue : queues.values())
                                    for (Object tile : (Iterable<?>) queue)
                                        tileColor.invoke(tile, new Vector4f(
                                                (seed >> 16 & 0xff) / 255.0F,
                                                (seed >> 8 & 0xff) / 255.0F,
                                                (seed & 0xff) / 255.0F, 0.8F));
                            }
                            // Lifecycle also runs from the tick path, so emitters and cracks are
                            // retired on schedule even when a frame callback does not reach them.
                            if (structure != null && !structure.failed && !structure.closed) {
                                try {
                                    structure.lifecycle(WeaponVfxManager.effectAge(structure.started, 0.0F));
                                } catch (ReflectiveOperationException | RuntimeException
                                         | LinkageError failure) {
                                    rethrowFatal(failure);
                                    structure.failed = true;
                                    stop(fxId, structure.runtime);
                                    reject(fxId, failure);
                                }
                            }
                            // The tick path updates age without fixing the presentation delay;
                            // only a real frame may do that.
                            if (rift != null && !rift.closed && !rift.failed) {
                                rift.age = rift.logicalAge(0.0F, false);
                            }
                            return null;
                        }
                        // A failure in either callback marks that structure failed, destroys its
                        // runtime and rejects the id. The exception is not rethrown into Photon.
                        if (method.equals(updateFrame)) {
                            frameCallbacks++;
                            if (rift != null && !rift.closed && !rift.failed) {
                                try {
                                    rift.frame(args[0], ((Number) args[1]).floatValue());
                                } catch (ReflectiveOperationException | RuntimeException
                                         | LinkageError failure) {
                                    rethrowFatal(failure);
                                    rift.failed = true;
                                    stop(fxId, rift.runtime);
                                    reject(fxId, failure);
                                }
                            }
                            if (structure != null && !structure.failed && !structure.closed) {
                                try {
                                    structure.frame(args[0], ((Number) args[1]).floatValue());
                                } catch (ReflectiveOperationException | RuntimeException
                                         | LinkageError failure) {
                                    rethrowFatal(failure);
                                    structure.failed = true;
                                    stop(fxId, structure.runtime);
                                    reject(fxId, failure);
                                }
                            }
                            return null;
                        }
                        // hashCode and equals use proxy identity, so each emitted effect is
                        // distinct in any collection Photon keeps.
                        return switch (method.getName()) {
                            case "hashCode" -> System.identityHashCode(proxy);
                            case "equals" -> args != null && args.length == 1 && proxy == args[0];
                            case "toString" -> "ImaginationKiller Photon effect " + fxId;
                            default -> throw new UnsupportedOperationException(method.toString());
                        };
                    });
            // A new EX effect replaces the oldest one once the EX budget is full.
            if ((profile != null || hitRift) && activeExCount() >= MAX_EX_RUNTIMES) {
                evictOldestEx();
            }
            // stop() during eviction clears enabled when destroy fails. Emitting into a disabled
            // backend is then aborted through the catch below.
            if (!enabled) {
                throw new IOException("Photon cannot release its prior EX runtime");
            }
            emmit.invoke(runtime, effect);
            // bind needs the runtime's object map, so it runs after emmit; the rift gets its
            // runtime before prime() fills its emitter queues.
            if (structure != null) structure.bind(runtime);
            if (rift != null) {
                rift.runtime = runtime;
                rift.prime();
            }
            // Lifetime comes from the rift settings, then EX_LIFETIME for EX effects, and
            // otherwise the request clamped to 1 to 100. A request of 250 becomes 100, and 0
            // becomes 1.
            runs.add(new Run(fxId, runtime, level, tick,
                    hitRift ? rift.settings.lifetimeTicks()
                            : profile == null ? Math.max(1, Math.min(100, lifetime)) : EX_LIFETIME,
                    structure, rift));
            started++;
            return true;
        } catch (ReflectiveOperationException | IOException | RuntimeException
                 | LinkageError exception) {
            rethrowFatal(exception);
            // The Run was never added, so stop() cannot find and close these structures. They are
            // closed here so that a late callback does nothing.
            if (createdStructure != null) createdStructure.closed = true;
            if (createdRift != null) createdRift.closed = true;
            if (runtime != null) stop(fxId, runtime);
            reject(fxId, exception);
            return false;
        }
    }

    /**
     * The first run that carries a structure or rift is the oldest EX run, because runs are
     * appended in start order. stop() runs before removal so that it can still find and close that
     * run's structure. This does nothing when no EX run exists.
     */
    private void evictOldestEx() {
        Iterator<Run> it = runs.iterator();
        while (it.hasNext()) {
            Run run = it.next();
            if (run.structure != null || run.rift != null) {
                stop(run.id, run.runtime);
                it.remove();
                return;
            }
        }
    }

    public void stopOldestEx() {
        evictOldestEx();
    }

    /**
     * Upgrades the NORMAL EX id to its critical variant when critical is set. All other ids pass
     * through unchanged with seed 0.
     */
    public boolean play(ResourceLocation id, Vec3 origin, Vec3 direction, long tick, int lifetime, boolean critical) {
        return play(critical && ExProfile.of(id) == ExProfile.NORMAL
                        ? new ResourceLocation("belnerix", "ex_void_impact_critical") : id,
                origin, direction, tick, lifetime);
    }

    /**
     * Cached definitions return at once. Otherwise the file is read with size limits, validated as
     * NBT, and only then deserialized by Photon and cached. IO and reflective errors propagate so
     * the caller can reject the id.
     */
    private Object definition(ResourceLocation id)
            throws ReflectiveOperationException, IOException {
        Object cached = definitions.get(id);
        if (cached != null) return cached;
        // A full budget returns null rather than throwing, so the id is not rejected and may load
        // after reload() frees entries.
        if (definitions.size() + rejected.size() >= MAX_RESOURCES) return null;
        // The resource sits under fx/ with an .fx suffix, built from the id's m_135815_.
        ResourceLocation path = new ResourceLocation(id.m_135827_(), "fx/" + id.m_135815_() + ".fx");
        Resource resource = Minecraft.m_91087_().m_91098_().m_213713_(path)
                .orElseThrow(() -> new IOException("missing " + path));
        CompoundTag file;
        try (InputStream stream = resource.m_215507_()) {
            // Reading MAX_COMPRESSED_BYTES + 1 bytes is enough to tell whether the file is over
            // the limit.
            byte[] compressed = stream.readNBytes(MAX_COMPRESSED_BYTES + 1);
            if (compressed.length > MAX_COMPRESSED_BYTES) throw new IOException("FX file is too large");
            try (DataInputStream input = new DataInputStream(
                    new GZIPInputStream(new ByteArrayInputStream(compressed)))) {
                // The NbtAccounter caps the decompressed read at 1024 * 1024, which bounds what a
                // small compressed file can expand into.
                file = NbtIo.m_128934_(input, new NbtAccounter(1024 * 1024));
            }
        }
        // Structural checks on the raw NBT happen before Photon sees the data, so deserializeNBT
        // only ever receives files that passed these checks.
        validateFile(file, ExProfile.of(id), HitRiftShape.resource(id));
        // EX definitions also require their three textures to exist as resources before the
        // definition is cached.
        if (ExProfile.of(id) != null) {
            for (String texture : new String[]{"ex_crystal_surface", "ex_inward_dust", "ex_crack_line"}) {
                ResourceLocation textureId = new ResourceLocation("belnerix", "textures/effect/" + texture + ".png");
                if (Minecraft.m_91087_().m_91098_().m_213713_(textureId).isEmpty()) {
                    throw new IOException("missing " + textureId);
                }
            }
        }
        Object definition = fxConstructor.newInstance();
        deserialize.invoke(definition, file.m_128469_("fx"));
        setLocation.invoke(definition, id);
        definitions.put(id, definition);
        return definition;
    }

    /**
     * File-level checks shared by all short effects: _version 1, an fx compound and an empty
     * subFXs. Then EX, rift or plain rules apply. Plain effects may have 1 to 4 particle emitters,
     * each non-looping and serial with no sub-emitters, trails or bloom.
     */
    private static void validateFile(CompoundTag file, ExProfile profile, boolean hitRift) throws IOException {
        if (file == null || file.m_128451_("_version") != 1 || !file.m_128425_("fx", 10)) {
            throw new IOException("unsupported FX file version");
        }
        CompoundTag fx = file.m_128469_("fx");
        if (!fx.m_128469_("subFXs").m_128456_()) throw new IOException("sub-effects exceed the short-effect budget");
        ListTag objects = fx.m_128469_("mainFX").m_128437_("fxObjects", 10);
        if (profile != null) {
            validateExFile(objects, profile);
            return;
        }
        if (hitRift) {
            validateRiftFile(file);
            return;
        }
        // An empty list or more than MAX_EMITTERS objects fails, so a plain effect has 1 to 4
        // emitters.
        if (objects.isEmpty() || objects.size() > MAX_EMITTERS) throw new IOException("invalid emitter budget");
        int maxParticles = 0;
        for (int i = 0; i < objects.size(); i++) {
            CompoundTag object = objects.m_128728_(i);
            CompoundTag config = object.m_128469_("config");
            int count = config.m_128451_("maxParticles");
            int duration = config.m_128451_("duration");
            // The looping, parallelUpdate and parallelRendering keys must each be present and
            // false. A missing key fails instead of falling back to a default.
            if (!"particle".equals(object.m_128461_("_type"))
                    || object.m_128451_("_version") != 2
                    || count < 1 || count > MAX_PARTICLES || duration < 1 || duration > 100
                    || !config.m_128441_("looping") || config.m_128471_("looping")
                    || !config.m_128441_("parallelUpdate") || config.m_128471_("parallelUpdate")
                    || !config.m_128441_("parallelRendering") || config.m_128471_("parallelRendering")
                    || config.m_128469_("subEmitters").m_128471_("enable")
                    || config.m_128469_("trails").m_128471_("enable")
                    || config.m_128469_("renderer").m_128471_("bloomEffect")) {
                throw new IOException("unsupported short-effect configuration");
            }
            maxParticles += count;
        }
        // The limit applies to the sum of emitters. Three emitters of 50 give 150 and are
        // rejected, even though each is within MAX_PARTICLES.
        if (maxParticles > MAX_PARTICLES) throw new IOException("particle budget exceeds 128");
    }

    /**
     * Accepts crack_0 up to crack_(trails - 1). A CRITICAL profile accepts crack_0 through
     * crack_7, and crack_8 fails.
     */
    private static boolean validTrailName(String name, ExProfile profile) {
        for (int i = 0; i < profile.trails; i++) {
            if (name.equals("crack_" + i)) return true;
        }
        return false;
    }

    /**
     * Float.compare makes the match exact: -0.0 does not equal 0.0, and NaN matches only NaN.
     */
    private static boolean constant(CompoundTag tag, float value) {
        return "Constant".equals(tag.m_128461_("_type"))
                && tag.m_128425_("number", 99)
                && Float.compare(tag.m_128457_("number"), value) == 0;
    }

    /**
     * Turns a failed condition into an IOException with the given message, which the catch blocks
     * treat like any other load failure.
     */
    private static void require(boolean value, String message) throws IOException {
        if (!value) throw new IOException(message);
    }

    /**
     * Requires a TextureMaterial on the named texture, with depth test on, depth mask off, cull
     * off and blending SRC_ALPHA, ONE, ONE, ZERO with ADD. validateExMaterial repeats the blend
     * check on the object Photon builds.
     */
    private static void safeMaterial(CompoundTag config, String texture) throws IOException {
        CompoundTag state = config.m_128469_("material");
        CompoundTag material = state.m_128469_("material");
        CompoundTag blend = state.m_128469_("blendMode");
        require("TextureMaterial".equals(material.m_128461_("_type"))
                        && ("belnerix:textures/effect/" + texture + ".png")
                        .equals(material.m_128461_("texture"))
                        && state.m_128441_("depthTest") && state.m_128471_("depthTest")
                        && state.m_128441_("depthMask") && !state.m_128471_("depthMask")
                        && state.m_128441_("cull") && !state.m_128471_("cull")
                        && blend.m_128471_("enableBlend")
                        && "SRC_ALPHA".equals(blend.m_128461_("srcColorFactor"))
                        && "ONE".equals(blend.m_128461_("dstColorFactor"))
                        && "ONE".equals(blend.m_128461_("srcAlphaFactor"))
                        && "ZERO".equals(blend.m_128461_("dstAlphaFactor"))
                        && "ADD".equals(blend.m_128461_("blendFunc")),
                "unsafe EX texture material");
    }

    /**
     * Crystal start rotation must be a decimal random constant over exactly 0 to 360.
     */
    private static boolean safeStartRotation(CompoundTag tag) {
        return "RandomConstant".equals(tag.m_128461_("_type"))
                && tag.m_128471_("isDecimals")
                && Float.compare(tag.m_128457_("a"), 0.0F) == 0
                && Float.compare(tag.m_128457_("b"), 360.0F) == 0;
    }

    /**
     * Every third crack, indices 0, 3 and 6, is wider. NORMAL gives 0.012 against 0.007, and
     * CRITICAL gives 0.016 against 0.009. Crack.update reuses this base width before taper and
     * fade.
     */
    private static float crackWidth(ExProfile profile, int index) {
        return index % 3 == 0 ? profile == ExProfile.CRITICAL ? 0.016F : 0.012F
                : profile == ExProfile.CRITICAL ? 0.009F : 0.007F;
    }

    /**
     * Trail renderers skip the renderMode check. Particles must use Model for outward_crystal_
     * names and Billboard for the rest.
     */
    private static void safeRenderer(CompoundTag config, ExProfile profile,
                                     boolean particle, String name) throws IOException {
        CompoundTag renderer = config.m_128469_("renderer");
        CompoundTag cull = renderer.m_128469_("cull");
        require("Translucent".equals(renderer.m_128461_("layer"))
                        && renderer.m_128441_("bloomEffect") && !renderer.m_128471_("bloomEffect")
                        && (!particle || (name.startsWith("outward_crystal_") ? "Model" : "Billboard")
                        .equals(renderer.m_128461_("renderMode")))
                        && cull.m_128471_("enable"),
                "unsafe EX renderer");
        // The cull box must be exactly -1.6 to 1.6 on every axis.
        for (String axis : new String[]{"x", "y", "z"}) {
            require(Float.compare(cull.m_128469_("from").m_128457_(axis), -1.6F) == 0
                            && Float.compare(cull.m_128469_("to").m_128457_(axis), 1.6F) == 0,
                    "EX cull bounds exceed the authored profile");
        }
    }

    /**
     * Rejects anything but the exact authored EX layout: 4 particle emitters with the names from
     * particleCount plus one crack trail per profile trail, every property pinned to a fixed
     * value. The .fx file cannot raise counts, lifetimes or features.
     */
    private static void validateExFile(ListTag objects, ExProfile profile) throws IOException {
        require(objects.size() == 4 + profile.trails, "invalid structured EX object count");
        Set<String> names = new HashSet<>();
        int particles = 0;
        int trails = 0;
        for (int i = 0; i < objects.size(); i++) {
            CompoundTag object = objects.m_128728_(i);
            CompoundTag config = object.m_128469_("config");
            String name = object.m_128461_("name");
            String type = object.m_128461_("_type");
            // Names must be unique. Together with the count and type checks, this forces each
            // expected emitter and trail to appear exactly once.
            require(object.m_128451_("_version") == 2
                            && names.add(name),
                    "invalid EX object identity");
            require(config.m_128441_("looping") && !config.m_128471_("looping")
                            && config.m_128441_("parallelRendering")
                            && !config.m_128471_("parallelRendering"),
                    "EX objects must be short and serial");
            if ("particle".equals(type)) {
                int count = profile.particleCount(name);
                require(count > 0
                                && config.m_128451_("maxParticles") == count
                                && config.m_128451_("duration") == 1
                                && config.m_128441_("parallelUpdate")
                                && !config.m_128471_("parallelUpdate")
                                && constant(config.m_128469_("startDelay"), 0.0F)
                                && constant(config.m_128469_("startLifetime"), EX_LIFETIME)
                                && constant(config.m_128469_("startSpeed"), 0.0F)
                                && "World".equals(config.m_128461_("simulationSpace")),
                        "invalid EX particle profile");
                // Each startSize axis must be a constant in (0, 1]. Crystals need a random 0 to
                // 360 start rotation on each axis, and dust needs zero.
                for (String axis : new String[]{"x", "y", "z"}) {
                    float size = config.m_128469_("startSize").m_128469_(axis).m_128457_("number");
                    require(Float.isFinite(size) && size > 0.0F && size <= 1.0F
                                    && constant(config.m_128469_("startSize").m_128469_(axis), size)
                                    && (name.startsWith("outward_crystal_")
                                    ? safeStartRotation(config.m_128469_("startRotation").m_128469_(axis))
                                    : constant(config.m_128469_("startRotation").m_128469_(axis), 0.0F)),
                            "invalid EX fixed size/rotation");
                }
                // Every listed module must exist as a compound with enable false. A missing module
                // fails rather than being assumed off.
                for (String key : new String[]{"physics", "noise", "trails", "subEmitters",
                        "velocityOverLifetime", "forceOverLifetime", "inheritVelocity",
                        "lifetimeByEmitterSpeed", "colorBySpeed", "sizeBySpeed",
                        "rotationBySpeed", "uvAnimation"}) {
                    require(config.m_128425_(key, 10) && !config.m_128469_(key).m_128471_("enable"),
                            "unsupported EX particle feature " + key);
                }
                CompoundTag emission = config.m_128469_("emission");
                CompoundTag shape = config.m_128469_("shape");
                ListTag bursts = emission.m_128437_("bursts", 10);
                require(constant(emission.m_128469_("emissionRate"), 0.0F)
                                && bursts.size() == 1
                                && "Exacting".equals(emission.m_128461_("emissionMode")),
                        "invalid EX emission");
                CompoundTag burst = bursts.m_128728_(0);
                // Exactly one burst at time 0, with count equal to maxParticles, one cycle and
                // probability 1, so each emitter spawns its full fixed set once.
                require(burst.m_128451_("time") == 0
                                && constant(burst.m_128469_("count"), count)
                                && burst.m_128451_("cycles") == 1
                                && burst.m_128451_("interval") == 1
                                && Float.compare(burst.m_128457_("probability"), 1.0F) == 0
                                && "dot".equals(shape.m_128469_("shape").m_128461_("_type")),
                        "EX emission must be deterministic");
                for (String axis : new String[]{"x", "y", "z"}) {
                    require(constant(shape.m_128469_("position").m_128469_(axis), 0.0F)
                                    && constant(shape.m_128469_("rotation").m_128469_(axis), 0.0F)
                                    && constant(shape.m_128469_("scale").m_128469_(axis), 1.0F),
                            "invalid EX dot transform");
                }
                // Size over lifetime must be an enabled Curve with two segments of eight entries
                // each.
                CompoundTag sizeCurve = config.m_128469_("sizeOverLifetime").m_128469_("scale");
                ListTag curves = sizeCurve.m_128437_("curves", 9);
                require(config.m_128469_("sizeOverLifetime").m_128471_("enable")
                                && "Curve".equals(sizeCurve.m_128461_("_type"))
                                && curves.size() == 2,
                        "invalid EX closing curve");
                for (int segment = 0; segment < curves.size(); segment++) {
                    require(((ListTag) curves.get(segment)).size() == 8,
                            "oversized EX closing curve");
                }
                boolean crystal = name.startsWith("outward_crystal_");
                CompoundTag rotationConfig = config.m_128469_("rotationOverLifetime");
                // Rotation over lifetime must be enabled exactly for crystal emitters, with each
                // axis bounded to 140 in magnitude.
                require(rotationConfig.m_128471_("enable") == crystal,
                        "EX crystal rotation must be enabled only for models");
                if (crystal) {
                    for (String axis : new String[]{"yaw", "pitch", "roll"}) {
                        CompoundTag curve = rotationConfig.m_128469_(axis);
                        require("Curve".equals(curve.m_128461_("_type"))
                                        && Math.abs(curve.m_128457_("upper")) <= 140.0F
                                        && curve.m_128437_("curves", 9).size() == 1,
                                "unbounded crystal rotation");
                    }
                    String model = config.m_128469_("renderer").m_128469_("model")
                            .m_128461_("modelLocation");
                    // The model follows the name's last character, so outward_crystal_1 must use
                    // belnerix:effect/ex_crystal_1.
                    require(model.equals("belnerix:effect/ex_crystal_"
                                    + name.charAt(name.length() - 1)),
                            "unrecognized crystal model");
                }
                safeMaterial(config, crystal ? "ex_crystal_surface" : "ex_inward_dust");
                safeRenderer(config, profile, true, name);
                particles++;
            } else if ("trail".equals(type)) {
                // validTrailName is checked first, so Integer.parseInt on the text after crack_
                // only ever sees a valid index.
                require(validTrailName(name, profile)
                                && config.m_128451_("duration") == EX_LIFETIME
                                && config.m_128451_("time") == EX_LIFETIME
                                && config.m_128451_("startDelay") == 0
                                && config.m_128441_("smoothInterpolation")
                                && !config.m_128471_("smoothInterpolation")
                                && config.m_128441_("calculateSmoothByShader")
                                && !config.m_128471_("calculateSmoothByShader")
                                && Float.compare(config.m_128457_("minVertexDistance"), 0.08F) == 0
                                && "Stretch".equals(config.m_128461_("uvMode"))
                                && constant(config.m_128469_("widthOverTrail"),
                                crackWidth(profile, Integer.parseInt(name.substring(6))))
                                && !config.m_128469_("uvAnimation").m_128471_("enable"),
                        "unsafe EX CPU trail");
                safeMaterial(config, "ex_crack_line");
                safeRenderer(config, profile, false, name);
                trails++;
            } else {
                throw new IOException("unsupported EX object type");
            }
        }
        // Exactly 4 particle emitters and one trail per profile trail, which with the size check
        // leaves no room for anything else.
        require(particles == 4 && trails == profile.trails, "incomplete authored EX structure");
    }

    /**
     * Checks the objects Photon actually built against the same limits as the file. These values
     * come from deserialization, so this catches differences between the NBT and the runtime. It
     * throws IOException on any mismatch.
     */
    private void validateRuntime(Object runtime, ExProfile profile, boolean hitRift)
            throws ReflectiveOperationException, IOException {
        Map<?, ?> objects = (Map<?, ?>) getObjects.invoke(runtime);
        // The object map includes the root, so up to limit + 1 entries are allowed. NORMAL EX
        // allows 4 + 5 = 9 objects plus the root, and rift allows 5 plus the root.
        int limit = hitRift ? 5 : profile == null ? MAX_EMITTERS : 4 + profile.trails;
        if (objects.size() < 2 || objects.size() > limit + 1) throw new IOException("empty or oversized runtime");
        int count = 0;
        int particles = 0;
        int trails = 0;
        Set<String> names = new HashSet<>();
        Object root = getRoot.invoke(runtime);
        for (Object object : objects.values()) {
            // The root is skipped by identity, so only emitters count toward the totals.
            if (object == root) continue;
            String name = String.valueOf(getName.invoke(object));
            if (profile != null || hitRift) {
                if (!names.add(name)) throw new IOException("duplicate EX object name");
            }
            // Trails are allowed only for EX profiles. For plain and rift effects, a trail falls
            // through to the particle-emitter check and fails.
            if (profile != null && trailEmitterType.isInstance(object)) {
                if (!validTrailName(name, profile)) throw new IOException("unrecognized EX trail");
                Object config = trailConfig.get(object);
                validateExMaterial(trailMaterial.get(config));
                if (((Number) trailDuration.invoke(config)).intValue() != EX_LIFETIME
                        || ((Number) trailTime.invoke(config)).intValue() != EX_LIFETIME
                        || (Boolean) trailLooping.invoke(config)
                        || (Boolean) trailSmooth.invoke(config)
                        || (Boolean) trailCompute.invoke(config)
                        || (Boolean) trailParallel.invoke(config)) {
                    throw new IOException("SDK trail config exceeds the EX profile");
                }
                trails++;
                count++;
                continue;
            }
            if (!particleEmitterType.isInstance(object)) throw new IOException("unsupported runtime object");
            Object config = emitterConfig.get(object);
            if (profile != null) {
                validateExMaterial(particleMaterial.get(config));
                Object renderer = config.getClass().getField("renderer").get(config);
                String mode = String.valueOf(renderer.getClass().getMethod("getRenderMode")
                        .invoke(renderer));
                boolean model = name.startsWith("outward_crystal_");
                require(mode.equals(model ? "Model" : "Billboard"),
                        "SDK particle renderer mode differs from authored structure");
                if (model) {
                    // Bakes the crystal model with null world arguments and a RandomSource from
                    // m_216335_(0L), and requires exactly 8 quads.
                    Object mesh = renderer.getClass().getMethod("getModel").invoke(renderer);
                    List<?> quads = (List<?>) mesh.getClass().getMethod("renderModel",
                            BlockAndTintGetter.class, BlockPos.class, BlockState.class,
                            Direction.class, RandomSource.class)
                            .invoke(mesh, null, null, null, null, RandomSource.m_216335_(0L));
                    require(quads.size() == 8,
                            "Crystal resource did not bake into eight geometric faces");
                    validatedModelFaces = Math.max(validatedModelFaces, quads.size());
                }
            }
            int max = ((Number) configMaxParticles.invoke(config)).intValue();
            if (hitRift) validateRiftRuntimeConfig(config, name, max);
            // The summed max counts into particles, so the later checks see both per-emitter and
            // per-effect totals.
            if (max < 1 || max > MAX_PARTICLES
                    || profile != null && max != profile.particleCount(name)
                    || (Boolean) configLooping.invoke(config)
                    || (Boolean) configParallelUpdate.invoke(config)
                    || (Boolean) configParallelRendering.invoke(config)) {
                throw new IOException("SDK config exceeds the short-effect budget");
            }
            particles += max;
            count++;
        }
        if (count == 0 || particles > MAX_PARTICLES) throw new IOException("invalid runtime particle budget");
        // A rift must have 5 emitters totalling 12 particles: four single sprites plus eight
        // shards.
        if (hitRift && (count != 5 || particles != 12 || trails != 0)) {
            throw new IOException("SDK objects do not match the five-layer wound profile");
        }
        // EX totals must match exactly: 24 for NORMAL and 33 for CRITICAL, plus the profile's
        // trail count.
        if (profile != null && (count != limit
                || particles != (profile == ExProfile.CRITICAL ? 33 : 24)
                || trails != profile.trails)) {
            throw new IOException("SDK objects do not match the authored EX structure");
        }
    }

    /**
     * Checks the material by class name, so a subclass of TextureMaterial fails. It also checks
     * the blend factors as strings against the EX additive setup.
     */
    private void validateExMaterial(Object material) throws ReflectiveOperationException, IOException {
        Object shader = materialObject.invoke(material);
        Object blend = materialBlend.invoke(material);
        require(shader != null
                        && "com.lowdragmc.photon.client.gameobject.emitter.data.material.TextureMaterial"
                        .equals(shader.getClass().getName())
                        && (Boolean) blendEnabled.invoke(blend)
                        && "SRC_ALPHA".equals(String.valueOf(blendSrc.invoke(blend)))
                        && "ONE".equals(String.valueOf(blendDst.invoke(blend)))
                        && "ONE".equals(String.valueOf(blendSrcAlpha.invoke(blend)))
                        && "ZERO".equals(String.valueOf(blendDstAlpha.invoke(blend)))
                        && "ADD".equals(String.valueOf(blendFunction.invoke(blend))),
                "SDK EX blend/material does not match the profile");
    }

    /**
     * Array position is the rift part index used by the diagnostic arrays, HitRiftShape sampling
     * and the blend rules.
     */
    private static final String[] RIFT_NAMES = {
            "ex_hit_rift", "ex_hit_flash", "ex_hit_ring", "ex_hit_shards", "ex_hit_edge"
    };

    /**
     * Returns -1 for any name not in RIFT_NAMES. Callers then skip or reject that emitter.
     */
    private static int riftPart(String name) {
        for (int i = 0; i < RIFT_NAMES.length; i++)
            if (RIFT_NAMES[i].equals(name)) return i;
        return -1;
    }

    /**
     * Parts 0 and 3 use ONE_MINUS_SRC_ALPHA for the destination color; the other parts add with
     * ONE.
     */
    private static boolean riftAlphaBlend(int part) {
        return part == 0 || part == 3;
    }

    /**
     * The five wound emitters must appear in RIFT_NAMES order, each with zero start size, no
     * bursts and every dynamic module disabled, because RiftStructure positions and sizes every
     * sprite itself.
     */
    private static void validateRiftFile(CompoundTag file) throws IOException {
        ListTag objects = file.m_128469_("fx").m_128469_("mainFX").m_128437_("fxObjects", 10);
        require(objects.size() == 5, "space wound requires five sprite emitters");
        for (int part = 0; part < 5; part++) {
            CompoundTag object = objects.m_128728_(part);
            CompoundTag config = object.m_128469_("config");
            CompoundTag renderer = config.m_128469_("renderer");
            CompoundTag material = config.m_128469_("material");
            CompoundTag blend = material.m_128469_("blendMode");
            // maxParticles must be 8 for the shards part and 1 for the others, matching the 12
            // total required in validateRuntime.
            require("particle".equals(object.m_128461_("_type"))
                            && object.m_128451_("_version") == 2
                            && RIFT_NAMES[part].equals(object.m_128461_("name"))
                            && config.m_128451_("maxParticles") == (part == 3 ? 8 : 1)
                            && config.m_128451_("duration") == 1
                            && config.m_128441_("looping") && !config.m_128471_("looping")
                            && config.m_128441_("parallelUpdate") && !config.m_128471_("parallelUpdate")
                            && config.m_128441_("parallelRendering") && !config.m_128471_("parallelRendering")
                            && constant(config.m_128469_("startLifetime"), 40.0F)
                            && constant(config.m_128469_("startDelay"), 0.0F)
                            && constant(config.m_128469_("startSpeed"), 0.0F)
                            && "World".equals(config.m_128461_("simulationSpace")),
                    "invalid wound sprite profile");
            CompoundTag emission = config.m_128469_("emission");
            // An empty burst list and zero rate mean Photon never spawns wound sprites on its own.
            require(constant(emission.m_128469_("emissionRate"), 0.0F)
                            && "Exacting".equals(emission.m_128461_("emissionMode"))
                            && emission.m_128437_("bursts", 10).isEmpty(),
                    "wound emission must be bridge-owned");
            CompoundTag shape = config.m_128469_("shape");
            require("dot".equals(shape.m_128469_("shape").m_128461_("_type")),
                    "wound spawn must be a fixed point");
            for (String axis : new String[]{"x", "y", "z"}) {
                require(constant(config.m_128469_("startSize").m_128469_(axis), 0.0F)
                                && constant(config.m_128469_("startRotation").m_128469_(axis), 0.0F)
                                && constant(shape.m_128469_("position").m_128469_(axis), 0.0F)
                                && constant(shape.m_128469_("rotation").m_128469_(axis), 0.0F)
                                && constant(shape.m_128469_("scale").m_128469_(axis), 1.0F),
                        "invalid wound initial transform");
                // Wound cull bounds must be exactly -1.8 to 1.8 on every axis.
                require(Float.compare(renderer.m_128469_("cull").m_128469_("from")
                                .m_128457_(axis), -1.8F) == 0
                                && Float.compare(renderer.m_128469_("cull").m_128469_("to")
                                .m_128457_(axis), 1.8F) == 0, "invalid wound cull bounds");
            }
            for (String key : new String[]{"physics", "noise", "trails", "subEmitters",
                    "velocityOverLifetime", "forceOverLifetime", "inheritVelocity",
                    "lifetimeByEmitterSpeed", "colorBySpeed", "sizeOverLifetime", "sizeBySpeed",
                    "rotationOverLifetime", "rotationBySpeed", "uvAnimation", "colorOverLifetime"}) {
                require(config.m_128425_(key, 10) && !config.m_128469_(key).m_128471_("enable"),
                        "unsupported wound feature " + key);
            }
            require("Vertical".equals(renderer.m_128461_("renderMode"))
                            && "Translucent".equals(renderer.m_128461_("layer"))
                            && renderer.m_128441_("bloomEffect") && !renderer.m_128471_("bloomEffect")
                            && renderer.m_128469_("cull").m_128471_("enable"),
                    "invalid wound renderer");
            // The texture must be the SharedEffectTextures hit path for this part, under belnerix,
            // and the blend rule depends on riftAlphaBlend.
            require(material.m_128441_("depthTest") && material.m_128471_("depthTest")
                            && material.m_128441_("depthMask") && !material.m_128471_("depthMask")
                            && material.m_128441_("cull") && !material.m_128471_("cull")
                            && "TextureMaterial".equals(material.m_128469_("material").m_128461_("_type"))
                            && ("belnerix:" + SharedEffectTextures.hitPath(RIFT_NAMES[part]))
                            .equals(material.m_128469_("material").m_128461_("texture"))
                            && blend.m_128471_("enableBlend")
                            && "SRC_ALPHA".equals(blend.m_128461_("srcColorFactor"))
                            && (riftAlphaBlend(part) ? "ONE_MINUS_SRC_ALPHA" : "ONE")
                            .equals(blend.m_128461_("dstColorFactor"))
                            && "ONE".equals(blend.m_128461_("srcAlphaFactor"))
                            && "ZERO".equals(blend.m_128461_("dstAlphaFactor"))
                            && "ADD".equals(blend.m_128461_("blendFunc")),
                    "invalid wound alpha material");
            // The texture must also exist as a loaded resource, not just be named in the file.
            ResourceLocation texture = new ResourceLocation("belnerix",
                    SharedEffectTextures.hitPath(RIFT_NAMES[part]));
            require(Minecraft.m_91087_().m_91098_().m_213713_(texture).isPresent(),
                    "missing wound texture " + texture);
        }
    }

    /**
     * Repeats the file's per-part budget, blend and renderer rules on Photon's built config for
     * one named emitter.
     */
    private void validateRiftRuntimeConfig(Object config, String name, int max)
            throws ReflectiveOperationException, IOException {
        int part = riftPart(name);
        require(part >= 0 && max == (part == 3 ? 8 : 1),
                "unknown wound SDK emitter");
        Object material = particleMaterial.get(config);
        Object shader = materialObject.invoke(material);
        Object blend = materialBlend.invoke(material);
        require(shader != null
                        && "com.lowdragmc.photon.client.gameobject.emitter.data.material.TextureMaterial"
                        .equals(shader.getClass().getName())
                        && (Boolean) blendEnabled.invoke(blend)
                        && "SRC_ALPHA".equals(String.valueOf(blendSrc.invoke(blend)))
                        && (riftAlphaBlend(part) ? "ONE_MINUS_SRC_ALPHA" : "ONE")
                        .equals(String.valueOf(blendDst.invoke(blend)))
                        && "ONE".equals(String.valueOf(blendSrcAlpha.invoke(blend)))
                        && "ZERO".equals(String.valueOf(blendDstAlpha.invoke(blend)))
                        && "ADD".equals(String.valueOf(blendFunction.invoke(blend))),
                "SDK wound blend differs from authored material");
        Object renderer = config.getClass().getField("renderer").get(config);
        require("Vertical".equals(String.valueOf(renderer.getClass()
                        .getMethod("getRenderMode").invoke(renderer)))
                        && "Translucent".equals(String.valueOf(renderer.getClass()
                        .getMethod("getLayer").invoke(renderer))),
                "SDK wound must use the authored world-oriented plane");
    }

    /**
     * Per-run state for a hit rift. The run's sprites are created at prime time and then fully
     * repositioned, resized, rotated and recolored on every frame from HitRiftShape samples.
     */
    private final class RiftStructure {
        final boolean critical;
        final int seed;
        final long started;
        final float startedPartial;
        final Quaternionf orientation;
        final HitRiftDebug.Settings settings;
        /**
         * Maps each primed sprite, by identity, to its index within its part. Sprites not in this
         * map are removed on the next frame.
         */
        final IdentityHashMap<Object, Integer> indices = new IdentityHashMap<>();
        /**
         * Assigned after emmit, just before prime().
         */
        Object runtime;
        boolean closed;
        boolean failed;
        boolean presentationStarted;
        float age;
        /**
         * Fixed on the first eligible frame and subtracted from every later age.
         */
        float presentationDelay;
        /**
         * Scratch vectors reused on every frame to avoid allocation.
         */
        final Vector3f position = new Vector3f();
        final Vector3f size = new Vector3f();
        final Vector3f angles = new Vector3f();
        final Vector4f color = new Vector4f();
        final Quaternionf spin = new Quaternionf();

        RiftStructure(boolean critical, Vec3 direction, long started, int seed,
                      HitRiftDebug.Settings settings) {
            this.critical = critical;
            this.seed = seed;
            this.started = started;
            this.settings = settings;
            // Captures the current m_91296_ value, which logicalAge subtracts from each effect
            // age.
            this.startedPartial = Minecraft.m_91087_().m_91296_();
            this.orientation = HitRiftShape.orientation(direction, seed);
        }

        // Sprites are inserted directly into the emitter queues instead of being emitted by Photon.
        void prime() throws ReflectiveOperationException {
            Map<?, ?> objects = (Map<?, ?>) getObjects.invoke(runtime);
            for (Object object : objects.values()) {
                if (!particleEmitterType.isInstance(object)) continue;
                int part = riftPart(String.valueOf(getName.invoke(object)));
                // Parts that the settings disallow get no sprites here, and frame() removes any
                // they might hold.
                if (part < 0 || !settings.allows(part)) continue;
                // The shards part gets HitRiftShape.shards(seed) sprites, while every other part
                // gets one.
                int count = part == 3 ? HitRiftShape.shards(seed) : 1;
                Map<Object, Queue<Object>> queues =
                        (Map<Object, Queue<Object>>) getParticles.invoke(object);
                for (int i = 0; i < count; i++) {
                    Object particle = createSprite.invoke(object);
                    Object type = spriteRenderType.invoke(particle);
                    indices.put(particle, i);
                    // Queues are keyed by each sprite's render type and created on demand.
                    queues.computeIfAbsent(type, k -> new ArrayDeque<>()).add(particle);
                    riftPrimedParticles[part]++;
                }
            }
        }

        // The first rendered frame fixes a delay so that late presentation does not skip the opening.
        float logicalAge(float partial, boolean firstFrameEligible) {
            // For example, with a first frame at raw age 3.0, the delay becomes 2.58 and the age
            // returned is 0.42. At raw age 4.0 the result is 1.42. Before any frame, the delay is
            // 0.
            float rawAge = settings.age(Math.max(0.0F,
                    WeaponVfxManager.effectAge(started, partial) - startedPartial));
            if (firstFrameEligible && !presentationStarted) {
                presentationDelay = Math.max(0.0F, rawAge - 0.42F);
                presentationStarted = true;
            }
            return Math.max(0.0F, rawAge - presentationDelay);
        }

        /**
         * Only called for particle emitters whose names map to a rift part. Updates age and then
         * rewrites every sprite in that emitter.
         */
        void frame(Object object, float partial) throws ReflectiveOperationException {
            if (!particleEmitterType.isInstance(object)) return;
            int part = riftPart(String.valueOf(getName.invoke(object)));
            if (part < 0) return;
            age = logicalAge(partial, true);
            Map<?, ?> queues = (Map<?, ?>) getParticles.invoke(object);
            boolean appliedVisibleLayer = false;
            for (Object queue : queues.values()) {
                for (Object particle : (Iterable<?>) queue) {
                    Integer index = indices.get(particle);
                    // Sprites not primed by this structure, an age of 8 or more, or a disallowed
                    // part cause the sprite to be removed instead of updated.
                    if (index == null || age >= 8.0F || !settings.allows(part)) {
                        tileRemoved.invoke(particle, true);
                        continue;
                    }
                    HitRiftShape.Sprite sample = HitRiftShape.sample(part, index, age, seed, critical);
                    Vec3 p = sample.offset();
                    riftPeakAlpha[part] = Math.max(riftPeakAlpha[part], sample.alpha());
                    appliedVisibleLayer |= sample.alpha() > 0.0F
                            && sample.halfX() > 0.0F && sample.halfY() > 0.0F;
                    // The rift root keeps an identity rotation, so the orientation is applied
                    // directly to each sampled offset.
                    orientation.transform(position.set((float) p.f_82479_,
                            (float) p.f_82480_, (float) p.f_82481_));
                    tilePosition.invoke(particle, position, true);
                    size.set(sample.halfX(), sample.halfY(), 1.0F);
                    tileSize.invoke(particle, size);
                    // The previous-frame fields get the same values as the current ones, so the
                    // previous and current state match after every update.
                    sizeXo.setFloat(particle, sample.halfX());
                    sizeYo.setFloat(particle, sample.halfY());
                    sizeZo.setFloat(particle, 1.0F);
                    // Spin is the orientation followed by the sample's tilts and spin, converted
                    // to XYZ Euler angles for setRotation.
                    spin.set(orientation).rotateXYZ(sample.tiltX(), sample.tiltY(), sample.spin())
                            .getEulerAnglesXYZ(angles);
                    tileRotation.invoke(particle, angles);
                    rotationXo.setFloat(particle, angles.x);
                    rotationYo.setFloat(particle, angles.y);
                    rotationZo.setFloat(particle, angles.z);
                    color.set(1.0F, 1.0F, 1.0F, sample.alpha());
                    tileColor.invoke(particle, color);
                    alphaPrevious.setFloat(particle, sample.alpha());
                }
            }
            // Counts a frame only when at least one sprite had positive alpha and positive half
            // sizes.
            if (appliedVisibleLayer) riftLayerFrames[part]++;
        }
    }

    /**
     * Live idle handles compared by identity, capped at 8. Handles remove themselves on close.
     */
    private final Set<OracleIdleHandle> oracleIdleHandles = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * The two idle-mote variants. Each pins the particle count, start size and speed, box extents,
     * z tilt and gradient color that validateOracleIdleFile demands.
     */
    private enum OracleIdleProfile {
        GOLD("oracle/gold_idle", 6, 0.048F, 0.055F, 0.60F, 0.32F, 0.36F, 0.0F,
                1.0F, 0.84F, 0.47F),
        NAMELESS("oracle/nameless_idle", 4, 0.038F, 0.018F, 0.50F, 0.26F, 0.30F,
                16.0F, 0.69F, 0.83F, 1.0F);

        final String path;
        final int particles;
        final float size;
        final float speed;
        final float width;
        final float height;
        final float depth;
        final float tilt;
        final float red;
        final float green;
        final float blue;

        OracleIdleProfile(String path, int particles, float size, float speed, float width, float height,
                          float depth, float tilt, float red, float green, float blue) {
            this.path = path;
            this.particles = particles;
            this.size = size;
            this.speed = speed;
            this.width = width;
            this.height = height;
            this.depth = depth;
            this.tilt = tilt;
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        /**
         * Matches the id's m_135815_ against each profile path; otherwise, or for a m_135827_
         * other than belnerix, it returns null.
         */
        static OracleIdleProfile of(ResourceLocation id) {
            if (id == null || !"belnerix".equals(id.m_135827_())) return null;
            for (OracleIdleProfile profile : values()) {
                if (profile.path.equals(id.m_135815_())) return profile;
            }
            return null;
        }
    }

    /**
     * Starts a looping, placed mote effect and returns a handle that owns it. It returns null when
     * refused or failed. Unlike play(), the result is not tracked in runs, so tick() and clear()
     * never touch it.
     */
    public OracleIdleHandle startOracleIdle(ResourceLocation id, Vec3 origin) {
        Minecraft mc = Minecraft.m_91087_();
        OracleIdleProfile profile = OracleIdleProfile.of(id);
        // Refused when 8 handles are already live, as well as under the same state and coordinate
        // checks as play().
        if (!enabled || !mc.m_18695_() || mc.f_91073_ == null || profile == null
                || !finite(origin) || outOfFloatRange(origin) || rejected.contains(id)
                || oracleIdleHandles.size() >= 8) return null;
        Object runtime = null;
        try {
            runtime = createRuntime.invoke(oracleIdleDefinition(id, profile));
            Object root = getRoot.invoke(runtime);
            Map<?, ?> objects = (Map<?, ?>) getObjects.invoke(runtime);
            // The runtime must be exactly one root plus one emitter named oracle_idle_motes.
            require(objects.size() == 2, "Oracle idle runtime must contain one root and one emitter");
            Object emitter = null;
            for (Object object : objects.values()) {
                if (object == root) continue;
                require(particleEmitterType.isInstance(object)
                                && "oracle_idle_motes".equals(String.valueOf(getName.invoke(object))),
                        "invalid Oracle idle SDK object");
                emitter = object;
                Object config = emitterConfig.get(object);
                // The opposite of the EX rules: looping must be true, while parallel update and
                // rendering must be off.
                require(((Number) configMaxParticles.invoke(config)).intValue() == profile.particles
                                && (Boolean) configLooping.invoke(config)
                                && !(Boolean) configParallelUpdate.invoke(config)
                                && !(Boolean) configParallelRendering.invoke(config),
                        "invalid Oracle idle SDK budget");
                validateExMaterial(particleMaterial.get(config));
                Object renderer = config.getClass().getField("renderer").get(config);
                require("Billboard".equals(String.valueOf(renderer.getClass()
                                .getMethod("getRenderMode").invoke(renderer)))
                                && "Translucent".equals(String.valueOf(renderer.getClass()
                                .getMethod("getLayer").invoke(renderer))),
                        "invalid Oracle idle SDK renderer");
                // Local simulation space is required here, matching the file check.
                require("Local".equals(String.valueOf(config.getClass()
                                .getMethod("getSimulationSpace").invoke(config))),
                        "Oracle idle motes must follow their display anchor");
            }
            require(emitter != null, "missing Oracle idle emitter");
            updatePos.invoke(root, new Vector3f((float) origin.f_82479_, (float) origin.f_82480_,
                    (float) origin.f_82481_));
            updateRotation.invoke(root, new Quaternionf());
            updateScale.invoke(root, new Vector3f(1.0F, 1.0F, 1.0F));
            // The handle is created before the proxy so that the proxy's callbacks can close over
            // it.
            OracleIdleHandle handle = new OracleIdleHandle(id, profile, runtime, root, emitter, mc.f_91073_);
            Object effect = Proxy.newProxyInstance(effectType.getClassLoader(), new Class<?>[]{ effectType },
                    (proxy, method, args) -> {
                        if (method.equals(getLevel)) return handle.level;
                        // Tick callbacks are ignored. Only frames for this handle's emitter are
                        // sampled, and nothing is sampled once the handle is closed.
                        if (method.equals(updateTick)) return null;
                        if (method.equals(updateFrame)) {
                            if (args[0] == handle.emitter && !handle.closed) {
                                handle.observeFrame(((Number) args[1]).floatValue());
                            }
                            return null;
                        }
                        return switch (method.getName()) {
                            case "hashCode" -> System.identityHashCode(proxy);
                            case "equals" -> args != null && args.length == 1 && proxy == args[0];
                            case "toString" -> "ImaginationKiller placed Oracle Photon motes " + id;
                            default -> throw new UnsupportedOperationException(method.toString());
                        };
                    });
            emmit.invoke(runtime, effect);
            oracleIdleHandles.add(handle);
            started++;
            return handle;
        } catch (ReflectiveOperationException | IOException | RuntimeException | LinkageError exception) {
            rethrowFatal(exception);
            if (runtime != null) stop(id, runtime);
            reject(id, exception);
            return null;
        }
    }

    /**
     * Owns one placed idle runtime. The caller moves it with updateAnchor, polls alive(), and must
     * close it. Failures close the handle and reject the id.
     */
    public final class OracleIdleHandle implements AutoCloseable {
        private final ResourceLocation id;
        private final OracleIdleProfile profile;
        private final Object runtime;
        private final Object root;
        private final Object emitter;
        private final ClientLevel level;
        /**
         * Looked up per handle on TileParticle. observeFrame calls it on every queued particle.
         */
        private final Method realColor;
        private boolean closed;
        private long sampledFrames;
        private int peakParticles;
        private float peakAlpha;

        private OracleIdleHandle(ResourceLocation id, OracleIdleProfile profile, Object runtime,
                                 Object root, Object emitter, ClientLevel level)
                throws ReflectiveOperationException {
            this.id = id;
            this.profile = profile;
            this.runtime = runtime;
            this.root = root;
            this.emitter = emitter;
            this.level = level;
            this.realColor = tileColor.getDeclaringClass().getMethod("getRealColor", float.class);
        }

        /**
         * Moves the root to a new anchor. A non-finite or out-of-range origin closes the handle
         * instead.
         */
        public void updateAnchor(Vec3 origin) {
            if (!Minecraft.m_91087_().m_18695_() || !alive()) return;
            if (!finite(origin) || outOfFloatRange(origin)) {
                close();
                return;
            }
            try {
                updatePos.invoke(root, new Vector3f((float) origin.f_82479_,
                        (float) origin.f_82480_, (float) origin.f_82481_));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                fail(exception);
            }
        }

        /**
         * Closes the handle when the backend is disabled, when the client level is no longer the
         * one it started in, or when Photon reports the runtime dead. Once closed, it always
         * returns false.
         */
        public boolean alive() {
            if (closed) return false;
            if (!enabled || level != Minecraft.m_91087_().f_91073_) {
                close();
                return false;
            }
            try {
                if ((Boolean) isAlive.invoke(runtime)) return true;
                close();
                return false;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                fail(exception);
                return false;
            }
        }

        /**
         * A count outside 0 to the profile's particles throws. The catch then fails the handle,
         * which closes and rejects it and returns 0.
         */
        public int particleCount() {
            if (closed) return 0;
            try {
                int count = ((Number) getParticleAmount.invoke(emitter)).intValue();
                if (count < 0 || count > profile.particles) {
                    throw new IllegalStateException("Oracle mote budget exceeded");
                }
                return count;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                fail(exception);
                return 0;
            }
        }

        public long sampledFrames() { return sampledFrames; }
        public int peakParticles() { return peakParticles; }
        public float peakAlpha() { return peakAlpha; }

        /**
         * Counts sampled frames and tracks the peak particle count and the peak real alpha across
         * all queued particles at this partial tick.
         */
        private void observeFrame(float partial) {
            try {
                sampledFrames++;
                peakParticles = Math.max(peakParticles, particleCount());
                // particleCount can close the handle on failure, so it is checked before touching
                // the queues.
                if (closed) return;
                Map<?, ?> queues = (Map<?, ?>) getParticles.invoke(emitter);
                for (Object queue : queues.values()) {
                    for (Object particle : (Iterable<?>) queue) {
                        Vector4f rgba = (Vector4f) realColor.invoke(particle, partial);
                        peakAlpha = Math.max(peakAlpha, rgba.w);
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                fail(exception);
            }
        }

        /**
         * Rethrows fatal errors first, then closes and rejects, so one bad runtime does not keep
         * rendering.
         */
        private void fail(Throwable exception) {
            rethrowFatal(exception);
            close();
            reject(id, exception);
        }

        /**
         * Idempotent. Called off the m_18695_ thread, it defers itself through mc.execute and
         * returns. Otherwise it marks the handle closed, drops it from the set, and destroys the
         * runtime.
         */
        @Override
        public void close() {
            if (closed) return;
            Minecraft mc = Minecraft.m_91087_();
            if (!mc.m_18695_()) {
                mc.execute(this::close);
                return;
            }
            closed = true;
            oracleIdleHandles.remove(this);
            stop(id, runtime);
        }
    }

    /**
     * Iterates over a copy, because each close() removes its handle from the live set.
     */
    public void clearOracleIdle() {
        for (OracleIdleHandle handle : new ArrayList<>(oracleIdleHandles)) {
            handle.close();
        }
    }

    public int oracleIdleCount() {
        return oracleIdleHandles.size();
    }

    /**
     * Same read and caching path as definition(), except that a full resource budget throws. The
     * caller then rejects the id instead of silently refusing.
     */
    private Object oracleIdleDefinition(ResourceLocation id, OracleIdleProfile profile)
            throws ReflectiveOperationException, IOException {
        Object cached = definitions.get(id);
        if (cached != null) return cached;
        require(definitions.size() + rejected.size() < MAX_RESOURCES,
                "Oracle idle resource budget exceeded");
        ResourceLocation path = new ResourceLocation(id.m_135827_(), "fx/" + id.m_135815_() + ".fx");
        Resource resource = Minecraft.m_91087_().m_91098_().m_213713_(path)
                .orElseThrow(() -> new IOException("missing " + path));
        CompoundTag file;
        try (InputStream stream = resource.m_215507_()) {
            byte[] compressed = stream.readNBytes(MAX_COMPRESSED_BYTES + 1);
            if (compressed.length > MAX_COMPRESSED_BYTES) {
                throw new IOException("Oracle idle FX file is too large");
            }
            try (DataInputStream input = new DataInputStream(
                    new GZIPInputStream(new ByteArrayInputStream(compressed)))) {
                file = NbtIo.m_128934_(input, new NbtAccounter(1024 * 1024));
            }
        }
        validateOracleIdleFile(file, profile);
        Object definition = fxConstructor.newInstance();
        deserialize.invoke(definition, file.m_128469_("fx"));
        setLocation.invoke(definition, id);
        definitions.put(id, definition);
        return definition;
    }

    /**
     * Pins the single mote emitter to the exact authored values: a profile-sized count, duration
     * and lifetime of 80, a looping box volume spawn, disabled dynamics, fixed cull and material,
     * full light, and an exact color gradient.
     */
    private static void validateOracleIdleFile(CompoundTag file, OracleIdleProfile profile)
            throws IOException {
        require(file != null && file.m_128451_("_version") == 1
                        && file.m_128425_("fx", 10),
                "unsupported Oracle idle FX version");
        CompoundTag fx = file.m_128469_("fx");
        require(fx.m_128469_("subFXs").m_128456_(), "Oracle idle cannot spawn sub-effects");
        ListTag objects = fx.m_128469_("mainFX").m_128437_("fxObjects", 10);
        require(objects.size() == 1, "Oracle idle requires exactly one mote emitter");
        CompoundTag object = objects.m_128728_(0);
        CompoundTag config = object.m_128469_("config");
        require("particle".equals(object.m_128461_("_type"))
                        && object.m_128451_("_version") == 2
                        && "oracle_idle_motes".equals(object.m_128461_("name"))
                        && config.m_128451_("maxParticles") == profile.particles
                        && config.m_128451_("duration") == 80
                        && config.m_128471_("looping")
                        && config.m_128441_("parallelUpdate")
                        && !config.m_128471_("parallelUpdate")
                        && config.m_128441_("parallelRendering")
                        && !config.m_128471_("parallelRendering")
                        && constant(config.m_128469_("startDelay"), 0.0F)
                        && constant(config.m_128469_("startLifetime"), 80.0F)
                        && constant(config.m_128469_("startSpeed"), profile.speed)
                        && "Local".equals(config.m_128461_("simulationSpace")),
                "invalid Oracle idle lifetime/emission profile");
        CompoundTag startColor = config.m_128469_("startColor");
        // startColor must be a Color whose number is -1, leaving the colorOverLifetime gradient
        // checked below to supply the color.
        require("Color".equals(startColor.m_128461_("_type"))
                        && startColor.m_128451_("number") == -1,
                "Oracle idle color must be supplied only by its bounded gradient");
        CompoundTag emission = config.m_128469_("emission");
        CompoundTag shape = config.m_128469_("shape");
        // Emission must be an Exacting rate of exactly 0.05 with no bursts.
        require(constant(emission.m_128469_("emissionRate"), 0.05F)
                        && "Exacting".equals(emission.m_128461_("emissionMode"))
                        && emission.m_128437_("bursts", 10).isEmpty(),
                "Oracle idle rate must remain one mote per second");
        require("box".equals(shape.m_128469_("shape").m_128461_("_type"))
                        && "Volume".equals(shape.m_128469_("shape").m_128461_("emitFrom")),
                "invalid Oracle idle spawn shape");
        String[] axes = {"x", "y", "z"};
        // The shape scale per axis must equal the profile's width, height and depth, and only the
        // z rotation may carry the profile tilt.
        float[] extent = {profile.width, profile.height, profile.depth};
        for (int i = 0; i < axes.length; i++) {
            String axis = axes[i];
            require(constant(config.m_128469_("startSize").m_128469_(axis), profile.size)
                            && constant(config.m_128469_("startRotation").m_128469_(axis), 0.0F)
                            && constant(shape.m_128469_("position").m_128469_(axis), 0.0F)
                            && constant(shape.m_128469_("rotation").m_128469_(axis),
                            i == 2 ? profile.tilt : 0.0F)
                            && constant(shape.m_128469_("scale").m_128469_(axis), extent[i]),
                    "invalid Oracle idle extent");
        }
        // colorOverLifetime is absent from this list because it must be enabled and is checked
        // separately.
        for (String key : new String[]{"physics", "noise", "trails", "subEmitters",
                "velocityOverLifetime", "forceOverLifetime", "inheritVelocity",
                "lifetimeByEmitterSpeed", "colorBySpeed", "sizeOverLifetime", "sizeBySpeed",
                "rotationOverLifetime", "rotationBySpeed", "uvAnimation"}) {
            require(config.m_128425_(key, 10) && !config.m_128469_(key).m_128471_("enable"),
                    "unsupported Oracle idle feature " + key);
        }
        CompoundTag renderer = config.m_128469_("renderer");
        CompoundTag cull = renderer.m_128469_("cull");
        require("Billboard".equals(renderer.m_128461_("renderMode"))
                        && "Translucent".equals(renderer.m_128461_("layer"))
                        && renderer.m_128441_("bloomEffect") && !renderer.m_128471_("bloomEffect")
                        && cull.m_128471_("enable"),
                "invalid Oracle idle renderer");
        // The cull box must be exactly -0.9 to 0.9 on every axis.
        for (String axis : axes) {
            require(Float.compare(cull.m_128469_("from").m_128457_(axis), -0.9F) == 0
                            && Float.compare(cull.m_128469_("to").m_128457_(axis), 0.9F) == 0,
                    "invalid Oracle idle cull bound");
        }
        safeMaterial(config, "oracle_idle_mote");
        ResourceLocation texture = new ResourceLocation("belnerix",
                "textures/effect/oracle_idle_mote.png");
        require(Minecraft.m_91087_().m_91098_().m_213713_(texture).isPresent(),
                "missing Oracle idle star texture");
        // Lights must be enabled with constant sky and block values of 15.
        CompoundTag lights = config.m_128469_("lights");
        CompoundTag color = config.m_128469_("colorOverLifetime");
        require(lights.m_128471_("enable")
                        && constant(lights.m_128469_("skyLight"), 15.0F)
                        && constant(lights.m_128469_("blockLight"), 15.0F)
                        && color.m_128471_("enable"),
                "invalid Oracle idle light/color");
        CompoundTag gradient = color.m_128469_("color");
        require("Gradient".equals(gradient.m_128461_("_type")),
                "Oracle idle requires its slow fade gradient");
        // Each gradient channel is compared element by element against fixed lists. Only r, g and
        // b depend on the profile.
        oracleGradient(gradient, "a", new float[]{0.0F, 0.0F, 0.18F, 0.95F,
                0.65F, 0.48F, 1.0F, 0.0F});
        oracleGradient(gradient, "r", new float[]{0.0F, profile.red, 1.0F, profile.red});
        oracleGradient(gradient, "g", new float[]{0.0F, profile.green, 1.0F, profile.green});
        oracleGradient(gradient, "b", new float[]{0.0F, profile.blue, 1.0F, profile.blue});
    }

    /**
     * The float list for the channel must have exactly the expected length, and every element must
     * match under Float.compare.
     */
    private static void oracleGradient(CompoundTag gradient, String channel, float[] values)
            throws IOException {
        ListTag actual = gradient.m_128437_(channel, 5);
        require(actual.size() == values.length, "invalid Oracle idle gradient length");
        for (int i = 0; i < values.length; i++) {
            require(Float.compare(actual.m_128775_(i), values[i]) == 0,
                    "invalid Oracle idle gradient value");
        }
    }

    /**
     * Per-run state for an EX impact. It drives crystal and dust particles to CollapseShape
     * positions every frame, owns one Crack per trail emitter, and retires emitters at fixed ages.
     */
    private final class Structure {
        final ExProfile profile;
        final Vector3f origin;
        final Quaternionf rotation;
        final Quaternionf inverseRotation;
        final long started;
        final int seed;
        final float phase;
        final float rotationSign;
        /**
         * Particle emitters mapped to their names, filled by bind(). frame() ignores objects
         * missing from this map.
         */
        final IdentityHashMap<Object, String> particles = new IdentityHashMap<>();
        final IdentityHashMap<Object, Crack> cracks = new IdentityHashMap<>();
        /**
         * Particles, by identity, mapped to stable indices. assigned counts how many each named
         * emitter has handed out.
         */
        final IdentityHashMap<Object, Integer> indices = new IdentityHashMap<>();
        final Map<String, Integer> assigned = new HashMap<>();
        /**
         * First real rotation seen for each crystal particle. Later frames count a change when it
         * moves.
         */
        final IdentityHashMap<Object, Vector3f> firstRotations = new IdentityHashMap<>();
        /**
         * Names of emitters already retired by lifecycle, so each is retired once.
         */
        final Set<String> ended = new HashSet<>();
        final Vector3f position = new Vector3f();
        final Vector3f size = new Vector3f();
        final Vector4f color = new Vector4f();
        Object runtime;
        boolean failed;
        boolean closed;

        /**
         * The inverse is the conjugate, which holds because the rotation built in play() is a unit
         * quaternion.
         */
        Structure(ExProfile profile, Vec3 origin, Quaternionf rotation, long started, int seed) {
            this.profile = profile;
            this.origin = new Vector3f((float) origin.f_82479_, (float) origin.f_82480_, (float) origin.f_82481_);
            this.rotation = new Quaternionf(rotation);
            this.inverseRotation = new Quaternionf(rotation).conjugate();
            this.started = started;
            this.seed = seed;
            // A seed-derived angle offset that turns all crack directions together.
            this.phase = (float) (CollapseShape.unit(seed, 0, 9) * Math.PI * 2.0);
            this.rotationSign = (seed & 1) == 0 ? 1.0F : -1.0F;
        }

        /**
         * Called once after emmit. It builds a Crack per trail emitter, parsing the index after
         * crack_, which validateRuntime has already checked. update(0) places each crack before
         * any frame arrives.
         */
        void bind(Object runtime) throws ReflectiveOperationException {
            this.runtime = runtime;
            Map<?, ?> objects = (Map<?, ?>) getObjects.invoke(runtime);
            for (Object object : objects.values()) {
                String name = String.valueOf(getName.invoke(object));
                if (trailEmitterType.isInstance(object)) {
                    int index = Integer.parseInt(name.substring(6));
                    Crack crack = new Crack(object, trailParticle.get(object), index, this);
                    cracks.put(object, crack);
                    crack.update(0.0F);
                } else if (particleEmitterType.isInstance(object)) {
                    particles.put(object, name);
                }
            }
        }

        void frame(Object object, float partial) throws ReflectiveOperationException {
            // Age is clamped to 0 to EX_LIFETIME, so late frames freeze at the end rather than
            // extrapolating.
            float age = Math.max(0.0F, Math.min((float) EX_LIFETIME, WeaponVfxManager.effectAge(started, partial)));
            // Lifecycle runs on every frame as well as every tick, so retirement is not delayed by
            // the tick rate.
            lifecycle(age);
            Crack crack = cracks.get(object);
            if (crack != null) {
                crack.update(age);
                return;
            }
            String name = particles.get(object);
            if (name == null || ended.contains(name)) return;
            boolean crystal = name.startsWith("outward_crystal_");
            boolean critical = profile == ExProfile.CRITICAL;
            int perGroup = critical ? 7 : 5;
            Map<?, ?> queues = (Map<?, ?>) getParticles.invoke(object);
            for (Object queue : queues.values()) {
                for (Object particle : (Iterable<?>) queue) {
                    Integer index = indices.get(particle);
                    // New particles take the next free slot for their emitter. More than
                    // particleCount(name) throws, which the proxy turns into failure and
                    // rejection.
                    if (index == null) {
                        int local = assigned.getOrDefault(name, 0);
                        if (local >= profile.particleCount(name)) throw new IllegalStateException("EX particle budget exceeded");
                        assigned.put(name, local + 1);
                        // Crystal indices are global across the three crystal emitters. In
                        // CRITICAL, the third particle of outward_crystal_2 gets 2 * 7 + 2 = 16;
                        // dust uses the local index.
                        index = crystal ? (name.charAt(name.length() - 1) - '0') * perGroup + local : local;
                        indices.put(particle, index);
                    }
                    if (crystal) {
                        Vector3f rotationNow = (Vector3f) tileRealRotation.invoke(particle, partial);
                        Vector3f first = firstRotations.get(particle);
                        if (first == null) {
                            firstRotations.put(particle, new Vector3f(rotationNow));
                        }
                        // A change counts when the squared distance exceeds 0.0001, that is, a
                        // move of more than 0.01.
                        if (first != null && first.distanceSquared(rotationNow) > 0.0001F) {
                            rotationChanges++;
                        }
                    }
                    // Crystal lifetimes vary by seed and index, while dust uses a fixed 11.3.
                    double life = crystal ? CollapseShape.crystalLife(seed, index) : 11.3;
                    if (age >= life) {
                        tileRemoved.invoke(particle, true);
                        continue;
                    }
                    Vec3 p = crystal
                            ? CollapseShape.outward(seed, index, CollapseShape.crystals(critical), age)
                            : CollapseShape.inward(seed, index, CollapseShape.dust(critical), age);
                    position.set((float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_);
                    // The CollapseShape offset passes through the inverse of the root rotation
                    // before setLocalPos.
                    inverseRotation.transform(position);
                    tilePosition.invoke(particle, position, true);
                    float extent = crystal ? (float) CollapseShape.crystalSize(seed, index) : 0.009F;
                    size.set(extent, extent, extent);
                    tileSize.invoke(particle, size);
                    sizeXo.setFloat(particle, extent);
                    sizeYo.setFloat(particle, extent);
                    sizeZo.setFloat(particle, extent);
                    // Crystals fade as (1 - age/life) raised to 1.3. Dust stays at full until 2
                    // before its life, so at age 10.3 it is at 0.5. Alpha is then scaled by 0.73
                    // or 0.64.
                    float fade = crystal ? (float) Math.pow(Math.max(0.0, 1.0 - age / life), 1.3D)
                            : Math.min(1.0F, (float) (life - age) / 2.0F);
                    color.set(crystal ? 0.84F : 0.70F, crystal ? 0.95F : 0.87F,
                            1.0F, fade * (crystal ? 0.73F : 0.64F));
                    tileColor.invoke(particle, color);
                    // The previous alpha field is set to match, so the previous and current alpha
                    // agree.
                    alphaPrevious.setFloat(particle, color.w);
                }
            }
        }

        /**
         * Age-driven retirement. At 4 or more, every crack ends. At 12, the inward_dust emitter is
         * hidden, its particles are removed and the emitter itself is removed; the other emitters
         * follow at 13.
         */
        void lifecycle(float age) throws ReflectiveOperationException {
            if (closed || failed) return;
            if (age >= 4.0F) for (Crack crack : cracks.values()) crack.end();
            for (Map.Entry<Object, String> entry : particles.entrySet()) {
                String name = entry.getValue();
                float cutoff = name.equals("inward_dust") ? 12.0F : 13.0F;
                // ended.add returns false for a name already retired, so each emitter is torn down
                // at most once.
                if (age < cutoff || !ended.add(name)) continue;
                Object emitter = entry.getKey();
                setVisible.invoke(emitter, false);
                Map<?, ?> queues = (Map<?, ?>) getParticles.invoke(emitter);
                for (Object queue : queues.values()) {
                    for (Object particle : (Iterable<?>) queue) {
                        tileRemoved.invoke(particle, true);
                    }
                }
                removeObject.invoke(emitter, true);
            }
        }
    }

    /**
     * One crack trail of an EX impact. Its TRAIL_NODES tail nodes are rebuilt every frame along a
     * fixed zigzag path from the impact origin, and the trail particle's head is pinned to the
     * path's last node.
     */
    private final class Crack {
        final Object emitter;
        final Object particle;
        final int index;
        final Structure owner;
        /**
         * nodes holds the reused Tail objects. points and colors are their position vectors and
         * color vectors, updated in place. local holds the unrotated, unscaled offsets.
         */
        final Object[] nodes = new Object[TRAIL_NODES];
        final Vector3f[] points = new Vector3f[TRAIL_NODES];
        final Vector4f[] colors = new Vector4f[TRAIL_NODES];
        final Vector3f[] local = new Vector3f[TRAIL_NODES];
        final Vector3f head = new Vector3f();
        boolean ended;

        Crack(Object emitter, Object particle, int index, Structure owner)
                throws ReflectiveOperationException {
            this.emitter = emitter;
            this.particle = particle;
            this.owner = owner;
            this.index = index;
            // Cracks are spread evenly around the circle. With 5 trails, index 2 sits at 2 * 2π /
            // 5 + 0.31 plus the seed phase.
            double angle = index * Math.PI * 2.0 / owner.profile.trails + 0.31 + owner.phase;
            float dx = (float) Math.cos(angle);
            float dz = (float) Math.sin(angle);
            for (int i = 0; i < TRAIL_NODES; i++) {
                // Radius runs from 0.34 to 0.66 for every third crack, or to 0.53 otherwise, in 5
                // equal steps.
                float radius = 0.34F + (index % 3 == 0 ? 0.32F : 0.19F) * i / (TRAIL_NODES - 1);
                // Interior nodes alternate ±0.025 perpendicular to the crack direction, while the
                // two ends stay on the center line. Every node sits 0.009 above the origin plane.
                float zigzag = i == 0 || i == TRAIL_NODES - 1 ? 0.0F : i % 2 == 0 ? -0.025F : 0.025F;
                local[i] = new Vector3f(dx * radius - dz * zigzag, 0.009F, dz * radius + dx * zigzag)
                        .mul(owner.profile.scale);
                points[i] = new Vector3f();
                // update() later rewrites only points[i] in place, plus each node's life, width
                // and color, so the nodes are built once.
                nodes[i] = tailConstructor.newInstance(points[i], (float) EX_LIFETIME);
                colors[i] = (Vector4f) tailColor.get(nodes[i]);
            }
            // The supplier answers get and apply with the shared head vector, which update() sets
            // to the last node.
            Object supplier = Proxy.newProxyInstance(headSupplierType.getClassLoader(),
                    new Class<?>[]{ headSupplierType }, (proxy, method, args) -> switch (method.getName()) {
                        case "get", "apply" -> head;
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "equals" -> args != null && args.length == 1 && proxy == args[0];
                        case "toString" -> "ImaginationKiller fixed crack head";
                        case "defaultReturnValue" -> null;
                        default -> throw new UnsupportedOperationException(method.toString());
                    });
            setHeadSupplier.invoke(particle, supplier);
        }

        // Rebuilds the tail nodes every frame so the crack stays pinned to its fixed world path.
        void update(float age) throws ReflectiveOperationException {
            if (ended) return;
            // Past age 4 the crack ends for good; ended keeps later calls as no-ops.
            if (age >= 4.0F) {
                end();
                return;
            }
            Object raw = rawTails.invoke(particle);
            Object drawn = drawnTails.invoke(particle);
            // Both tail lists are cleared, and the drawn list only when it is a separate object,
            // so no node is added twice.
            clearTails.invoke(raw);
            if (drawn != raw) clearTails.invoke(drawn);
            float shrink = age <= 10.0F ? 1.0F : Math.max(0.0F, (EX_LIFETIME - age) / 4.0F);
            // The fade falls linearly to 0 at age 4, and alpha uses its square. At age 2, NORMAL
            // alpha is 0.80 * 0.25 = 0.2.
            float crackFade = Math.max(0.0F, 1.0F - age / 4.0F);
            float alpha = (owner.profile == ExProfile.CRITICAL ? 0.96F : 0.80F) * crackFade * crackFade;
            for (int i = 0; i < TRAIL_NODES; i++) {
                // Each node is scaled, then rotated by the impact rotation, then offset by the
                // impact origin, giving a world position.
                points[i].set(local[i]).mul(shrink);
                owner.rotation.transform(points[i]);
                points[i].add(owner.origin);
                if (i > 0) {
                    float segment = points[i].distance(points[i - 1]);
                    // A segment that is non-finite, 0.00001 or shorter, or longer than 0.22 ends
                    // the update before any tail is re-added, so nothing is added for that frame.
                    if (!(segment > 0.00001F) || segment > 0.22F) return;
                    maxTrailSegment = Math.max(maxTrailSegment, segment);
                    Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
                    double sx = points[i].x - points[i - 1].x;
                    double sy = points[i].y - points[i - 1].y;
                    double sz = points[i].z - points[i - 1].z;
                    double cx = points[i - 1].x - camera.f_82479_;
                    double cy = points[i - 1].y - camera.f_82480_;
                    double cz = points[i - 1].z - camera.f_82481_;
                    // The cross product of the segment and the vector from the camera to its start
                    // is near zero when the segment lies along the view line. That case also
                    // returns before adding tails.
                    double nx = sy * cz - sz * cy;
                    double ny = sz * cx - sx * cz;
                    double nz = sx * cy - sy * cx;
                    if (nx * nx + ny * ny + nz * nz < 1.0E-12) return;
                }
                // The width taper is 0.35 at the start, 0.65 on the second and second-to-last
                // nodes, 0.12 at the tip, and full in between.
                float taper = switch (i) {
                    case 0 -> 0.35F;
                    case 1, TRAIL_NODES - 2 -> 0.65F;
                    case TRAIL_NODES - 1 -> 0.12F;
                    default -> 1.0F;
                };
                colors[i].set(0.85F, 0.94F, 1.0F, alpha);
                // Life is 14 minus age, never below 1. Width at age 2 for NORMAL crack 0, middle
                // node, is 0.012 * 1 * 0.5 = 0.006.
                tailLife.setFloat(nodes[i], Math.max(1.0F, EX_LIFETIME - age));
                tailWidth.setFloat(nodes[i], crackWidth(owner.profile, index) * taper * crackFade);
            }
            head.set(points[TRAIL_NODES - 1]);
            // Nodes are re-added in path order to the raw list and, when separate, to the drawn
            // list.
            for (Object node : nodes) {
                addTail.invoke(raw, node);
                if (drawn != raw) addTail.invoke(drawn, node);
            }
        }

        /**
         * Idempotent. It hides the emitter, ends its current trail particle and the one captured
         * at construction if they differ, then removes the emitter.
         */
        void end() throws ReflectiveOperationException {
            if (ended) return;
            ended = true;
            setVisible.invoke(emitter, false);
            Object actual = trailParticle.get(emitter);
            endParticle(actual);
            if (actual != particle) endParticle(particle);
            removeObject.invoke(emitter, true);
        }

        /**
         * Marks the particle removed and empties both of its tail lists.
         */
        void endParticle(Object actual) throws ReflectiveOperationException {
            setTrailRemoved.invoke(actual, true);
            Object raw = rawTails.invoke(actual);
            Object drawn = drawnTails.invoke(actual);
            clearTails.invoke(raw);
            if (drawn != raw) clearTails.invoke(drawn);
        }
    }

    /**
     * Called with the current tick. Runs expire when the backend is disabled, the level changed,
     * the tick went backwards, the lifetime elapsed, a structure failed, or Photon reports the
     * runtime dead. Each expired run is destroyed and dropped.
     */
    public void tick(long tick) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        Iterator<Run> it = runs.iterator();
        while (it.hasNext()) {
            Run run = it.next();
            boolean remove = !enabled || run.level != level || tick < run.started
                    || tick - run.started >= run.lifetime
                    || run.structure != null && run.structure.failed
                    || run.rift != null && run.rift.failed;
            if (!remove) {
                try {
                    // Tick-driven lifecycle uses whole-tick age, so retirement happens even
                    // without frames.
                    if (run.structure != null) run.structure.lifecycle(tick - run.started);
                    remove = !(Boolean) isAlive.invoke(run.runtime);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                    rethrowFatal(exception);
                    reject(run.id, exception);
                    remove = true;
                }
            }
            if (remove) {
                // stop() runs while the run is still listed, so it can find and close that run's
                // structure and rift.
                stop(run.id, run.runtime);
                it.remove();
            }
        }
    }

    /**
     * Closes any structure or rift tied to this runtime before destroy(true), so callbacks
     * arriving during destruction do nothing. If destroy fails, the whole backend is disabled.
     */
    private void stop(ResourceLocation id, Object runtime) {
        for (Run run : runs) {
            if (run.runtime == runtime && run.structure != null) run.structure.closed = true;
        }
        for (Run run : runs) {
            if (run.runtime == runtime && run.rift != null) run.rift.closed = true;
        }
        try {
            destroy.invoke(runtime, true);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            rethrowFatal(exception);
            enabled = false;
            reject(id, exception);
        }
    }

    /**
     * Drops the cached definition so a later reload builds a fresh one. Each id is logged and
     * counted once, and only while the rejected set is below MAX_RESOURCES.
     */
    private void reject(ResourceLocation id, Throwable exception) {
        definitions.remove(id);
        if (rejected.size() < MAX_RESOURCES && rejected.add(id)) {
            failures++;
            LOGGER.warn("Photon FX {} falls back to native effects until resource reload ({})", id, reason(exception));
        }
    }

    /**
     * Stops only the short runs; idle handles stay alive until closed.
     */
    public void clear() {
        for (Run run : runs) stop(run.id, run.runtime);
        runs.clear();
    }

    /**
     * Also forgets cached definitions and rejections, so every id is read and validated again on
     * its next use.
     */
    public void reload() {
        clear();
        definitions.clear();
        rejected.clear();
    }

    /**
     * Sums the live particle amounts of every emitter in every run, counting negative amounts as
     * 0. A failing run is rejected but stays listed until tick() removes it.
     */
    public int particleCount() {
        int total = 0;
        for (Run run : runs) {
            try {
                Map<?, ?> objects = (Map<?, ?>) getObjects.invoke(run.runtime);
                for (Object object : objects.values()) {
                    if (particleCounterType.isInstance(object)) {
                        total += Math.max(0, ((Number) getParticleAmount.invoke(object)).intValue());
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                rethrowFatal(exception);
                reject(run.id, exception);
            }
        }
        return total;
    }

    public int activeCount() {
        return runs.size();
    }

    /**
     * Counts runs that carry a structure or rift. play() and evictOldestEx use this as the EX
     * budget.
     */
    public int activeExCount() {
        int count = 0;
        for (Run run : runs) {
            if (run.structure != null || run.rift != null) count++;
        }
        return count;
    }

    /**
     * Total raw tail nodes across all live cracks. A failure marks that structure failed, so the
     * next tick removes its run.
     */
    public int trailNodeCount() {
        int total = 0;
        for (Run run : runs) {
            if (run.structure == null) continue;
            for (Crack crack : run.structure.cracks.values()) {
                try {
                    Object actual = trailParticle.get(crack.emitter);
                    total += ((Number) sizeTails.invoke(rawTails.invoke(actual))).intValue();
                } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                    rethrowFatal(exception);
                    run.structure.failed = true;
                    reject(run.id, exception);
                }
            }
        }
        return total;
    }

    /**
     * Counts the tail nodes left on cracks of runs aged 4 or more, taking the larger of raw and
     * drawn. A non-finite partial counts as 0. After a failure it returns Integer.MAX_VALUE.
     */
    public int lateCrackNodeCount(float partial) {
        int total = 0;
        if (!Float.isFinite(partial)) partial = 0.0F;
        for (Run run : runs) {
            if (run.structure == null || WeaponVfxManager.effectAge(run.started, partial) < 4.0F) continue;
            for (Crack crack : run.structure.cracks.values()) {
                try {
                    Object actual = trailParticle.get(crack.emitter);
                    int raw = ((Number) sizeTails.invoke(rawTails.invoke(actual))).intValue();
                    int drawn = ((Number) sizeTails.invoke(drawnTails.invoke(actual))).intValue();
                    total += Math.max(raw, drawn);
                } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
                    rethrowFatal(exception);
                    run.structure.failed = true;
                    reject(run.id, exception);
                    return Integer.MAX_VALUE;
                }
            }
        }
        return total;
    }

    public float maxTrailSegmentLength() { return maxTrailSegment; }
    public int startedCount() { return started; }
    public int failureCount() { return failures; }
    public boolean available() { return enabled; }
    public long tickCallbackCount() { return tickCallbacks; }
    public long frameCallbackCount() { return frameCallbacks; }

    /**
     * Null counts as not finite, so callers need no separate null check.
     */
    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }

    /**
     * True when any component's magnitude exceeds MAX_COORDINATE; a value exactly at the limit
     * passes.
     */
    private static boolean outOfFloatRange(Vec3 value) {
        return Math.abs(value.f_82479_) > MAX_COORDINATE
                || Math.abs(value.f_82480_) > MAX_COORDINATE
                || Math.abs(value.f_82481_) > MAX_COORDINATE;
    }

    /**
     * Unwraps nested InvocationTargetException layers to the exception the reflected call actually
     * threw.
     */
    private static Throwable cause(Throwable exception) {
        while (exception instanceof InvocationTargetException && exception.getCause() != null) {
            exception = exception.getCause();
        }
        return exception;
    }

    /**
     * VirtualMachineError and ThreadDeath, even when wrapped by reflection, are rethrown so that
     * catch-all fallbacks never swallow them.
     */
    private static void rethrowFatal(Throwable exception) {
        Throwable underlying = cause(exception);
        if (underlying instanceof VirtualMachineError fatal) throw fatal;
        if (underlying instanceof ThreadDeath death) throw death;
    }

    /**
     * Simple class name plus the message, cut to 180 characters. For example, an IOException with
     * message "missing x" gives "IOException: missing x".
     */
    private static String reason(Throwable exception) {
        Throwable underlying = cause(exception);
        String message = underlying.getMessage();
        return underlying.getClass().getSimpleName() + (message == null ? ""
                : ": " + message.substring(0, Math.min(180, message.length())));
    }
}
