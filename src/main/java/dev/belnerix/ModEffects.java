package dev.belnerix;

import dev.belnerix.thyrsus.DivineSustenanceEffect;
import dev.belnerix.thyrsus.FrenzyEffect;

import java.util.List;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Each supplier runs only when Forge fills the mob effect registry, not when this class loads.
 */
public final class ModEffects {
    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "belnerix");

    /**
     * The empty braces create an anonymous subclass, because MobEffect's constructor is protected.
     */
    public static final RegistryObject<MobEffect> SOLITARY_GUARDIAN =
            EFFECTS.register("solitary_guardian", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xB0DDBE) {});

    public static final RegistryObject<MobEffect> FLEECE_REFUGE =
            EFFECTS.register("fleece_refuge", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xE7BC52) {});

    public static final RegistryObject<MobEffect> MEDEAS_BROKEN_OATH =
            EFFECTS.register("medeas_broken_oath", () -> new MobEffect(MobEffectCategory.HARMFUL, 0x532764) {
                // An empty curative list means milk and other curing items do not remove this
                // effect.
                @Override
                public List<ItemStack> getCurativeItems() {
                    return List.of();
                }
            });

    public static final RegistryObject<MobEffect> WOUND_THAT_CANNOT_HEAL =
            EFFECTS.register("wound_that_cannot_heal", () -> new MobEffect(MobEffectCategory.HARMFUL, 0x527522) {
                // Like MEDEAS_BROKEN_OATH, this effect cannot be cleared by curative items.
                @Override
                public List<ItemStack> getCurativeItems() {
                    return List.of();
                }
            });

    public static final RegistryObject<MobEffect> FRENZY = EFFECTS.register("frenzy", FrenzyEffect::new);
    public static final RegistryObject<MobEffect> DIVINE_SUSTENANCE =
            EFFECTS.register("divine_sustenance", DivineSustenanceEffect::new);
    public static final RegistryObject<MobEffect> DIONYSIAN_DREAM =
            EFFECTS.register("dionysian_dream", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0xC394EB) {});

    private ModEffects() {
    }
}
