// Stand-in for Minecraft's net.minecraft.commands.arguments.item.ItemArgument: parses a registered item id, with an optional {tag}.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemArgument implements ArgumentType<ItemInput> {
    private static final SimpleCommandExceptionType UNKNOWN = new SimpleCommandExceptionType(Component.m_237115_("argument.item.id.invalid"));

    /**
     * The build context is ignored and items come from the built-in registry; Minecraft's argument
     * looks them up through the context.
     */
    public static ItemArgument m_235279_(CommandBuildContext context) { return new ItemArgument(); }

    public static <S> ItemInput m_120963_(CommandContext<S> ctx, String name) { return ctx.getArgument(name, ItemInput.class); }

    @Override public ItemInput parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ' && reader.peek() != '{') reader.skip();
        ResourceLocation id = ResourceLocation.m_135820_(reader.getString().substring(start, reader.getCursor()));
        Item item = id == null ? null : BuiltInRegistries.f_257033_.m_7745_(id);
        if (item == null || (item == net.minecraft.world.item.Items.f_41852_ && !id.m_135815_().equals("air"))) {
            reader.setCursor(start);
            throw UNKNOWN.createWithContext(reader);
        }
        return new ItemInput(item, reader.canRead() && reader.peek() == '{' ? new net.minecraft.nbt.TagParser(reader).m_129373_() : null);
    }
}
