// Stand-in for Minecraft's net.minecraft.core.Holder: a (possibly registered) value with key and tags.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    /** value */ T m_203334_();
    /** unwrapKey */ Optional<ResourceKey<T>> m_203543_();
    /** is(TagKey) */ boolean m_203656_(TagKey<T> tag);
    /** is(ResourceKey) */ default boolean m_203565_(ResourceKey<T> key) { return m_203543_().map(key::equals).orElse(false); }
    /** is(ResourceLocation) */ default boolean m_203373_(ResourceLocation id) { return m_203543_().map(k -> k.m_135782_().equals(id)).orElse(false); }

    /** direct */ static <T> Holder<T> m_205709_(T value) { return new Direct<>(value); }

    final class Direct<T> implements Holder<T> {
        private final T value;
        Direct(T value) { this.value = value; }
        public T m_203334_() { return value; }
        public Optional<ResourceKey<T>> m_203543_() { return Optional.empty(); }
        public boolean m_203656_(TagKey<T> tag) { return false; }
        @Override public boolean equals(Object o) { return o instanceof Direct<?> d && java.util.Objects.equals(d.value, value); }
        @Override public int hashCode() { return java.util.Objects.hashCode(value); }
        @Override public String toString() { return "Direct{" + value + "}"; }
    }

    /** A registered entry: its registry answers tag membership. */
    final class Reference<T> implements Holder<T> {
        private final MappedRegistry<T> owner;
        private final ResourceKey<T> key;
        private final T value;
        Reference(MappedRegistry<T> owner, ResourceKey<T> key, T value) { this.owner = owner; this.key = key; this.value = value; }
        public T m_203334_() { return value; }
        /** key */ public ResourceKey<T> m_205785_() { return key; }
        public Optional<ResourceKey<T>> m_203543_() { return Optional.of(key); }
        /**
         * Membership is worked out from the owning registry's current tag table on each call,
         * following nested tags, whereas vanilla checks the tag set bound to the holder when tags
         * are loaded.
         */
        public boolean m_203656_(TagKey<T> tag) { return owner.tagContains(tag, this); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
