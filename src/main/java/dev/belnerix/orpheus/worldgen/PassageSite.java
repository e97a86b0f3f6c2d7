/*
 * Describes one passage by its origin, rotation and access corridor length. It maps the template's
 * local coordinates to world positions for bounds, key points and a stable id. A site round-trips
 * through save and load as a small tag.
 */
package dev.belnerix.orpheus.worldgen;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public record PassageSite(BlockPos origin, Rotation rotation, int connection) {
    /**
     * Rotates the local offset by the site rotation, then adds origin. With Rotation.NONE and
     * origin (100, 60, 200), world(0, 26, 5) is (100, 86, 205).
     */
    public BlockPos world(int x, int y, int z) {
        return origin.m_121955_(new BlockPos(x, y, z).m_7954_(rotation));
    }
    public BlockPos entrance() { return world(0, 26, 5); }
    public BlockPos safe() { return world(-connection, 26, 5); }
    public BlockPos returnExit() { return world(2, 26, 8); }
    /**
     * A name-based UUID built from the packed origin and the rotation name. The same site always
     * yields the same id, so repeated reports collapse into one entry.
     */
    public UUID id() {
        return UUID.nameUUIDFromBytes(("minecraft:overworld/" + origin.m_121878_() + "/" + rotation.name()).getBytes(StandardCharsets.UTF_8));
    }
    public BoundingBox bodyBounds() { return box(world(0, 0, 0), world(28, 29, 18)); }
    /**
     * The corridor runs along negative local x, from -connection up to -1, at y 25 to 29 and z 3
     * to 7.
     */
    public BoundingBox accessBounds() { return box(world(-connection, 25, 3), world(-1, 29, 7)); }
    /**
     * The smallest box that holds both the body and the corridor.
     */
    public BoundingBox totalBounds() {
        BoundingBox body = bodyBounds(), access = accessBounds();
        return new BoundingBox(Math.min(body.m_162395_(), access.m_162395_()), Math.min(body.m_162396_(), access.m_162396_()),
                Math.min(body.m_162398_(), access.m_162398_()), Math.max(body.m_162399_(), access.m_162399_()),
                Math.max(body.m_162400_(), access.m_162400_()), Math.max(body.m_162401_(), access.m_162401_()));
    }
    /**
     * Orders each axis, since a rotation can put the far corner on the low side.
     */
    private static BoundingBox box(BlockPos from, BlockPos to) {
        return new BoundingBox(Math.min(from.m_123341_(), to.m_123341_()), Math.min(from.m_123342_(), to.m_123342_()),
                Math.min(from.m_123343_(), to.m_123343_()), Math.max(from.m_123341_(), to.m_123341_()),
                Math.max(from.m_123342_(), to.m_123342_()), Math.max(from.m_123343_(), to.m_123343_()));
    }
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("origin", origin.m_121878_());
        tag.m_128359_("rotation", rotation.name());
        tag.m_128405_("connection", connection);
        return tag;
    }
    public static PassageSite load(CompoundTag tag) {
        return new PassageSite(BlockPos.m_122022_(tag.m_128454_("origin")), Rotation.valueOf(tag.m_128461_("rotation")),
                tag.m_128451_("connection"));
    }
}
