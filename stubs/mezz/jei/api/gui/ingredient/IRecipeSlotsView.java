// Stand-in for JEI's mezz.jei.api.gui.ingredient.IRecipeSlotsView: the slots of a drawn recipe.
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotsView {}
