/*
 * Checks a loaded structure template against its TempleKind and returns a new template whose
 * statue parts are turned for the placement rotation. It serializes the template to NBT, validates
 * size, palette and every block entry, rewrites the palette, and rebuilds a template from the tag
 * through the manager. Every failed check throws IllegalArgumentException.
 */
package dev.belnerix.temple;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class TempleTemplateOps {
    private TempleTemplateOps() {}

    public static StructureTemplate prepare(StructureTemplateManager manager, StructureTemplate original,
                                            TempleKind kind, Rotation rotation, int quarterTurns) {
        if (original.m_163801_().m_123341_() != kind.width || original.m_163801_().m_123342_() != kind.height
                || original.m_163801_().m_123343_() != kind.length) {
            throw new IllegalArgumentException("Unexpected temple dimensions: " + kind.structure);
        }
        CompoundTag tag = original.m_74618_(new CompoundTag());
        // NBT type 9 is a list. A template that also has a "palettes" entry is rejected, so only
        // the single "palette" list is rewritten.
        if (!tag.m_128425_("palette", 9) || tag.m_128441_("palettes")) {
            throw new IllegalArgumentException("Temple must have one deterministic palette");
        }
        ListTag palette = tag.m_128437_("palette", 10);
        ListTag blocks = tag.m_128437_("blocks", 10);
        if (palette.isEmpty() || blocks.isEmpty()) throw new IllegalArgumentException("Empty temple");
        // Each block needs three int coordinates (type 3) inside the kind's box, which for width
        // 25 means x 0 to 24, and a state index below the palette size.
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.m_128728_(i);
            ListTag pos = block.m_128437_("pos", 3);
            int state = block.m_128451_("state");
            if (pos.size() != 3 || pos.m_128763_(0) < 0 || pos.m_128763_(0) >= kind.width
                    || pos.m_128763_(1) < 0 || pos.m_128763_(1) >= kind.height
                    || pos.m_128763_(2) < 0 || pos.m_128763_(2) >= kind.length
                    || state < 0 || state >= palette.size()) {
                throw new IllegalArgumentException("Temple block lies outside the checked bounds");
            }
        }
        rotateParts(palette, rotation, quarterTurns);
        return manager.m_230404_(tag);
    }

    public static void rotateParts(ListTag palette, Rotation rotation, int quarterTurns) {
        for (int i = 0; i < palette.size(); i++) {
            CompoundTag state = palette.m_128728_(i);
            String name = state.m_128461_("Name");
            if (!name.startsWith("belnerix:") || !name.endsWith("_statue_part")) continue;
            CompoundTag properties = state.m_128469_("Properties");
            // A missing or non-numeric part_x or part_z makes parseInt throw
            // NumberFormatException, which the item's RuntimeException catch also handles.
            int x = Integer.parseInt(properties.m_128461_("part_x"));
            int z = Integer.parseInt(properties.m_128461_("part_z"));
            if (x < 0 || x > 2 || z < 0 || z > 2) {
                throw new IllegalArgumentException("Bad statue part");
            }
            // Shifting 0..2 to -1..1 makes the centre part the pivot for TempleGeometry.rotate,
            // and adding 1 afterwards shifts the result back.
            TempleGeometry.Point rotated = TempleGeometry.rotate(
                    new TempleGeometry.Point(x - 1, 0, z - 1), quarterTurns);
            properties.m_128359_("part_x", Integer.toString(rotated.x() + 1));
            properties.m_128359_("part_z", Integer.toString(rotated.z() + 1));
            Direction facing = Direction.m_122402_(properties.m_128461_("facing"));
            // The facing must parse and its axis must fail m_122478_. It is then turned by
            // rotation.m_55954_ and stored under its m_122433_ name.
            if (facing == null || facing.m_122434_().m_122478_()) {
                throw new IllegalArgumentException("Bad statue facing");
            }
            properties.m_128359_("facing", rotation.m_55954_(facing).m_122433_());
        }
    }
}
