// Stand-in for GeckoLib's software.bernie.geckolib.model.GeoModel: resources, baked model and per-frame animation of a GeckoLib model.
package software.bernie.geckolib.model;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.renderer.GeoRenderer;

public abstract class GeoModel<T extends GeoAnimatable> {
    private static final Map<ResourceLocation, BakedGeoModel> MODELS = new HashMap<>();
    private static final Map<ResourceLocation, Map<String, Animation>> ANIMATIONS = new HashMap<>();
    private BakedGeoModel currentModel;

    public abstract ResourceLocation getModelResource(T animatable);
    public abstract ResourceLocation getTextureResource(T animatable);
    public abstract ResourceLocation getAnimationResource(T animatable);
    public ResourceLocation[] getAnimationResourceFallbacks(T animatable) { return new ResourceLocation[0]; }
    public ResourceLocation getModelResource(T animatable, GeoRenderer<T> renderer) { return getModelResource(animatable); }

    private static JsonObject json(ResourceLocation id) {
        try (InputStream in = Minecraft.m_91087_().m_91098_().m_215595_(id)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to load GeckoLib resource " + id, e);
        }
    }
    /** The baked .geo.json (loaded once, then cached). */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        BakedGeoModel model;
        // The model is loaded on first request and kept for the life of the process. GeckoLib
        // instead bakes every model during a resource reload and throws when the location has no
        // baked model.
        synchronized (MODELS) { model = MODELS.computeIfAbsent(location, id -> BakedGeoModel.bake(json(id))); }
        currentModel = model;
        return model;
    }
    private static Map<String, Animation> animations(ResourceLocation id) {
        synchronized (ANIMATIONS) { return ANIMATIONS.computeIfAbsent(id, k -> Animation.parseFile(json(k))); }
    }
    /** Looks the name up in the main animation file, then the fallbacks. */
    public Animation getAnimation(T animatable, String name) {
        Animation a = animations(getAnimationResource(animatable)).get(name);
        if (a != null) return a;
        for (ResourceLocation fallback : getAnimationResourceFallbacks(animatable)) {
            a = animations(fallback).get(name);
            if (a != null) return a;
        }
        return null;
    }

    public Optional<GeoBone> getBone(String name) { return currentModel == null ? Optional.empty() : currentModel.getBone(name); }

    /** Resets bones, runs every controller at nowSeconds, applies their animations, then the model's custom hook. */
    @SuppressWarnings("unchecked")
    public void handleAnimations(T animatable, long instanceId, AnimationState<T> state, double nowSeconds) {
        BakedGeoModel model = currentModel;
        if (model == null) return;
        model.forEach(GeoBone::resetToInitial);
        AnimatableManager<T> manager = animatable.getAnimatableInstanceCache().getManagerForId(instanceId);
        for (AnimationController<?> raw : manager.getAnimationControllers().values()) {
            AnimationController<T> controller = (AnimationController<T>) raw;
            double elapsed = controller.processFrame(state, nowSeconds);
            RawAnimation animation = controller.getCurrentRawAnimation();
            if (Double.isNaN(elapsed) || animation == null) continue;
            List<RawAnimation.Stage> stages = animation.getAnimationStages();
            for (int i = 0; i < stages.size(); i++) {
                Animation a = getAnimation(animatable, stages.get(i).animationName());
                if (a == null) continue;
                boolean last = i == stages.size() - 1;
                // Stage times here are plain seconds since the animation started, and a new
                // animation takes over at once. GeckoLib blends into a new animation over the
                // controller's transition ticks.
                if (!last && elapsed >= a.length()) { elapsed -= a.length(); continue; }
                double t = stages.get(i).loopType() == RawAnimation.LoopType.LOOP && a.length() > 0 ? elapsed % a.length() : Math.min(elapsed, a.length());
                if (stages.get(i).loopType() != RawAnimation.LoopType.PLAY_ONCE || elapsed <= a.length()) a.apply(model, t);
                break;
            }
        }
        setCustomAnimations(animatable, instanceId, state);
    }

    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> state) {}
}
