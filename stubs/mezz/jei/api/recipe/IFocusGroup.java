// Stand-in for JEI's mezz.jei.api.recipe.IFocusGroup: the ingredients a lookup focuses on.
package mezz.jei.api.recipe;

public interface IFocusGroup {}
