// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps: how to build and read one serialized format.
package com.mojang.serialization;

import java.util.Map;

public interface DynamicOps<T> {
    T empty();
    T createNumeric(Number n);
    T createString(String s);
    /** Builds a map from string-keyed entries (keys are strings in every format used here). */
    T createMap(Map<String, T> entries);
    DataResult<Number> getNumberValue(T input);
    DataResult<String> getStringValue(T input);
    DataResult<Map<String, T>> getMapEntries(T input);

    default T createInt(int v) { return createNumeric(v); }
    default T createLong(long v) { return createNumeric(v); }
    default T createFloat(float v) { return createNumeric(v); }
    default T createDouble(double v) { return createNumeric(v); }
    default T createBoolean(boolean v) { return createNumeric((byte) (v ? 1 : 0)); }
    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }
    default T emptyMap() { return createMap(Map.of()); }
    /**
     * DataFixerUpper leaves mergeToMap abstract with a T key; here it is a default that rebuilds
     * the map through getMapEntries and createMap.
     */
    default DataResult<T> mergeToMap(T map, String key, T value) {
        return getMapEntries(map).map(m -> { Map<String, T> out = new java.util.LinkedHashMap<>(m); out.put(key, value); return createMap(out); })
                .flatMap(DataResult::success);
    }
    default DataResult<T> get(T input, String key) {
        return getMapEntries(input).flatMap(m -> m.containsKey(key) ? DataResult.success(m.get(key)) : DataResult.error(() -> "No key " + key + " in " + input));
    }
}
