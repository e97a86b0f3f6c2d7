package dev.belnerix.kyknoscombat;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Per-item weapon geometry and move set.
 *
 * <p>Profiles are kept in a registry keyed by item id; {@link #resolve(ItemStack)}
 * looks up the profile for a held stack. The iron sword rig is kept as the
 * reference profile ({@link #IRON}). An item with no profile is fought
 * bare-handed with only THRUST and DODGE ({@link #HAND}).
 */
public record WeaponProfile(
        /** The item resource id this profile binds (e.g. {@code "minecraft:iron_sword"}). */
        String itemId,
        Category category,
        /** Grip position relative to the hand. */
        Vec3 gripPosition,
        /** Grip rotation as Euler degrees. */
        Vec3 gripDegrees,
        /** Uniform model scale. */
        float scale,
        /** Post-scale translation of the model. */
        Vec3 modelOffset,
        /** Model-space heel point of the blade. */
        Vec3 heel,
        /** Model-space tip point of the blade. */
        Vec3 tip,
        /** Hit-detection blade radius. */
        double radius,
        /** Outgoing damage factor relative to iron's 1.0. */
        float damageFactor,
        /** Swing-speed factor relative to 1.0. */
        float speed,
        /** The moves this weapon may use. */
        Set<ActionCatalog.Action> actions,
        /** Marks the bare-hand fallback profile. */
        boolean fallback
) {
    /** What shape of weapon this is. */
    public enum Category {
        SWORD, AXE, SPEAR, HAND
    }

    /**
     * A later register with the same itemId replaces the earlier profile. The concurrent map lets
     * resolve read while register writes.
     */
    private static final Map<String, WeaponProfile> REGISTRY = new ConcurrentHashMap<>();
    /**
     * Only grows, so each unknown id is logged at most once while the game runs.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    /** A one-handed cutter: the full sword move set. */
    public static final Set<ActionCatalog.Action> SWORD_ACTIONS = Set.of(
            ActionCatalog.Action.THRUST, ActionCatalog.Action.SWEEP,
            ActionCatalog.Action.GUARD, ActionCatalog.Action.BACKHAND,
            ActionCatalog.Action.COMBO, ActionCatalog.Action.HEAVY,
            ActionCatalog.Action.DODGE, ActionCatalog.Action.FEINT);

    /**
     * Must stay below SWORD_ACTIONS. Static fields initialise in order, so placed earlier, sword()
     * would store a null move set.
     */
    public static final WeaponProfile IRON = sword("iron", 1.0f);

    /**
     * Not registered in the static block, so resolve only returns it after an explicit register
     * call.
     */
    public static final WeaponProfile SIGNATURE = new WeaponProfile(
            "belnerix:signature_blade",
            Category.SWORD,
            new Vec3(0.0, 0.06, 0.0),
            new Vec3(0.0, 0.0, 135.0),
            0.46f,
            new Vec3(-0.0008794224, -0.74, 0.0002703175),
            new Vec3(0.000398828, 0.49, -0.00030024),
            new Vec3(0.000686, -0.9527770877, -0.0016099282),
            0.11,
            1.00f,
            1.00f,
            SWORD_ACTIONS,
            false);

    /**
     * The bare-handed fallback: short reach and only THRUST and DODGE.
     */
    public static final WeaponProfile HAND = new WeaponProfile(
            "fallback:hand", Category.HAND,
            new Vec3(0.0, 0.06, 0.0), Vec3.f_82478_, 0.70f,
            new Vec3(0.3, 0.3, 0.0), new Vec3(-0.3, -0.3, 0.0), new Vec3(-0.23, -0.23, 0.0),
            0.17, 0.4f, 1.0f,
            Set.of(ActionCatalog.Action.THRUST, ActionCatalog.Action.DODGE), true);

    static {
        // Vanilla swords share the iron geometry and differ only in damage factor.
        register(IRON);
        // Factors are relative to iron's 1.0. For example, diamond deals 1.17 times and wooden
        // 0.67 times iron's outgoing damage.
        register(sword("wooden", 0.67f));
        register(sword("stone", 0.83f));
        register(sword("golden", 0.67f));
        register(sword("diamond", 1.17f));
        register(sword("netherite", 1.33f));
    }

    /**
     * Heel (-0.125, -0.125) and tip (0.4375, 0.4375) lie on the (1, 1, 0) diagonal, which GRIP
     * maps onto the hand's forward direction.
     */
    private static WeaponProfile sword(String material, float damageFactor) {
        return new WeaponProfile(
                "minecraft:" + material + "_sword", Category.SWORD,
                new Vec3(0.0, 0.06, 0.0), Vec3.f_82478_, 0.70f,
                new Vec3(0.3, 0.3, 0.0), new Vec3(-0.125, -0.125, 0.0),
                new Vec3(0.4375, 0.4375, 0.0),
                0.12, damageFactor, 1.0f, SWORD_ACTIONS, false);
    }

    /** Bind (or rebind) a profile after validating its values. */
    public static void register(WeaponProfile profile) {
        // Accepted ranges: scale, radius and damageFactor above 0, speed from 0.5 to 1.5, and the
        // heel-to-tip value at most 4.0.
        if (profile.scale <= 0 || profile.speed < 0.5 || profile.speed > 1.5
                || profile.radius <= 0 || profile.tip.m_82554_(profile.heel) > 4.0
                || profile.damageFactor <= 0) {
            // A rejected profile is never stored. Thrown from the static block, it fails
            // initialisation of the whole class.
            throw new IllegalArgumentException("Invalid weapon profile: " + profile.itemId);
        }
        REGISTRY.put(profile.itemId, profile);
    }

    /** The profile an item is fought with. A stack with no profile gets
     *  {@link #HAND}, logged once per item id. */
    public static WeaponProfile resolve(ItemStack stack) {
        // ResourceLocation prints as "namespace:path", the same form itemId uses, such as
        // "minecraft:iron_sword".
        String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
        WeaponProfile known = REGISTRY.get(id);
        if (known != null) return known;
        // add returns true only for the first caller with a given id, so the line prints once per
        // id.
        if (WARNED.add(id)) {
            System.out.println("KYKNOS_WEAPON_FALLBACK " + id
                    + ": no calibrated profile; short hand contact / thrust and dodge"
                    + " only, no blade parry.");
        }
        return HAND;
    }

    /** Every bound profile. */
    public static Collection<WeaponProfile> registered() {
        // A copy taken now, so later register calls do not show up in it.
        return List.copyOf(REGISTRY.values());
    }

    public boolean supports(ActionCatalog.Action action) {
        return actions.contains(action);
    }

    /** The contact range this weapon fights at: short for a bare hand. */
    public double preferredDistance() {
        // Decided by the fallback flag, not by category.
        return fallback ? 1.1 : 1.8;
    }
}
