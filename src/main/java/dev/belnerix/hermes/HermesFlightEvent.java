/*
 * Forge event posted for a server player's flight, where handlers can deny it or ask to keep
 * another flight source.
 */
package dev.belnerix.hermes;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public final class HermesFlightEvent extends Event {
    public final ServerPlayer player;
    private boolean denied;
    private boolean otherSource;

    public HermesFlightEvent(ServerPlayer player) { this.player = player; }

    /**
     * Both flags start false and can only be set to true; nothing on this event clears them.
     */
    public void deny() { this.denied = true; }
    public void retainOtherSource() { this.otherSource = true; }
    public boolean denied() { return denied; }
    public boolean otherSource() { return otherSource; }
}
