/*
 * Holds a per-player map created by PlayerRuntimeState and removes a player's entry on logout, so
 * the entry does not outlive the session.
 */
package dev.belnerix.effects;

import dev.belnerix.artifact.runtime.PlayerRuntimeState;

import java.util.Map;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class WeaponFxEvents {

    private static final Map<Player, Long> LAST_SWING = PlayerRuntimeState.create();

    private WeaponFxEvents() {}

    public static void completedSwing(Player player) {
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST_SWING.remove(event.getEntity());
    }
}
