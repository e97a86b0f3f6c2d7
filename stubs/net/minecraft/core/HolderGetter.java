// Stand-in for Minecraft's net.minecraft.core.HolderGetter: looks holders up by key.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface HolderGetter<T> {
    /** get(ResourceKey) */ Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> key);
    /** get(TagKey) */ Optional<HolderSet.Named<T>> m_254901_(TagKey<T> tag);
}
