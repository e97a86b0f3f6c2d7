/*
 * Builds the Castalian spring structure from a blueprint item used on the top face of a block. On
 * the server the clicked block and the player's facing become a Placement of an anchor and a
 * quarter-turn count. preflight then checks height, world border, loading, permission, existing
 * blocks, fluid and entities across the structure's box and returns a refusal key or an empty
 * string. place builds the template only after an empty result and then registers the anchor with
 * CastalianSpringStructureManager. All geometry comes from the shared CastalianSpringDefinition.
 */
package dev.belnerix.castalia;

import dev.belnerix.narrative.ArtifactKnowledgeRegistry;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

public final class CastalianSpringBlueprintItem extends Item {
    /**
     * Blocks with this tag may stay inside the box below ground level; preflight treats other
     * blocks that are neither of the two allowed kinds as occupying it.
     */
    public static final TagKey<Block> FOUNDATION = TagKey.m_203882_(Registries.f_256747_,
        new ResourceLocation("belnerix", "castalian_spring_foundation"));

    public CastalianSpringBlueprintItem() {
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    public record Placement(BlockPos anchor, int rotation) {}

    public static Placement placement(BlockPos ground, Direction playerFacing) {
        // SOUTH maps to 0, WEST to 1, NORTH to 2, and EAST or any other direction to 3.
        int q = switch (playerFacing) { case SOUTH -> 0; case WEST -> 1; case NORTH -> 2; default -> 3; };
        CastalianSpringDefinition d = CastalianSpringDefinition.get();
        BlockPos entrance = new BlockPos(3, d.groundY, 0);
        // The origin is chosen so that origin plus the rotated entrance offset (3, groundY, 0)
        // lands on the block above the clicked one; the anchor is then origin plus the rotated
        // definition anchor.
        BlockPos origin = ground.m_7494_().m_121996_(d.rotate(entrance, q));
        return new Placement(origin.m_121955_(d.rotate(d.anchor, q)), q);
    }

    /**
     * Checks run in a fixed order and the first failure names the refusal; an empty string means
     * every check passed, and place appends the key to a message translation key.
     */
    public static String preflight(ServerLevel level, ServerPlayer player, Placement placement) {
        CastalianSpringDefinition d = CastalianSpringDefinition.get();
        BlockPos min = d.origin(placement.anchor, placement.rotation);
        BlockPos size = d.extent(placement.rotation);
        // min plus size ends one past the far corner, so one is taken off each axis to make max
        // the last block inside.
        BlockPos max = min.m_121955_(size).m_7918_(-1, -1, -1);
        if (level.m_151570_(min) || level.m_151570_(max)) return "height";
        if (!level.m_6857_().m_61937_(min) || !level.m_6857_().m_61937_(max)) return "border";
        // This runs before the loop that reads every position in the box.
        if (!CastalianSpringDetector.loaded(level, placement.anchor, placement.rotation)) return "unloaded";
        for (BlockPos pos : BlockPos.m_121940_(min, max)) {
            // A single position the player may not edit refuses the whole placement.
            if (!level.m_7966_(player, pos) || !player.m_36204_(pos, Direction.UP, player.m_21205_())) return "protected";
            BlockState state = level.m_8055_(pos);
            if (state.m_155947_() || level.m_7702_(pos) != null) return "occupied";
            // Foundation blocks below ground level may stay; everything else must be free.
            if (!(state.m_60795_() || state.m_247087_()
                || (pos.m_123342_() < min.m_123342_() + d.groundY && state.m_204336_(FOUNDATION)))) {
                // Reached for a disallowed block, or for a tagged one at or above min y plus
                // groundY, for example at y 62 when min y is 60 and groundY is 2.
                return "occupied";
            }
            // Runs even for blocks that passed the check above, so one holding fluid is still
            // refused.
            if (!state.m_60819_().m_76178_()) return "water";
        }
        // The upper corner is widened by one so the box covers the whole last block, since max is
        // inclusive.
        AABB box = new AABB(min, max.m_7918_(1, 1, 1));
        // Item entities and entities for which m_5833_ is true do not block placement, and the
        // player passed in is left out of the search.
        if (!level.m_6249_(player, box, e -> !(e instanceof ItemEntity) && !e.m_5833_()).isEmpty()) return "entity";
        return "";
    }

    public static boolean place(ServerLevel level, ServerPlayer player, Placement placement) {
        // preflight runs again here, so its checks see the world as it is at the moment of
        // placing.
        String refusal = preflight(level, player, placement);
        if (!refusal.isEmpty()) {
            player.m_5661_(Component.m_237115_("message.belnerix.castalia.place." + refusal), true);
            return false;
        }
        CastalianSpringDefinition d = CastalianSpringDefinition.get();
        BlockPos origin = d.origin(placement.anchor, placement.rotation);
        Rotation rotation = CastalianSpringDefinition.rotation(placement.rotation);
        StructureTemplate template = d.template(level);
        BlockPos placementOrigin = origin.m_121955_(d.rotate(BlockPos.f_121853_, placement.rotation));
        StructurePlaceSettings settings = new StructurePlaceSettings()
            .m_74379_(rotation).m_74392_(true).m_163782_(false);
        // On a false result nothing is registered with the manager and no success message is sent.
        if (!template.m_230328_(level, placementOrigin, placementOrigin, settings, level.f_46441_, 2)) return false;
        CastalianSpringStructureManager manager = CastalianSpringStructureManager.get(level);
        // The anchor is validated, then scheduled to settle after the definition's settleTicks.
        manager.validate(placement.anchor, true);
        manager.schedule(placement.anchor, d.settleTicks);
        player.m_5661_(Component.m_237115_("message.belnerix.castalia.placed"), true);
        return true;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Any face other than the top one fails at once.
        if (context.m_43719_() != Direction.UP) return InteractionResult.FAIL;
        // The client reports success without building; the server side does the work.
        if (context.m_43725_().f_46443_) return InteractionResult.SUCCESS;
        if (!(context.m_43723_() instanceof ServerPlayer player) || !player.m_6084_() || player.m_5833_()) {
            return InteractionResult.FAIL;
        }
        // CONSUME on success and FAIL on any refusal, so the caller sees whether the structure was
        // built.
        return place(player.m_284548_(), player, placement(context.m_8083_(), player.m_6350_()))
            ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> lines, TooltipFlag flag) {
        // Stacks with an ArtifactKnowledgeRegistry form get none of these lines.
        if (ArtifactKnowledgeRegistry.form(stack) != null) return;
        lines.add(tip("subtitle", 0xB8DCEC).m_130940_(ChatFormatting.ITALIC));
        lines.add(Component.m_237119_());
        lines.add(tip("heading", 0xD8C496));
        lines.add(tip("blueprint", 0xDFE9EA));
        lines.add(tip("space", 0xA7B8BE));
        lines.add(tip("excavate", 0xA7B8BE));
        lines.add(tip("query", 0xB8DCEC));
        lines.add(tip("amethyst", 0xB88CFF));
        lines.add(tip("reusable", 0x91A3AA));
        lines.add(Component.m_237119_());
        lines.add(tip("quote", 0xC9BA96).m_130940_(ChatFormatting.ITALIC));
    }

    /**
     * Each line is a translation key under tooltip.belnerix.castalia in the given RGB color, for
     * example 0xB88CFF for amethyst.
     */
    private static MutableComponent tip(String key, int color) {
        return Component.m_237115_("tooltip.belnerix.castalia." + key)
            .m_130938_(style -> style.m_178520_(color));
    }
}
