/*
 * Indexes artifact definitions by id once, at construction, and then serves read-only lookups. The
 * map keeps the order of the given collection, so values() iterates definitions in the order they
 * were passed in.
 */
package dev.belnerix.artifact;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class ArtifactRegistry {
    private final Map<ResourceLocation, ArtifactDefinition> definitions;

    public ArtifactRegistry(Collection<? extends ArtifactDefinition> entries) {
        LinkedHashMap<ResourceLocation, ArtifactDefinition> indexed = new LinkedHashMap<>();
        // putIfAbsent returns the earlier entry for a repeated id, so a second definition with the
        // same id aborts construction instead of replacing the first.
        for (ArtifactDefinition entry : entries) if (indexed.putIfAbsent(entry.id(), entry) != null) throw new IllegalArgumentException("Duplicate artifact: " + entry.id());
        definitions = Collections.unmodifiableMap(indexed);
    }

    /**
     * An unknown id gives an empty Optional rather than null.
     */
    public Optional<ArtifactDefinition> get(ResourceLocation id) { return Optional.ofNullable(definitions.get(id)); }
    public Collection<ArtifactDefinition> values() { return definitions.values(); }
}
