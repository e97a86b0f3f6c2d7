/*
 * Declares the court's blocks and two block entity types as deferred registrations in the
 * "belnerix" namespace, along with the state properties they share. Each RegistryObject resolves
 * only after register(bus) has attached BLOCKS and ENTITIES to the mod bus, so get() calls such as
 * medeaTable or the entity-type suppliers must run after registration. Interactive blocks do
 * nothing on the client, and on the server they hand the acting player and position to
 * CourtController. The altar block entity persists a generated flag and, when the flag is set,
 * reports itself to CourtController each time it loads on the server.
 */
package dev.belnerix.colchis.court;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the Colchis court blocks and block entities under the "belnerix" namespace and
 * holds the state properties they share.
 */
public final class CourtModule {
    /**
     * Facing shared by the altar, the fleece and every FacingBlock subclass; each of their
     * constructors defaults it to SOUTH.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final BooleanProperty LIT = BlockStateProperties.f_61443_;
    /**
     * Marks a fleece anchor as taken: an unclaimed anchor emits light 13 and a claimed one emits
     * none.
     */
    public static final BooleanProperty CLAIMED = BooleanProperty.m_61465_("claimed");
    /**
     * Trial number on a record block, limited to 1 or 2, passed unchanged to
     * CourtController.record.
     */
    public static final IntegerProperty TRIAL =IntegerProperty.m_61631_("trial" ,1,2);
    /**
     * Role of a weapon relic, from 0 to 3; the block itself only ever sets it to its default of 0.
     */
    public static final IntegerProperty ROLE = IntegerProperty.m_61631_("role" ,0,3);
    /**
     * Both registers hold entries until register(bus) attaches them. The block-entity suppliers
     * call ALTAR.get() and FLEECE.get(), so blocks must be registered before block entity types.
     */
    static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "belnerix");
    static final DeferredRegister<BlockEntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "belnerix");
    public static final RegistryObject<Block> ALTAR = BLOCKS.register("colchis_court_altar", Altar::new);
    public static final RegistryObject<Block> RECORD = BLOCKS.register("colchis_trial_record", Record::new);
    public static final RegistryObject<Block> FLEECE = BLOCKS.register("colchis_fleece_anchor", Fleece::new);
    /**
     * The three Medea altars share one class, so they differ only by registry name.
     */
    public static final RegistryObject<Block> MEDEA_GOLD = BLOCKS.register("medea_gold_altar", MedeaTable::new);
    public static final RegistryObject<Block> MEDEA_DIAMOND = BLOCKS.register("medea_diamond_altar", MedeaTable::new);
    public static final RegistryObject<Block> MEDEA_EMERALD = BLOCKS.register("medea_emerald_altar", MedeaTable::new);

    /** Medea altar for a material index: 0 gold, 1 diamond, anything else emerald. */
    public static Block medeaTable(int material) {
        // Calls get() on the registry objects, so this works only after registration has run. For
        // example, 2 or -1 both give the emerald altar.
        return switch (material) {
            case 0 -> MEDEA_GOLD.get();
            case 1 -> MEDEA_DIAMOND.get();
            default -> MEDEA_EMERALD.get();
        };
    }

    /**
     * Breakable altar with strength 4 and resistance 30, a constant light level of 4, and no
     * occlusion.
     */
    public static final class MedeaTable extends FacingBlock {
        MedeaTable() {
            super(Properties.m_284310_().m_60913_(4f, 30f).m_60918_(SoundType.f_56743_).m_60955_().m_60953_(state -> 4));
        }
        /**
         * The outline rises to 19 pixels, above the block space, while the collision shape below
         * stops at 14. Players therefore stand on a lower surface than the one they target.
         */
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return Block.m_49796_(1, 0, 1, 15, 19, 15);
        }
        public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return Block.m_49796_(1, 0, 1, 15, 14, 15);
        }
    }
    public static final RegistryObject<Block> WEAPON = BLOCKS.register("colchis_weapon_relic", Weapon::new);
    public static final RegistryObject<Block> SOIL = BLOCKS.register("colchis_ritual_soil",
            () -> new Block(BlockBehaviour.Properties.m_284310_().m_60913_(2.0f,8.0f).m_60918_(SoundType.f_56739_)));
    public static final RegistryObject<Block> RUNE = BLOCKS.register("colchis_tooth_rune",
            () -> new Block(BlockBehaviour.Properties.m_284310_().m_60913_(8.0f,100.0f).m_60953_(state -> state.m_61143_(LIT) ? 6 : 0)) {
                { m_49959_(f_49792_.m_61090_().m_61124_(LIT, false)); }
                protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(LIT); }
            });
    public static final RegistryObject<Block> SEAL = BLOCKS.register("colchis_court_seal",
            () -> new Block(BlockBehaviour.Properties.m_284310_().m_60913_(-1f,3_600_000f).m_60953_(state -> 5)) {
                public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
                    // Only on the server, and only when CourtController.gate rejects the player at
                    // this position, the "dual_required" message is sent. A passing check does
                    // nothing further here.
                    if (player instanceof ServerPlayer server && !CourtController.gate(server, pos))
                        CourtController.message(server, "dual_required");
                    // Sided success: the interaction counts as handled on both client and server,
                    // whatever the gate decided.
                    return InteractionResult.m_19078_(level.f_46443_);
                }
            });
    /**
     * Each entity type is valid on exactly one block and is built without a data-fixer type.
     */
    public static final RegistryObject<BlockEntityType<CourtEntity>> ALTAR_ENTITY = ENTITIES.register("colchis_court_altar", () -> BlockEntityType.Builder.m_155273_(CourtEntity::new, ALTAR.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<FleeceEntity>> FLEECE_ENTITY = ENTITIES.register("colchis_fleece_anchor", () -> BlockEntityType.Builder.m_155273_(FleeceEntity::new, FLEECE.get()).m_58966_(null));

    /**
     * Takes the mod event bus for the deferred registers; the command listener is added to the
     * global Forge bus instead.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ENTITIES.register(bus);
        MinecraftForge.EVENT_BUS.addListener(CourtCommands::register);
    }
    private CourtModule() {}

    /**
     * Base for blocks that need only a facing: it defaults facing to SOUTH and turns it with
     * structure rotation and mirroring.
     */
    static class FacingBlock extends Block {
        FacingBlock(Properties properties) {
            super(properties);
            m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.SOUTH));
        }
        /**
         * Subclasses that add properties must call this through super. Otherwise the constructor's
         * FACING setValue fails on a state without that property.
         */
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(FACING); }
        public BlockState m_6843_(BlockState state, Rotation rotation) { return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING))); }
        public BlockState m_6943_(BlockState state, Mirror mirror) {
            // Mirroring becomes the rotation the mirror implies for the current facing and is then
            // applied through rotation. For example, a mirror that swaps north and south gives a
            // SOUTH-facing block a half turn.
            return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
        }
    }

    /**
     * Relic with strength 5 and resistance 30 and no occlusion; it has an outline but no
     * collision, so players walk through it.
     */
    public static final class Weapon extends FacingBlock {
        Weapon() {
            super(Properties.m_284310_().m_60913_(5,30f).m_60955_());
            // Runs after FacingBlock's constructor, so it keeps the SOUTH default and only adds
            // ROLE 0.
            m_49959_(m_49966_().m_61124_(ROLE, 0));
        }
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            super.m_7926_(builder);
            builder.m_61104_(ROLE);
        }
        public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.m_83040_(); }
        /**
         * Full-height outline with a footprint of 10 by 6 pixels.
         */
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Block.m_49796_(3, 0, 5, 13, 16, 11); }
    }

    /**
     * Unbreakable trial record with light 9 while LIT is true; it starts at trial 1, unlit.
     */
    public static final class Record extends FacingBlock {
        Record() {
            super(Properties.m_284310_().m_60913_(-1f,3_600_000f).m_60953_(state -> state.m_61143_(LIT) ? 9 : 0));
            m_49959_(m_49966_().m_61124_(TRIAL, 1).m_61124_(LIT, false));
        }
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            super.m_7926_(builder);
            builder.m_61104_(TRIAL, LIT);
        }

        public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
            // Only server players trigger the record, with the trial number read from this block's
            // state.
            if (player instanceof ServerPlayer server) CourtController.record(server, pos, state.m_61143_(TRIAL));
            return InteractionResult.m_19078_(level.f_46443_);
        }
    }

    /**
     * Unbreakable altar with a constant light level of 12, carrying a CourtEntity.
     */
    public static final class Altar extends BaseEntityBlock {
        Altar() {
            super(Properties.m_284310_().m_60913_(-1f,3_600_000f).m_60953_(state -> 12));
            m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.SOUTH));
        }
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(FACING); }
        public BlockState m_6843_(BlockState state, Rotation rotation) { return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING))); }
        /**
         * Block entity blocks default to an invisible render shape, so MODEL is needed for the
         * altar's block model to draw.
         */
        public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }
        public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new CourtEntity(pos, state); }
        public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
            // Restricted to the main hand so that one click starts the court once, not once per
            // hand.
            if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer server) CourtController.begin(server, pos);
            return InteractionResult.m_19078_(level.f_46443_);
        }
    }

    /**
     * Unbreakable, non-occluding anchor drawn without a block model. Its light drops from 13 to 0
     * once CLAIMED is set.
     */
    public static final class Fleece extends BaseEntityBlock {
        Fleece() {
            super(Properties.m_284310_().m_60913_(-1f, 3_600_000f).m_60955_().m_60953_(state -> state.m_61143_(CLAIMED) ? 0 : 13));
            m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.SOUTH).m_61124_(CLAIMED, false));
        }
        protected void m_7926_(StateDefinition.Builder<Block,BlockState> builder) { builder.m_61104_(FACING, CLAIMED); }
        public BlockState m_6843_(BlockState state, Rotation rotation) {return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));}
        public RenderShape m_7514_(BlockState state) { return RenderShape.INVISIBLE; }
        /**
         * Thin outline of 12 by 4 pixels for targeting, paired with no collision.
         */
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Block.m_49796_(2, 0, 6, 14, 16, 10); }
        public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.m_83040_(); }
        public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new FleeceEntity(pos, state); }
        public InteractionResult m_6227_(BlockState state, Level level, BlockPos position, Player player, InteractionHand hand, BlockHitResult hitResult) {
            // Main hand only, so one click reaches CourtController.fleece once.
            if (hand == InteractionHand.MAIN_HAND && player instanceof ServerPlayer server)
                CourtController.fleece(server, position);
            return InteractionResult.m_19078_(level.f_46443_);
        }
    }

    public static final class CourtEntity extends BlockEntity {
        /**
         * Persisted under "CourtTemplate". In this class it is set only from saved data, so a
         * freshly created altar starts false.
         */
        private boolean generated;

        public CourtEntity(BlockPos pos, BlockState state) { super(ALTAR_ENTITY.get(), pos, state); }
        public void m_142466_(CompoundTag tag) {
            super.m_142466_(tag);
            // A tag without the key reads as false.
            generated = tag.m_128471_("CourtTemplate");
        }
        protected void m_183515_(CompoundTag tag) {
            super.m_183515_(tag);
            tag.m_128379_("CourtTemplate", generated);
        }
        /**
         * Covers the block plus one block sideways and three up and down, a 3 by 7 by 3 volume.
         */
        public AABB getRenderBoundingBox() { return new AABB(m_58899_()).m_82377_(1, 3, 1); }
        public void onLoad() {
            super.onLoad();
            // Runs only on the server and only for generated altars. Position and facing go to
            // CourtController.notice on every load, including each chunk reload.
            if (generated && m_58904_() instanceof ServerLevel level)
                CourtController.notice(level, m_58899_(), m_58900_().m_61143_(FACING));
        }
    }

    public static final class FleeceEntity extends BlockEntity {
        public FleeceEntity(BlockPos pos, BlockState state) { super(FLEECE_ENTITY.get(), pos, state); }
        /**
         * Grows by 3 in every direction, giving a 7 by 7 by 7 cube centred on the anchor.
         */
        public AABB getRenderBoundingBox() { return new AABB(m_58899_()).m_82400_(3);}
    }
}
