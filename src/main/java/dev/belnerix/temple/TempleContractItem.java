/*
 * Places a TempleKind's structure when the item is used on the top face of a block, turned to
 * match the player's horizontal facing. On the server, player and face checks run first.
 * TempleGeometry then gives the placement box, and preflight validates every block and entity in
 * it. TempleTemplateOps prepares a rotated copy of the template, the box is snapshotted, and the
 * template is placed. Any failure sends the player a red message whose key ends in a short reason
 * string, and the held stack is not shrunk by this code.
 */
package dev.belnerix.temple;

import com.mojang.logging.LogUtils;

import dev.belnerix.narrative.ArtifactKnowledgeRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;

public final class TempleContractItem extends Item {
    private static final Logger LOGGER = LogUtils.getLogger();
    public final TempleKind kind;

    public TempleContractItem(TempleKind kind) {
        super(new Properties().m_41487_(1).m_41497_(Rarity.RARE));
        this.kind = kind;
    }

    @Override public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        // When level.f_46443_ is true the method answers SUCCESS with no checks. Everything below
        // runs only otherwise, where the user must be a ServerPlayer that passes m_6084_ and fails
        // m_5833_.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        if (!(context.m_43723_() instanceof ServerPlayer player) || !player.m_6084_() || player.m_5833_()) {
            return InteractionResult.FAIL;
        }
        if (context.m_43719_() != Direction.UP) return fail(player, "face");
        // Returns FAIL with no message while m_41519_ holds for this item; a successful placement
        // sets 40 for it at the end.
        if (player.m_36335_().m_41519_(this)) return InteractionResult.FAIL;
        ServerLevel server = player.m_284548_();
        BlockPos clicked = context.m_8083_();
        if (!server.m_8055_(clicked).m_60783_(server, clicked, Direction.UP)) {
            return fail(player, "ground");
        }

        // Maps facing to clockwise quarter turns: EAST 1, SOUTH 2, WEST 3, and NORTH or any other
        // value 0.
        int quarterTurns = switch (player.m_6350_()) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
        // The int drives TempleGeometry and the statue part rewrite, while this Rotation drives
        // the template, so both switches must stay in step. Three clockwise turns equal
        // COUNTERCLOCKWISE_90.
        Rotation rotation = switch (quarterTurns) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
        TempleGeometry.Placement placement = TempleGeometry.placement(kind, point(clicked), quarterTurns);
        // An empty string means every check passed; otherwise it is the reason suffix for the
        // message key.
        String failure = preflight(server, player, context.m_43722_(), clicked.m_123342_(), placement);
        if (!failure.isEmpty()) return fail(player, failure);

        StructureTemplate template;
        // prepare throws IllegalArgumentException for a template that fails its checks, and a
        // malformed statue part makes parseInt throw NumberFormatException. Both are
        // RuntimeExceptions, so they end here as the "template" reason before the world is
        // touched.
        try {
            Optional<StructureTemplate> loaded = server.m_215082_()
                    .m_230407_(new ResourceLocation(kind.structure));
            if (loaded.isEmpty()) return fail(player, "missing");
            template = TempleTemplateOps.prepare(
                    server.m_215082_(), loaded.get(), kind, rotation, quarterTurns);
        } catch (RuntimeException ex) {
            LOGGER.error("Could not prepare temple {}", kind.structure, ex);
            return fail(player, "template");
        }
        BlockPos origin = pos(placement.origin());
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .m_74379_(rotation).m_74392_(true)
                .m_163782_(false).m_74402_(false);
        // Taken before any block changes, over the same min-to-max box preflight checked, so a
        // partial placement can be rolled back.
        List<OldBlock> before = snapshot(server, placement);
        try {
            if (!template.m_230328_(server, origin, origin, settings, server.f_46441_, 2)) {
                restore(server, before);
                return fail(player, "failed");
            }
        } catch (RuntimeException ex) {
            LOGGER.error("Temple placement failed: {} at {}", kind.structure, origin, ex);
            try {
                restore(server, before);
            } catch (RuntimeException rollback) {
                LOGGER.error("Temple site restoration also failed at {}", origin, rollback);
                return fail(player, "restore_failed");
            }
            return fail(player, "failed");
        }
        player.m_36335_().m_41524_(this, 40);
        player.m_5661_(Component.m_237110_(
                "message.belnerix.temple.placed", Component.m_237115_(kind.translationKey())), true);
        return InteractionResult.CONSUME;
    }

    /**
     * Checks run in a fixed order and the first failure wins: height, border, unloaded chunks,
     * then per block protected, occupied or water, and last any live entity.
     */
    public static String preflight(ServerLevel level, ServerPlayer player, ItemStack held, int groundY,
                                   TempleGeometry.Placement placement) {
        BlockPos min = pos(placement.min());
        BlockPos max = pos(placement.max());
        if (level.m_151570_(min) || level.m_151570_(max)) return "height";
        if (!level.m_6857_().m_61937_(min) || !level.m_6857_().m_61937_(max)) {
            return "border";
        }
        // Chunk coordinates come from an arithmetic shift by 4, which floors negatives: x from -3
        // to 20 gives chunks -1 to 1.
        for (int cx = min.m_123341_() >> 4; cx <= max.m_123341_() >> 4; cx++) {
            for (int cz = min.m_123343_() >> 4; cz <= max.m_123343_() >> 4; cz++) {
                if (!level.m_7232_(cx, cz)) return "unloaded";
            }
        }
        // The first failing block decides the reason, and a permission failure on a block is
        // reported before any check of its state.
        for (BlockPos target : BlockPos.m_121940_(min, max)) {
            if (!level.m_7966_(player, target) || !player.m_36204_(target, Direction.UP, held)) {
                return "protected";
            }
            BlockState old = level.m_8055_(target);
            if (old.m_155947_() || level.m_7702_(target) != null) return "occupied";
            if (!old.m_60819_().m_76178_()) return "water";
            if (old.m_60800_(level, target) < 0.0F) return "occupied";
            // Solid blocks are only accepted as natural ground at or below the clicked level.
            if (!old.m_60795_() && !old.m_247087_()
                    && (target.m_123342_() > groundY || !naturalFoundation(old))) return "occupied";
        }
        // The upper corner is pushed out by one so the last block row lies inside the box: min
        // (0,64,0) and max (24,79,30) span up to (25,80,31).
        AABB volume = new AABB(min, max.m_7918_(1, 1, 1));
        // Only entities that pass m_6084_ and fail m_5833_ block placement, and ItemEntity
        // instances never do.
        boolean live = !level.m_6249_((Entity) null, volume, entity -> entity.m_6084_()
                && !entity.m_5833_() && !(entity instanceof ItemEntity)).isEmpty();
        return live ? "entity" : "";
    }

    /**
     * Fixed set of block types accepted as ground at or below the clicked height. Any other block
     * in the box that fails both m_60795_ and m_247087_ makes preflight report "occupied".
     */
    private static boolean naturalFoundation(BlockState state) {
        return state.m_60713_(Blocks.f_50493_) || state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_50546_)
                || state.m_60713_(Blocks.f_152549_) || state.m_60713_(Blocks.f_50599_)
                || state.m_60713_(Blocks.f_152544_) || state.m_60713_(Blocks.f_50069_)
                || state.m_60713_(Blocks.f_152550_) || state.m_60713_(Blocks.f_50122_)
                || state.m_60713_(Blocks.f_50228_) || state.m_60713_(Blocks.f_50334_)
                || state.m_60713_(Blocks.f_152496_) || state.m_60713_(Blocks.f_152497_)
                || state.m_60713_(Blocks.f_50062_) || state.m_60713_(Blocks.f_50394_)
                || state.m_60713_(Blocks.f_49994_) || state.m_60713_(Blocks.f_49992_)
                || state.m_60713_(Blocks.f_49993_);
    }

    private record OldBlock(BlockPos at, BlockState state) {}
    /**
     * Records one entry per position in the placement box, storing the position returned by
     * m_7949_ together with its current state.
     */
    private static List<OldBlock> snapshot(ServerLevel level, TempleGeometry.Placement placement) {
        List<OldBlock> result = new ArrayList<>();
        for (BlockPos at : BlockPos.m_121940_(pos(placement.min()), pos(placement.max()))) {
            result.add(new OldBlock(at.m_7949_(), level.m_8055_(at)));
        }
        return result;
    }

    /**
     * Both passes skip positions already equal to their recorded state, so unchanged blocks are
     * not rewritten.
     */
    private static void restore(ServerLevel level, List<OldBlock> before) {
        // Clear every changed position first, then put the old states back.
        for (OldBlock old : before) {
            if (!level.m_8055_(old.at).equals(old.state)) {
                level.m_7731_(old.at, Blocks.f_50016_.m_49966_(), 2);
            }
        }
        for (OldBlock old : before) {
            if (!level.m_8055_(old.at).equals(old.state)) {
                level.m_7731_(old.at, old.state, 2);
            }
        }
    }

    private static InteractionResult fail(ServerPlayer player, String reason) {
        // The reason is appended to "message.belnerix.temple.", so each reason string needs its
        // own translation key.
        player.m_5661_(Component.m_237115_(
                "message.belnerix.temple." + reason).m_130940_(ChatFormatting.RED), true);
        return InteractionResult.FAIL;
    }
    private static TempleGeometry.Point point(BlockPos pos) {
        return new TempleGeometry.Point(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }
    private static BlockPos pos(TempleGeometry.Point point) {
        return new BlockPos(point.x(), point.y(), point.z());
    }

    /**
     * Adds nothing when ArtifactKnowledgeRegistry.form returns non-null for the stack; otherwise
     * it adds six lines, with the size shown as width, length, height.
     */
    @Override public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        if (ArtifactKnowledgeRegistry.form(stack) != null) return;
        lines.add(Component.m_237115_(kind.translationKey() + ".subtitle")
                .m_130938_(style -> style.m_178520_(kind.color)));
        lines.add(Component.m_237110_("tooltip.belnerix.temple.space",
                kind.width, kind.length, kind.height).m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("tooltip.belnerix.temple.use")
                .m_130940_(ChatFormatting.GOLD));
        lines.add(Component.m_237115_("tooltip.belnerix.temple.direction")
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("tooltip.belnerix.temple.clear")
                .m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("tooltip.belnerix.temple.reusable")
                .m_130940_(ChatFormatting.GREEN));
    }
}
