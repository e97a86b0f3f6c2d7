/*
 * Holds a bronze site's origin, rotation and corridor length, and turns template-local offsets
 * into world positions by rotating the offset with the site's rotation and adding it to origin.
 * All derived points and boxes share that one frame, and save and load round-trip the three values
 * through a tag.
 */
package dev.belnerix.bronze;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public record BronzeSite(BlockPos origin, Rotation rotation, int connection) {
    public BlockPos world(int x, int y, int z) { return origin.m_121955_(new BlockPos(x, y, z).m_7954_(rotation)); }
    public BlockPos center() { return world(36, 5, 44); }
    public BlockPos seat(boolean ade) { return world(ade ? 48 : 24, 5, 32); }
    public float yaw() { return rotation.m_55954_(Direction.SOUTH).m_122435_(); }
    /**
     * Corners go through box because rotation can give the far corner smaller coordinates than the
     * origin.
     */
    public BoundingBox bounds() {
        return box(world(0, 0, 0), world(72, 37, 104));
    }
    /**
     * Spans local z 105 to 104 + connection; connection 3 gives z 105 to 107, a corridor three
     * blocks long beyond the far wall.
     */
    public BoundingBox access() { return box(world(33, 3, 105), world(39, 9, 104 + connection)); }
    public static BoundingBox box(BlockPos a, BlockPos b) {
        return new BoundingBox(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()),
            Math.min(a.m_123343_(), b.m_123343_()), Math.max(a.m_123341_(), b.m_123341_()),
            Math.max(a.m_123342_(), b.m_123342_()), Math.max(a.m_123343_(), b.m_123343_()));
    }
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("Origin", origin.m_121878_());
        tag.m_128359_("Rotation", rotation.name());
        tag.m_128405_("Connection", connection);
        return tag;
    }
    public static BronzeSite load(CompoundTag tag) {
        // Rotation.valueOf throws on a name that is not a Rotation constant.
        return new BronzeSite(BlockPos.m_122022_(tag.m_128454_("Origin")),
            Rotation.valueOf(tag.m_128461_("Rotation")), tag.m_128451_("Connection"));
    }
}
