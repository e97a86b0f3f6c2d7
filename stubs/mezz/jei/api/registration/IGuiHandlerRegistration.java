// Stand-in for JEI's mezz.jei.api.registration.IGuiHandlerRegistration: screen click areas.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.RecipeType;

public interface IGuiHandlerRegistration {
    void addRecipeClickArea(Class<?> screenClass, int x, int y, int width, int height, RecipeType<?>... types);
}
