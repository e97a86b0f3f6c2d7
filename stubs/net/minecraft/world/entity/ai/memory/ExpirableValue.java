// Stand-in for Minecraft's net.minecraft.world.entity.ai.memory.ExpirableValue: memory value with time to live.
package net.minecraft.world.entity.ai.memory;

public class ExpirableValue<T> {
    private final T value;
    private long timeToLive;

    public ExpirableValue(T value, long timeToLive) {
        this.value = value;
        this.timeToLive = timeToLive;
    }

    public void m_26301_() { if (this.m_26320_()) --this.timeToLive; }
    public static <T> ExpirableValue<T> m_26309_(T value) { return new ExpirableValue<>(value, Long.MAX_VALUE); }
    public static <T> ExpirableValue<T> m_26311_(T value, long ttl) { return new ExpirableValue<>(value, ttl); }
    public T m_26319_() { return value; }
    public boolean m_26320_() { return timeToLive != Long.MAX_VALUE; }
    public boolean m_26321_() { return timeToLive <= 0L; }
}
