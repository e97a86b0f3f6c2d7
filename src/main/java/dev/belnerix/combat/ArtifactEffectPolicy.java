/*
 * Classifies mob effects as negative using data-pack rule lists plus built-in checks, and runs a
 * player's negative effects through the Hebe handling. A listener, registered on each data reload,
 * merges the negative and preserve id lists from every JSON file under artifact_effect_rules into
 * a new immutable Rules pair. negative() reads that pair, and reconcile() uses negative() to pick
 * which active effects to process.
 */
package dev.belnerix.combat;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.belnerix.combat.mixin.LivingEntityEffectAccessor;
import dev.belnerix.hebe.HebeEffectState;
import dev.belnerix.hebe.HebeSystem;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class ArtifactEffectPolicy extends SimpleJsonResourceReloadListener {
    /**
     * A neutral effect counts as negative only when it lowers an attribute in this set; lowering
     * any other attribute does not count.
     */
    private static final Set<Attribute> DEFENSIVE_ATTRIBUTES = Set.of(
            Attributes.f_22276_,
            Attributes.f_22281_,
            Attributes.f_22283_,
            Attributes.f_22284_,
            Attributes.f_22285_,
            Attributes.f_22279_,
            Attributes.f_22278_,
            Attributes.f_22286_
    );

    /**
     * This field is only ever replaced as a whole, so a reader always sees a negative and preserve
     * pair from the same reload; both sets are empty until the first reload.
     */
    private static volatile Rules rules = new Rules(Set.of(), Set.of());

    public ArtifactEffectPolicy() {
        super(new Gson(), "artifact_effect_rules");
    }

    public static String id(MobEffect effect) {
        var key = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        return key == null ? "" : key.toString();
    }

    /**
     * A preserve entry wins over a negative entry, which wins over the built-in category and
     * named-effect checks; a beneficial effect that is not listed stops at the category test.
     */
    public static boolean negative(MobEffect effect) {
        if (effect == null) return false;
        var id = id(effect);
        // Read once so both list checks use the same rules even if a reload swaps them during the
        // call.
        var current = rules;
        if (current.preserve.contains(id)) return false;
        if (current.negative.contains(id)) return true;
        if (effect.m_19483_() == MobEffectCategory.HARMFUL
                || effect == MobEffects.f_19594_ || effect == MobEffects.f_19619_
                || id.equals("belnerix:call_of_the_tide")) return true;
        if (effect.m_19483_() != MobEffectCategory.NEUTRAL) return false;
        // A neutral effect counts as negative only if it never raises anything and lowers a defensive attribute.
        var harmful = false;
        // Example: a single -0.1 modifier on a defensive attribute gives true, adding any +0.05
        // modifier gives false, and no modifiers gives false.
        for (var entry : effect.m_19485_().entrySet()) {
            var value = entry.getValue().m_22218_();
            // A NaN or infinite amount rejects the effect outright.
            if (!Double.isFinite(value)) return false;
            if (value > 0) return false;
            if (value < 0 && DEFENSIVE_ATTRIBUTES.contains(entry.getKey())) harmful = true;
        }
        return harmful;
    }

    public static void reconcile(LivingEntity target) {
        if (!(target instanceof ServerPlayer player) || !HebeSystem.hasTrue(player)) return;
        // Iterates over a copy because removing an effect inside the loop would change the live
        // collection; effects already flagged as processed are skipped.
        for (var effect : List.copyOf(player.m_21220_())) {
            if (!negative(effect.m_19544_()) || ((HebeEffectState) effect).hebe$processed()) continue;
            // An effect that HebeSystem rejects as short is removed instead of being forced.
            if (HebeSystem.rejectsShortEffect(player, effect)) {
                ExAfflictions.removeNegative(player, effect.m_19544_());
                continue;
            }
            HebeSystem.prepareForcedEffect(player, effect);
            ((LivingEntityEffectAccessor) player).imaginationkiller$onEffectUpdated(effect, false, null);
        }
    }

    public static boolean expiresBeforeProgression(LivingEntity target, MobEffectInstance effect) {
        return false;
    }

    /**
     * An id listed in several files is kept once; rules are assigned only after every file parses,
     * so a malformed file throws before the previous rules are replaced.
     */
    protected void apply(Map<ResourceLocation, JsonElement> input, ResourceManager manager, ProfilerFiller profiler) {
        var negative = new HashSet<String>();
        var preserve = new HashSet<String>();
        for (var entry : input.entrySet()) {
            var json = entry.getValue().getAsJsonObject();
            read(json, "negative", negative);
            read(json, "preserve", preserve);
        }
        rules = new Rules(Set.copyOf(negative), Set.copyOf(preserve));
    }

    /**
     * A missing key adds nothing; each id must parse and contain an explicit colon, so a bare path
     * is refused rather than given a default namespace.
     */
    private static void read(JsonObject json, String key, Set<String> out) {
        if (!json.has(key)) return;
        for (var value : json.getAsJsonArray(key)) {
            var text = value.getAsString();
            if (ResourceLocation.m_135820_(text) == null || !text.contains(":")) {
                throw new IllegalArgumentException("Invalid artifact effect id: " + text);
            }
            out.add(text);
        }
    }

    @SubscribeEvent
    public static void reload(AddReloadListenerEvent e) {
        e.addListener(new ArtifactEffectPolicy());
    }

    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> input, ResourceManager manager, ProfilerFiller profiler) {
        apply(input, manager, profiler);
    }

    private record Rules(Set<String> negative, Set<String> preserve) {}
}
