/*
 * Wraps `ChunkSerializer.m_188230_` at its start and at its return. At HEAD the incoming chunk tag
 * is migrated, and if anything changed a boolean marker is stored in that same tag. At RETURN the
 * marker is removed and `m_8092_(true)` is called on the returned chunk. The tag is the only state
 * the two static handlers share.
 */
package dev.belnerix.migration.mixin;

import dev.belnerix.migration.NamespaceMigration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ChunkSerializer.class, priority = 2000)
public abstract class LegacyChunkDataMixin {

    /**
     * The chunk object does not exist yet at HEAD, so the change is recorded in the tag for the
     * return handler.
     */
    @Inject(method = "m_188230_", at = @At("HEAD"), remap = false)
    private static void belnerix$read(
            ServerLevel level, PoiManager poi, ChunkPos pos, CompoundTag tag, CallbackInfoReturnable<ProtoChunk> cir) {
        if (NamespaceMigration.nbt(tag)) {
            tag.m_128379_(NamespaceMigration.ID + ":migrated_chunk", true);
        }
    }

    @Inject(method = "m_188230_", at = @At("RETURN"), remap = false)
    private static void belnerix$save(
            ServerLevel level, PoiManager poi, ChunkPos pos, CompoundTag tag, CallbackInfoReturnable<ProtoChunk> cir) {
        if (tag.m_128471_(NamespaceMigration.ID + ":migrated_chunk")) {
            // Removed so the marker key does not stay in the tag after this method returns.
            tag.m_128473_(NamespaceMigration.ID + ":migrated_chunk");
            cir.getReturnValue().m_8092_(true);
        }
    }
}
