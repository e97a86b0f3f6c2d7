// Stand-in for Minecraft's net.minecraft.world.InteractionResultHolder: an InteractionResult plus a value (e.g. the used stack).
package net.minecraft.world;

public class InteractionResultHolder<T> {
    private final InteractionResult result;
    private final T object;
    public InteractionResultHolder(InteractionResult result, T object) { this.result = result; this.object = object; }

    /** getResult */ public InteractionResult m_19089_() { return result; }
    /** getObject */ public T m_19095_() { return object; }
    /** success */ public static <T> InteractionResultHolder<T> m_19090_(T v) { return new InteractionResultHolder<>(InteractionResult.SUCCESS, v); }
    /** consume */ public static <T> InteractionResultHolder<T> m_19096_(T v) { return new InteractionResultHolder<>(InteractionResult.CONSUME, v); }
    /** pass */ public static <T> InteractionResultHolder<T> m_19098_(T v) { return new InteractionResultHolder<>(InteractionResult.PASS, v); }
    /** fail */ public static <T> InteractionResultHolder<T> m_19100_(T v) { return new InteractionResultHolder<>(InteractionResult.FAIL, v); }
    /** sidedSuccess */ public static <T> InteractionResultHolder<T> m_19092_(T v, boolean client) { return client ? m_19090_(v) : m_19096_(v); }
}
