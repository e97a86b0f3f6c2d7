/*
 * Rewrites each template block as it is placed. Air below sea level becomes water, and
 * waterloggable blocks are flooded or drained by height. Empty chests and the other container
 * block get a loot table and a derived seed, and the chest at MAIN also gets the clue marker and a
 * custom name. The codec stores sea level and seed so the processor can be rebuilt.
 */
package dev.belnerix.argo;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class ArgoProcessor extends StructureProcessor {
    /**
     * Template-local position of the clue chest, compared against each block's unrotated position.
     */
    public static final BlockPos MAIN = new BlockPos(35, 2, 14);
    public static final ResourceLocation CARGO =
            new ResourceLocation("belnerix", "chests/argo_cargo");
    public static final ResourceLocation SUPPLIES =
            new ResourceLocation("belnerix", "chests/argo_supplies");
    public static final Codec<ArgoProcessor> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("sea_level").forGetter(p -> p.sea),
            Codec.LONG.fieldOf("loot_seed").forGetter(p -> p.seed)).apply(i, ArgoProcessor::new));

    private final int sea;
    private final long seed;

    public ArgoProcessor(int sea, long seed) {
        this.sea = sea;
        this.seed = seed;
    }

    @Override
    public StructureTemplate.StructureBlockInfo m_7382_(LevelReader level, BlockPos piecePos, BlockPos pivot,
            StructureTemplate.StructureBlockInfo raw, StructureTemplate.StructureBlockInfo placed,
            StructurePlaceSettings settings) {
        BlockState state = placed.f_74676_();
        // Copied so edits stay off the template's own stored tag.
        CompoundTag tag = placed.f_74677_() == null ? null : placed.f_74677_().m_6426_();
        // Uses the placed world height: with sea 63, a block at y 62 is underwater and one at y 63
        // is not.
        boolean underwater = placed.f_74675_().m_123342_() < sea;
        if (state.m_60795_() && underwater) state = Blocks.f_49990_.m_49966_();
        if (state.m_61138_(BlockStateProperties.f_61362_)) {
            // Written both ways, so a waterlogged block placed at or above sea level comes out
            // dry; one further property, if present, is turned off underwater.
            state = state.m_61124_(BlockStateProperties.f_61362_, underwater);
            if (underwater && state.m_61138_(BlockStateProperties.f_61443_)) {
                state = state.m_61124_(BlockStateProperties.f_61443_, false);
            }
        }
        if (state.m_60713_(Blocks.f_50087_) || state.m_60713_(Blocks.f_50618_)) {
            if (tag == null) tag = new CompoundTag();
            // Containers that already hold items or name a loot table keep what the template gives
            // them.
            if (tag.m_128437_("Items", 10).isEmpty() && !tag.m_128441_("LootTable")) {
                tag.m_128359_("LootTable",
                        (state.m_60713_(Blocks.f_50087_) ? CARGO : SUPPLIES).toString());
                // Derive a per-chest loot seed from the structure seed and positions, then mix its bits.
                long value = seed ^ piecePos.m_121878_() ^ raw.f_74675_().m_121878_();
                value = (value ^ (value >>> 30)) * -4658895280553007687L;
                tag.m_128356_("LootTableSeed", value ^ (value >>> 27));
            }
            if (raw.f_74675_().equals(MAIN) && state.m_60713_(Blocks.f_50087_)) {
                // The lookup returns a detached empty compound when ForgeData is missing, hence
                // the put below.
                CompoundTag data = tag.m_128469_("ForgeData");
                // Records the placed world position, which owned later compares with the chest's
                // own position.
                data.m_128365_(ArgoClues.KEY, ArgoClues.marker(placed.f_74675_()));
                tag.m_128365_("ForgeData", data);
                tag.m_128359_("CustomName", "{\"translate\":\"container.belnerix.argo_chart_chest\"}");
            }
        }
        return new StructureTemplate.StructureBlockInfo(placed.f_74675_(), state, tag);
    }

    @Override
    protected StructureProcessorType<?> m_6953_() {
        return ArgoWorldgen.PROCESSOR;
    }
}
