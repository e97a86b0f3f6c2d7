// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: the merged view of resource packs.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    /** Every resource under the given directory (e.g. "advancements") whose id passes the filter. */
    Map<ResourceLocation, Resource> m_214159_(String directory, Predicate<ResourceLocation> filter);
}
