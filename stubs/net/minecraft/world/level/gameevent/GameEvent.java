// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEvent: a vibration-style game event kind.
package net.minecraft.world.level.gameevent;

public class GameEvent {
    /**
     * Not entered in any registry here, unlike Minecraft's built-in game events.
     */
    public static final GameEvent f_157810_ = new GameEvent("block_change", 16);
    private final String name;
    private final int range;
    public GameEvent(String name, int range) { this.name = name; this.range = range; }
    public String m_157821_() { return name; }
    public String toString() { return "Game Event{ " + name + " , " + range + "}"; }
}
