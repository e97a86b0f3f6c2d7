/*
 * Mixin accessor that exposes BossHealthOverlay's private events map, keyed by UUID, so other code
 * can read the LerpingBossEvent entries it currently holds.
 */
package dev.belnerix.media.mixin;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.client.gui.components.LerpingBossEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the boss bars held by {@link BossHealthOverlay}. */
@Mixin(BossHealthOverlay.class)
public interface BossOverlayAccessor {
    @Accessor("events")
    Map<UUID, LerpingBossEvent> media$bossEvents();
}
