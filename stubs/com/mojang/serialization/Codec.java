// Stand-in for DataFixerUpper's com.mojang.serialization.Codec: two-way conversion between a value and a serialized form.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return encode(input, ops, ops.empty()); }
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return decode(ops, input).map(Pair::getFirst); }

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return new Codec<>() {
            // Pairs the value with the whole input as what is left over; DataFixerUpper's
            // primitive codecs such as INT and STRING leave ops.empty() instead.
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return decoder.decode(ops, input).map(a -> Pair.of(a, input)); }
            // Drops the prefix and returns the bare encoded value, whereas DataFixerUpper's
            // Codec.of passes the prefix on to its encoder.
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return encoder.encode(input, ops); }
        };
    }
    interface Encoder<A> { <T> DataResult<T> encode(A input, DynamicOps<T> ops); }
    interface Decoder<A> { <T> DataResult<A> decode(DynamicOps<T> ops, T input); }

    Codec<Integer> INT = of(new Encoder<>() { public <T> DataResult<T> encode(Integer v, DynamicOps<T> ops) { return DataResult.success(ops.createInt(v)); } },
            new Decoder<>() { public <T> DataResult<Integer> decode(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::intValue); } });
    Codec<Long> LONG = of(new Encoder<>() { public <T> DataResult<T> encode(Long v, DynamicOps<T> ops) { return DataResult.success(ops.createLong(v)); } },
            new Decoder<>() { public <T> DataResult<Long> decode(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::longValue); } });
    Codec<Float> FLOAT = of(new Encoder<>() { public <T> DataResult<T> encode(Float v, DynamicOps<T> ops) { return DataResult.success(ops.createFloat(v)); } },
            new Decoder<>() { public <T> DataResult<Float> decode(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::floatValue); } });
    Codec<Double> DOUBLE = of(new Encoder<>() { public <T> DataResult<T> encode(Double v, DynamicOps<T> ops) { return DataResult.success(ops.createDouble(v)); } },
            new Decoder<>() { public <T> DataResult<Double> decode(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::doubleValue); } });
    Codec<Boolean> BOOL = of(new Encoder<>() { public <T> DataResult<T> encode(Boolean v, DynamicOps<T> ops) { return DataResult.success(ops.createBoolean(v)); } },
            new Decoder<>() { public <T> DataResult<Boolean> decode(DynamicOps<T> ops, T in) { return ops.getBooleanValue(in); } });
    Codec<String> STRING = of(new Encoder<>() { public <T> DataResult<T> encode(String v, DynamicOps<T> ops) { return DataResult.success(ops.createString(v)); } },
            new Decoder<>() { public <T> DataResult<String> decode(DynamicOps<T> ops, T in) { return ops.getStringValue(in); } });

    /** A codec of one fixed value: encodes to an empty map, decodes anything to the value. */
    static <A> Codec<A> unit(A value) {
        return new Codec<>() {
            // Succeeds on any input, whereas DataFixerUpper builds unit from a map codec and so
            // fails on input that is not a map.
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return DataResult.success(Pair.of(value, input)); }
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return DataResult.success(prefix == ops.empty() ? ops.emptyMap() : prefix); }
        };
    }
    static <A> Codec<A> unit(java.util.function.Supplier<A> value) {
        return new Codec<>() {
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return DataResult.success(Pair.of(value.get(), input)); }
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return DataResult.success(prefix == ops.empty() ? ops.emptyMap() : prefix); }
        };
    }
    static Codec<Integer> intRange(int min, int max) {
        Function<Integer, DataResult<Integer>> check = v -> v >= min && v <= max ? DataResult.success(v) : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]");
        return INT.flatXmap(check, check);
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) { return self.decode(ops, input).flatMap(p -> to.apply(p.getFirst()).map(s -> Pair.of((S) s, p.getSecond()))); }
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) { return from.apply(input).flatMap(a -> self.encode((A) a, ops, prefix)); }
        };
    }
    /** fieldOf: this codec as the value of one key of a map. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, T map) { return ops.get(map, name).flatMap(v -> self.parse(ops, v)); }
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T map) { return self.encodeStart(ops, input).flatMap(v -> ops.mergeToMap(map, name, v)); }
        };
    }
    /** optionalFieldOf(name, default): a missing (or unreadable) key gives the default; the default is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        Codec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, T map) {
                Optional<T> v = ops.get(map, name).result();
                return v.isEmpty() ? DataResult.success(defaultValue) : DataResult.success(self.parse(ops, v.get()).result().orElse(defaultValue));
            }
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T map) {
                return java.util.Objects.equals(input, defaultValue) ? DataResult.success(map) : self.encodeStart(ops, input).flatMap(v -> ops.mergeToMap(map, name, v));
            }
        };
    }
}
