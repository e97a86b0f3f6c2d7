/*
 * Acts as the Mixin config plugin. It decides whether the dummy damage-number mixin may apply by
 * reading the target class's bytecode before any transformation. When the configuration loads, it
 * installs the runtime health trace and the native damage transform. Every other mixin in the
 * configuration is applied without checks. If the target's fields or constructor don't match the
 * expected shape, or the class can't be read, the decoration is skipped with a warning instead of
 * failing the load.
 */
package dev.belnerix.compat;

import dev.belnerix.combat.ex.runtime.NativeDamageTransform;
import dev.belnerix.combat.ex.runtime.RuntimeHealthTrace;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

public final class DummyCompatPlugin implements IMixinConfigPlugin {
    private static final String MIXIN = "dev.belnerix.combat.mixin.DummyDamageNumberMixin";
    private static final String TAIL = "FLnet/minecraft/world/damagesource/DamageSource;Lnet/mehvahdjukaar/dummmmmmy/common/CritRecord;)V";

    /**
     * A null node is rejected. Support needs all three instance fields with exact descriptors,
     * plus a constructor taking either an int or a LivingEntity, followed by float, DamageSource
     * and CritRecord.
     */
    public static boolean supports(ClassNode target) {
        if (target == null) {
            return false;
        }
        boolean fields = field(target, "isCrit", "Z")
                && field(target, "critMult", "F")
                && field(target, "damageType", "Lnet/minecraft/resources/ResourceLocation;");
        return fields && target.methods.stream().anyMatch(method -> method.name.equals("<init>")
                && (method.desc.equals("(IFLnet/minecraft/world/damagesource/DamageSource;Lnet/mehvahdjukaar/dummmmmmy/common/CritRecord;)V")
                || method.desc.equals("(Lnet/minecraft/world/entity/LivingEntity;FLnet/minecraft/world/damagesource/DamageSource;Lnet/mehvahdjukaar/dummmmmmy/common/CritRecord;)V")));
    }

    /**
     * Static fields are excluded, so a static field with the same name and descriptor doesn't
     * count as a match.
     */
    private static boolean field(ClassNode target, String name, String descriptor) {
        return target.fields.stream().anyMatch(field ->
                field.name.equals(name) && field.desc.equals(descriptor) && (field.access & Opcodes.ACC_STATIC) == 0);
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Only the one named mixin is gated; every other mixin in this configuration is allowed.
        if (!MIXIN.equals(mixinClassName)) {
            return true;
        }
        try {
            if (supports(MixinService.getService().getBytecodeProvider()
                    .getClassNode(targetClassName, false))) {
                return true;
            }
            MixinService.getService().getLogger("belnerix/compat").warn(
                    "Skipping optional dummy damage-number decoration: unsupported packet fields or constructor in {}",
                    targetClassName);
        } catch (ClassNotFoundException | IOException | RuntimeException failure) {
            MixinService.getService().getLogger("belnerix/compat").warn(
                    "Skipping optional dummy damage-number decoration: cannot inspect {} ({})",
                    targetClassName, failure.getClass().getSimpleName());
        }
        // Reached only after one of the two warnings above, so the mixin is not applied.
        return false;
    }

    @Override
    public void onLoad(String mixinPackage) {
        // These installs happen when the configuration loads, independently of whether the dummy
        // mixin is later applied.
        RuntimeHealthTrace.install();
        NativeDamageTransform.install();
    }
    /**
     * No refmap, no target filtering, no additional mixins and no pre- or post-apply work are
     * needed.
     */
    @Override public String getRefMapperConfig() { return null; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) { }
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) { }
    @Override public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) { }
}
