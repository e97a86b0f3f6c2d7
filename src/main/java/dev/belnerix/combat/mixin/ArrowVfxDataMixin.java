/*
 * Adds data to every AbstractArrow that effect code reads through ArrowVfxDataAccess: a contact
 * point, a synced star-trail flag and a synced moon-style byte. Entity hits record the contact
 * point at the head of onHitEntity and clear it at return, so the point exists only while that
 * method runs. Block hits skip the point and go straight to ArtemisArrowSync.impact. The two
 * synced values get defaults in defineSynchedData and are set again from the saved ArtemisShot tag
 * when the arrow's save data is read.
 */
package dev.belnerix.combat.mixin;

import dev.belnerix.effects.ArrowVfxDataAccess;
import dev.belnerix.effects.ArtemisArrowSync;
import dev.belnerix.effects.BowVisualSync;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractArrow.class)
public abstract class ArrowVfxDataMixin implements ArrowVfxDataAccess {
    @Shadow protected boolean f_36703_;
    /**
     * Non-null only between the head and the return of onHitEntity. Outside that window
     * belnerix$contact returns null.
     */
    @Unique private Vec3 belnerix$hitPoint;

    /**
     * Returns the shadowed f_36703_ field as is; no other state is consulted.
     */
    @Override
    public boolean imaginationkiller$isInGround() { return f_36703_; }

    @Inject(method = "onHitEntity", at = @At("HEAD"))
    private void imaginationkiller$contact(EntityHitResult hit, CallbackInfo ci) {
        AbstractArrow arrow = (AbstractArrow) (Object) this;
        Vec3 start = arrow.m_20182_(), end = start.m_82549_(arrow.m_20184_());
        // The segment runs from start to end, where end is built from start and the arrow's
        // m_20184_. It is tested against the hit entity's m_20191_ box after m_82400_(0.3). When
        // that Optional is empty, the hit result's own m_82450_ point is used instead.
        belnerix$hitPoint = hit.m_82443_().m_20191_().m_82400_(0.3D).m_82371_(start, end).orElse(hit.m_82450_());
    }

    @Override
    public Vec3 belnerix$contact() { return belnerix$hitPoint; }

    /**
     * Clearing here keeps belnerix$contact from returning a point left over from an earlier
     * hit.
     */
    @Inject(method = "onHitEntity", at = @At("RETURN"))
    private void belnerix$clearContact(EntityHitResult hit, CallbackInfo ci) { belnerix$hitPoint = null; }

    @Inject(method = "onHitBlock", at = @At("HEAD"))
    private void imaginationkiller$contactBlock(BlockHitResult hit, CallbackInfo ci) {
        // Block hits store no contact point. The arrow and the hit result's m_82450_ point are
        // passed on at once, with false and -1 as the last two arguments.
        ArtemisArrowSync.impact((AbstractArrow) (Object) this, hit.m_82450_(), false, -1);
    }

    @Unique private static final EntityDataAccessor<Byte> belnerix$MOON_STYLE =
            SynchedEntityData.m_135353_(AbstractArrow.class, EntityDataSerializers.f_135027_);

    @Override public int belnerix$moonStyle() { return ((Entity) (Object) this).m_20088_().m_135370_(belnerix$MOON_STYLE).byteValue(); }
    /**
     * The style is stored as a byte, so the cast keeps only the low eight bits. For example, 200
     * is written as -56, and the getter above then returns -56.
     */
    @Override public void belnerix$moonStyle(int style) { ((Entity) (Object) this).m_20088_().m_135381_(belnerix$MOON_STYLE, (byte) style); }

    @Unique private static final EntityDataAccessor<Boolean> imaginationkiller$STAR_TRAIL =
            SynchedEntityData.m_135353_(AbstractArrow.class, EntityDataSerializers.f_135035_);

    /**
     * Registers both synced keys with their defaults, false and 0. The getters and setters in this
     * class read and write through these same keys, so each arrow needs them defined.
     */
    @Inject(method = "defineSynchedData", at = @At("RETURN"))
    private void imaginationkiller$defineTrail(CallbackInfo callback) {
        ((Entity) (Object) this).m_20088_().m_135372_(imaginationkiller$STAR_TRAIL, false);
        ((Entity) (Object) this).m_20088_().m_135372_(belnerix$MOON_STYLE, (byte) 0);
    }

    @Override public boolean imaginationkiller$hasStarTrail() { return ((Entity) (Object) this).m_20088_().m_135370_(imaginationkiller$STAR_TRAIL); }
    @Override public void imaginationkiller$setStarTrail(boolean enabled) { ((Entity) (Object) this).m_20088_().m_135381_(imaginationkiller$STAR_TRAIL, enabled); }

    @Inject(method = "readAdditionalSaveData", at = @At("RETURN"))
    private void imaginationkiller$restoreTrail(CompoundTag saved, CallbackInfo callback) {
        CompoundTag shot = saved.m_128469_("ForgeData").m_128469_("belnerix:ArtemisShot");
        // The trail is on only when Version is exactly 1 and at least one of Awakened or TrueShot
        // is set. A tag with Version 2 and Awakened set gives no trail.
        imaginationkiller$setStarTrail(shot.m_128451_("Version") == 1 && (shot.m_128471_("Awakened") || shot.m_128471_("TrueShot")));
        // Runs after vanilla loading finishes, so the restored style replaces the default 0 set in
        // defineSynchedData.
        belnerix$moonStyle(BowVisualSync.style(shot));
    }
}
