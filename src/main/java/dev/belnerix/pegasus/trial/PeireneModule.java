/*
 * Registers two blocks from one SanctuaryBlock class (altar with statue false, statue with true),
 * the trial saddle item, and one block entity type per block; register(bus) must run so the
 * deferred registers attach to the bus, and it also calls PeireneNetwork.init. Each block forms a
 * 5x4x5 multiblock whose parts store their offset in part_x, part_y and part_z, letting any part
 * compute the root at (2, 0, 2). Only the altar root carries an AltarEntity, which persists a
 * ten-ring route plan and pushes a site into PeireneData on load, on use and every 40 game ticks.
 * Removing any altar part clears every other part sharing its root.
 */
package dev.belnerix.pegasus.trial;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Registers the Peirene altar and statue blocks, their block entities and the trial saddle. */
public final class PeireneModule {
    /**
     * Entries declared on these registers become real only once register(bus) has attached them.
     */
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "belnerix");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "belnerix");
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "belnerix");

    /**
     * Altar and statue share one class; the constructor flag alone selects light level, shapes,
     * rendering, block entity and use behaviour.
     */
    public static final RegistryObject<Block> ALTAR = BLOCKS.register("peirene_athena_altar", () -> new SanctuaryBlock(false));
    public static final RegistryObject<Block> STATUE = BLOCKS.register("peirene_athena_statue", () -> new SanctuaryBlock(true));

    public static final RegistryObject<Item> SADDLE = ITEMS.register("athena_trial_saddle", SpecialSaddleItem::new);

    /**
     * The supplier reads ALTAR.get(), so the block must already be registered when this type is
     * built; the statue type depends on STATUE the same way.
     */
    public static final RegistryObject<BlockEntityType<AltarEntity>> ALTAR_BE = ENTITIES.register("peirene_athena_altar",
            () -> BlockEntityType.Builder.m_155273_(AltarEntity::new, ALTAR.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<StatueEntity>> STATUE_BE = ENTITIES.register("peirene_athena_statue",
            () -> BlockEntityType.Builder.m_155273_(StatueEntity::new, STATUE.get()).m_58966_(null));

    /**
     * All three registers must be attached during mod construction, before registry events fire.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        ENTITIES.register(bus);
        PeireneNetwork.init();
    }

    /** One part of a 5x4x5 multiblock; the altar uses sculpted shapes, the statue full cubes. */
    public static final class SanctuaryBlock extends BaseEntityBlock {
        /**
         * X and Z span 0..4 and Y spans 0..3, so part (2, 0, 2) is the bottom centre of the
         * footprint.
         */
        public static final IntegerProperty X = IntegerProperty.m_61631_("part_x", 0, 4);
        public static final IntegerProperty Y = IntegerProperty.m_61631_("part_y", 0, 3);
        public static final IntegerProperty Z = IntegerProperty.m_61631_("part_z", 0, 4);
        /**
         * Built once at class load and indexed [x][y][z] by the part properties.
         */
        private static final VoxelShape[][][] SHAPES = shapes();
        final boolean statue;

        SanctuaryBlock(boolean statue) {
            // The light function gives 12 only to the altar part at (2, 2, 2); every other altar
            // part and every statue part gives 3.
            super(BlockBehaviour.Properties.m_284310_()
                    .m_60913_(8.0F, 1200.0F).m_60918_(SoundType.f_56742_).m_60955_().m_222994_()
                    .m_60953_(state -> !statue && state.m_61143_(X) == 2
                            && state.m_61143_(Z) == 2
                            && state.m_61143_(Y) == 2 ? 12 : 3));
            this.statue = statue;
            // The default state is the root part (2, 0, 2) with f_61374_ set to SOUTH.
            m_49959_(this.f_49792_.m_61090_()
                    .m_61124_(BlockStateProperties.f_61374_, Direction.SOUTH)
                    .m_61124_(X, 2).m_61124_(Y, 0).m_61124_(Z, 2));
        }

        /** (2, 0, 2) is the root part; only it holds the altar block entity. */
        public static boolean root(BlockState state) {
            return state.m_61143_(X) == 2 && state.m_61143_(Y) == 0
                    && state.m_61143_(Z) == 2;
        }

        /**
         * Subtracting the stored offset finds the root from any part. Example: a part at (4, 1, 0)
         * placed at P yields P + (-2, -1, 2).
         */
        public static BlockPos root(BlockPos pos, BlockState state) {
            return pos.m_7918_(2 - state.m_61143_(X), -state.m_61143_(Y),
                    2 - state.m_61143_(Z));
        }

        @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(BlockStateProperties.f_61374_, X, Y, Z);
        }

        /**
         * The horizontal offset from the centre column is transformed by the rotation and shifted
         * back by 2, so parts keep their place relative to the root while f_61374_ is rotated to
         * match.
         */
        @Override public BlockState m_6843_(BlockState state, Rotation rotation) {
            BlockPos offset = new BlockPos(state.m_61143_(X) - 2, 0,
                    state.m_61143_(Z) - 2).m_7954_(rotation);
            return state.m_61124_(X, offset.m_123341_() + 2)
                    .m_61124_(Z, offset.m_123343_() + 2)
                    .m_61124_(BlockStateProperties.f_61374_,
                            rotation.m_55954_(state.m_61143_(BlockStateProperties.f_61374_)));
        }

        @Override public BlockState m_6943_(BlockState state, Mirror mirror) {
            // Mirroring is mapped to an equivalent rotation of the current facing and handled by
            // the rotate method.
            return m_6843_(state, mirror.m_54846_(state.m_61143_(BlockStateProperties.f_61374_)));
        }

        @Override public RenderShape m_7514_(BlockState state) {
            // Only the altar root renders, through its block entity; all other altar parts and
            // every statue part are invisible.
            return !statue && root(state) ? RenderShape.ENTITYBLOCK_ANIMATED : RenderShape.INVISIBLE;
        }

        @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos,
                                            CollisionContext context) {
            // Statue parts use Shapes.m_83144_, while altar parts look up their precomputed
            // sculpted shape.
            return statue ? Shapes.m_83144_()
                    : SHAPES[state.m_61143_(X)][state.m_61143_(Y)][state.m_61143_(Z)];
        }

        @Override public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos,
                                            CollisionContext context) {
            // Collision reuses the outline shape, so players collide with exactly what they can
            // target.
            return m_5940_(state, level, pos, context);
        }

        @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) {
            // Every statue part gets a StatueEntity, but only the altar root gets an AltarEntity;
            // other altar parts have none.
            return statue ? new StatueEntity(pos, state)
                    : root(state) ? new AltarEntity(pos, state) : null;
        }

        @Override public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level,
                                                                                BlockState state, BlockEntityType<T> type) {
            // No ticker exists on the client or for statues; on the server the lambda is tied to
            // ALTAR_BE through m_152132_.
            return level.f_46443_ || statue ? null : m_152132_(type, ALTAR_BE.get(),
                    (lvl, pos, st, be) -> {
                        // Re-running ensure every 40 game ticks re-registers the site while the
                        // chunk stays loaded.
                        if (lvl.m_46467_() % 40L == 0L) be.ensure();
                    });
        }

        @Override public InteractionResult m_6227_(BlockState state,
                                                   Level level, BlockPos pos, Player player, InteractionHand hand,
                                                   BlockHitResult hit) {
            if (statue) return InteractionResult.PASS;
            // A click on any part is redirected to the root, so the whole structure acts as one
            // altar.
            BlockPos root = root(pos, state);
            // Only a server player using the main hand, with an AltarEntity present at the root,
            // starts the altar logic.
            if (player instanceof ServerPlayer serverPlayer
                    && hand == InteractionHand.MAIN_HAND
                    && level.m_7702_(root) instanceof AltarEntity be) {
                be.ensure();
                PeireneTrials.altar(serverPlayer, root, hand);
            }
            // The result depends only on the level's f_46443_ flag, so use is reported the same
            // way whether or not the altar logic ran.
            return InteractionResult.m_19078_(level.f_46443_);
        }

        @Override public void m_6810_(BlockState state, Level level, BlockPos pos,
                                      BlockState next, boolean moving) {
            // Cleanup is skipped for statues, on the client, and when the new state is still this
            // block or Blocks.f_50375_.
            if (!statue && !next.m_60713_(this) && !next.m_60713_(Blocks.f_50375_)
                    && !level.f_46443_) {
                BlockPos root = root(pos, state);
                // The loops visit every cell of the 5x4x5 volume around the root.
                for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
                    for (int dy = 0; dy < 4; dy++) {
                        BlockPos part = root.m_7918_(dx, dy, dz);
                        // The position being removed and any position m_46805_ rejects are
                        // skipped.
                        if (!part.equals(pos) && level.m_46805_(part)) {
                            BlockState partState = level.m_8055_(part);
                            // Only parts of this block whose own root matches are removed, so a
                            // neighbouring altar's parts survive.
                            if (partState.m_60713_(this)
                                    && root(part, partState).equals(root)) {
                                level.m_7471_(part, false);
                            }
                        }
                    }
            }
            super.m_6810_(state, level, pos, next, moving);
        }

        /**
         * Each cell is split into 8x8 columns two pixels wide; each column's height comes from its
         * distance to the structure's centre axis, then is clipped to this cell's layer.
         */
        private static VoxelShape[][][] shapes() {
            VoxelShape[][][] out = new VoxelShape[5][4][5];
            for (int x = 0; x < 5; x++) for (int y = 0; y < 4; y++)
                for (int z = 0; z < 5; z++) {
                    VoxelShape shape = Shapes.m_83040_();
                    for (int ix = 0; ix < 8; ix++) {
                        for (int iz = 0; iz < 8; iz++) {
                            // Column centre in blocks relative to the centre axis. Example: x = 2,
                            // ix = 0 gives 2 - 2 - 0.5 + 0.5/8 = -0.4375.
                            double xx = x - 2 - .5 + (ix + .5) / 8d, zz = z - 2 - .5 + (iz + .5) / 8d;
                            // Insetting each axis by 0.0625 before measuring gives a flat band
                            // along the centre axes.
                            double dx = Math.max(0d, Math.abs(xx) - .0625);
                            double dz = Math.max(0d, Math.abs(zz) - .0625);
                            double r = Math.hypot(dx, dz);
                            // Later assignments override earlier ones, so the innermost matching
                            // band wins. Example: r = 0.3 passes every threshold down to r < 0.53
                            // and ends at 3.12, unless the later ring test applies.
                            double h = r < 2.5 ? .43 : 0; if (r < 2.235) h = .83;
                            if (r < 2.07) h = 2.4; if (r < 1.87) h = 1.88;
                            if (r < .53) h = 3.12; if (r > 1.44 && r < 2.2 && (dx < .38 || dz < .38)) h = 3.48;
                            // The column's height within this layer, capped at one block. Example:
                            // h = 3.12 at y = 3 gives 0.12 of a block, 1.92 pixels.
                            double top = Math.min(1, h - y);
                            // Box corners are in pixels: two pixels wide per column and top * 16
                            // tall.
                            if (top > 0) shape = Shapes.m_83110_(shape, Block.m_49796_(ix*2, 0, iz*2, ix*2+2, top*16, iz*2+2));
                        }
                    }
                    // Merges the many column boxes into a simpler equivalent shape.
                    out[x][y][z] = shape.m_83296_();
                }
            return out;
        }
    }

    /** Stores the altar's ten rings and derives a stable site id from its origin. */
    public static final class AltarEntity extends BlockEntity {
        /**
         * generated stays false and origin and plan stay null until initialize or a successful
         * load sets them.
         */
        private boolean generated; private BlockPos origin;
        private Rotation rotation = Rotation.NONE; private PeireneRoutes.Plan plan;
        public AltarEntity(BlockPos pos, BlockState state) { super(ALTAR_BE.get(), pos, state); }
        /**
         * Stores the route and marks the entity changed with m_6596_ so the data is saved.
         */
        public void initialize(BlockPos altarOrigin, Rotation altarRotation,
                               PeireneRoutes.Plan altarPlan) {
            generated = true; origin = altarOrigin.m_7949_(); rotation = altarRotation;
            plan = altarPlan; m_6596_();
        }
        /**
         * Returns without effect unless generated is set, origin and plan exist, and the entity
         * sits in a ServerLevel equal to Level.f_46428_.
         */
        public void ensure() {
            if (!generated || origin == null || plan == null || !(f_58857_ instanceof ServerLevel level)
                    || !level.m_46472_().equals(Level.f_46428_)) return;
            // A name-based UUID from the level's m_7328_ value and the packed origin is
            // deterministic, so every call for the same altar produces the same site id.
            UUID id = UUID.nameUUIDFromBytes(("peirene/" + level.m_7328_() + "/" + origin.m_121878_())
                    .getBytes(StandardCharsets.UTF_8));
            PeireneData.get(level.m_7654_()).add(new PeireneData.Site(id, origin, rotation, plan));
        }
        @Override public void onLoad() { super.onLoad();
            // Schedules ensure on the server's task queue rather than running it inside onLoad.
            if (f_58857_ instanceof ServerLevel level) level.m_7654_().execute(this::ensure); }
        /**
         * Origin and the plan fields are written only when present; rotation is always saved by
         * constant name.
         */
        @Override protected void m_183515_(CompoundTag tag) { super.m_183515_(tag);
            tag.m_128379_("PeireneGenerated", generated);
            if (origin != null) tag.m_128356_("PeireneOrigin", origin.m_121878_());
            tag.m_128359_("PeireneRotation", rotation.name());
            if (plan != null) { tag.m_128405_("PeireneVariant", plan.variant());
                tag.m_128405_("PeireneLift", plan.lift());
                ListTag rings = new ListTag(); plan.rings().forEach(r -> rings.add(r.save()));
                tag.m_128365_("PeireneRings", rings); } }
        @Override public void m_142466_(CompoundTag tag) { super.m_142466_(tag);
            generated = tag.m_128471_("PeireneGenerated");
            // A missing origin tag keeps the current value instead of clearing it.
            try { if (tag.m_128441_("PeireneOrigin")) origin = BlockPos.m_122022_(tag.m_128454_("PeireneOrigin"));
                // valueOf throws for any name that is not a Rotation constant, which the catch
                // below handles.
                rotation = Rotation.valueOf(tag.m_128461_("PeireneRotation"));
                ArrayList<TrialRing> rings = new ArrayList<>();
                // Type 10 selects compound entries, each parsed by TrialRing.load.
                for (Tag child : tag.m_128437_("PeireneRings", 10))
                    rings.add(TrialRing.load((CompoundTag) child));
                // A plan is rebuilt only from exactly ten rings; otherwise plan keeps its prior
                // value, null on a fresh entity, and ensure does nothing.
                if (rings.size() == 10) plan = new PeireneRoutes.Plan(rings,
                        tag.m_128451_("PeireneVariant"), tag.m_128451_("PeireneLift")); }
            catch (RuntimeException error) { generated = false; plan = null; } }
        /**
         * Widens the render box around the root to the altar's five-block footprint and four-block
         * height.
         */
        @Override public AABB getRenderBoundingBox() { return new AABB(f_58858_).m_82377_(2.5, 0, 2.5).m_82363_(0, 4, 0); }
    }
    /**
     * Holds no data; it exists to give statue parts a render bounding box far larger than a single
     * block.
     */
    public static final class StatueEntity extends BlockEntity {
        public StatueEntity(BlockPos pos, BlockState state) { super(STATUE_BE.get(), pos, state); }
        @Override public AABB getRenderBoundingBox() { return new AABB(f_58858_).m_82377_(6, 0, 6).m_82363_(0, 17, 0); }
    }

    private PeireneModule() {}
}
