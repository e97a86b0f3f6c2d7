// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.BlockPosArgument: a typed block position.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public class BlockPosArgument implements ArgumentType<Coordinates> {
    private static final SimpleCommandExceptionType OUT_OF_WORLD = new SimpleCommandExceptionType(Component.m_237115_("argument.pos.outofworld"));

    public static BlockPosArgument m_118239_() { return new BlockPosArgument(); }

    public static BlockPos m_264582_(CommandContext<CommandSourceStack> ctx, String name) {
        return ctx.getArgument(name, Coordinates.class).m_119566_(ctx.getSource());
    }

    /** Like m_264582_ but the position must lie within the level's height range. */
    public static BlockPos m_118242_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        BlockPos pos = m_264582_(ctx, name);
        ServerLevel level = ctx.getSource().m_81372_();
        // Only build height is checked; Minecraft also rejects unloaded chunks and positions past
        // the horizontal world limit.
        if (level.m_151570_(pos)) throw OUT_OF_WORLD.create();
        return pos;
    }

    @Override public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        return WorldCoordinates.read(reader, true, false);
    }
}
