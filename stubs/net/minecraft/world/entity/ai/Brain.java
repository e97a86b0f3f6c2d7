// Stand-in for Minecraft's net.minecraft.world.entity.ai.Brain: memory store of a living entity (memories expire as it ticks; no behaviours).
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.ExpirableValue;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Optional<? extends ExpirableValue<?>>> memories = new HashMap<>();

    public Brain() {
    }

    /** A brain that holds the given memories (each empty until set); a memory not named here is not kept. */
    public Brain(java.util.Collection<? extends MemoryModuleType<?>> memoryTypes) {
        for (MemoryModuleType<?> type : memoryTypes) memories.put(type, Optional.empty());
    }


    public boolean m_21874_(MemoryModuleType<?> type) { return this.m_21876_(type, MemoryStatus.VALUE_PRESENT); }

    public <U> void m_21936_(MemoryModuleType<U> type) { this.m_21886_(type, Optional.empty()); }

    public <U> void m_21879_(MemoryModuleType<U> type, U value) { this.m_21886_(type, Optional.ofNullable(value)); }

    public <U> void m_21882_(MemoryModuleType<U> type, U value, long timeToLive) {
        this.setMemoryInternal(type, Optional.of(ExpirableValue.m_26311_(value, timeToLive)));
    }

    public <U> void m_21886_(MemoryModuleType<U> type, Optional<? extends U> value) {
        this.setMemoryInternal(type, value.map(ExpirableValue::m_26309_));
    }

    <U> void setMemoryInternal(MemoryModuleType<U> type, Optional<? extends ExpirableValue<?>> value) {
        if (memories.containsKey(type)) {
            if (value.isPresent() && isEmptyCollection(value.get().m_26319_())) this.m_21936_(type);
            else memories.put(type, value);
        }
    }

    private static boolean isEmptyCollection(Object value) { return value instanceof java.util.Collection<?> c && c.isEmpty(); }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> m_21952_(MemoryModuleType<U> type) {
        Optional<? extends ExpirableValue<?>> value = memories.get(type);
        if (value == null) throw new IllegalStateException("Unregistered memory fetched: " + type);
        return (Optional<U>) value.map(ExpirableValue::m_26319_);
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> m_257414_(MemoryModuleType<U> type) {
        Optional<? extends ExpirableValue<?>> value = memories.get(type);
        return value == null ? null : (Optional<U>) value.map(ExpirableValue::m_26319_);
    }

    public boolean m_21876_(MemoryModuleType<?> type, MemoryStatus status) {
        Optional<? extends ExpirableValue<?>> value = memories.get(type);
        if (value == null) return false;
        return status == MemoryStatus.REGISTERED || status == MemoryStatus.VALUE_PRESENT && value.isPresent() || status == MemoryStatus.VALUE_ABSENT && value.isEmpty();
    }

    /** Ages timed memories and drops the expired ones. */
    public void tick(ServerLevel level, E entity) {
        // Minecraft's Brain also ticks its sensors here. This stub has none.
        for (Map.Entry<MemoryModuleType<?>, Optional<? extends ExpirableValue<?>>> e : memories.entrySet()) {
            if (e.getValue().isPresent()) {
                ExpirableValue<?> value = e.getValue().get();
                if (value.m_26321_()) e.setValue(Optional.empty());
                else value.m_26301_();
            }
        }
    }
}
