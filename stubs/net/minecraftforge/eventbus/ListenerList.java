// Stand-in for Forge EventBus's net.minecraftforge.eventbus.ListenerList: the listeners of one event class, chained to its parent class's list.
package net.minecraftforge.eventbus;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;

public class ListenerList {
    /** One registered listener: its bus, the event type it takes, its priority and whether it sees cancelled events. */
    public record Entry(Object bus, Class<?> type, EventPriority priority, boolean receiveCanceled, long order, Listener listener) {}

    @FunctionalInterface
    public interface Listener { void invoke(Event event); }

    private static long counter;
    private final ListenerList parent;
    private final List<Entry> own = new ArrayList<>();

    public ListenerList() { this(null); }

    public ListenerList(ListenerList parent) { this.parent = parent; }

    public synchronized void add(Object bus, Class<?> type, EventPriority priority, boolean receiveCanceled, Listener listener) {
        own.add(new Entry(bus, type, priority, receiveCanceled, counter++, listener));
    }

    /** This list's and its ancestors' listeners for one bus, by priority then registration order. */
    public List<Entry> getListeners(Object bus) {
        List<Entry> out = new ArrayList<>();
        for (ListenerList l = this; l != null; l = l.parent)
            synchronized (l) { for (Entry e : l.own) if (e.bus == bus) out.add(e); }
        out.sort(Comparator.comparing(Entry::priority).thenComparingLong(Entry::order));
        return out;
    }
}
