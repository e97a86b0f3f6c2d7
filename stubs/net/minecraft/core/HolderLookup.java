// Stand-in for Minecraft's net.minecraft.core.HolderLookup: a holder getter that can also list its elements.
package net.minecraft.core;

import java.util.stream.Stream;

public interface HolderLookup<T> extends HolderGetter<T> {
    /** listElements */ Stream<Holder.Reference<T>> m_214062_();

    interface RegistryLookup<T> extends HolderLookup<T> {}
}
