// Stand-in for Forge EventBus's net.minecraftforge.eventbus.api.EventListenerHelper: per-class listener lists and cancelability lookups.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraftforge.eventbus.ListenerList;

public class EventListenerHelper {
    private static final Map<Class<?>, ListenerList> LISTS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Boolean> CANCELABLE = new ConcurrentHashMap<>();

    /**
     * The list listeners of an event class are registered in. As in Forge, a concrete event class with a
     * no-argument constructor is asked through an instance's getListenerList() (so an override of it
     * decides); otherwise the list is a child of the superclass's list.
     */
    public static ListenerList getListenerList(Class<?> eventClass) { return get(eventClass, false); }

    /** Event.getListenerList()'s default: the class's own list, without asking an instance. */
    static ListenerList getListenerListForInstance(Class<?> eventClass) { return get(eventClass, true); }

    private static ListenerList get(Class<?> eventClass, boolean fromInstance) {
        ListenerList l = LISTS.get(eventClass);
        if (l != null) return l;
        ListenerList computed = compute(eventClass, fromInstance);
        LISTS.putIfAbsent(eventClass, computed);
        return LISTS.get(eventClass);
    }

    private static ListenerList compute(Class<?> eventClass, boolean fromInstance) {
        if (eventClass == Event.class) return new ListenerList();
        if (!fromInstance && !Modifier.isAbstract(eventClass.getModifiers())) {
            try {
                Constructor<?> ctor = eventClass.getDeclaredConstructor();
                ctor.setAccessible(true);
                return ((Event) ctor.newInstance()).getListenerList();
            } catch (NoSuchMethodException e) {
                // no bare instance can be made: fall through to the class's own list
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Error computing listener list for " + eventClass.getName(), e);
            }
        }
        return new ListenerList(get(eventClass.getSuperclass(), false));
    }

    public static boolean isCancelable(Class<?> eventClass) {
        return CANCELABLE.computeIfAbsent(eventClass, c -> {
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass())
                if (k.isAnnotationPresent(Cancelable.class)) return true;
            return false;
        });
    }
}
