// Stand-in for Minecraft's net.minecraft.server.commands.FillBiomeCommand: /fillbiome <from> <to> <biome>.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;

public class FillBiomeCommand {
    private static final DynamicCommandExceptionType NOT_FOUND = new DynamicCommandExceptionType(id -> Component.m_237110_("argument.resource.not_found", id, "minecraft:worldgen/biome"));
    private static final SimpleCommandExceptionType TOO_BIG = new SimpleCommandExceptionType(Component.m_237115_("commands.fillbiome.toobig"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("fillbiome").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("from", BlockPosArgument.m_118239_()).then(Commands.m_82129_("to", BlockPosArgument.m_118239_())
                        .then(Commands.m_82129_("biome", ResourceLocationArgument.m_106984_())
                                .executes(c -> fill(c.getSource(), BlockPosArgument.m_118242_(c, "from"), BlockPosArgument.m_118242_(c, "to"),
                                        ResourceLocationArgument.m_107011_(c, "biome")))))));
    }

    /** Sets the biome of every 4x4x4 cell the box touches. */
    private static int fill(CommandSourceStack source, BlockPos a, BlockPos b, ResourceLocation id) throws CommandSyntaxException {
        var biomes = BuiltInRegistries.registry(Registries.f_256952_);
        if (!biomes.m_7804_(id)) throw NOT_FOUND.create(id);
        Holder<Biome> biome = biomes.m_203636_(ResourceKey.m_135785_(Registries.f_256952_, id)).orElseThrow();
        BlockPos from = new BlockPos(Math.min(a.m_123341_(), b.m_123341_()), Math.min(a.m_123342_(), b.m_123342_()), Math.min(a.m_123343_(), b.m_123343_()));
        BlockPos to = new BlockPos(Math.max(a.m_123341_(), b.m_123341_()), Math.max(a.m_123342_(), b.m_123342_()), Math.max(a.m_123343_(), b.m_123343_()));
        long volume = (long) (to.m_123341_() - from.m_123341_() + 1) * (to.m_123342_() - from.m_123342_() + 1) * (to.m_123343_() - from.m_123343_() + 1);
        if (volume > 32768) throw TOO_BIG.create();
        ServerLevel level = source.m_81372_();
        int count = 0;
        for (int qx = from.m_123341_() >> 2; qx <= to.m_123341_() >> 2; qx++)
            for (int qz = from.m_123343_() >> 2; qz <= to.m_123343_() >> 2; qz++) {
                // Chunks are fetched, and so loaded, with no loaded check, and cells outside the
                // build height are skipped silently; the game rejects positions that are not
                // loaded.
                LevelChunk chunk = level.m_6325_(qx >> 2, qz >> 2);
                for (int qy = from.m_123342_() >> 2; qy <= to.m_123342_() >> 2; qy++) {
                    if (qy << 2 < level.m_141937_() || qy << 2 >= level.m_151558_()) continue;
                    chunk.m_7103_()[chunk.m_151564_(qy << 2)].setBiome(qx & 3, qy & 3, qz & 3, biome);
                    count++;
                }
                // This only marks the chunk unsaved; the game also resends the changed chunks'
                // biomes to clients, which is not done here.
                chunk.m_8092_(true);
            }
        int cells = count;
        source.m_288197_(() -> Component.m_237110_("commands.fillbiome.success.count", cells, from.m_123341_(), from.m_123342_(), from.m_123343_(),
                to.m_123341_(), to.m_123342_(), to.m_123343_()), true);
        return cells;
    }
}
