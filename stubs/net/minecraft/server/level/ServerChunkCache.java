// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: the server level's chunk source: chunk map, generator state, tickets, entity tracking.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Either;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
    private final ServerLevel level;
    public final ChunkMap f_8325_;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final ChunkGeneratorStructureState structureState;
    /** Region tickets held, as "type chunk level value" records. */
    private final List<Object[]> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.f_8325_ = new ChunkMap(level);
        this.generator = generator;
        this.randomState = RandomState.m_255302_(level.m_7328_());
        this.structureState = new ChunkGeneratorStructureState(randomState, generator.m_62218_(), level.m_7328_(),
                List.copyOf(net.minecraft.core.registries.BuiltInRegistries.registry(net.minecraft.core.registries.Registries.f_256998_).m_255303_().m_214062_().toList()));
    }

    public ChunkGenerator m_8481_() { return generator; }
    public RandomState m_214994_() { return randomState; }
    public ChunkGeneratorStructureState m_255415_() { return structureState; }

    /** getChunkNow: the loaded chunk, else null; one a ticket keeps counts as loaded (the host loads it when first asked for). */
    @Nullable public LevelChunk m_7131_(int x, int z) { return level.hasChunk(x, z) || f_8325_.ticking(new ChunkPos(x, z)) ? level.m_6325_(x, z) : null; }
    /** getChunkFuture: the full chunk, or for an earlier status the chunk holding its structure starts. */
    public CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> m_8431_(int x, int z, ChunkStatus status, boolean load) {
        return CompletableFuture.completedFuture(Either.left(status == ChunkStatus.f_62326_ ? level.m_6325_(x, z) : f_8325_.startsAt(x, z)));
    }

    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) { tickets.add(new Object[] {type, pos, distance, value}); }
    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.removeIf(t -> t[0] == type && t[1].equals(pos) && (int) t[2] == distance && java.util.Objects.equals(t[3], value));
    }
    /** Host: whether a region ticket's distance reaches the chunk. */
    boolean ticketed(ChunkPos pos) {
        for (Object[] t : tickets) if (ChunkMap.distance((ChunkPos) t[1], pos) <= (int) t[2]) return true;
        return false;
    }

    /** addEntity: starts tracking an entity for players. */
    public void m_8463_(Entity entity) { f_8325_.addEntity(entity); }
    /** removeEntity: stops tracking it. */
    public void m_8443_(Entity entity) { f_8325_.removeEntity(entity); }
}
