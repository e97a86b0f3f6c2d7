/*
 * Connects the Hephaestus forge's recipes to JEI. A single recipe type ties together the category,
 * the recipe list from `ForgeRecipes.all()`, the forge block as catalyst, and a click area on the
 * forge screen. The category lays out weapon, material and fuel inputs plus one output on a blank
 * background, and draws labels and the forge time. Subtype interpreters let JEI tell apart stacks
 * of the same item by forge level, harvest tier or core level, so each variant can appear as its
 * own entry.
 */
package dev.belnerix.compat.jei;

import dev.belnerix.ModItems;
import dev.belnerix.brazen.BrazenModule;
import dev.belnerix.brazen.CoreData;
import dev.belnerix.cornucopia.CornucopiaData;
import dev.belnerix.forge.DivineForgeProgress;
import dev.belnerix.forge.ForgeRecipes;
import dev.belnerix.forge.HephaestusRegistry;
import dev.belnerix.forge.client.HephaestusScreen;

import java.util.HashSet;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public final class HephaestusJeiPlugin implements IModPlugin {
    /**
     * This one type is the key shared by the category, the recipe list, the catalyst and the click
     * area; they must all use it for JEI to link them.
     */
    public static final RecipeType<ForgeRecipes.Recipe> TYPE =
            RecipeType.create("belnerix", "hephaestus_forging", ForgeRecipes.Recipe.class);

    @Override
    public ResourceLocation getPluginUid() {
        return new ResourceLocation("belnerix", "hephaestus");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration r) {
        r.addRecipeCategories(new Category(r.getJeiHelpers().getGuiHelper()));
    }

    @Override
    public void registerRecipes(IRecipeRegistration r) {
        r.addRecipes(TYPE, ForgeRecipes.all());
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration r) {
        r.addRecipeCatalyst(new ItemStack(HephaestusRegistry.BLOCK), TYPE);
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration r) {
        // A 25x24 area at (133, 60) on the forge screen opens this category when clicked.
        r.addRecipeClickArea(HephaestusScreen.class, 133, 60, 25, 24, TYPE);
    }

    @Override
    public void registerItemSubtypes(ISubtypeRegistration r) {
        // Several recipes can share the same replica item, and the set ensures each item gets
        // exactly one interpreter; `add` returns false for an item already seen.
        var registered = new HashSet<Item>();
        for (var recipe : ForgeRecipes.all()) {
            var stack = recipe.input();
            // `isReplica` is checked first, so only replica inputs are recorded; an item is added
            // to the set only after that check passes.
            if (DivineForgeProgress.isReplica(stack) && registered.add(stack.m_41720_())) {
                // The interpreter key includes the forge level, so two stacks of the same replica
                // item at different levels count as different JEI subtypes.
                r.registerSubtypeInterpreter(stack.m_41720_(), (s, c) -> "forge:" + DivineForgeProgress.level(s));
            }
        }
        // The cornucopia and the core get their interpreters unconditionally, keyed by harvest
        // tier and core level respectively.
        r.registerSubtypeInterpreter(ModItems.CORNUCOPIA.get(), (s, c) -> "harvest:" + CornucopiaData.tier(s));
        r.registerSubtypeInterpreter(BrazenModule.CORE.get(), (s, c) -> "core:" + CoreData.level(s));
    }

    public static final class Category implements IRecipeCategory<ForgeRecipes.Recipe> {
        private final IDrawable background;
        private final IDrawable icon;

        Category(IGuiHelper helper) {
            // The 172x82 blank background sets the coordinate space that the slot positions and
            // text in `draw` are placed in.
            background = helper.createBlankDrawable(172, 82);
            icon = helper.createDrawableIngredient(VanillaTypes.ITEM_STACK, new ItemStack(HephaestusRegistry.BLOCK));
        }

        @Override public RecipeType<ForgeRecipes.Recipe> getRecipeType() { return TYPE; }
        @Override public Component getTitle() { return Component.m_237115_("block.belnerix.hephaestus_forge"); }
        @Override public IDrawable getBackground() { return background; }
        @Override public IDrawable getIcon() { return icon; }
        /**
         * Each recipe's own id serves as its JEI registry name, so ids must be unique across
         * `ForgeRecipes.all()`.
         */
        @Override public ResourceLocation getRegistryName(ForgeRecipes.Recipe recipe) { return recipe.id(); }

        @Override
        public void setRecipe(IRecipeLayoutBuilder builder, ForgeRecipes.Recipe recipe, IFocusGroup focuses) {
            // Weapon at (8, 24) and material at (64, 24) sit under the labels drawn at x 5 and 57;
            // fuel sits below at (8, 59), and the output at (139, 24) is to the right of the
            // arrow.
            builder.addSlot(RecipeIngredientRole.INPUT, 8, 24).addItemStack(recipe.input()).setStandardSlotBackground();
            builder.addSlot(RecipeIngredientRole.INPUT, 64, 24).addItemStack(recipe.material()).setStandardSlotBackground();
            builder.addSlot(RecipeIngredientRole.INPUT, 8, 59).addItemStack(recipe.fuel()).setStandardSlotBackground();
            builder.addSlot(RecipeIngredientRole.OUTPUT, 139, 24).addItemStack(recipe.output()).setOutputSlotBackground();
        }

        @Override
        public void draw(ForgeRecipes.Recipe recipe, IRecipeSlotsView slots, GuiGraphics g, double mx, double my) {
            var font = Minecraft.m_91087_().f_91062_;
            g.m_280614_(font, Component.m_237115_("gui.belnerix.forge.weapon"), 5, 5, 0x584335, false);
            g.m_280614_(font, Component.m_237115_("gui.belnerix.forge.material"), 57, 5, 0x584335, false);
            // The "+" at x 40 falls between the weapon and material slots, and the arrow at x 106
            // falls between the material and output slots.
            g.m_280056_(font, "+", 40, 28, 0x9D703C, false);
            g.m_280056_(font, "\u2192", 106, 28, 0x9D703C, false);
            // The duration is in ticks and is divided by 20 to give seconds with integer
            // truncation, so 250 ticks shows as 12.
            g.m_280614_(font, Component.m_237110_("jei.belnerix.forge.time", recipe.duration() / 20), 37, 62, 0x584335, false);
        }
    }
}
