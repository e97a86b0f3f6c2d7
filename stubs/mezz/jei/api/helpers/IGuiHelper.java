// Stand-in for JEI's mezz.jei.api.helpers.IGuiHelper: makes drawables.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.ingredients.IIngredientType;

public interface IGuiHelper {
    /**
     * Only two of JEI's helper methods.
     */
    IDrawable createBlankDrawable(int width, int height);
    <V> IDrawable createDrawableIngredient(IIngredientType<V> type, V ingredient);
}
