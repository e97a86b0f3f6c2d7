// Stand-in for JEI's mezz.jei.api.ingredients.subtypes.IIngredientSubtypeInterpreter: gives a stack's subtype key.
package mezz.jei.api.ingredients.subtypes;

public interface IIngredientSubtypeInterpreter<T> {
    String apply(T ingredient, UidContext context);
}
