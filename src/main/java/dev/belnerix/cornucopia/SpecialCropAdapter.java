/*
 * CropAdapter for a fixed set of blocks matched either by registry id or by Blocks constants:
 * f_50130_ columns, farmersdelight rice with its panicles, astral fruit, enigmatic bush and
 * f_50685_. resolve finds a root and its part positions and then checks the ground. mature and
 * fullyGrown decide readiness, grow forces growth, afterHarvest picks the state to leave behind,
 * and drops may add an extra item. Most methods branch in the same order: f_50130_ first, then
 * rice, then a fallback on the integer "age" property. The class holds no state, and INSTANCE is
 * its only instance.
 */
package dev.belnerix.cornucopia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

public final class SpecialCropAdapter implements CropAdapter {

    public static final SpecialCropAdapter INSTANCE = new SpecialCropAdapter();

    private SpecialCropAdapter() {
    }

    static String id(final BlockState state) {
        return String.valueOf(ForgeRegistries.BLOCKS.getKey(state.m_60734_()));
    }

    static boolean is(final BlockState state, final String id) {
        return id(state).equals(id);
    }

    static boolean rice(final BlockState state) {
        return is(state, "farmersdelight:rice") || is(state, "farmersdelight:rice_panicles");
    }

    static boolean fruit(final BlockState state) {
        return is(state, "enigmaticdelicacy:astral_fruit");
    }

    /**
     * Looks up a property literally named "age" on the block's state definition; returns null when
     * it is missing or not an IntegerProperty.
     */
    static IntegerProperty age(final BlockState state) {

        final Property<?> property = state.m_60734_().m_49965_().m_61081_("age");
        return property instanceof IntegerProperty integer ? integer : null;
    }

    @Override
    public boolean supports(final BlockState state) {

        return state.m_60713_(Blocks.f_50130_) ||
                rice(state) ||
                fruit(state) ||
                is(state, "enigmaticdelicacy:enigmatic_bush") ||
                state.m_60713_(Blocks.f_50685_);
    }

    /**
     * Requires a supported root, the m_46805_ check on the root's m_7495_ and m_7494_ neighbours,
     * and m_60710_ on the root itself.
     */
    @Override
    public boolean validGround(final ServerLevel level, final Target target) {

        final BlockState base = level.m_8055_(target.root());

        return supports(base) &&
                level.m_46805_(target.root().m_7495_()) &&
                level.m_46805_(target.root().m_7494_()) &&
                base.m_60710_(level, target.root());
    }

    /**
     * Returns null when the supplied position fails m_46805_, holds an unsupported block, or ends
     * on ground that fails validGround.
     */
    @Override
    public Target resolve(final ServerLevel level, final BlockPos supplied) {

        if (!level.m_46805_(supplied)) {
            return null;
        }

        final BlockState start = level.m_8055_(supplied);

        if (!supports(start)) {
            return null;
        }

        BlockPos root = supplied.m_7949_();
        final ArrayList<BlockPos> parts = new ArrayList<>();

        // For f_50130_, walks the root down the run through m_7495_, giving up after 32 steps. It
        // then collects up to 32 positions upward with m_6630_; a run reaching 32 is rejected, so
        // parts holds 1 to 31 entries.
        if (start.m_60713_(Blocks.f_50130_)) {

            int depth = 0;

            while (
                    level.m_46805_(root.m_7495_()) &&
                            level.m_8055_(root.m_7495_()).m_60713_(Blocks.f_50130_)
                    ) {
                root = root.m_7495_();

                if (++depth >= 32) {
                    return null;
                }
            }

            for (int index = 0; index < 32; index++) {

                final BlockPos position = root.m_6630_(index);

                if (!level.m_46805_(position)) {
                    return null;
                }

                if (!level.m_8055_(position).m_60713_(Blocks.f_50130_)) {
                    break;
                }

                parts.add(position);
            }

            if (parts.size() == 32) {
                return null;
            }

        } else if (rice(start)) {

            // A panicles start moves the root one m_7495_ step so that the root must be rice;
            // parts is then the root, plus the panicles above it when present.
            if (is(start, "farmersdelight:rice_panicles")) {
                root = root.m_7495_();
            }

            if (
                    !level.m_46805_(root) ||
                            !is(level.m_8055_(root), "farmersdelight:rice")
                    ) {
                return null;
            }

            parts.add(root);

            if (
                    level.m_46805_(root.m_7494_()) &&
                            is(level.m_8055_(root.m_7494_()), "farmersdelight:rice_panicles")
                    ) {
                parts.add(root.m_7494_());
            }

        } else {
            // Any other supported block is a single part at the supplied position.
            parts.add(root);
        }

        final Target target = new Target(this, root, parts);

        return validGround(level, target) ? target : null;
    }

    /**
     * An f_50130_ piece counts as mature only when the block at its m_7495_ neighbour is also
     * f_50130_, so the root never does. Rice base is never mature. Other blocks are mature at
     * their highest allowed age, for example 7 for ages 0..7.
     */
    @Override
    public boolean mature(final ServerLevel level, final BlockPos position, final BlockState state) {

        if (state.m_60713_(Blocks.f_50130_)) {

            return level.m_8055_(position.m_7495_()).m_60713_(Blocks.f_50130_);
        }

        if (!supports(state) || is(state, "farmersdelight:rice")) {
            return false;
        }

        final IntegerProperty property = age(state);

        return property != null &&
                state.m_61143_(property) == Collections.max(property.m_6908_());
    }

    /**
     * f_50130_ needs at least three parts; rice needs both parts with the upper one mature; other
     * blocks defer to mature on the root.
     */
    @Override
    public boolean fullyGrown(final ServerLevel level, final Target target) {

        final BlockState state = level.m_8055_(target.root());

        if (state.m_60713_(Blocks.f_50130_)) {

            return target.parts().size() >= 3;
        }

        if (rice(state)) {

            return target.parts().size() == 2 &&
                    mature(level, target.root().m_7494_(), level.m_8055_(target.root().m_7494_()));
        }

        return mature(level, target.root(), state);
    }

    /**
     * For f_50130_, always returns three positions (root, m_7494_ and m_6630_(2)) whatever the
     * current height.
     */
    @Override
    public List<BlockPos> growthPositions(final ServerLevel level, final Target target) {

        final BlockState state = level.m_8055_(target.root());

        if (state.m_60713_(Blocks.f_50130_)) {

            return List.of(
                    target.root(),
                    target.root().m_7494_(),
                    target.root().m_6630_(2)
            );
        }

        if (rice(state)) {

            return List.of(target.root(), target.root().m_7494_());
        }

        return target.parts();
    }

    @Override
    public boolean grow(final ServerLevel level, final Target target) {

        final BlockState state = level.m_8055_(target.root());

        if (state.m_60713_(Blocks.f_50130_)) {

            // Places at offsets 1 and 2 with f_57164_ set to 0 and flag 2. A blocker at offset 2
            // returns false after offset 1 is already written.
            for (int step = 1; step < 3; step++) {

                final BlockPos position = target.root().m_6630_(step);
                final BlockState previous = level.m_8055_(position);

                if (
                        !previous.m_60795_() &&
                                !previous.m_60713_(Blocks.f_50130_)
                        ) {
                    return false;
                }

                if (!state.m_60710_(level, position)) {
                    return false;
                }

                level.m_7731_(position, state.m_61124_(SugarCaneBlock.f_57164_, 0), 2);
            }

            return true;
        }

        if (rice(state)) {

            if (
                    !level.m_8055_(target.root().m_7494_()).m_60795_() &&
                            !is(level.m_8055_(target.root().m_7494_()), "farmersdelight:rice_panicles")
                    ) {
                return false;
            }

            // Applies m_214148_ to the root up to 64 times and re-resolves before each call. It
            // stops with true once fully grown, or with false if the root stops being a
            // BonemealableBlock or the attempts run out.
            for (int attempt = 0; attempt < 64; attempt++) {

                final Target current = resolve(level, target.root());

                if (current != null && fullyGrown(level, current)) {
                    return true;
                }

                final BlockState current_state = level.m_8055_(target.root());

                if (!(current_state.m_60734_() instanceof BonemealableBlock bonemealable)) {
                    return false;
                }

                bonemealable.m_214148_(
                        level,
                        level.f_46441_,
                        target.root(),
                        current_state
                );
            }

            return false;
        }

        // Otherwise jumps straight to the maximum age; the result is m_7731_'s return value, or
        // false without an age property.
        final IntegerProperty property = age(state);

        return property != null &&
                level.m_7731_(
                        target.root(),
                        state.m_61124_(
                                property,
                                Collections.max(property.m_6908_())
                        ),
                        2
                );
    }

    @Override
    public BlockState afterHarvest(
            final ServerLevel level,
            final BlockPos position,
            final BlockState previous
    ) {

        // f_50130_ and astral fruit are replaced by the default state of f_50016_ instead of being
        // reset.
        if (previous.m_60713_(Blocks.f_50130_) || fruit(previous)) {

            return Blocks.f_50016_.m_49966_();
        }

        final IntegerProperty property = age(previous);

        if (property == null) {

            return previous;
        }

        // Reset ages: 4 for enigmatic bush, 1 for f_50685_, 0 for the rest.
        final int age = is(previous, "enigmaticdelicacy:enigmatic_bush")
                ? 4
                : previous.m_60713_(Blocks.f_50685_) ? 1 : 0;

        return previous.m_61124_(property, age);
    }

    @Override
    public List<ItemStack> drops(
            final ServerLevel level,
            final BlockPos position,
            final BlockState state,
            final ServerPlayer player,
            final ItemStack tool
    ) {

        // Starts from a mutable copy of the default drops so that the extra item can be appended.
        final ArrayList<ItemStack> drops = new ArrayList<>(
                CropAdapter.super.drops(level, position, state, player, tool)
        );

        // The extra fruit needs a mature bush, infinisoil_farmland at the m_7495_ neighbour, and
        // m_188503_(200) returning 0.
        if (
                is(state, "enigmaticdelicacy:enigmatic_bush") &&
                        mature(level, position, state) &&
                        is(level.m_8055_(position.m_7495_()), "enigmaticdelicacy:infinisoil_farmland") &&
                        level.f_46441_.m_188503_(200) == 0
                ) {

            final Item item = ForgeRegistries.ITEMS.getValue(
                    new ResourceLocation("enigmaticdelicacy:enigmatic_fruit")
            );

            // Skipped quietly when the item id is not registered.
            if (item != null) {

                final ItemStack egg = new ItemStack(item);
                // AssignedColor is (r + 1) × 0.1 with r from m_188503_(7); for example, r = 3
                // gives 0.4.
                egg.m_41784_().m_128350_(
                        "AssignedColor",
                        (level.f_46441_.m_188503_(7) + 1) * 0.1F
                );
                drops.add(egg);
            }
        }

        return drops;
    }
}
