// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: server-side player: connection, server, respawn point, PvP rules, level changes.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.util.ITeleporter;

/**
 * Imitates the server-side player, holding its connection, server, respawn point and a
 * spawn-invulnerability countdown. Damage, death, chat, teleports and dimension changes are routed
 * through the server, level and Forge hooks. Chat goes to standard output with any click commands
 * listed.
 */
public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl f_8906_;   // connection
    public final MinecraftServer f_8924_;         // server
    private int spawnInvulnerableTime = 60;
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private float respawnAngle;
    private boolean respawnForced;
    private boolean disconnected;
    private boolean spectator;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), level.m_220361_(), profile);
        this.f_8924_ = server;
        this.m_274367_(1.0F);
        this.advancements = server.m_6846_().getPlayerAdvancements(this);
    }

    private final net.minecraft.server.PlayerAdvancements advancements;
    public net.minecraft.server.PlayerAdvancements m_8960_() { return advancements; }
    public ServerLevel m_284548_() { return (ServerLevel) this.m_9236_(); }
    public boolean m_9232_() { return disconnected; }
    public void m_9231_() { this.disconnected = true; this.m_8127_(); }
    public BlockPos m_8961_() { return respawnPosition; }
    public float m_8962_() { return respawnAngle; }
    public ResourceKey<Level> m_8963_() { return respawnDimension; }
    public boolean m_8964_() { return respawnForced; }


    /**
     * Only the spectator field decides here, and nothing shown sets it, so this is always false.
     * The real method checks the player's game mode.
     */
    @Override public boolean m_5833_() { return spectator; }
    @Override protected int m_8088_() { return this.f_8924_.m_129944_(this.m_36316_()); }
    @Override public boolean m_142389_() { return true; }

    /** A sound only this player hears (no audio in the host: nothing to play). */
    public void m_6330_(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) { }
    /**
     * Reads the instabuild ability, whereas the real method checks that the game mode is creative.
     */
    @Override public boolean m_7500_() { return this.m_150110_().f_35937_; }

    @Override
    public void m_8119_() {
        if (this.spawnInvulnerableTime > 0) --this.spawnInvulnerableTime;
        super.m_8119_();
        if (this.f_8906_ != null) this.f_8906_.m_9953_(); // the connection's tick: where the player now is counts as good
    }

    /** travel: a player with a client moves there, and the server takes his moves (handleMovePlayer); the console's player, with none, moves here. */
    @Override
    public void m_7023_(net.minecraft.world.phys.Vec3 input) {
        if (this.f_8906_ == null || this.f_8906_.clientSink == null) super.m_7023_(input);
    }

    /** doCheckFallDamage: the fall of a move the client made, landing or not, as the player's own move would count it. */
    public void doCheckFallDamage(double dy, boolean onGround) {
        BlockPos below = this.m_20097_();
        this.m_7840_(dy, onGround, this.m_9236_().m_8055_(below), below);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (this.m_6673_(source)) return false;
        boolean pvpFall = this.f_8924_.m_6982_() && this.f_8924_.m_129799_() && source.m_269533_(DamageTypeTags.f_268549_);
        if (!pvpFall && this.spawnInvulnerableTime > 0 && !source.m_269533_(DamageTypeTags.f_268738_)) return false;
        Entity attacker = source.m_7639_();
        if (attacker instanceof Player player && !this.m_7099_(player)) return false;
        if (attacker instanceof AbstractArrow arrow && arrow.m_19749_() instanceof Player owner && !this.m_7099_(owner)) return false;
        return super.m_6469_(source, amount);
    }

    /**
     * Only the server's PvP setting decides here; the real method also applies the team
     * friendly-fire check inherited from Player.
     */
    @Override
    public boolean m_7099_(Player other) { return this.f_8924_.m_129799_(); }

    @Override
    public void m_6667_(DamageSource source) {
        if (ForgeHooks.onLivingDeath(this, source)) return;
        if (this.m_9236_().m_46469_().m_46207_(GameRules.f_46142_)) {
            Component message = this.m_21231_().m_19293_();
            this.f_8924_.m_6846_().m_240416_(message, false);
        }
        if (!this.m_5833_()) this.m_6668_(source);
        LivingEntity killer = this.m_21232_();
        if (killer != null) killer.m_5993_(this, 0, source);
        this.m_9236_().m_7605_(this, (byte) 3);
        this.m_20095_();
        this.m_21231_().m_19296_();
    }

    @Override
    public void m_6915_() {
        this.f_36096_.m_6877_(this);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerContainerEvent.Close(this, this.f_36096_));
        super.m_6915_();
    }

    /** The built item entity goes to the capture list while drops are captured, else into the level. */
    @Override
    public net.minecraft.world.entity.item.ItemEntity m_7197_(net.minecraft.world.item.ItemStack stack, boolean randomly, boolean traceItem) {
        net.minecraft.world.entity.item.ItemEntity item = super.m_7197_(stack, randomly, traceItem);
        if (item == null) return null;
        if (this.captureDrops() != null) this.captureDrops().add(item);
        else this.m_9236_().m_7967_(item);
        return item;
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        // Ignores actionBar, while the real method shows the message above the hotbar when it is
        // true.
        this.m_213846_(message);
    }

    // CommandSource: a player takes command feedback (success, failure, admin notes) in its chat.
    @Override public boolean m_6999_() { return true; }
    @Override public boolean m_7028_() { return true; }
    @Override public boolean m_6102_() { return true; }

    @Override
    public void m_213846_(Component message) {
        java.util.List<String> clicks = new java.util.ArrayList<>();
        clicks(message, clicks);
        // Prints to standard output, whereas the real method sends a system chat packet to the
        // player's client.
        System.out.println("[" + this.m_36316_().getName() + "] " + message.getString() + (clicks.isEmpty() ? "" : " " + clicks));
    }

    /** What the clickable parts of a chat line run, as the player would see them offered. */
    private static void clicks(Component part, java.util.List<String> out) {
        net.minecraft.network.chat.ClickEvent click = part.m_7383_().clickEvent();
        if (click != null && click.command() != null && !out.contains(click.command())) out.add(click.command());
        for (Component sibling : part.m_7360_()) clicks(sibling, out);
    }

    /** Moves the player to a position, switching levels when the target level differs. */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        this.m_8127_();
        if (level != this.m_9236_()) {
            ServerLevel old = this.m_284548_();
            old.m_143261_(this, Entity.RemovalReason.CHANGED_DIMENSION);
            this.m_146912_();
            this.m_284535_(level);
            this.m_7678_(x, y, z, yRot, xRot);
            level.m_8817_(this);
        } else {
            this.m_7678_(x, y, z, yRot, xRot);
        }
        if (this.f_8906_ != null) this.f_8906_.m_9953_(); // the connection takes the new position as the last good one
        this.m_5616_(yRot);
    }

    @Override
    public boolean m_264318_(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        this.m_8999_(level, x, y, z, yRot, xRot);
        return true;
    }

    @Override
    public Entity changeDimension(ServerLevel dest, ITeleporter teleporter) {
        if (this.m_213877_() && this.m_146911_() != Entity.RemovalReason.CHANGED_DIMENSION) return null;
        ServerLevel from = this.m_284548_();
        // As Forge: the teleporter says where the player arrives (default: where it stands, keeping its motion).
        net.minecraft.world.level.portal.PortalInfo info = teleporter.getPortalInfo(this, dest,
                d -> new net.minecraft.world.level.portal.PortalInfo(this.m_20182_(), this.m_20184_(), this.m_146908_(), this.m_146909_()));
        if (info == null) return null;
        Entity result = teleporter.placeEntity(this, from, dest, this.m_146908_(), spawnPortal -> {
            if (dest != from) {
                from.m_143261_(this, Entity.RemovalReason.CHANGED_DIMENSION);
                this.m_146912_();
                this.m_284535_(dest);
            }
            this.m_7678_(info.f_77676_.f_82479_, info.f_77676_.f_82480_, info.f_77676_.f_82481_, info.f_77678_, info.f_77679_);
            this.m_20256_(info.f_77677_);
            if (dest != from) dest.m_8817_(this);
            return this;
        });
        if (result == this && this.f_8906_ != null) // the connection teleports the player where he arrived, which becomes the last good position
            this.f_8906_.m_9774_(this.m_20185_(), this.m_20186_(), this.m_20189_(), this.m_146908_(), this.m_146909_());
        // Portal travel sound (level event 1032), unless the teleporter says no.
        if (teleporter.playTeleportSound(this, from, dest)) this.m_284548_().m_46796_(1032, BlockPos.f_121853_, 0);
        if (dest != from) net.minecraftforge.event.ForgeEventFactory.firePlayerChangedDimensionEvent(this, from.m_46472_(), dest.m_46472_());
        return result;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("Dimension", this.m_9236_().m_46472_().m_135782_().toString());
        if (this.respawnPosition != null) {
            tag.m_128405_("SpawnX", this.respawnPosition.m_123341_());
            tag.m_128405_("SpawnY", this.respawnPosition.m_123342_());
            tag.m_128405_("SpawnZ", this.respawnPosition.m_123343_());
            tag.m_128379_("SpawnForced", this.respawnForced);
            tag.m_128350_("SpawnAngle", this.respawnAngle);
            tag.m_128359_("SpawnDimension", this.respawnDimension.m_135782_().toString());
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // SpawnDimension is saved but not read back, so a loaded player keeps the overworld as
        // respawn dimension; the real method restores it.
        if (tag.m_128425_("SpawnX", 99) && tag.m_128425_("SpawnY", 99) && tag.m_128425_("SpawnZ", 99)) {
            this.respawnPosition = new BlockPos(tag.m_128451_("SpawnX"), tag.m_128451_("SpawnY"), tag.m_128451_("SpawnZ"));
            this.respawnForced = tag.m_128471_("SpawnForced");
            this.respawnAngle = tag.m_128457_("SpawnAngle");
        }
    }
}
