// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the vanilla blocks the mod names, registered under their ids.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BeaconBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Many entries are plain blocks here where Minecraft uses a dedicated class, so they lack that
 * behaviour: sand, red sand and gravel do not fall, cactus and magma do not hurt, portals do not
 * teleport and fire does not spread.
 */
public class Blocks {
    public static final Block f_50222_ = reg("stone_bricks", new Block(p()));
    public static final Block f_152470_ = reg("azalea_leaves", new LeavesBlock(p().m_60955_().m_60977_()));
    public static final Block f_152471_ = reg("flowering_azalea_leaves", new LeavesBlock(p().m_60955_().m_60977_()));
    public static final Block f_152490_ = reg("copper_block", new Block(p()));
    public static final Block f_152496_ = reg("calcite", new Block(p()));
    public static final Block f_152497_ = reg("tuff", new Block(p()));
    public static final Block f_152499_ = reg("dripstone_block", new Block(p()));
    public static final Block f_152510_ = reg("cut_copper", new Block(p()));
    /**
     * Both azaleas are saplings here, unlike Minecraft, where they are a bush class of their own.
     */
    public static final Block f_152541_ = reg("azalea", new SaplingBlock(p().m_60910_()));
    public static final Block f_152542_ = reg("flowering_azalea", new SaplingBlock(p().m_60910_()));
    public static final Block f_152543_ = reg("moss_carpet", new Block(p()));
    public static final Block f_152544_ = reg("moss_block", new Block(p()));
    public static final Block f_152549_ = reg("rooted_dirt", new Block(p()));
    public static final Block f_152550_ = reg("deepslate", new RotatedPillarBlock(p()));
    public static final Block f_152551_ = reg("cobbled_deepslate", new Block(p()));
    public static final Block f_152559_ = reg("lightning_rod", new Block(p()));
    public static final Block f_152573_ = reg("pointed_dripstone", new Block(p()));
    public static final Block f_152577_ = reg("glow_lichen", new Block(p().m_60910_()));
    public static final Block f_152578_ = reg("amethyst_block", new Block(p()));
    public static final Block f_152588_ = reg("big_dripleaf", new Block(p()));
    public static final Block f_152589_ = reg("deepslate_bricks", new Block(p()));
    public static final Block f_220831_ = reg("mangrove_propagule", new PropaguleBlock(p().m_60910_()));
    public static final Block f_220832_ = reg("mangrove_roots", new Block(p()));
    public static final Block f_220833_ = reg("muddy_mangrove_roots", new Block(p()));
    public static final Block f_220834_ = reg("mangrove_leaves", new LeavesBlock(p().m_60955_().m_60977_()));
    public static final Block f_220864_ = reg("mud", new Block(p()));
    public static final Block f_49990_ = reg("water", new FluidBlock(p().m_60910_(), true));
    public static final Block f_49991_ = reg("lava", new FluidBlock(p().m_60910_(), false));
    public static final Block f_49992_ = reg("sand", new Block(p()));
    public static final Block f_49993_ = reg("red_sand", new Block(p()));
    public static final Block f_49994_ = reg("gravel", new Block(p()));
    public static final Block f_50000_ = reg("spruce_log", new RotatedPillarBlock(p()));
    public static final Block f_50004_ = reg("dark_oak_log", new RotatedPillarBlock(p()));
    public static final Block f_50005_ = reg("mangrove_log", new RotatedPillarBlock(p()));
    public static final Block f_50009_ = reg("oak_log", new RotatedPillarBlock(p()));
    public static final Block f_50010_ = reg("oak_wood", new RotatedPillarBlock(p()));
    public static final Block f_50016_ = reg("air", new AirBlock(p().m_60910_().m_60996_()));
    public static final Block f_50033_ = reg("dead_bush", new Block(p().m_60910_()));
    public static final Block f_50034_ = reg("grass", new Block(p().m_60910_()));
    public static final Block f_50035_ = reg("fern", new Block(p().m_60910_()));
    public static final Block f_50111_ = reg("dandelion", new Block(p().m_60910_()));
    public static final Block f_50112_ = reg("poppy", new Block(p().m_60910_()));
    public static final Block f_50050_ = reg("oak_leaves", new LeavesBlock(p().m_60955_().m_60977_()));
    public static final Block f_50051_ = reg("spruce_leaves", new LeavesBlock(p().m_60955_().m_60977_()));
    public static final Block f_50062_ = reg("bamboo", new Block(p()));
    public static final Block f_50069_ = reg("stone", new Block(p()));
    public static final Block f_50070_ = reg("pumpkin", new Block(p()));
    public static final Block f_50074_ = reg("gold_block", new Block(p()));
    public static final Block f_50075_ = reg("iron_block", new Block(p()));
    public static final Block f_50078_ = reg("bookshelf", new Block(p()));
    public static final Block f_50079_ = reg("mossy_cobblestone", new Block(p()));
    public static final Block f_50083_ = reg("fire", new Block(p().m_60910_()));
    public static final Block f_50084_ = reg("soul_fire", new Block(p().m_60910_()));
    public static final Block f_50087_ = reg("chest", new ChestBlock(p()));
    public static final Block f_50120_ = reg("oak_fence", new Block(p()));
    public static final Block f_50122_ = reg("granite", new Block(p()));
    public static final Block f_50125_ = reg("snow", new Block(p()));
    public static final Block f_50127_ = reg("snow_block", new Block(p()));
    public static final Block f_50128_ = reg("cactus", new Block(p()));
    public static final Block f_50129_ = reg("clay", new Block(p()));
    public static final Block f_50130_ = reg("sugar_cane", new SugarCaneBlock(p().m_60910_().m_60977_()));
    public static final Block f_50142_ = reg("nether_portal", new Block(p().m_60910_()));
    public static final Block f_50155_ = reg("ladder", new LadderBlock(p()));
    public static final Block f_50183_ = reg("iron_bars", new Block(p()));
    public static final Block f_50184_ = reg("chain", new Block(p()));
    public static final Block f_50191_ = reg("vine", new Block(p().m_60910_()));
    public static final Block f_50203_ = reg("soul_lantern", new LanternBlock(p()));
    public static final Block f_50211_ = reg("glass", new Block(p()));
    public static final Block f_50223_ = reg("mossy_stone_bricks", new Block(p()));
    public static final Block f_50225_ = reg("chiseled_stone_bricks", new Block(p()));
    public static final Block f_50228_ = reg("diorite", new Block(p()));
    public static final Block f_50255_ = reg("brewing_stand", new Block(p()));
    public static final Block f_50257_ = reg("end_portal", new Block(p().m_60910_()));
    public static final Block f_50261_ = reg("redstone_lamp", new RedstoneLampBlock(p()));
    public static final Block f_50262_ = reg("cocoa", new Block(p()));
    public static final Block f_50269_ = reg("emerald_block", new Block(p()));
    public static final Block f_50273_ = reg("beacon", new BeaconBlock(p()));
    public static final Block f_50274_ = reg("cobblestone_wall", new WallBlock(p()));
    public static final Block f_50282_ = reg("chiseled_quartz_block", new Block(p()));
    public static final Block f_50283_ = reg("quartz_pillar", new RotatedPillarBlock(p()));
    public static final Block f_50298_ = reg("blue_concrete", new Block(p()));
    public static final Block f_50330_ = reg("sea_lantern", new Block(p()));
    public static final Block f_50333_ = reg("quartz_block", new Block(p()));
    public static final Block f_50334_ = reg("andesite", new Block(p()));
    public static final Block f_50359_ = reg("tall_grass", new Block(p().m_60910_()));
    public static final Block f_50360_ = reg("large_fern", new Block(p().m_60910_()));
    public static final Block f_50373_ = reg("hay_block", new Block(p()));
    public static final Block f_50375_ = reg("barrier", new Block(p()));
    public static final Block f_50386_ = reg("glowstone", new Block(p()));
    public static final Block f_50387_ = reg("polished_andesite", new Block(p()));
    public static final Block f_50394_ = reg("kelp", new Block(p().m_60910_()));
    public static final Block f_50399_ = reg("diamond_block", new Block(p()));
    public static final Block f_50403_ = reg("netherite_block", new Block(p()));
    public static final Block f_50409_ = reg("red_mushroom_block", new Block(p()));
    public static final Block f_50413_ = reg("prismarine", new Block(p()));
    public static final Block f_50440_ = reg("grass_block", new GrassBlock(p()));
    public static final Block f_50446_ = reg("melon", new Block(p()));
    public static final Block f_50450_ = reg("magma_block", new Block(p()));
    public static final Block f_50470_ = reg("polished_diorite", new Block(p()));
    public static final Block f_50489_ = reg("end_rod", new Block(p()));
    public static final Block f_50493_ = reg("dirt", new Block(p()));
    public static final Block f_50501_ = reg("black_concrete", new Block(p()));
    public static final Block f_50546_ = reg("coarse_dirt", new Block(p()));
    public static final Block f_50599_ = reg("podzol", new Block(p()));
    public static final Block f_50618_ = reg("barrel", new Block(p()));
    public static final Block f_50624_ = reg("lectern", new LecternBlock(p()));
    public static final Block f_50626_ = reg("void_air", new AirBlock(p().m_60910_().m_60996_()));
    public static final Block f_50627_ = reg("cave_air", new AirBlock(p().m_60910_().m_60996_()));
    public static final Block f_50637_ = reg("stone_brick_stairs", new StairBlock(f_50222_.m_49966_(), p()));
    public static final Block f_50650_ = reg("smooth_stone", new Block(p()));
    public static final Block f_50677_ = reg("structure_block", new Block(p()));
    public static final Block f_50681_ = reg("lantern", new LanternBlock(p()));
    /**
     * Both campfires get the same arguments here, while Minecraft gives the soul campfire
     * different fire damage and particle settings.
     */
    public static final Block f_50683_ = reg("campfire", new CampfireBlock(p()));
    public static final Block f_50684_ = reg("soul_campfire", new CampfireBlock(p()));
    public static final Block f_50685_ = reg("sweet_berry_bush", new Block(p().m_60910_()));
    public static final Block f_50735_ = reg("polished_blackstone", new Block(p()));
    public static final Block f_50741_ = reg("crimson_stem", new RotatedPillarBlock(p()));
    public static final Block f_50745_ = reg("crying_obsidian", new Block(p()));
    public static final Block f_50752_ = reg("bedrock", new Block(p()));
    public static final Block f_50134_ = reg("netherrack", new Block(p()));
    public static final Block f_50259_ = reg("end_stone", new Block(p()));
    public static final Block f_50092_ = reg("wheat", new CropBlock(p().m_60910_().m_60977_(), () -> Items.f_42405_, () -> Blocks.f_50092_.m_5456_())); // its seed is its item, the wheat seeds
    public static final Block f_50249_ = reg("carrots", new CropBlock(p().m_60910_().m_60977_(), () -> Items.f_42619_, () -> Items.f_42619_));
    public static final Block f_50250_ = reg("potatoes", new CropBlock(p().m_60910_().m_60977_(), () -> Items.f_42620_, () -> Items.f_42620_));
    static { reg("smooth_sandstone", new Block(p())); } // named by data only (the Castalian spring's recognition rules)
    static { reg("red_bed", new BedBlock(p())); } // named by no code: a bed to sleep in at night, or one the Sanctuary refuses (the code knows beds as BedBlock)
    static { reg("farmland", new FarmBlock(p())); } // named by data only (the cornucopia's farmland tag); the cornucopia knows it as a FarmBlock

    /**
     * Every block gets the same 1.5 hardness and 6.0 blast resistance, unlike Minecraft, where
     * each has its own, so even bedrock and barriers can be broken here.
     */
    private static BlockBehaviour.Properties p() { return BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F); }
    private static Block reg(String id, Block block) {
        return Registry.m_122965_(BuiltInRegistries.f_256975_, new ResourceLocation("minecraft", id), block);
    }

    /** Air: no collision, no outline, no item. */
    private static final class AirBlock extends Block {
        AirBlock(BlockBehaviour.Properties p) { super(p); }
        @Override public RenderShape m_7514_(BlockState state) { return RenderShape.INVISIBLE; }
        @Override public net.minecraft.world.phys.shapes.VoxelShape m_5940_(BlockState state, net.minecraft.world.level.BlockGetter level, BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext ctx) { return net.minecraft.world.phys.shapes.Shapes.m_83040_(); }
    }
    /** Water and lava: the block form of a source fluid. */
    private static final class FluidBlock extends Block {
        private final boolean water;
        FluidBlock(BlockBehaviour.Properties p, boolean water) { super(p); this.water = water; }
        /**
         * With no fluid level property, every water or lava block gives a full source state,
         * unlike Minecraft's liquid blocks, whose fluid state follows their level.
         */
        @Override public FluidState m_5888_(BlockState state) { return (water ? Fluids.f_76193_ : Fluids.f_76195_).m_76145_(); }
        @Override public RenderShape m_7514_(BlockState state) { return RenderShape.INVISIBLE; }
    }
    /** Beacon: a beacon block entity ticking its pyramid count. */
    private static final class BeaconBlock extends BaseEntityBlock {
        BeaconBlock(BlockBehaviour.Properties p) { super(p); }
        @Override public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new BeaconBlockEntity(pos, state); }
        @Override public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }
        @Override public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
            return m_152132_(type, BlockEntityType.BEACON, BeaconBlockEntity::m_155107_);
        }
    }
    /** Mangrove propagule: hangs or stands. */
    private static final class PropaguleBlock extends Block {
        PropaguleBlock(BlockBehaviour.Properties p) { super(p); }
        /**
         * Only one state property here, where Minecraft's propagule has several.
         */
        @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> b) { b.m_61104_(BlockStateProperties.f_61435_); }
    }
}
