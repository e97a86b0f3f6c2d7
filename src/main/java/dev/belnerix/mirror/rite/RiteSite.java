/*
 * Describes one rite arena placed in a world at an origin with a rotation, together with its
 * mutable progress. Layout constants are offsets in the arena's own frame and go through world()
 * to become world positions; center, contains and bounds all build on it. The id is derived only
 * from dimension, origin and rotation, so a site rebuilt by load keeps the same id as the one that
 * saved it. save and load write and read the same keys.
 */
package dev.belnerix.mirror.rite;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

public final class RiteSite {
    /**
     * fractured() compares ordinals, so reordering these constants changes which states count as
     * fractured.
     */
    public enum State { INACTIVE, PILLAR_ACTIVATION, FRACTURE_APPLYING, FRACTURE_VALIDATION, COMBAT_START, COMBAT_ACTIVE, SHADOW_DEFEATED, HEART_REASSEMBLY, COMPLETED, FAILED, RESETTING }
    /**
     * Offsets in the arena frame, not world positions; CENTER and HEART share the same offset.
     */
    public static final BlockPos CENTER = new BlockPos(29, 17, 19), MIRROR = new BlockPos(29, 19, 19), HEART = new BlockPos(29, 17, 19), ENTRANCE = new BlockPos(1, 26, 19);
    /**
     * The four pillars sit 8 blocks either side of the centre's x of 29 and z of 19.
     */
    public static final BlockPos[] PILLARS = { new BlockPos(21, 17, 11), new BlockPos(37, 17, 11), new BlockPos(21, 17, 27), new BlockPos(37, 17, 27) };
    public final UUID id; public final ResourceKey<Level> dimension; public final BlockPos origin; public final Rotation rotation;
    /**
     * gates is final, but its contents change, and load appends to it.
     */
    public State state = State.INACTIVE; public UUID challenger, boss; public int mask; public long phaseAt; public CompoundTag snapshot = new CompoundTag(); public String lastFailure = ""; public boolean natural; public final List<BlockPos> gates = new ArrayList<>();
    /**
     * A name-based UUID over the dimension id, the packed origin and the rotation name, so the
     * same placement always yields the same id.
     */
    public RiteSite(ResourceKey<Level> dimension, BlockPos origin, Rotation rotation) { this.dimension = dimension; this.origin = origin.m_7949_(); this.rotation = rotation; id = UUID.nameUUIDFromBytes((dimension.m_135782_() + "/shattered-rite/" + origin.m_121878_() + "/" + rotation).getBytes(StandardCharsets.UTF_8)); }
    /**
     * Rotates the offset about the arena's own zero point, then adds the origin.
     */
    public BlockPos world(BlockPos p){return origin.m_121955_(p.m_7954_(rotation));}
    public Vec3 center(){return Vec3.m_82539_(world(CENTER));}
    /**
     * A vertical cylinder of radius 15.5 around the centre, from 2 below it up to 13 above
     * (exclusive); a point 15 blocks away gives 225 ≤ 240.25 and counts, one 16 away gives 256 and
     * does not.
     */
    public boolean contains(Vec3 p){Vec3 c=center(); double dx=p.f_82479_-c.f_82479_,dz=p.f_82481_-c.f_82481_;return dx*dx+dz*dz<=15.5*15.5&&p.f_82480_>=c.f_82480_-2&&p.f_82480_<c.f_82480_+13;}
    /**
     * Rotation can swap or negate x and z, so those take min and max; it leaves y alone, so the
     * corners' own heights serve as the y limits.
     */
    public boolean inBounds(BlockPos p){return bounds().m_71051_(p);} public BoundingBox bounds(){BlockPos a=world(BlockPos.f_121853_),b=world(new BlockPos(48,33,38));return new BoundingBox(Math.min(a.m_123341_(),b.m_123341_()),a.m_123342_(),Math.min(a.m_123343_(),b.m_123343_()),Math.max(a.m_123341_(),b.m_123341_()),b.m_123342_(),Math.max(a.m_123343_(),b.m_123343_()));}
    /**
     * True from FRACTURE_APPLYING through HEART_REASSEMBLY inclusive, by enum order.
     */
    public boolean fractured(){return state.ordinal()>=State.FRACTURE_APPLYING.ordinal()&&state.ordinal()<=State.HEART_REASSEMBLY.ordinal();}
    /**
     * Positions are stored as packed longs, challenger and boss only when set, and the snapshot as
     * a copy.
     */
    public CompoundTag save(){CompoundTag n=new CompoundTag();n.m_128359_("Dimension",dimension.m_135782_().toString());n.m_128356_("Origin",origin.m_121878_());n.m_128359_("Rotation",rotation.name());n.m_128359_("State",state.name());if(challenger!=null)n.m_128362_("Challenger",challenger);if(boss!=null)n.m_128362_("Boss",boss);n.m_128405_("Mask",mask);n.m_128356_("PhaseAt",phaseAt);n.m_128365_("Snapshot",snapshot.m_6426_());n.m_128359_("LastFailure",lastFailure);n.m_128379_("Natural",natural);n.m_128388_("Gates",gates.stream().mapToLong(BlockPos::m_121878_).toArray());return n;}
    /**
     * Missing UUIDs load as null, but unknown state or rotation names make valueOf throw.
     */
    public static RiteSite load(CompoundTag n){ResourceKey<Level> dimension=ResourceKey.m_135785_(Registries.f_256858_,new ResourceLocation(n.m_128461_("Dimension")));RiteSite s=new RiteSite(dimension,BlockPos.m_122022_(n.m_128454_("Origin")),Rotation.valueOf(n.m_128461_("Rotation")));s.state=State.valueOf(n.m_128461_("State"));s.challenger=n.m_128403_("Challenger")?n.m_128342_("Challenger"):null;s.boss=n.m_128403_("Boss")?n.m_128342_("Boss"):null;s.mask=n.m_128451_("Mask");s.phaseAt=n.m_128454_("PhaseAt");s.snapshot=n.m_128469_("Snapshot").m_6426_();s.lastFailure=n.m_128461_("LastFailure");s.natural=n.m_128471_("Natural");for(long p:n.m_128467_("Gates"))s.gates.add(BlockPos.m_122022_(p));return s;}
}
