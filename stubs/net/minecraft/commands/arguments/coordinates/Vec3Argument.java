// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.Vec3Argument: a typed position (block-centred when whole).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public class Vec3Argument implements ArgumentType<Coordinates> {
    public static Vec3Argument m_120841_() { return new Vec3Argument(); }

    public static Vec3 m_120844_(CommandContext<CommandSourceStack> ctx, String name) {
        return ctx.getArgument(name, Coordinates.class).m_119568_(ctx.getSource());
    }

    @Override public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        // Caret (^) local coordinates are not accepted here, unlike Minecraft's parser.
        return WorldCoordinates.read(reader, false, true);
    }
}
