// Stand-in for Minecraft's net.minecraft.client.OptionInstance: one option value.
package net.minecraft.client;

public final class OptionInstance<T> {
    private final String key;
    private T value;

    public OptionInstance(String key, T initial) { this.key = key; this.value = initial; }
    /** get */
    public T m_231551_() { return value; }
    @Override public String toString() { return key + "=" + value; }
}
