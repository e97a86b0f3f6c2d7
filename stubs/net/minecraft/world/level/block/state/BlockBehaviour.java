// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: the overridable block hooks, block Properties, and BlockStateBase (state values and hook dispatch).
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Map;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final boolean f_60443_;
    protected final Properties f_60439_;

    public BlockBehaviour(Properties properties) {
        this.f_60439_ = properties;
        this.f_60443_ = properties.hasCollision;
    }

    // ---- hooks a block overrides (state passed first, as the game does)
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {}
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        if (state.m_155947_() && !state.m_60713_(newState.m_60734_())) level.m_46747_(pos);
    }
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighbour, BlockPos from, boolean moving) {}
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) { return InteractionResult.PASS; }
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return Shapes.m_83144_(); }
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return f_60443_ ? state.m_60651_(level, pos, ctx) : Shapes.m_83040_(); }
    /** getInteractionShape: empty unless a block says otherwise. */
    public VoxelShape m_6079_(BlockState state, BlockGetter level, BlockPos pos) { return Shapes.m_83040_(); }
    public VoxelShape m_7952_(BlockState state, BlockGetter level, BlockPos pos) { return m_5940_(state, level, pos, CollisionContext.m_82749_()); }
    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }
    public BlockState m_6843_(BlockState state, Rotation rotation) { return state; }
    public BlockState m_6943_(BlockState state, Mirror mirror) { return state; }
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) { return true; }
    public BlockState m_7417_(BlockState state, Direction dir, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) { return state; }
    public void m_5581_(Level level, BlockState state, BlockHitResult hit, Projectile projectile) {}
    public FluidState m_5888_(BlockState state) { return Fluids.f_76191_.m_76145_(); }
    public boolean m_6104_(BlockState state, BlockState neighbour, Direction dir) { return false; }
    /** getLightBlock: how much light the block stops (15 for an opaque full block). */
    public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) { return state.m_60815_() && state.m_280555_() ? 15 : (m_7420_(state, level, pos) ? 0 : 1); }
    /** getShadeBrightness: ambient-occlusion shade (1 for non-full blocks). */
    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) { return state.m_280555_() && state.m_60815_() ? 0.2F : 1.0F; }
    /** useShapeForLightOcclusion */
    public boolean m_7923_(BlockState state) { return false; }
    /** getDestroyProgress: the fraction of the block a player breaks per tick (0 for unbreakable blocks). */
    public float m_5880_(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float hardness = state.m_60800_(level, pos);
        if (hardness < 0.0F) return 0.0F;
        if (hardness == 0.0F) return 1.0F;
        // The game divides the player's mining speed (tool, enchantments, effects) by the
        // hardness, where this stub divides 1. Here the tool only picks the 30 or 100 divisor, so
        // hardness 1.5 with the right tool gives 1 / 1.5 / 30 ≈ 0.022 per tick.
        return 1.0F / hardness / (player.m_36298_(state) ? 30.0F : 100.0F);
    }
    /**
     * Here this is true for every non-air state and false for air. The game requires a shape that
     * is not a full block and an empty fluid state.
     */
    public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) { return !state.m_60795_(); }
    /** getExplosionResistance */
    public float m_7325_() { return f_60439_.explosionResistance; }

    public static class Properties {
        MapColor mapColor = MapColor.f_283808_;
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean isRandomlyTicking;
        boolean requiresTool;
        boolean isAir;
        float destroyTime, explosionResistance;
        SoundType soundType = SoundType.f_56742_;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        /**
         * These predicates give true for every state here. The game's defaults test for a full
         * collision cube, and for suffocation and view blocking also that the state blocks motion.
         */
        StatePredicate isRedstoneConductor = (s, l, p) -> true;
        StatePredicate isSuffocating = (s, l, p) -> true;
        StatePredicate isViewBlocking = (s, l, p) -> true;
        PushReaction pushReaction = PushReaction.NORMAL;

        private Properties() {}
        public static Properties m_284310_() { return new Properties(); }
        public static Properties m_60926_(BlockBehaviour block) {
            Properties o = block.f_60439_, p = new Properties();
            p.mapColor = o.mapColor; p.hasCollision = o.hasCollision; p.canOcclude = o.canOcclude;
            p.isRandomlyTicking = o.isRandomlyTicking; p.requiresTool = o.requiresTool; p.isAir = o.isAir;
            p.destroyTime = o.destroyTime; p.explosionResistance = o.explosionResistance; p.soundType = o.soundType;
            p.lightEmission = o.lightEmission; p.isRedstoneConductor = o.isRedstoneConductor; p.isSuffocating = o.isSuffocating;
            p.isViewBlocking = o.isViewBlocking; p.pushReaction = o.pushReaction;
            return p;
        }
        public Properties m_284180_(MapColor color) { mapColor = color; return this; }
        public Properties m_60913_(float destroy, float resist) { destroyTime = destroy; explosionResistance = Math.max(0, resist); return this; }
        public Properties m_60918_(SoundType sound) { soundType = sound; return this; }
        public Properties m_60955_() { canOcclude = false; return this; }
        public Properties m_60910_() { hasCollision = false; canOcclude = false; return this; }
        public Properties m_60953_(ToIntFunction<BlockState> light) { lightEmission = light; return this; }
        public Properties m_60999_() { requiresTool = true; return this; }
        public Properties m_60977_() { isRandomlyTicking = true; return this; }
        public Properties m_60988_() { return this; }
        public Properties m_222994_() { return this; }
        public Properties m_60996_() { isAir = true; return this; }
        public Properties m_60960_(StatePredicate p) { isSuffocating = p; return this; }
        public Properties m_60971_(StatePredicate p) { isViewBlocking = p; return this; }
        public Properties m_278166_(PushReaction reaction) { pushReaction = reaction; return this; }
    }

    @FunctionalInterface
    public interface StatePredicate { boolean m_61035_(BlockState state, BlockGetter level, BlockPos pos); }

    public abstract static class BlockStateBase {
        private final Block owner;
        private final Map<Property<?>, Comparable<?>> values;
        StateDefinition<?, ?> definition;

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) { this.owner = owner; this.values = values; }
        protected abstract BlockState m_7160_();

        // ---- values
        @SuppressWarnings("unchecked")
        public <T extends Comparable<T>> T m_61143_(Property<T> property) {
            Comparable<?> v = values.get(property);
            if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
            return (T) v;
        }
        public boolean m_61138_(Property<?> property) { return values.containsKey(property); }
        @SuppressWarnings("unchecked")
        public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
            Comparable<?> old = values.get(property);
            if (old == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
            if (old.equals(value)) return m_7160_();
            if (!property.m_6908_().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
            Map<Property<?>, Comparable<?>> m = new java.util.LinkedHashMap<>(values);
            m.put(property, value);
            return (BlockState) definition.table.get(m);
        }
        public Collection<Property<?>> m_61147_() { return values.keySet(); }
        public Map<Property<?>, Comparable<?>> m_61148_() { return values; }

        // ---- block facts
        public Block m_60734_() { return owner; }
        public boolean m_60713_(Block block) { return owner == block; }
        public boolean m_204336_(TagKey<Block> tag) { return owner.isInTag(tag); }
        public boolean m_60795_() { return owner.f_60439_.isAir; }
        public boolean m_155947_() { return owner instanceof EntityBlock; }
        /** blocksMotion */
        public boolean m_280296_() { return owner.f_60443_ && !m_60795_(); }
        public boolean m_60823_() { return owner.f_60439_.isRandomlyTicking; }
        /** canBeReplaced(): air and non-colliding replaceable plants and fluids. */
        public boolean m_247087_() { return m_60795_() || !m_60819_().m_76178_() && !owner.f_60443_; }
        /** isSolid: has a full collision box. */
        public boolean m_280555_() { return owner.f_60443_ && !m_60795_(); }
        public boolean m_60834_() { return owner.f_60439_.requiresTool; }
        public boolean m_60815_() { return owner.f_60439_.canOcclude; }
        public int m_60791_() { return owner.f_60439_.lightEmission.applyAsInt(m_7160_()); }
        public float m_60800_(BlockGetter level, BlockPos pos) { return owner.f_60439_.destroyTime; }
        public FluidState m_60819_() { return owner.m_5888_(m_7160_()); }
        /** getLightBlock: 15 for an occluding full block, else 0. */
        public int m_60739_(BlockGetter level, BlockPos pos) { return owner.m_7753_(m_7160_(), level, pos); }

        public VoxelShape m_60651_(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.m_5940_(m_7160_(), level, pos, ctx); }
        public VoxelShape m_60771_(BlockGetter level, BlockPos pos) { return owner.m_6079_(m_7160_(), level, pos); }
        /** isCollisionShapeFullBlock: the collision shape is exactly the unit cube. */
        public boolean m_60838_(BlockGetter level, BlockPos pos) { return Block.m_49916_(m_60812_(level, pos)); }
        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return owner.m_5939_(m_7160_(), level, pos, CollisionContext.m_82749_()); }
        public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext ctx) { return owner.m_5939_(m_7160_(), level, pos, ctx); }
        /**
         * The face is ignored here, so any colliding non-air block with a non-empty collision
         * shape counts. The game checks the shape of that particular face.
         */
        public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return !m_60795_() && owner.f_60443_ && !m_60812_(level, pos).m_83281_(); }

        // ---- dispatch to the block's hooks
        public BlockState m_60717_(Rotation rotation) { return owner.m_6843_(m_7160_(), rotation); }
        public BlockState m_60715_(Mirror mirror) { return owner.m_6943_(m_7160_(), mirror); }
        public boolean m_60710_(LevelReader level, BlockPos pos) { return owner.m_7898_(m_7160_(), level, pos); }
        public void m_60696_(Level level, BlockPos pos, BlockState old, boolean moving) { owner.m_6807_(m_7160_(), level, pos, old, moving); }
        public void m_60753_(Level level, BlockPos pos, BlockState now, boolean moving) { owner.m_6810_(m_7160_(), level, pos, now, moving); }
        public void m_60690_(Level level, BlockPos pos, Block neighbour, BlockPos from, boolean moving) { owner.m_6861_(m_7160_(), level, pos, neighbour, from, moving); }
        public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) { return owner.m_6227_(m_7160_(), level, hit.m_82425_(), player, hand, hit); }
        public void m_222963_(ServerLevel level, BlockPos pos, RandomSource random) { owner.m_213897_(m_7160_(), level, pos, random); }
        public void m_222972_(ServerLevel level, BlockPos pos, RandomSource random) { owner.m_213898_(m_7160_(), level, pos, random); }
        public BlockState m_60728_(Direction dir, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) { return owner.m_7417_(m_7160_(), dir, neighbour, level, pos, neighbourPos); }
        public void m_60669_(Level level, BlockState state, BlockHitResult hit, Projectile projectile) { owner.m_5581_(level, state, hit, projectile); }
        /**
         * The placement context is ignored here. The game also refuses when the held item is this
         * block's own item, and reads replaceability from the block's properties.
         */
        public boolean m_60629_(BlockPlaceContext ctx) { return m_60795_() || !m_60819_().m_76178_() && owner.f_60439_.isAir; }

        @Override public String toString() {
            StringBuilder b = new StringBuilder("Block{" + owner + "}");
            if (!values.isEmpty()) {
                b.append('[');
                values.forEach((p, v) -> b.append(p.m_61708_()).append('=').append(v).append(','));
                b.setCharAt(b.length() - 1, ']');
            }
            return b.toString();
        }
    }
}
