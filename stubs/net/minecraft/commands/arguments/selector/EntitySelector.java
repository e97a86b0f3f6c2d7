// Stand-in for Minecraft's net.minecraft.commands.arguments.selector.EntitySelector: a parsed @s/@p/@a/@e/@r, name or UUID target.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class EntitySelector {
    static final SimpleCommandExceptionType NO_ENTITY = new SimpleCommandExceptionType(Component.m_237115_("argument.entity.notfound.entity"));
    static final SimpleCommandExceptionType NO_PLAYER = new SimpleCommandExceptionType(Component.m_237115_("argument.entity.notfound.player"));
    static final SimpleCommandExceptionType TOO_MANY = new SimpleCommandExceptionType(Component.m_237115_("argument.entity.toomany"));

    /** kind: 's', 'p', 'a', 'e', 'r', or 'n' (by name / UUID in {@code name}). */
    final char kind;
    final String name;
    final ResourceLocation type;
    final Double maxDistance;
    final int limit;
    /** nearest, furthest, random or arbitrary */
    final String sort;

    public EntitySelector(char kind, String name, ResourceLocation type, Double maxDistance, int limit, String sort) {
        this.kind = kind;
        this.name = name;
        this.type = type;
        this.maxDistance = maxDistance;
        this.limit = limit;
        this.sort = sort;
    }

    /** Whether this selector may pick more than one entity (@a/@e without limit=1). */
    public boolean includesMany() { return (kind == 'a' || kind == 'e') && limit > 1; }

    /** Whether this selector, not being @s, may pick an entity that is not a player: @e without type=player, or a UUID. */
    public boolean includesEntities() {
        if (kind == 'n') return isUuid(name);
        return kind == 'e' && !new ResourceLocation("player").equals(type);
    }

    private static boolean isUuid(String text) {
        try {
            UUID.fromString(text);
            return true;
        } catch (IllegalArgumentException notUuid) {
            return false;
        }
    }

    private boolean playersOnly() { return kind == 'p' || kind == 'a' || kind == 'r'; }

    /**
     * No permission check is made here; Minecraft refuses @ selectors to sources lacking the
     * required permission before searching.
     */
    public List<? extends Entity> m_121160_(CommandSourceStack source) throws CommandSyntaxException {
        List<Entity> found = new ArrayList<>();
        if (kind == 's') {
            if (source.m_81373_() != null && matches(source, source.m_81373_())) found.add(source.m_81373_());
            return found;
        }
        if (playersOnly()) {
            for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_()) if (matches(source, p)) found.add(p);
        } else {
            // All levels are searched even with a distance limit; Minecraft then keeps to the
            // source's level, so here an entity in another dimension near the same coordinates can
            // match.
            for (ServerLevel level : source.m_81377_().m_129785_()) {
                for (Entity e : level.m_8583_()) if (matches(source, e)) found.add(e);
            }
        }
        Vec3 at = source.m_81371_();
        switch (sort) {
            case "nearest" -> found.sort(Comparator.comparingDouble(e -> e.m_20238_(at)));
            case "furthest" -> found.sort(Comparator.comparingDouble(e -> -e.m_20238_(at)));
            case "random" -> java.util.Collections.shuffle(found);
            default -> { }
        }
        // @p and @r give at most one here, ignoring limit; Minecraft honours limit on them, as in
        // @r[limit=3].
        int max = kind == 'p' || kind == 'r' ? 1 : limit;
        return found.size() > max ? found.subList(0, max) : found;
    }

    private boolean matches(CommandSourceStack source, Entity e) {
        if (!e.m_6084_() && !(e instanceof ServerPlayer)) return false;
        if (kind == 'n') {
            if (isUuid(name)) return e.m_20148_().equals(UUID.fromString(name));
            return e instanceof ServerPlayer p && p.m_36316_().getName().equalsIgnoreCase(name);
        }
        if (name != null && !e.m_7755_().getString().equals(name)) return false;
        if (type != null && !type.equals(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()))) return false;
        return maxDistance == null || e.m_20238_(source.m_81371_()) <= maxDistance * maxDistance;
    }

    public Entity m_121139_(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> all = m_121160_(source);
        if (all.isEmpty()) throw NO_ENTITY.create();
        if (all.size() > 1) throw TOO_MANY.create();
        return all.get(0);
    }

    public List<ServerPlayer> m_121166_(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity e : m_121160_(source)) if (e instanceof ServerPlayer p) players.add(p);
        return players;
    }

    public ServerPlayer m_121163_(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = m_121166_(source);
        if (players.size() != 1) throw NO_PLAYER.create();
        return players.get(0);
    }
}
