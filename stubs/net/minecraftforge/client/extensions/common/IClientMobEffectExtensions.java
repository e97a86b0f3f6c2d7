// Stand-in for Forge's net.minecraftforge.client.extensions.common.IClientMobEffectExtensions: a mob effect's client-side display hooks.
package net.minecraftforge.client.extensions.common;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;

public interface IClientMobEffectExtensions {
    IClientMobEffectExtensions DEFAULT = new IClientMobEffectExtensions() {};

    /** The extensions the effect gave in initializeClient (DEFAULT when none), asked once per effect. */
    static IClientMobEffectExtensions of(MobEffect effect) {
        synchronized (Cache.BY_EFFECT) {
            return Cache.BY_EFFECT.computeIfAbsent(effect, e -> {
                IClientMobEffectExtensions[] given = { DEFAULT };
                e.initializeClient(x -> given[0] = x);
                return given[0];
            });
        }
    }

    static IClientMobEffectExtensions of(MobEffectInstance instance) { return of(instance.m_19544_()); }

    /** Whether the effect is listed in the inventory. */
    default boolean isVisibleInInventory(MobEffectInstance instance) { return true; }

    /** Draws the effect's inventory text; true when done (default text skipped). */
    default boolean renderInventoryText(MobEffectInstance instance, EffectRenderingInventoryScreen<?> screen, GuiGraphics guiGraphics, int x, int y, int blitOffset) { return false; }

    /** Per-effect cache for of(MobEffect). */
    final class Cache {
        private static final Map<MobEffect, IClientMobEffectExtensions> BY_EFFECT = new WeakHashMap<>();

        private Cache() {}
    }
}
