// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate: a saved block arrangement (size, blocks with NBT) that can be placed rotated and mirrored.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

public class StructureTemplate {
    /**
     * Only one block list is kept; Minecraft's template can hold several palettes and picks one at
     * placement.
     */
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private Vec3i size = Vec3i.f_123288_;
    private String author = "?";

    public record StructureBlockInfo(BlockPos f_74675_, BlockState f_74676_, @Nullable CompoundTag f_74677_) {}

    public Vec3i m_163801_() { return size; }

    // ---- geometry
    /** transform(pos, mirror, rotation, pivot): a template-local position after mirroring and rotating about the pivot. */
    public static BlockPos m_74593_(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
        boolean m = true;
        switch (mirror) { case LEFT_RIGHT -> z = -z; case FRONT_BACK -> x = -x; default -> m = false; }
        int px = pivot.m_123341_(), pz = pivot.m_123343_();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            default -> m ? new BlockPos(x, y, z) : pos;
        };
    }
    public static Vec3 m_74578_(Vec3 v, Mirror mirror, Rotation rotation, BlockPos pivot) {
        double x = v.f_82479_, y = v.f_82480_, z = v.f_82481_;
        switch (mirror) { case LEFT_RIGHT -> z = 1.0D - z; case FRONT_BACK -> x = 1.0D - x; default -> {} }
        int px = pivot.m_123341_(), pz = pivot.m_123343_();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new Vec3(px - pz + z, y, px + pz + 1 - x);
            case CLOCKWISE_90 -> new Vec3(px + pz + 1 - z, y, pz - px + x);
            case CLOCKWISE_180 -> new Vec3(px + px + 1 - x, y, pz + pz + 1 - z);
            default -> new Vec3(x, y, z);
        };
    }
    public static BlockPos m_74563_(StructurePlaceSettings settings, BlockPos pos) { return m_74593_(pos, settings.m_74401_(), settings.m_74404_(), settings.m_74407_()); }

    public BoundingBox m_74633_(StructurePlaceSettings settings, BlockPos origin) { return m_74598_(origin, settings.m_74404_(), settings.m_74407_(), settings.m_74401_()); }
    public BoundingBox m_74598_(BlockPos origin, Rotation rotation, BlockPos pivot, Mirror mirror) {
        // A zero dimension gives a one-block box at the origin here; Minecraft always builds the
        // box from the transformed corners.
        if (size.m_123341_() == 0 || size.m_123342_() == 0 || size.m_123343_() == 0) return new BoundingBox(origin);
        BlockPos a = m_74593_(BlockPos.f_121853_, mirror, rotation, pivot);
        BlockPos b = m_74593_(new BlockPos(size.m_123341_() - 1, size.m_123342_() - 1, size.m_123343_() - 1), mirror, rotation, pivot);
        return BoundingBox.m_162375_(a, b).m_71045_(origin.m_123341_(), origin.m_123342_(), origin.m_123343_());
    }

    /** filterBlocks: the template's blocks of one kind, placed in world coordinates. */
    public List<StructureBlockInfo> m_74603_(BlockPos origin, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> out = new ArrayList<>();
        BoundingBox clip = settings.m_74409_();
        for (StructureBlockInfo info : blocks) {
            BlockPos at = m_74563_(settings, info.f_74675_()).m_121955_(origin);
            if (clip != null && !clip.m_71051_(at)) continue;
            if (info.f_74676_().m_60713_(block)) out.add(new StructureBlockInfo(at, info.f_74676_().m_60717_(settings.m_74404_()), info.f_74677_()));
        }
        return out;
    }

    // ---- placement
    /** placeInWorld: runs every block through the processors, then sets states and block entity data inside the clip box. */
    public boolean m_230328_(ServerLevelAccessor level, BlockPos origin, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        BoundingBox clip = settings.m_74409_();
        List<StructureBlockInfo> placed = new ArrayList<>();
        for (StructureBlockInfo raw : blocks) {
            BlockPos at = m_74563_(settings, raw.f_74675_()).m_121955_(origin);
            StructureBlockInfo info = new StructureBlockInfo(at, raw.f_74676_(), raw.f_74677_());
            for (StructureProcessor p : settings.m_74411_()) {
                info = p.m_7382_(level, origin, pivot, raw, info, settings);
                if (info == null) break;
            }
            if (info != null) placed.add(info);
        }
        // No waterlogging, neighbour shape updates or entity placement happen in this stub, unlike
        // Minecraft's placement.
        for (StructureBlockInfo info : placed) {
            BlockPos at = info.f_74675_();
            if (clip != null && !clip.m_71051_(at)) continue;
            if (!settings.m_74413_() && !level.m_6425_(at).m_76178_() && info.f_74676_().m_60795_()) continue;
            BlockState state = info.f_74676_().m_60715_(settings.m_74401_()).m_60717_(settings.m_74404_());
            // Only containers are cleared, with no barrier set first; Minecraft clears any
            // clearable block entity and places a barrier before the real state.
            if (info.f_74677_() != null && level.m_7702_(at) instanceof Container c) c.m_6211_();
            if (level.m_7731_(at, state, flags) && info.f_74677_() != null) {
                BlockEntity be = level.m_7702_(at);
                if (be != null) {
                    CompoundTag tag = info.f_74677_().m_6426_();
                    tag.m_128405_("x", at.m_123341_()); tag.m_128405_("y", at.m_123342_()); tag.m_128405_("z", at.m_123343_());
                    be.m_142466_(tag);
                }
            }
        }
        return true;
    }

    // ---- NBT (vanilla layout: size, palette, blocks{pos,state,nbt})
    public CompoundTag m_74618_(CompoundTag tag) {
        List<BlockState> palette = new ArrayList<>();
        ListTag blockList = new ListTag();
        for (StructureBlockInfo info : blocks) {
            int id = palette.indexOf(info.f_74676_());
            if (id < 0) { id = palette.size(); palette.add(info.f_74676_()); }
            CompoundTag b = new CompoundTag();
            b.m_128365_("pos", ints(info.f_74675_().m_123341_(), info.f_74675_().m_123342_(), info.f_74675_().m_123343_()));
            b.m_128405_("state", id);
            if (info.f_74677_() != null) b.m_128365_("nbt", info.f_74677_());
            blockList.add(b);
        }
        ListTag paletteList = new ListTag();
        for (BlockState s : palette) paletteList.add(NbtUtils.m_129202_(s));
        tag.m_128365_("palette", paletteList);
        tag.m_128365_("blocks", blockList);
        // Always empty, since this stub keeps no entities; Minecraft writes the template's
        // entities.
        tag.m_128365_("entities", new ListTag());
        tag.m_128365_("size", ints(size.m_123341_(), size.m_123342_(), size.m_123343_()));
        // A fixed data version here; Minecraft writes the running game's current one.
        tag.m_128405_("DataVersion", 3465);
        return tag;
    }
    private static ListTag ints(int... values) { ListTag l = new ListTag(); for (int v : values) l.add(IntTag.m_128679_(v)); return l; }

    public void m_246595_(HolderGetter<Block> blockLookup, CompoundTag tag) {
        blocks.clear();
        ListTag s = tag.m_128437_("size", 3);
        size = s.size() == 3 ? new Vec3i(s.m_128763_(0), s.m_128763_(1), s.m_128763_(2)) : Vec3i.f_123288_;
        // Only the single palette key is read; Minecraft also reads a list of palettes.
        ListTag paletteTag = tag.m_128437_("palette", 10);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) palette.add(NbtUtils.m_247651_(blockLookup, paletteTag.m_128728_(i)));
        ListTag blockList = tag.m_128437_("blocks", 10);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag b = blockList.m_128728_(i);
            ListTag p = b.m_128437_("pos", 3);
            int id = b.m_128451_("state");
            if (id < 0 || id >= palette.size()) continue;
            blocks.add(new StructureBlockInfo(new BlockPos(p.m_128763_(0), p.m_128763_(1), p.m_128763_(2)), palette.get(id), b.m_128441_("nbt") ? b.m_128469_("nbt") : null));
        }
    }
}
