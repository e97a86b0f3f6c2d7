/*
 * Gives piercing arrows, as judged by HeraclesAmmo.piercing, a memory of whom they have already
 * hit. The victims are stored as UUIDs in the arrow's persistent data and cached in a set that is
 * rebuilt lazily. canHitEntity uses that set to skip repeat victims and to spare players the owner
 * may not harm, while heracles$contact records each new victim for the hit hook in the arrow
 * mixin. In onHitEntity, the arrow's IntOpenHashSet size is read as zero. A per-tick contact flag
 * lets findHitEntity stop the arrow at a wall once it has passed through a victim in the current
 * tick.
 */
package dev.belnerix.heracles.mixin;

import dev.belnerix.heracles.HeraclesAmmo;
import dev.belnerix.heracles.HeraclesPiercing;
import dev.belnerix.heracles.HeraclesPiercingAccess;
import dev.belnerix.orionextras.MoonEyePassive;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractArrow.class)
public abstract class HeraclesPiercingMixin implements HeraclesPiercingAccess {
    @Shadow protected boolean f_36703_;

    @Shadow protected abstract void m_8060_(BlockHitResult hit);

    /**
     * Null means not yet loaded. heracles$victims() fills it from the saved Victims list on first
     * use, and heracles$reload clears it after a load.
     */
    @Unique private Set<UUID> heracles$victims;
    /**
     * Cleared at the head of every tick and set by each new contact, so it reflects only contacts
     * made in the current tick.
     */
    @Unique private boolean heracles$contactThisTick;

    @Unique
    private Set<UUID> heracles$victims() {
        if (heracles$victims == null) {
            heracles$victims = new HashSet<>();
            // Victims are kept as int-array entries, and NbtUtils turns each entry back into a
            // UUID.
            ListTag list = ((AbstractArrow) (Object) this).getPersistentData()
                    .m_128469_("belnerix:heracles_arrow")
                    .m_128437_("Victims", Tag.TAG_INT_ARRAY);
            for (Tag entry : list) {
                heracles$victims.add(NbtUtils.m_129233_(entry));
            }
        }
        return heracles$victims;
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void heracles$flight(CallbackInfo ci) {
        heracles$contactThisTick = false;
        AbstractArrow arrow = (AbstractArrow) (Object) this;
        // For piercing arrows, m_36767_ is given 127 at the start of every tick while f_36703_ is
        // false, so the value is reapplied even if something lowered it in between.
        if (HeraclesAmmo.piercing(arrow) && !f_36703_) {
            arrow.m_36767_((byte) 127);
        }
    }

    @Inject(method = "canHitEntity", at = @At("RETURN"), cancellable = true)
    private void heracles$filter(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        AbstractArrow arrow = (AbstractArrow) (Object) this;
        // A repeat victim is filtered only when vanilla already allowed the hit. The lookup uses
        // the entity that HeraclesPiercing.victim maps to, so entities mapped to the same victim
        // count once.
        if (cir.getReturnValueZ()
                && HeraclesAmmo.piercing(arrow)
                && heracles$victims().contains(HeraclesPiercing.victim(entity).m_20148_())) {
            cir.setReturnValue(false);
        }
        // Separately, a piercing arrow shot by a player never hits another player whom the owner's
        // m_7099_ check rejects, even when the first rule left the result true.
        if (HeraclesAmmo.piercing(arrow)
                && entity instanceof Player target
                && arrow.m_19749_() instanceof Player owner
                && !owner.m_7099_(target)) {
            cir.setReturnValue(false);
        }
    }

    @Override
    public boolean heracles$contact(Entity entity) {
        AbstractArrow arrow = (AbstractArrow) (Object) this;
        if (!HeraclesAmmo.piercing(arrow)) {
            return true;
        }
        UUID id = HeraclesPiercing.victim(entity).m_20148_();
        // A false from Set.add means this victim is already recorded, which makes the arrow mixin
        // cancel the hit.
        if (!heracles$victims().add(id)) {
            return false;
        }
        CompoundTag mark = arrow.getPersistentData().m_128469_("belnerix:heracles_arrow");
        // The UUID is appended to the saved list, and the list is put back under Victims, so the
        // record survives a save and reload alongside the cache.
        ListTag list = mark.m_128437_("Victims", Tag.TAG_INT_ARRAY);
        list.add(NbtUtils.m_129226_(id));
        mark.m_128365_("Victims", list);
        heracles$contactThisTick = true;
        return true;
    }

    @Redirect(
            method = "onHitEntity",
            at = @At(
                    value = "INVOKE",
                    target = "Lit/unimi/dsi/fastutil/ints/IntOpenHashSet;size()I",
                    remap = false
            )
    )
    private int heracles$unlimited(IntOpenHashSet ignored) {
        // Piercing arrows read the size of that set as zero, so any limit onHitEntity compares it
        // with is never reached; other arrows see the real size.
        return HeraclesAmmo.piercing((AbstractArrow) (Object) this) ? 0 : ignored.size();
    }

    // After a piercing contact this tick, when no further entity is found, stop at
    // a wall that lies within the searched stretch.
    @Inject(method = "findHitEntity", at = @At("RETURN"))
    private void heracles$wallAfterVictims(Vec3 start, Vec3 end,
                                           CallbackInfoReturnable<EntityHitResult> cir) {
        AbstractArrow arrow = (AbstractArrow) (Object) this;
        if (!HeraclesAmmo.piercing(arrow) || !heracles$contactThisTick
                || cir.getReturnValue() != null || f_36703_) {
            return;
        }
        // The clip starts at start and runs along the full velocity rather than to end, using
        // collider shapes and ignoring fluids, and MoonEyePassive.clip performs it.
        BlockHitResult wall = MoonEyePassive.clip(arrow, arrow.m_9236_(),
                new ClipContext(start, start.m_82549_(arrow.m_20184_()),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, arrow));
        // Squared distances compare without square roots. For example, with end 1.5 away (2.25), a
        // wall at 1.2 (1.44) qualifies and a wall at 1.6 (2.56) does not. The 1.0E-6 slack admits
        // a wall lying right at end, and m_8060_ then receives the wall hit.
        if (wall.m_6662_() == HitResult.Type.BLOCK
                && start.m_82557_(wall.m_82450_()) <= start.m_82557_(end) + 1.0E-6) {
            m_8060_(wall);
        }
    }

    @Inject(method = "readAdditionalSaveData", at = @At("RETURN"))
    private void heracles$reload(CompoundTag tag, CallbackInfo ci) {
        // Dropping the cache makes the next access rebuild it from the freshly loaded persistent
        // data instead of keeping the victims from before the load.
        heracles$victims = null;
    }
}
