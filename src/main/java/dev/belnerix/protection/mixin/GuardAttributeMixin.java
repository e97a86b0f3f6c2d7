/*
 * Wraps the AttributeInstance mutators shown here in the same two layers: setting the base value,
 * adding and removing modifiers, clearing them, copying from another instance and loading from a
 * tag. GuardBoundary.run gets a single permit shared by every handler along with the instance, and
 * inside it GuardMaximum.mutate gets the instance and a callback that performs the original change
 * with its argument. A change made through these methods therefore reaches the instance only by
 * way of GuardMaximum.mutate.
 */
package dev.belnerix.protection.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.belnerix.protection.GuardBoundary;
import dev.belnerix.protection.GuardMaximum;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(AttributeInstance.class)
public abstract class GuardAttributeMixin {
    /**
     * One permit per class load, shared by every wrapper below, so the boundary sees all of these
     * attribute changes under one name.
     */
    @Unique private static final Object guard$attributePermit = GuardBoundary.issue(
            AttributeInstance.class, "guard$attribute");

    @WrapMethod(method = "setBaseValue")
    private void guard$attributeBase(double v, Operation<Void> o) {
        GuardBoundary.run(guard$attributePermit, this,
                () -> GuardMaximum.mutate((AttributeInstance) (Object) this, () -> o.call(v)));
    }

    /**
     * A single handler covers both the transient and the permanent add, since both take one
     * AttributeModifier and return nothing.
     */
    @WrapMethod(method = {"addTransientModifier", "addPermanentModifier"})
    private void guard$attributeAdd(AttributeModifier v, Operation<Void> o) {
        GuardBoundary.run(guard$attributePermit, this,
                () -> GuardMaximum.mutate((AttributeInstance) (Object) this, () -> o.call(v)));
    }

    /**
     * The two removeModifier overloads are named by descriptor so that each handler matches the
     * overload whose parameter type it declares.
     */
    @WrapMethod(method = "removeModifier(Ljava/util/UUID;)V")
    private void guard$attributeRemove(UUID v, Operation<Void> o) {
        GuardBoundary.run(guard$attributePermit, this,
                () -> GuardMaximum.mutate((AttributeInstance) (Object) this, () -> o.call(v)));
    }

    @WrapMethod(method = "removeModifier(Lnet/minecraft/world/entity/ai/attributes/AttributeModifier;)V")
    private void guard$attributeRemoveObject(AttributeModifier v, Operation<Void> o) {
        GuardBoundary.run(guard$attributePermit, this,
                () -> GuardMaximum.mutate((AttributeInstance) (Object) this, () -> o.call(v)));
    }

    /**
     * The clear takes no argument, so the callback calls the original with none.
     */
    @WrapMethod(method = "removeModifiers")
    private void guard$attributeClear(Operation<Void> o) {
        GuardBoundary.run(guard$attributePermit, this,
                () -> GuardMaximum.mutate((AttributeInstance) (Object) this, () -> o.call()));
    }

    /**
     * Bulk changes, copying from another instance or loading from a tag, pass through the same
     * check as single edits.
     */
    @WrapMethod(method = "replaceFrom")
    private void guard$attributeCopy(AttributeInstance v, Operation<Void> o) {
        GuardBoundary.run(guard$attributePermit, this,
                () -> GuardMaximum.mutate((AttributeInstance) (Object) this, () -> o.call(v)));
    }

    @WrapMethod(method = "load")
    private void guard$attributeLoad(CompoundTag v, Operation<Void> o) {
        GuardBoundary.run(guard$attributePermit, this,
                () -> GuardMaximum.mutate((AttributeInstance) (Object) this, () -> o.call(v)));
    }
}
