// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.WorldCoordinates: absolute or ~relative x y z.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class WorldCoordinates implements Coordinates {
    static final SimpleCommandExceptionType INCOMPLETE = new SimpleCommandExceptionType(Component.m_237115_("argument.pos3d.incomplete"));

    private final double[] value = new double[3];
    private final boolean[] relative = new boolean[3];

    @Override public Vec3 m_119568_(CommandSourceStack source) {
        Vec3 at = source.m_81371_();
        return new Vec3(relative[0] ? at.f_82479_ + value[0] : value[0],
                relative[1] ? at.f_82480_ + value[1] : value[1],
                relative[2] ? at.f_82481_ + value[2] : value[2]);
    }

    /** Reads three coordinates; whole numbers are centred (+0.5 on x and z) when centre is set, as for Vec3 arguments. */
    static WorldCoordinates read(StringReader reader, boolean integers, boolean centre) throws CommandSyntaxException {
        WorldCoordinates c = new WorldCoordinates();
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw INCOMPLETE.createWithContext(reader);
                reader.skip();
            }
            if (!reader.canRead()) throw INCOMPLETE.createWithContext(reader);
            // A leading ^ is read as a number and fails; Minecraft accepts local ^ coordinates.
            if (reader.peek() == '~') {
                reader.skip();
                c.relative[i] = true;
                // In integer mode the ~ offset must be whole here; Minecraft reads it as a
                // decimal.
                if (reader.canRead() && reader.peek() != ' ') c.value[i] = integers ? reader.readInt() : reader.readDouble();
            } else {
                int start = reader.getCursor();
                c.value[i] = integers ? reader.readInt() : reader.readDouble();
                boolean whole = reader.getString().substring(start, reader.getCursor()).indexOf('.') < 0;
                if (centre && whole && i != 1) c.value[i] += 0.5;
            }
        }
        return c;
    }
}
