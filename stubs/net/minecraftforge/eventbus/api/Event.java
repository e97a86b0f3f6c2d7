// Stand-in for Forge EventBus's net.minecraftforge.eventbus.api.Event: base event with cancel flag, result and listener list.
package net.minecraftforge.eventbus.api;

import net.minecraftforge.eventbus.ListenerList;

public class Event {
    public enum Result { DENY, DEFAULT, ALLOW }

    private boolean canceled;
    private Result result = Result.DEFAULT;

    public Event() {}

    public boolean isCancelable() { return EventListenerHelper.isCancelable(getClass()); }

    public boolean isCanceled() { return canceled; }

    public void setCanceled(boolean cancel) {
        if (cancel && !isCancelable())
            throw new UnsupportedOperationException("Attempted to call Event#setCanceled() on a non-cancelable event of type: " + getClass().getName());
        canceled = cancel;
    }

    public Result getResult() { return result; }

    public void setResult(Result value) { result = value; }

    /** The list the bus dispatches this event to (one per event class, chained to the superclass's). */
    public ListenerList getListenerList() { return EventListenerHelper.getListenerListForInstance(getClass()); }
}
