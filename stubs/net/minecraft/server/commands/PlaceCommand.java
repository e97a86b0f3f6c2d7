// Stand-in for Minecraft's net.minecraft.server.commands.PlaceCommand: /place feature <id> [pos], /place structure <id> [pos] and /place template <id> [pos] [rotation].
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Optional;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;

public class PlaceCommand {
    private static final SimpleCommandExceptionType FEATURE_FAILED = new SimpleCommandExceptionType(Component.m_237115_("commands.place.feature.failed"));
    private static final SimpleCommandExceptionType STRUCTURE_FAILED = new SimpleCommandExceptionType(Component.m_237115_("commands.place.structure.failed"));
    private static final SimpleCommandExceptionType TEMPLATE_FAILED = new SimpleCommandExceptionType(Component.m_237115_("commands.place.template.failed"));
    private static final SimpleCommandExceptionType UNKNOWN = new SimpleCommandExceptionType(Component.m_237115_("commands.place.invalid"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only feature, structure and template exist here, without the game's jigsaw subcommand,
        // and template takes no mirror, integrity or seed arguments.
        dispatcher.register(Commands.m_82127_("place").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("feature").then(Commands.m_82129_("feature", ResourceLocationArgument.m_106984_())
                        .executes(c -> placeFeature(c.getSource(), ResourceLocationArgument.m_107011_(c, "feature"), BlockPos.m_274446_(c.getSource().m_81371_())))
                        .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                .executes(c -> placeFeature(c.getSource(), ResourceLocationArgument.m_107011_(c, "feature"), BlockPosArgument.m_118242_(c, "pos"))))))
                .then(Commands.m_82127_("structure").then(Commands.m_82129_("structure", ResourceLocationArgument.m_106984_())
                        .executes(c -> placeStructure(c.getSource(), ResourceLocationArgument.m_107011_(c, "structure"), BlockPos.m_274446_(c.getSource().m_81371_())))
                        .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                .executes(c -> placeStructure(c.getSource(), ResourceLocationArgument.m_107011_(c, "structure"), BlockPosArgument.m_118242_(c, "pos"))))))
                .then(Commands.m_82127_("template").then(Commands.m_82129_("template", ResourceLocationArgument.m_106984_())
                        .executes(c -> placeTemplate(c.getSource(), ResourceLocationArgument.m_107011_(c, "template"), BlockPos.m_274446_(c.getSource().m_81371_()), Rotation.NONE))
                        .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_())
                                .executes(c -> placeTemplate(c.getSource(), ResourceLocationArgument.m_107011_(c, "template"), BlockPosArgument.m_118242_(c, "pos"), Rotation.NONE))
                                .then(Commands.m_82129_("rotation", StringArgumentType.word())
                                        .executes(c -> placeTemplate(c.getSource(), ResourceLocationArgument.m_107011_(c, "template"), BlockPosArgument.m_118242_(c, "pos"),
                                                rotation(StringArgumentType.getString(c, "rotation")))))))));
    }

    /** The rotation names of the template rotation argument. */
    private static Rotation rotation(String name) throws CommandSyntaxException {
        return switch (name) {
            case "none" -> Rotation.NONE;
            case "clockwise_90" -> Rotation.CLOCKWISE_90;
            case "180" -> Rotation.CLOCKWISE_180;
            case "counterclockwise_90" -> Rotation.COUNTERCLOCKWISE_90;
            default -> throw UNKNOWN.create();
        };
    }

    /** Runs the configured feature at the position in the source's level, with the level's generator and random. */
    public static int placeFeature(CommandSourceStack source, ResourceLocation id, BlockPos pos) throws CommandSyntaxException {
        ServerLevel level = source.m_81372_();
        ConfiguredFeature<?, ?> feature = level.m_9598_().m_175515_(Registries.f_256911_).m_7745_(id);
        if (feature == null) throw UNKNOWN.create();
        // There is no check that the chunks around the position are loaded, which the game makes
        // before placing.
        if (!feature.m_224953_(level, level.m_7726_().m_8481_(), level.m_213780_(), pos)) throw FEATURE_FAILED.create();
        source.m_288197_(() -> Component.m_237110_("commands.place.feature.success", id, pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), true);
        return 1;
    }

    /** Generates the structure's start at the position's chunk and places it chunk by chunk; the start and its
     *  references are kept in the chunks, and the chunks load as generated ones do. */
    public static int placeStructure(CommandSourceStack source, ResourceLocation id, BlockPos pos) throws CommandSyntaxException {
        ServerLevel level = source.m_81372_();
        Structure structure = level.m_9598_().m_175515_(Registries.f_256944_).m_7745_(id);
        if (structure == null) throw UNKNOWN.create();
        ChunkGenerator generator = level.m_7726_().m_8481_();
        StructureStart start = structure.m_226596_(level.m_9598_(), generator, generator.m_62218_(), level.m_7726_().m_214994_(),
                level.m_215082_(), level.m_7328_(), new ChunkPos(pos), 0, level, biome -> true);
        if (!start.m_73603_()) throw STRUCTURE_FAILED.create();
        place(level, structure, start);
        source.m_288197_(() -> Component.m_237110_("commands.place.structure.success", id, pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), true);
        return 1;
    }

    /** Places a generated start as world generation would: the start and its references kept in the chunks, the pieces
     *  placed chunk by chunk, then the chunks loaded as generated ones are (their block entities load). */
    public static void place(ServerLevel level, Structure structure, StructureStart start) {
        ChunkGenerator generator = level.m_7726_().m_8481_();
        BoundingBox box = start.m_73601_();
        ChunkPos min = new ChunkPos(box.m_162395_() >> 4, box.m_162398_() >> 4), max = new ChunkPos(box.m_162399_() >> 4, box.m_162401_() >> 4);
        // Recording the start and its references goes beyond the game's /place structure, which
        // only places the pieces; here the chunks hold the structure as they would a generated
        // one.
        for (int x = min.f_45578_; x <= max.f_45578_; x++) for (int z = min.f_45579_; z <= max.f_45579_; z++)
            level.m_6325_(x, z).addReference(structure, start.m_163625_().m_45588_());
        level.m_6325_(start.m_163625_().f_45578_, start.m_163625_().f_45579_).putStart(structure, start); // after the chunks generated
        for (int x = min.f_45578_; x <= max.f_45578_; x++) for (int z = min.f_45579_; z <= max.f_45579_; z++) {
            ChunkPos chunk = new ChunkPos(x, z);
            start.m_226850_(level, level.m_215010_(), generator, level.m_213780_(),
                    new BoundingBox(chunk.m_45604_(), level.m_141937_(), chunk.m_45605_(), chunk.m_45604_() + 15, level.m_151558_(), chunk.m_45605_() + 15), chunk);
        }
        for (int x = min.f_45578_; x <= max.f_45578_; x++) for (int z = min.f_45579_; z <= max.f_45579_; z++) {
            LevelChunk chunk = level.m_6325_(x, z);
            // Posting a chunk load event and calling each block entity's onLoad also happens only
            // here; the game's command does neither.
            MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, level, true));
            for (BlockPos at : chunk.m_5928_()) level.m_7702_(at).onLoad();
        }
    }

    public static int placeTemplate(CommandSourceStack source, ResourceLocation id, BlockPos pos, Rotation rotation) throws CommandSyntaxException {
        ServerLevel level = source.m_81372_();
        Optional<StructureTemplate> template = level.m_215082_().m_230407_(id);
        if (template.isEmpty()) throw UNKNOWN.create();
        StructurePlaceSettings settings = new StructurePlaceSettings().m_74379_(rotation);
        // There is no loaded-chunk check before placing, unlike the game.
        if (!template.get().m_230328_(level, pos, pos, settings, level.m_213780_(), 2)) throw TEMPLATE_FAILED.create();
        source.m_288197_(() -> Component.m_237110_("commands.place.template.success", id, pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), true);
        return 1;
    }
}
