// Stand-in for Yuyu core's com.yuyu.core.utils.StackDoor (mixin target): arms triggers on targets.
package com.yuyu.core.utils;

import java.util.Map;
import java.util.WeakHashMap;

public final class StackDoor {
    private static final Map<Object, String> ARMED = new WeakHashMap<>();
    private StackDoor() {}

    /** Arms the door on a target with a trigger name. */
    public static void arm(Object target, String trigger) { ARMED.put(target, trigger); }
}
