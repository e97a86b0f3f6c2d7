// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTab: a creative tab with title, icon and the items it lists.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;

public class CreativeModeTab {
    public interface Output {
        void m_246342_(ItemStack stack);
    }

    public record ItemDisplayParameters(boolean hasPermissions) {}

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void m_257865_(ItemDisplayParameters params, Output output);
    }

    public static class Builder {
        private Component title = Component.m_237119_();
        private Supplier<ItemStack> icon = () -> ItemStack.f_41583_;
        private DisplayItemsGenerator generator = (p, o) -> {};
        private final List<ResourceKey<CreativeModeTab>> before = new ArrayList<>();

        public Builder m_257941_(Component title) { this.title = title; return this; }

        public Builder m_257737_(Supplier<ItemStack> icon) { this.icon = icon; return this; }

        public Builder m_257501_(DisplayItemsGenerator generator) { this.generator = generator; return this; }

        /** Forge: tabs this one is ordered after. */
        @SafeVarargs
        public final Builder withTabsBefore(ResourceKey<CreativeModeTab>... tabs) { before.addAll(List.of(tabs)); return this; }

        public CreativeModeTab m_257652_() { return new CreativeModeTab(this); }
    }

    private final Component title;
    private final Supplier<ItemStack> icon;
    /**
     * The generator is kept but never run in this stub, while Minecraft calls it to fill the tab's
     * item list.
     */
    private final DisplayItemsGenerator generator;
    final List<ResourceKey<CreativeModeTab>> tabsBefore;

    private CreativeModeTab(Builder b) {
        this.title = b.title;
        this.icon = b.icon;
        this.generator = b.generator;
        this.tabsBefore = List.copyOf(b.before);
    }

    public static Builder builder() { return new Builder(); }

    @Override public String toString() { return "CreativeModeTab[" + title.getString() + "]"; }
}
