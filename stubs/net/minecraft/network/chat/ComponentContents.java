// Stand-in for Minecraft's net.minecraft.network.chat.ComponentContents: the own text of a component.
package net.minecraft.network.chat;

public interface ComponentContents {
    ComponentContents EMPTY = new ComponentContents() { public String text() { return ""; } @Override public String toString() { return "empty"; } };

    /** Plain text of these contents (vanilla visits them; here they resolve directly). */
    String text();
}
