// Stand-in for JEI itself at client start: makes each @JeiPlugin class, runs its registrations into lists that keep what they are given, and lays out each recipe through its category.
package mezz.jei.library;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.subtypes.IIngredientSubtypeInterpreter;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class Jei {
    /** A drawable of a size (blank canvases and ingredient icons: nothing is drawn here). */
    public record Drawable(int getWidth, int getHeight) implements IDrawable {}
    /** One laid-out slot of a recipe: its role, place, stacks and background, as the category's layout gives them. */
    public static final class Slot implements IRecipeSlotBuilder {
        public final RecipeIngredientRole role;
        public final int x, y;
        public final List<ItemStack> stacks = new ArrayList<>();
        public String background = "no";

        Slot(RecipeIngredientRole role, int x, int y) { this.role = role; this.x = x; this.y = y; }

        @Override public IRecipeSlotBuilder addItemStack(ItemStack stack) { stacks.add(stack.m_41777_()); return this; }
        @Override public IRecipeSlotBuilder setStandardSlotBackground() { background = "standard"; return this; }
        @Override public IRecipeSlotBuilder setOutputSlotBackground() { background = "output"; return this; }
    }
    /** A screen region that opens recipe types when clicked. */
    public record ClickArea(Class<?> screen, int x, int y, int width, int height, List<RecipeType<?>> types) {}

    public final List<IModPlugin> plugins = new ArrayList<>();
    public final Map<Item, IIngredientSubtypeInterpreter<ItemStack>> subtypes = new LinkedHashMap<>();
    public final List<IRecipeCategory<?>> categories = new ArrayList<>();
    public final Map<RecipeType<?>, List<?>> recipes = new LinkedHashMap<>();
    public final Map<RecipeType<?>, List<ItemStack>> catalysts = new LinkedHashMap<>();
    public final List<ClickArea> clickAreas = new ArrayList<>();
    /** Each recipe's slots, as its category laid it out. */
    public final Map<Object, List<Slot>> layouts = new LinkedHashMap<>();

    private final IGuiHelper guiHelper = new IGuiHelper() {
        @Override public IDrawable createBlankDrawable(int width, int height) { return new Drawable(width, height); }
        // The ingredient is ignored and nothing is drawn; JEI's drawable renders the ingredient it
        // is given.
        @Override public <V> IDrawable createDrawableIngredient(IIngredientType<V> type, V ingredient) { return new Drawable(16, 16); }
    };
    private final IJeiHelpers helpers = () -> guiHelper;

    /** The plugins of the named classes (the @JeiPlugin classes the mod scan found), registered in JEI's order, then every recipe laid out. */
    public static Jei start(List<String> pluginClasses, ClassLoader loader) {
        Jei jei = new Jei();
        for (String name : pluginClasses) {
            try {
                jei.plugins.add((IModPlugin) Class.forName(name, true, loader).getConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("JEI plugin " + name + " could not be made", e);
            }
        }
        // Only these five registration hooks run here; JEI's other plugin hooks,
        // onRuntimeAvailable among them, are never called.
        for (IModPlugin plugin : jei.plugins) plugin.registerItemSubtypes(jei.subtypes::put);
        for (IModPlugin plugin : jei.plugins) plugin.registerCategories(new IRecipeCategoryRegistration() {
            @Override public void addRecipeCategories(IRecipeCategory<?>... categories) { jei.categories.addAll(List.of(categories)); }
            @Override public IJeiHelpers getJeiHelpers() { return jei.helpers; }
        });
        for (IModPlugin plugin : jei.plugins) plugin.registerRecipes(new IRecipeRegistration() {
            // A later call for the same type replaces the earlier list here, whereas JEI adds to
            // the recipes already registered for that type.
            @Override public <T> void addRecipes(RecipeType<T> type, List<T> recipes) { jei.recipes.put(type, List.copyOf(recipes)); }
        });
        for (IModPlugin plugin : jei.plugins) plugin.registerRecipeCatalysts((catalyst, types) -> {
            for (RecipeType<?> type : types) jei.catalysts.computeIfAbsent(type, k -> new ArrayList<>()).add(catalyst.m_41777_());
        });
        for (IModPlugin plugin : jei.plugins) plugin.registerGuiHandlers((screen, x, y, width, height, types) -> jei.clickAreas.add(new ClickArea(screen, x, y, width, height, List.of(types))));
        // Every recipe is laid out once at start with an empty focus group; JEI lays recipes out
        // when they are shown, with the current focus.
        for (IRecipeCategory<?> category : jei.categories) jei.layOut(category);
        return jei;
    }

    private <T> void layOut(IRecipeCategory<T> category) {
        IFocusGroup noFocus = new IFocusGroup() {};
        for (Object recipe : recipes.getOrDefault(category.getRecipeType(), List.of())) {
            List<Slot> slots = new ArrayList<>();
            IRecipeLayoutBuilder builder = (role, x, y) -> {
                Slot slot = new Slot(role, x, y);
                slots.add(slot);
                return slot;
            };
            category.setRecipe(builder, category.getRecipeType().getRecipeClass().cast(recipe), noFocus);
            layouts.put(recipe, slots);
        }
    }

    /** What the plugins registered: per category its title, size, recipe count, catalysts and click areas; the laid-out slots of its first recipe. */
    public String describe() {
        StringBuilder b = new StringBuilder("JEI plugins " + plugins.stream().map(p -> p.getPluginUid().toString()).toList()
                + "; subtype interpreters for " + subtypes.keySet().stream().map(i -> String.valueOf(ForgeRegistries.ITEMS.getKey(i))).toList());
        for (IRecipeCategory<?> category : categories) {
            RecipeType<?> type = category.getRecipeType();
            List<?> of = recipes.getOrDefault(type, List.of());
            b.append("\ncategory ").append(type.getUid()).append(" \"").append(category.getTitle().getString()).append("\" ")
                    .append(category.getBackground().getWidth()).append('x').append(category.getBackground().getHeight())
                    .append(": ").append(of.size()).append(" recipes; catalysts ")
                    .append(catalysts.getOrDefault(type, List.of()).stream().map(Jei::stack).toList()).append("; click areas ")
                    .append(clickAreas.stream().filter(a -> a.types().contains(type)).map(a -> a.screen().getSimpleName() + " " + a.x() + "," + a.y() + " " + a.width() + "x" + a.height()).toList());
            if (of.isEmpty()) continue;
            b.append("\n  first recipe ").append(name(category, of.get(0)));
            for (Slot slot : layouts.get(of.get(0)))
                b.append("\n    ").append(slot.role).append(" at ").append(slot.x).append(',').append(slot.y).append(' ')
                        .append(slot.stacks.stream().map(Jei::stack).toList()).append(" (").append(slot.background).append(" background)");
        }
        return b.toString();
    }

    private static <T> Object name(IRecipeCategory<T> category, Object recipe) { return category.getRegistryName(category.getRecipeType().getRecipeClass().cast(recipe)); }

    private static String stack(ItemStack stack) { return stack.m_41613_() + " " + ForgeRegistries.ITEMS.getKey(stack.m_41720_()) + (stack.m_41782_() ? stack.m_41783_().toString() : ""); }
}
