// Stand-in for Minecraft's net.minecraft.network.chat.HoverEvent: tooltip shown when chat text is hovered.
package net.minecraft.network.chat;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;
    public <T> HoverEvent(Action<T> action, T value) { this.action = action; this.value = value; }
    @Override public boolean equals(Object o) { return o instanceof HoverEvent h && h.action == action && h.value.equals(value); }
    @Override public int hashCode() { return action.hashCode() * 31 + value.hashCode(); }

    /**
     * Only the show-text action exists here, while vanilla also defines item and entity tooltips.
     */
    public static class Action<T> {
        /** SHOW_TEXT */
        public static final Action<Component> f_130831_ = new Action<>("show_text");
        private final String name;
        Action(String name) { this.name = name; }
        @Override public String toString() { return "<action " + name + ">"; }
    }
}
