// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument: parses entity selectors (@s @p @a @e @r [type=,limit=,distance=..,name=,sort=], names, UUIDs).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private static final SimpleCommandExceptionType INVALID = new SimpleCommandExceptionType(Component.m_237115_("argument.entity.invalid"));
    private static final SimpleCommandExceptionType NOT_FOUND = new SimpleCommandExceptionType(Component.m_237115_("argument.entity.notfound.entity"));
    private static final SimpleCommandExceptionType NO_PLAYERS = new SimpleCommandExceptionType(Component.m_237115_("argument.player.notfound.player"));
    private static final com.mojang.brigadier.exceptions.DynamicCommandExceptionType UNKNOWN_SORT = new com.mojang.brigadier.exceptions.DynamicCommandExceptionType(
            sort -> Component.m_237110_("argument.entity.options.sort.irreversible", sort));
    private static final SimpleCommandExceptionType ONLY_PLAYERS = new SimpleCommandExceptionType(Component.m_237115_("argument.player.entities"));

    private final boolean single, playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument m_91449_() { return new EntityArgument(true, false); }

    public static EntityArgument m_91460_() { return new EntityArgument(false, false); }

    public static EntityArgument m_91466_() { return new EntityArgument(true, true); }

    public static EntityArgument m_91470_() { return new EntityArgument(false, true); }

    public static Entity m_91452_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, EntitySelector.class).m_121139_(ctx.getSource());
    }

    public static Collection<? extends Entity> m_91461_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        Collection<? extends Entity> found = ctx.getArgument(name, EntitySelector.class).m_121160_(ctx.getSource());
        if (found.isEmpty()) throw NOT_FOUND.create();
        return found;
    }

    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, EntitySelector.class).m_121163_(ctx.getSource());
    }

    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        Collection<ServerPlayer> found = ctx.getArgument(name, EntitySelector.class).m_121166_(ctx.getSource());
        if (found.isEmpty()) throw NO_PLAYERS.create();
        return found;
    }

    @Override public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) throw INVALID.createWithContext(reader);
            char kind = reader.read();
            // An unknown or missing selector letter gives the generic invalid error here;
            // Minecraft reports it as an unknown or missing selector type.
            if ("spaer".indexOf(kind) < 0) throw INVALID.createWithContext(reader);
            String name = null;
            ResourceLocation type = null;
            Double distance = null;
            int limit = Integer.MAX_VALUE;
            String sort = kind == 'p' ? "nearest" : kind == 'r' ? "random" : "arbitrary";
            if (reader.canRead() && reader.peek() == '[') {
                reader.skip();
                while (reader.canRead() && reader.peek() != ']') {
                    reader.skipWhitespace();
                    String key = reader.readUnquotedString();
                    reader.skipWhitespace();
                    reader.expect('=');
                    reader.skipWhitespace();
                    switch (key) {
                        case "type" -> type = ResourceLocation.m_135820_(readValue(reader));
                        case "name" -> name = reader.readString();
                        // Any int is kept, zero and negatives too; Minecraft rejects a limit below
                        // one.
                        case "limit" -> limit = reader.readInt();
                        case "sort" -> {
                            int at = reader.getCursor();
                            sort = reader.readUnquotedString();
                            if (!java.util.List.of("nearest", "furthest", "random", "arbitrary").contains(sort)) {
                                reader.setCursor(at);
                                throw UNKNOWN_SORT.createWithContext(reader, sort);
                            }
                        }
                        // Only the form ..N, an upper bound, is read; Minecraft also accepts a
                        // single distance and ranges such as 2.. or 1..5.
                        case "distance" -> {
                            reader.expect('.');
                            reader.expect('.');
                            distance = reader.readDouble();
                        }
                        // Only type, name, limit, sort and distance are read; Minecraft also takes
                        // options such as x, tag, team and scores.
                        default -> throw INVALID.createWithContext(reader);
                    }
                    reader.skipWhitespace();
                    if (reader.canRead() && reader.peek() == ',') reader.skip();
                }
                reader.expect(']');
            }
            selector = new EntitySelector(kind, name, type, distance, limit, sort);
        } else {
            String word = readValue(reader);
            if (word.isEmpty()) throw INVALID.createWithContext(reader);
            selector = new EntitySelector('n', word, null, null, 1, "arbitrary");
        }
        // Minecraft rejects this with its own too-many error, with a separate one for players; the
        // stub reuses the invalid-selector error.
        if (single && selector.includesMany()) {
            reader.setCursor(start);
            throw INVALID.createWithContext(reader);
        }
        if (playersOnly && selector.includesEntities()) { // e.g. @e without type=player, or a UUID
            reader.setCursor(start);
            throw ONLY_PLAYERS.createWithContext(reader);
        }
        return selector;
    }

    private static String readValue(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ' && reader.peek() != ',' && reader.peek() != ']') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }
}
