// Stand-in for Forge's net.minecraftforge.client.event.RegisterClientReloadListenersEvent: collects client resource reload listeners.
package net.minecraftforge.client.event;

import java.util.function.Consumer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

/**
 * Forge's event also implements IModBusEvent; this stub extends only Event.
 */
public class RegisterClientReloadListenersEvent extends Event {
    private final Consumer<PreparableReloadListener> sink;

    public RegisterClientReloadListenersEvent(Consumer<PreparableReloadListener> sink) { this.sink = sink; }

    public void registerReloadListener(PreparableReloadListener reloadListener) { sink.accept(reloadListener); }
}
