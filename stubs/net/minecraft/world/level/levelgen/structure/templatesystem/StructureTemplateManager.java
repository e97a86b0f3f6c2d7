// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager: loads and caches structure templates by id (from data/<ns>/structures/<path>.nbt).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nullable;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;

public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> structureRepository = new ConcurrentHashMap<>();
    @Nullable private final ResourceManager resourceManager;
    private final HolderGetter<Block> blockLookup;

    public StructureTemplateManager(@Nullable ResourceManager resources, HolderGetter<Block> blockLookup) {
        this.resourceManager = resources;
        this.blockLookup = blockLookup;
    }

    /** getOrCreate: the loaded template, or a new empty one remembered under the id. */
    public StructureTemplate m_230359_(ResourceLocation id) {
        Optional<StructureTemplate> t = m_230407_(id);
        if (t.isPresent()) return t.get();
        StructureTemplate made = new StructureTemplate();
        structureRepository.put(id, Optional.of(made));
        return made;
    }
    public Optional<StructureTemplate> m_230407_(ResourceLocation id) { return structureRepository.computeIfAbsent(id, this::load); }
    public StructureTemplate m_230404_(CompoundTag tag) {
        StructureTemplate t = new StructureTemplate();
        t.m_246595_(blockLookup, tag);
        return t;
    }

    /**
     * Only the resource manager and then the classpath are searched; Minecraft also searches the
     * world's generated structures folder.
     */
    private Optional<StructureTemplate> load(ResourceLocation id) {
        ResourceLocation file = new ResourceLocation(id.m_135827_(), "structures/" + id.m_135815_() + ".nbt");
        try {
            InputStream in = null;
            if (resourceManager != null) {
                Optional<Resource> r = resourceManager.m_213713_(file);
                if (r.isPresent()) in = r.get().m_215507_();
            }
            if (in == null) in = StructureTemplateManager.class.getResourceAsStream("/data/" + file.m_135827_() + "/" + file.m_135815_());
            if (in == null) return Optional.empty();
            try (InputStream stream = in) { return Optional.of(m_230404_(NbtIo.m_128939_(stream))); }
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
