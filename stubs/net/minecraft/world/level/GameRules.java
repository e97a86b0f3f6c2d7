// Stand-in for Minecraft's net.minecraft.world.level.GameRules: the named game rules of a level (boolean and integer values).
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    private final Map<Key<?>, Value<?>> rules = new HashMap<>();
    public static final class Key<T extends Value<T>> {
        final String id; final Supplier<T> factory;
        Key(String id, Supplier<T> factory) { this.id = id; this.factory = factory; }
        public String toString() { return id; }
    }
    public abstract static class Value<T extends Value<T>> {}
    /**
     * Unlike the game's rule values, neither value type here has a setter, so each rule always
     * reads its default.
     */
    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;
        BooleanValue(boolean v) { value = v; }
        public boolean m_46223_() { return value; }
    }
    public static class IntegerValue extends Value<IntegerValue> {
        private int value;
        IntegerValue(int v) { value = v; }
        public int m_46288_() { return value; }
    }
    private static <T extends Value<T>> Key<T> integer(String id, int def) { return new Key<>(id, () -> (T) (Object) new IntegerValue(def)); }
    private static <T extends Value<T>> Key<T> bool(String id, boolean def) { return new Key<>(id, () -> (T) (Object) new BooleanValue(def)); }
    public static final Key<BooleanValue> f_46132_ = bool("mobGriefing", true);
    public static final Key<BooleanValue> f_46133_ = bool("keepInventory", false);
    public static final Key<BooleanValue> f_46135_ = bool("doMobLoot", true);
    public static final Key<BooleanValue> f_46136_ = bool("doTileDrops", true);
    public static final Key<BooleanValue> f_46139_ = bool("naturalRegeneration", true);
    public static final Key<BooleanValue> f_46140_ = bool("doDaylightCycle", true);
    public static final Key<BooleanValue> f_46150_ = bool("doWeatherCycle", true);
    public static final Key<BooleanValue> f_46142_ = bool("showDeathMessages", true);
    public static final Key<IntegerValue> f_46143_ = integer("randomTickSpeed", 3);
    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T m_46170_(Key<T> key) { return (T) rules.computeIfAbsent(key, k -> k.factory.get()); }
    public boolean m_46207_(Key<BooleanValue> key) { return m_46170_(key).m_46223_(); }
    public int m_46215_(Key<IntegerValue> key) { return m_46170_(key).m_46288_(); }
}
