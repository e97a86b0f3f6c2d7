// Stand-in for Minecraft's net.minecraft.server.level.ChunkHolder: a chunk slot of the chunk map with its loading futures.
package net.minecraft.server.level;

public class ChunkHolder {
    public interface ChunkLoadingFailure {}
}
