// Stand-in for Forge's net.minecraftforge.event.AddReloadListenerEvent: collects server data reload listeners when data packs (re)load.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;

public class AddReloadListenerEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public AddReloadListenerEvent() {}

    public void addListener(PreparableReloadListener listener) { listeners.add(listener); }

    /** What the listeners added, for whoever runs the reload. */
    public List<PreparableReloadListener> getListeners() { return List.copyOf(listeners); }
}
