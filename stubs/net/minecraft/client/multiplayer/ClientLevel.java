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
    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); }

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
