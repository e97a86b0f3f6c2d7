// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's copy of a dimension: entities it ticks and renders, local sounds.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    /** Host: the integrated server's level of this dimension, whose chunks and block updates this level receives. */
    private final Level server;

    /** Of the server level's dimension type (the login and respawn packets name it), so its height range and chunk sections match. */
    public ClientLevel(ResourceKey<Level> dimension, Level server) { super(dimension, true, server.m_6042_()); this.server = server; }

    /** The chunk packet: the server chunk's blocks, then its block entities with their update tags. */
    @Override
    protected void generateTerrain(net.minecraft.world.level.chunk.LevelChunk chunk) {
        net.minecraft.world.level.chunk.LevelChunk from = server.m_6325_(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        net.minecraft.world.level.chunk.LevelChunkSection[] theirs = from.m_7103_(), mine = chunk.m_7103_();
        for (int i = 0; i < theirs.length; i++) {
            if (theirs[i].m_188008_()) continue;
            for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++)
                mine[i].m_62986_(x, y, z, theirs[i].m_62982_(x, y, z));
        }
        for (net.minecraft.core.BlockPos pos : from.m_5928_()) blockEntity(pos);
    }

    /** The block-update packet (the server's sendBlockUpdated) for a chunk this client has: the block, then its block entity's update tag. */
    public void blockUpdated(net.minecraft.core.BlockPos pos) {
        if (!hasChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) return;
        net.minecraft.world.level.block.state.BlockState state = server.m_8055_(pos);
        if (m_8055_(pos) != state) m_7731_(pos, state, 19);
        blockEntity(pos);
    }

    /** Forge's handleUpdateTag (load by default) on this level's block entity at pos, made by its block when missing. */
    private void blockEntity(net.minecraft.core.BlockPos pos) {
        net.minecraft.world.level.block.entity.BlockEntity theirs = server.m_7702_(pos);
        if (theirs == null) return;
        net.minecraft.world.level.block.entity.BlockEntity mine = m_7702_(pos);
        if (mine == null || mine.m_58903_() != theirs.m_58903_()) {
            if (!(theirs.m_58900_().m_60734_() instanceof net.minecraft.world.level.block.EntityBlock block)) return;
            mine = block.m_142194_(pos.m_7949_(), theirs.m_58900_());
            if (mine == null) return;
            m_151523_(mine);
        }
        mine.m_142466_(theirs.m_5995_());
    }

    @Override
    public List<AbstractClientPlayer> m_6907_() {
        List<AbstractClientPlayer> players = new ArrayList<>();
        for (Entity e : m_142646_().m_142273_()) if (e instanceof AbstractClientPlayer p) players.add(p);
        return players;
    }

    /** playLocalSound: played through the client's sound manager */
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null) return;
        mc.m_91106_().m_120367_(new SimpleSoundInstance(sound, source, volume, pitch, RandomSource.m_216335_(f_46441_.m_188505_()), x, y, z));
    }

    /** Host (ClientPacketListener's add-entity packet, ClientLevel.addEntity): Forge's EntityJoinLevelEvent may keep it out. */
    public boolean addEntity(Entity entity) {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityJoinLevelEvent(entity, this))) return false;
        if (!m_7967_(entity)) return false;
        entity.onAddedToWorld();
        return true;
    }

    /** Host (removeEntity on the remove-entities packet): removed, then Forge's EntityLeaveLevelEvent. */
    public void removeEntity(Entity entity, Entity.RemovalReason reason) {
        entity.m_142687_(reason);
        entity.onRemovedFromWorld();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityLeaveLevelEvent(entity, this));
    }

    /** Host (the set-time packet): the server level's game time and day time. */
    public void setTime(long gameTime, long dayTime) {
        this.gameTime = gameTime;
        this.dayTime = dayTime;
    }

    /** entitiesForRendering */
    public Iterable<Entity> m_104735_() { return m_142646_().m_142273_(); }

    /** Host: one client tick of the entities (vanilla tickEntities). */
    public void tickEntities() {
        List<Entity> all = new ArrayList<>();
        m_142646_().m_142273_().forEach(all::add);
        for (Entity e : all) {
            if (e.m_213877_() || e.m_20159_()) continue;
            guardEntityTick(this::tickNonPassenger, e);
        }
        tickBlockEntities();
    }

    /** tickNonPassenger (mixin target) */
    public void tickNonPassenger(Entity entity) {
        entity.m_146867_();
        entity.f_19797_++;
        entity.m_8119_();
        for (Entity rider : entity.m_20197_()) tickPassenger(entity, rider);
    }

    private void tickPassenger(Entity vehicle, Entity rider) {
        if (rider.m_213877_() || rider.m_20202_() != vehicle) return;
        rider.m_146867_();
        rider.f_19797_++;
        rider.m_6083_();
        for (Entity next : rider.m_20197_()) tickPassenger(rider, next);
    }
}
