// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings: how a template is placed: rotation, mirror, pivot, clip box, processors, flags.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructurePlaceSettings {
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;
    /**
     * The pivot has no setter in this stub, so it stays at the origin; Minecraft's settings let it
     * be set.
     */
    private BlockPos rotationPivot = BlockPos.f_121853_;
    private boolean ignoreEntities;
    @Nullable private BoundingBox boundingBox;
    private boolean keepLiquids = true;
    private boolean finalizeEntities;
    private final List<StructureProcessor> processors = new ArrayList<>();

    public StructurePlaceSettings m_74377_(Mirror m) { mirror = m; return this; }
    public StructurePlaceSettings m_74379_(Rotation r) { rotation = r; return this; }
    public StructurePlaceSettings m_74392_(boolean ignore) { ignoreEntities = ignore; return this; }
    public StructurePlaceSettings m_74381_(BoundingBox box) { boundingBox = box; return this; }
    public StructurePlaceSettings m_163782_(boolean keep) { keepLiquids = keep; return this; }
    public StructurePlaceSettings m_74402_(boolean finalize) { finalizeEntities = finalize; return this; }
    public StructurePlaceSettings m_74383_(StructureProcessor p) { processors.add(p); return this; }
    public Mirror m_74401_() { return mirror; }
    public Rotation m_74404_() { return rotation; }
    public BlockPos m_74407_() { return rotationPivot; }
    @Nullable public BoundingBox m_74409_() { return boundingBox; }
    public List<StructureProcessor> m_74411_() { return processors; }
    public boolean m_74413_() { return keepLiquids; }
}
