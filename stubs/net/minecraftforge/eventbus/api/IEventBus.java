// Stand-in for Forge EventBus's net.minecraftforge.eventbus.api.IEventBus: register listeners and post events.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Registers @SubscribeEvent methods: static ones for a Class, instance ones for an object. */
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer);

    /** Posts the event to every listener; returns true if it ended up cancelled. */
    boolean post(Event event);
}
