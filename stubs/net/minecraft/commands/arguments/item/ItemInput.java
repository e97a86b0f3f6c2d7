// Stand-in for Minecraft's net.minecraft.commands.arguments.item.ItemInput: a parsed item (and optional tag) that makes stacks.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemInput {
    private static final SimpleCommandExceptionType TOO_MANY = new SimpleCommandExceptionType(Component.m_237115_("arguments.item.overstacked"));

    private final Item item;
    private final net.minecraft.nbt.CompoundTag tag;

    public ItemInput(Item item, net.minecraft.nbt.CompoundTag tag) {
        this.item = item;
        this.tag = tag;
    }

    public ItemStack m_120980_(int count, boolean allowOversized) throws CommandSyntaxException {
        ItemStack stack = new ItemStack(item, count);
        if (tag != null) stack.m_41751_(tag.m_6426_());
        if (!allowOversized && count > stack.m_41741_()) throw TOO_MANY.create();
        return stack;
    }
}
