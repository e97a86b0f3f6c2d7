// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkStatus: the generation stages of a chunk.
package net.minecraft.world.level.chunk;

/**
 * Only four of Minecraft's generation stages are declared in this stub.
 */
public class ChunkStatus {
    public static final ChunkStatus f_62314_ = new ChunkStatus("empty", 0);
    public static final ChunkStatus f_62315_ = new ChunkStatus("structure_starts", 1);
    public static final ChunkStatus f_62316_ = new ChunkStatus("structure_references", 2);
    public static final ChunkStatus f_62326_ = new ChunkStatus("full", 12);
    private final String name;
    private final int index;
    private ChunkStatus(String name, int index) { this.name = name; this.index = index; }
    public String toString() { return name; }
}
