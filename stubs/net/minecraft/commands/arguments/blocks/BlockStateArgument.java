// Stand-in for Minecraft's net.minecraft.commands.arguments.blocks.BlockStateArgument: parses a block id with [property=value,...] and {block entity data}.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

public class BlockStateArgument implements ArgumentType<BlockInput> {
    private static final DynamicCommandExceptionType UNKNOWN_BLOCK = new DynamicCommandExceptionType(id -> Component.m_237110_("argument.block.id.invalid", id));
    private static final DynamicCommandExceptionType UNKNOWN_PROPERTY = new DynamicCommandExceptionType(p -> Component.m_237110_("argument.block.property.unknown", p));

    /**
     * The build context is ignored and blocks come from the Forge block registry; Minecraft's
     * argument looks them up through the context.
     */
    public static BlockStateArgument m_234650_(CommandBuildContext context) { return new BlockStateArgument(); }

    public static BlockInput m_116123_(CommandContext<?> ctx, String name) { return ctx.getArgument(name, BlockInput.class); }

    @Override public BlockInput parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && (StringReader.isAllowedInUnquotedString(reader.peek()) || reader.peek() == ':' || reader.peek() == '/')) reader.skip();
        String id = reader.getString().substring(start, reader.getCursor());
        ResourceLocation key = ResourceLocation.m_135820_(id);
        Block block = key == null || !ForgeRegistries.BLOCKS.containsKey(key) ? null : ForgeRegistries.BLOCKS.getValue(key);
        if (block == null) {
            reader.setCursor(start);
            throw UNKNOWN_BLOCK.createWithContext(reader, id);
        }
        BlockState state = block.m_49966_();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                String name = reader.readUnquotedString();
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                String value = reader.readUnquotedString();
                Property<?> property = block.m_49965_().m_61081_(name);
                if (property == null) throw UNKNOWN_PROPERTY.createWithContext(reader, name);
                // A property named twice is silently overwritten here; Minecraft rejects it as a
                // duplicate property.
                state = with(state, property, value);
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') { reader.skip(); reader.skipWhitespace(); }
            }
            reader.expect(']');
        }
        CompoundTag tag = reader.canRead() && reader.peek() == '{' ? new TagParser(reader).m_129373_() : null;
        return new BlockInput(state, tag);
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) throws CommandSyntaxException {
        T parsed = property.m_6215_(value).orElse(null);
        // A bad value reuses the unknown-property error; Minecraft raises a separate invalid-value
        // error.
        if (parsed == null) throw UNKNOWN_PROPERTY.create(property.m_61708_() + "=" + value);
        return state.m_61124_(property, parsed);
    }
}
