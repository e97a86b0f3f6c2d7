// Stand-in for Minecraft's net.minecraft.client.KeyMapping: a named key binding with a pressed state (set by the host) and click count.
package net.minecraft.client;

public class KeyMapping {
    /** Every mapping by name (vanilla's ALL; the host's key word looks them up here). */
    public static final java.util.Map<String, KeyMapping> ALL = new java.util.LinkedHashMap<>();
    private final String name, category;
    private final int defaultKey;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int defaultKey, String category) {
        this.name = name; this.defaultKey = defaultKey; this.category = category;
        ALL.put(name, this);
    }

    /** isDown */
    public boolean m_90857_() { return isDown; }
    /** setDown: pressing counts one click */
    public void m_7249_(boolean down) {
        if (down && !isDown) clickCount++;
        isDown = down;
    }
    /** consumeClick */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
    @Override public String toString() { return name + "(" + defaultKey + ")"; }
}
