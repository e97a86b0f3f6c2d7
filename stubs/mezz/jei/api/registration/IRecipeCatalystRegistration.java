// Stand-in for JEI's mezz.jei.api.registration.IRecipeCatalystRegistration: catalysts for recipe types.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.RecipeType;
import net.minecraft.world.item.ItemStack;

public interface IRecipeCatalystRegistration {
    void addRecipeCatalyst(ItemStack catalyst, RecipeType<?>... types);
}
