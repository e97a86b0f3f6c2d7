// Stand-in for Forge's net.minecraftforge.common.ForgeConfigSpec: typed config values defined by a builder, backed by a night-config TOML config.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * This stub builds and reads values only: unlike Forge, ConfigValue has no set or save, so nothing
 * here writes a value back.
 */
public class ForgeConfigSpec {
    /** One defined entry: default, validity test and comment. */
    private record Entry(List<String> path, Object def, Predicate<Object> valid, String comment) {}

    private final Map<List<String>, Entry> entries;
    private final Map<List<String>, String> levelComments;
    private final List<ConfigValue<?>> values;
    private CommentedConfig config;

    private ForgeConfigSpec(Map<List<String>, Entry> entries, Map<List<String>, String> levelComments, List<ConfigValue<?>> values) {
        this.entries = entries;
        this.levelComments = levelComments;
        this.values = values;
    }

    public boolean isLoaded() { return config != null; }

    /** Puts defaults in place of missing or invalid entries (and the comments); returns how many were corrected. */
    public int correct(CommentedConfig data) {
        int fixed = 0;
        // Keys in data that no entry defines are left in place here, unlike Forge's correct, which
        // removes them and counts each.
        for (Entry e : entries.values()) {
            Object v = data.get(e.path);
            if (v == null || !e.valid.test(v)) {
                // An out-of-range number is reset to the default here, where Forge clamps it to
                // the range's nearest bound.
                data.set(e.path, e.def instanceof Enum<?> en ? en.name() : e.def);
                fixed++;
            }
            if (e.comment != null) data.setComment(e.path, e.comment);
        }
        levelComments.forEach(data::setComment);
        return fixed;
    }

    /** Values are read from this config from now on. */
    public void setConfig(CommentedConfig data) {
        // The config is taken as given; Forge's setConfig corrects one that fails its checks,
        // while this stub leaves that to correct.
        config = data;
        for (ConfigValue<?> v : values) v.cached = null;
    }

    public static class Builder {
        private final List<String> current = new ArrayList<>();
        private final Map<List<String>, Entry> entries = new LinkedHashMap<>();
        private final Map<List<String>, String> levelComments = new LinkedHashMap<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String path) {
            current.addAll(Arrays.asList(path.split("\\.")));
            if (comment != null) levelComments.put(List.copyOf(current), comment);
            comment = null;
            return this;
        }

        public Builder pop() {
            current.remove(current.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V define(String name, Object def, Predicate<Object> valid, V value) {
            List<String> path = new ArrayList<>(current);
            path.addAll(Arrays.asList(name.split("\\.")));
            value.path = List.copyOf(path);
            entries.put(value.path, new Entry(value.path, def, valid, comment));
            comment = null;
            values.add(value);
            return value;
        }

        public BooleanValue define(String name, boolean def) {
            return define(name, def, v -> v instanceof Boolean, new BooleanValue(def));
        }

        public IntValue defineInRange(String name, int def, int min, int max) {
            return define(name, def, v -> v instanceof Number n && n.doubleValue() == n.longValue() && n.longValue() >= min && n.longValue() <= max, new IntValue(def));
        }

        public DoubleValue defineInRange(String name, double def, double min, double max) {
            return define(name, def, v -> v instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max, new DoubleValue(def));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E def) {
            Class<E> type = def.getDeclaringClass();
            return define(name, def, v -> v instanceof Enum<?> en ? type.isInstance(en)
                    : v instanceof String s && Arrays.stream(type.getEnumConstants()).anyMatch(c -> c.name().equalsIgnoreCase(s)), new EnumValue<>(type, def));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> def, Predicate<Object> elementValidator) {
            return define(name, def, v -> v instanceof List<?> l && l.stream().allMatch(elementValidator), new ConfigValue<List<? extends T>>(def));
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(new LinkedHashMap<>(entries), new LinkedHashMap<>(levelComments), List.copyOf(values));
            for (ConfigValue<?> v : values) v.spec = spec;
            return spec;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        List<String> path;
        ForgeConfigSpec spec;
        final T def;
        T cached;

        ConfigValue(T def) { this.def = def; }

        @Override
        public T get() {
            Objects.requireNonNull(spec, "Cannot get config value before spec is built");
            if (spec.config == null) throw new IllegalStateException("Cannot get config value before config is loaded.");
            if (cached == null) cached = convert(spec.config.get(path));
            return cached;
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) { return raw == null ? def : (T) raw; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean def) { super(def); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int def) { super(def); }

        @Override Integer convert(Object raw) { return raw instanceof Number n ? n.intValue() : def; }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double def) { super(def); }

        @Override Double convert(Object raw) { return raw instanceof Number n ? n.doubleValue() : def; }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        private final Class<E> type;

        EnumValue(Class<E> type, E def) { super(def); this.type = type; }

        @Override E convert(Object raw) {
            if (type.isInstance(raw)) return type.cast(raw);
            if (raw instanceof String s) for (E c : type.getEnumConstants()) if (c.name().equalsIgnoreCase(s)) return c;
            return def;
        }
    }
}
