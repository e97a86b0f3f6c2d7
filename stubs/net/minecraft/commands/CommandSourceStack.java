// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: who runs a command, where, with what permission; delivers feedback.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    public static final SimpleCommandExceptionType f_81287_ = new SimpleCommandExceptionType(Component.m_237115_("permissions.requires.player"));
    public static final SimpleCommandExceptionType f_81288_ = new SimpleCommandExceptionType(Component.m_237115_("permissions.requires.entity"));

    private final CommandSource source;
    private final Vec3 worldPosition;
    private final Vec2 rotation;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 pos, Vec2 rotation, ServerLevel level, int permission,
                              String textName, Component displayName, MinecraftServer server, Entity entity) {
        this.source = source;
        this.worldPosition = pos;
        this.rotation = rotation;
        this.level = level;
        this.permissionLevel = permission;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    public boolean m_6761_(int level) { return permissionLevel >= level; }

    public ServerLevel m_81372_() { return level; }

    public MinecraftServer m_81377_() { return server; }

    public Vec3 m_81371_() { return worldPosition; }

    /** withLevel: the same source, run in another level. */
    public CommandSourceStack m_81327_(ServerLevel level) {
        // The position is kept as is; Minecraft scales it by the coordinate scale between the two
        // levels' dimensions.
        return level == this.level ? this : new CommandSourceStack(source, worldPosition, rotation, level, permissionLevel, textName, displayName, server, entity);
    }

    public Vec2 m_81376_() { return rotation; }

    public Entity m_81373_() { return entity; }

    public Entity m_81374_() throws CommandSyntaxException {
        if (entity == null) throw f_81288_.create();
        return entity;
    }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw f_81287_.create();
    }

    public ServerPlayer m_230896_() { return entity instanceof ServerPlayer player ? player : null; }

    /** Sends success feedback to the source (a player's chat, the server console). */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored here; Minecraft also relays the message to operators when
        // it is set and the source informs admins.
        if (source.m_6999_()) source.m_213846_(message.get());
    }

    public void m_81352_(Component message) {
        if (source.m_7028_()) source.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(net.minecraft.ChatFormatting.RED));
    }
}
