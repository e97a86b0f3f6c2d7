// Stand-in for Minecraft's net.minecraft.client.gui.components.Button: a button that runs its press action.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class Button extends AbstractButton {
    @FunctionalInterface
    public interface OnPress { void m_93750_(Button button); }
    @FunctionalInterface
    public interface CreateNarration { MutableComponent m_253229_(Supplier<MutableComponent> defaultNarration); }

    protected final OnPress f_93717_;
    protected final CreateNarration f_252416_;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, width, height, message);
        this.f_93717_ = onPress;
        this.f_252416_ = narration;
    }
    @Override public void m_5691_() { f_93717_.m_93750_(this); }
}
