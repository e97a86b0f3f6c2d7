// Stand-in for Forge EventBus's net.minecraftforge.eventbus.EventBus: the bus implementation (reflective @SubscribeEvent methods, lambda listeners, priorities, cancellation).
package net.minecraftforge.eventbus;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventListenerHelper;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodNode;

public class EventBus implements IEventBus {
    private final String name;

    public EventBus(String name) { this.name = name; }

    @Override public String toString() { return "EventBus[" + name + "]"; }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        // As Forge: public methods only (inherited ones included), static for a Class, instance ones for an object.
        for (Method m : cls.getMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
            Class<?>[] ps = m.getParameterTypes();
            if (ps.length != 1 || !Event.class.isAssignableFrom(ps[0]))
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take one Event argument");
            m.setAccessible(true);
            Object self = statics ? null : target;
            EventListenerHelper.getListenerList(ps[0]).add(this, ps[0], sub.priority(), sub.receiveCanceled(), e -> {
                try {
                    m.invoke(self, e);
                } catch (InvocationTargetException ex) {
                    sneaky(ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            });
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) { addListener(EventPriority.NORMAL, consumer); }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        // Forge resolves the Consumer's type argument reflectively with TypeTools and throws
        // IllegalStateException when it cannot. This stub reads the caller's class bytecode
        // instead, and on any failure it falls through to the catch-all listener below.
        Class<?> type = lambdaEventType();
        if (type != null) {
            EventListenerHelper.getListenerList(type).add(this, type, priority, false, e -> ((Consumer<Event>) consumer).accept(e));
            return;
        }
        // Type unknown: listen to every event and skip those the consumer's own cast rejects.
        EventListenerHelper.getListenerList(Event.class).add(this, Event.class, priority, false, e -> {
            // This fallback has no Forge counterpart. The listener runs for every posted event,
            // and a ClassCastException whose top frame is in EventBus (the cast inside this
            // lambda) is swallowed. As a result, events of another type are skipped silently.
            // Other ClassCastExceptions are rethrown.
            try {
                ((Consumer<Event>) consumer).accept(e);
            } catch (ClassCastException ex) {
                StackTraceElement[] st = ex.getStackTrace();
                if (st.length == 0 || !st[0].getClassName().startsWith(EventBus.class.getName())) throw ex;
            }
        });
    }

    /** Runs the listeners of the event's list (skipping any whose event type does not fit); true when cancelled. */
    @Override
    public boolean post(Event event) {
        for (ListenerList.Entry l : event.getListenerList().getListeners(this))
            if ((!event.isCanceled() || l.receiveCanceled()) && l.type().isInstance(event)) l.listener().invoke(event);
        return event.isCancelable() && event.isCanceled();
    }

    @SuppressWarnings("unchecked")
    private static <X extends Throwable> void sneaky(Throwable t) throws X { throw (X) t; }

    /** Event type of the Consumer passed to addListener, read from the caller's bytecode at the call site. */
    private static Class<?> lambdaEventType() {
        StackWalker.StackFrame frame = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(s -> s.filter(f -> !f.getDeclaringClass().getName().startsWith("net.minecraftforge.eventbus.")).findFirst().orElse(null));
        if (frame == null) return null;
        Class<?> caller = frame.getDeclaringClass();
        ClassLoader loader = caller.getClassLoader() == null ? ClassLoader.getSystemClassLoader() : caller.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(caller.getName().replace('.', '/') + ".class")) {
            if (in == null) return null;
            byte[] bytes = in.readAllBytes();
            int ordinal = indyOrdinalBefore(bytes, frame.getMethodName(), frame.getDescriptor(), frame.getByteCodeIndex());
            if (ordinal < 0) return null;
            ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, ClassReader.SKIP_FRAMES);
            for (MethodNode m : node.methods) {
                if (!m.name.equals(frame.getMethodName()) || !m.desc.equals(frame.getDescriptor())) continue;
                int k = 0;
                for (AbstractInsnNode insn : m.instructions) {
                    if (!(insn instanceof InvokeDynamicInsnNode indy)) continue;
                    if (k++ != ordinal) continue;
                    if (!indy.name.equals("accept") || !Type.getReturnType(indy.desc).getClassName().equals(Consumer.class.getName())
                            || indy.bsmArgs.length < 3 || !(indy.bsmArgs[2] instanceof Type t) || t.getArgumentTypes().length != 1) return null;
                    Class<?> c = Class.forName(t.getArgumentTypes()[0].getClassName(), false, loader);
                    return Event.class.isAssignableFrom(c) ? c : null;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /** Index (among the method's invokedynamic instructions) of the last one before bytecode offset bci; -1 if none or the offset is not an invoke. */
    private static int indyOrdinalBefore(byte[] b, String method, String desc, int bci) {
        ClassReader cr = new ClassReader(b);
        char[] buf = new char[cr.getMaxStringLength()];
        int p = cr.header + 6;
        p += 2 + 2 * cr.readUnsignedShort(p);
        for (int pass = 0; pass < 2; pass++) {
            int count = cr.readUnsignedShort(p);
            p += 2;
            for (int i = 0; i < count; i++) {
                String n = cr.readUTF8(p + 2, buf), d = cr.readUTF8(p + 4, buf);
                int attrs = cr.readUnsignedShort(p + 6);
                p += 8;
                for (int a = 0; a < attrs; a++) {
                    String an = cr.readUTF8(p, buf);
                    int len = cr.readInt(p + 2);
                    if (pass == 1 && an.equals("Code") && n.equals(method) && d.equals(desc)) return scanCode(b, p + 14, cr.readInt(p + 10), bci);
                    p += 6 + len;
                }
            }
        }
        return -1;
    }

    private static int scanCode(byte[] b, int start, int length, int bci) {
        int last = -1, seen = 0, i = 0;
        while (i < length) {
            int op = b[start + i] & 0xff;
            if (i == bci) return op == 0xb6 || op == 0xb9 ? last : -1;
            if (op == 0xba) last = seen++;
            i += insnLength(b, start, i, op);
        }
        return -1;
    }

    private static int insnLength(byte[] b, int start, int i, int op) {
        if (op == 0xaa || op == 0xab) {
            int q = i + 1 + ((4 - ((i + 1) % 4)) % 4);
            if (op == 0xaa) return q - i + 12 + 4 * (readInt(b, start + q + 8) - readInt(b, start + q + 4) + 1);
            return q - i + 8 + 8 * readInt(b, start + q + 4);
        }
        if (op == 0xc4) return (b[start + i + 1] & 0xff) == 0x84 ? 6 : 4;
        if (op == 0x10 || op == 0x12 || (op >= 0x15 && op <= 0x19) || (op >= 0x36 && op <= 0x3a) || op == 0xa9 || op == 0xbc) return 2;
        if (op == 0x11 || op == 0x13 || op == 0x14 || op == 0x84 || (op >= 0x99 && op <= 0xa8) || (op >= 0xb2 && op <= 0xb8)
                || op == 0xbb || op == 0xbd || op == 0xc0 || op == 0xc1 || op == 0xc6 || op == 0xc7) return 3;
        if (op == 0xc5) return 4;
        if (op == 0xb9 || op == 0xba || op == 0xc8 || op == 0xc9) return 5;
        return 1;
    }

    private static int readInt(byte[] b, int p) {
        return ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
    }
}
