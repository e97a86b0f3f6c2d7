// Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec: reads/writes a value as keys of a map.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, T map);
    /** Adds this value's keys to the given map and returns the result. */
    public abstract <T> DataResult<T> encode(A input, DynamicOps<T> ops, T map);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return RecordCodecBuilder.of(getter, this); }

    /** codec: the map codec as a whole-value codec. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return self.decode(ops, input).map(a -> Pair.of(a, input)); }
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return self.encode(input, ops, prefix == ops.empty() ? ops.emptyMap() : prefix); }
        };
    }
    /** assumeMapUnsafe: a codec whose form is a map, used as a map codec. */
    public static <A> MapCodec<A> assumeMapUnsafe(Codec<A> codec) {
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, T map) { return codec.parse(ops, map); }
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T map) { return codec.encode(input, ops, map); }
        };
    }
}
