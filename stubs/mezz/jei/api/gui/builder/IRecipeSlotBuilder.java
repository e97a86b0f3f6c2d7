// Stand-in for JEI's mezz.jei.api.gui.builder.IRecipeSlotBuilder: one slot of a recipe layout.
package mezz.jei.api.gui.builder;

import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotBuilder {
    IRecipeSlotBuilder addItemStack(ItemStack stack);
    IRecipeSlotBuilder setStandardSlotBackground();
    IRecipeSlotBuilder setOutputSlotBackground();
}
