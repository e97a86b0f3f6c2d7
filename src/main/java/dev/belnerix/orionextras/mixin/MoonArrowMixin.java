/*
 * Gives every arrow a synched wall-pass flag and lets MoonEyePassive steer its flight, block
 * collision, damage and entity hits. Each tick records the start position and runs
 * MoonEyePassive.boundary first. Vanilla tick then takes its clips and collision shapes from
 * MoonEyePassive, and the end hook reports the movement made. An entity hit reports the last leg
 * up to the impact point, may change the damage, and reports whether the target's tracked values
 * dropped. The flag's marker compound is written to and read back from the arrow's save data.
 */
package dev.belnerix.orionextras.mixin;

import dev.belnerix.orionextras.MoonArrowAccess;
import dev.belnerix.orionextras.MoonEyePassive;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractArrow.class)
public abstract class MoonArrowMixin implements MoonArrowAccess {
    /**
     * Per-arrow boolean kept in the entity's synched data so clients see the same value;
     * moon$define gives it the default false.
     */
    @Unique
    private static final EntityDataAccessor<Boolean> MOON_PASS = SynchedEntityData.m_135353_(
        AbstractArrow.class,
        EntityDataSerializers.f_135035_
    );

    /**
     * Position taken at the head of each tick; it is null until the first tick, which is why the
     * end hook checks it.
     */
    @Unique
    private Vec3 moon$flightStart;

    /**
     * Read from a living target at the head of onHitEntity and compared with the same reading when
     * it returns.
     */
    @Unique
    private float moon$health;

    @Unique
    private float moon$absorption;

    @Override
    public boolean moon$authorized() {
        return ((AbstractArrow)(Object)this).m_20088_().m_135370_(MOON_PASS);
    }

    @Override
    public void moon$authorized(boolean value) {
        ((AbstractArrow)(Object)this).m_20088_().m_135381_(MOON_PASS, value);
    }

    @Inject(
        method = "defineSynchedData",
        at = @At("RETURN")
)
    private void moon$define(CallbackInfo ci) {
        ((AbstractArrow)(Object)this).m_20088_().m_135372_(MOON_PASS, false);
    }

    /**
     * If MoonEyePassive.boundary leaves the arrow in the m_213877_ state, vanilla tick is
     * cancelled. The RETURN hook below is skipped too, because cancelling leaves tick before its
     * end.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void moon$boundary(CallbackInfo ci) {
        AbstractArrow a = (AbstractArrow)(Object)this;
        moon$flightStart = a.m_20182_();
        MoonEyePassive.boundary(a);
        if (a.m_213877_())
        {
            ci.cancel();
        }
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void moon$traveled(CallbackInfo ci) {
        AbstractArrow a = (AbstractArrow)(Object)this;
        if (!a.m_213877_() && moon$flightStart != null)
        {
            MoonEyePassive.traveled(a, moon$flightStart, a.m_20182_());
        }
    }

    @Inject(method = "onHitEntity", at = @At("HEAD"))
    private void moon$impact(EntityHitResult hit, CallbackInfo ci) {
        if (hit.m_82443_() instanceof LivingEntity target)
        {
            moon$health = target.m_21223_();
            moon$absorption = target.m_6103_();
        }
        AbstractArrow a = (AbstractArrow)(Object)this;
        Vec3 from = a.m_20182_();
        // The 0.30000001192092896 argument is the float 0.3 held as a double.
        AABB box = hit.m_82443_().m_20191_().m_82400_(0.30000001192092896D);
        // If m_82390_ accepts the arrow's position, that position is the impact. Otherwise
        // m_82371_ is asked for a point on the segment from the position to the position plus
        // m_20184_, and the hit's own location is used when it returns empty.
        Vec3 impact = box.m_82390_(from)
            ? from
            : box.m_82371_(
                from,
                from.m_82549_(a.m_20184_())
                    )
                    .orElse(
                        hit.m_82450_()
                    );
        MoonEyePassive.traveled(a, from, impact);
    }

    @Inject(method = "onHitEntity", at = @At("RETURN"))
    private void moon$hounds(EntityHitResult hit, CallbackInfo ci) {
        if (hit.m_82443_() instanceof LivingEntity target)
        {
            // Passes true when either value read after the hit is below its snapshot. A non-living
            // target skips both the snapshot and this report.
            MoonEyePassive.impact((AbstractArrow)(Object)this, target, target.m_21223_() < moon$health || target.m_6103_() < moon$absorption);
        }
    }

    /**
     * Replaces argument index 1, the float amount of the hurt call in onHitEntity, with what
     * MoonEyePassive.damage returns for this arrow and the ordinary amount.
     */
    @ModifyArg(
        method = "onHitEntity",
        at = @At(value = "INVOKE",
        target = "Lnet/minecraft/world/entity/Entity;hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z"),
        index = 1)
    private float moon$wallDamage(float ordinary) {
        return MoonEyePassive.damage((AbstractArrow)(Object)this, ordinary);
    }

    /**
     * Every Level.clip call made in tick goes through MoonEyePassive.clip, and vanilla uses that
     * result as its block hit.
     */
    @Redirect(
        method = "tick",
        at = @At(
                value = "INVOKE",
                target = "Lnet/minecraft/world/level/Level;clip(Lnet/minecraft/world/level/ClipContext;)Lnet/minecraft/world/phys/BlockHitResult;"))
    private BlockHitResult moon$clip(
            Level level,
            ClipContext context
    ) {
        return MoonEyePassive.clip((AbstractArrow)(Object)this, level, context);
    }

    /**
     * Likewise, every collision-shape lookup in tick is answered by MoonEyePassive.inside.
     */
    @Redirect(
        method = "tick",
        at = @At(value = "INVOKE",
        target = "Lnet/minecraft/world/level/block/state/BlockState;getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/phys/shapes/VoxelShape;")
)
    private VoxelShape moon$inside(
            BlockState state,
            BlockGetter level,
            BlockPos position
    ) {
        return MoonEyePassive.inside((AbstractArrow)(Object)this, state, level, position);
    }

    @Inject(
        method = "addAdditionalSaveData",
        at = @At("RETURN")
)
    private void moon$save(CompoundTag tag, CallbackInfo ci) {
        AbstractArrow a = (AbstractArrow)(Object)this;
        // Only authorized arrows write the marker; what is stored is m_6426_ applied to the
        // compound under the same key in the arrow's persistent data.
        if (moon$authorized())
        {
            tag.m_128365_(
                "belnerix:moon_wall_pass",
                a.getPersistentData()
                    .m_128469_("belnerix:moon_wall_pass")
                    .m_6426_()
            );
        }
    }

    @Inject(
        method = "readAdditionalSaveData",
        at = @At("RETURN")
)
    private void moon$load(CompoundTag tag, CallbackInfo ci) {
        AbstractArrow a = (AbstractArrow)(Object)this;
        CompoundTag mark = tag.m_128469_("belnerix:moon_wall_pass");
        // The marker is restored and the flag set only when the marker holds an Owner entry and
        // its Dimension string matches the one built from the arrow's current level; otherwise the
        // flag keeps its default false.
        if (mark.m_128403_(
            "Owner"
        ) && mark.m_128461_(
            "Dimension"
        )
            .equals(
                a.m_9236_()
                    .m_46472_()
                    .m_135782_()
                    .toString()
            ))
        {
            a.getPersistentData().m_128365_(
                "belnerix:moon_wall_pass",
                mark.m_6426_()
            );
            moon$authorized(true);
        }
    }
}
