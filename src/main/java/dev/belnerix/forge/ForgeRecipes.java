/*
 * Builds a table of forge recipes once, on first access, by chaining each upgrade path so that
 * every step's result becomes the next step's input. find scans that table in build order for the
 * first full match of input, material and fuel, and accepts checks a single slot against it. Each
 * Recipe hands out copies of its stacks. craft derives the real output from the player's own stack
 * rather than returning the stored sample output.
 */
package dev.belnerix.forge;

import dev.belnerix.ModItems;
import dev.belnerix.brazen.BrazenForge;
import dev.belnerix.brazen.BrazenModule;
import dev.belnerix.brazen.CoreData;
import dev.belnerix.cornucopia.CornucopiaData;
import dev.belnerix.heracles.HeraclesForge;
import dev.belnerix.hermes.HermesForge;
import dev.belnerix.relics.RelicItems;
import dev.belnerix.titan.TitanForgeLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

/** Declarative recipe table. A replica has exactly one next input and one next result. */
public final class ForgeRecipes {
    public record Recipe(ResourceLocation id, ItemStack input, ItemStack material,
                         ItemStack output, int duration) {
        /**
         * Copies keep callers from mutating the stacks held by the static table.
         */
        public ItemStack input() { return input.m_41777_(); }
        public ItemStack material() { return material.m_41777_(); }
        public ItemStack output() { return output.m_41777_(); }
        public ItemStack fuel() {
            return new ItemStack((ItemLike) ModItems.DIVINE_FORGE_FUEL.get());
        }

        /**
         * Besides the item, the titan level and whichever of horn tier, replica level or core
         * level applies must equal the recipe's, so a level-1 replica spear matches only the step
         * built from the level-1 stack.
         */
        public boolean matchesInput(ItemStack candidate) {
            return candidate.m_150930_(input.m_41720_())
                && TitanForgeLevel.level(candidate) == TitanForgeLevel.level(input)
                && (!CornucopiaData.horn(candidate)
                || CornucopiaData.tier(candidate) == CornucopiaData.tier(input))
                && (!DivineForgeProgress.isReplica(candidate)
                || DivineForgeProgress.level(candidate) == DivineForgeProgress.level(input))
                && (!BrazenForge.isCore(candidate)
                || CoreData.level(candidate) == CoreData.level(input));
        }

        /**
         * The input must be a single item, while material and fuel need only at least the required
         * counts; the Hermes recipe needs two feathers.
         */
        public boolean matches(ItemStack candidate, ItemStack offered, ItemStack fuelStack) {
            return candidate.m_41613_() == 1
                && matchesInput(candidate)
                && offered.m_150930_(material.m_41720_())
                && offered.m_41613_() >= material.m_41613_()
                && fuelStack.m_150930_(ModItems.DIVINE_FORGE_FUEL.get())
                && fuelStack.m_41613_() >= 1;
        }

        /**
         * The result is computed from the candidate, not copied from output, so its own data goes
         * through the upgrade. Titan essence is tested first, so a titan step on a horn or core
         * takes the titan path; anything passing matchesInput that fits no earlier branch goes to
         * HeraclesForge.
         */
        public ItemStack craft(ItemStack candidate) {
            if (!matchesInput(candidate)) return ItemStack.f_41583_;
            if (material.m_150930_(ModItems.TITAN_ESSENCE.get()))
                return TitanForgeLevel.upgraded(candidate);
            if (HermesForge.input(candidate)) return HermesForge.upgrade(candidate);
            if (CornucopiaData.horn(candidate))
                return CornucopiaData.upgraded(candidate);
            if (BrazenForge.isCore(candidate)) return CoreData.upgraded(candidate);
            if (DivineForgeProgress.isReplica(candidate))
                return DivineForgeProgress.upgraded(candidate);
            return HeraclesForge.result(candidate);
        }
    }

    private static final class Catalog {
        /**
         * Holding the list in a nested class delays build, and its registry lookups, until all()
         * is first called.
         */
        static final List<Recipe> ALL = build();
    }
    public static List<Recipe> all() { return Catalog.ALL; }

    private static void add(List<Recipe> output, String path, ItemStack input,
                            ItemStack material, ItemStack result, int duration) {
        output.add(new Recipe(new ResourceLocation("belnerix", path),
                input.m_41777_(), material.m_41777_(), result.m_41777_(), duration));
    }

    private static List<Recipe> build() {
        List<Recipe> output=new ArrayList<>();
        // falseTrials and replicaMaterials are parallel arrays: index 0 pairs the spear with BONE,
        // 1 the gauntlet with SHACKLE, and so on, and the index also names the recipe ids.
        Item[] falseTrials={
            ModItems.ACHILLES_SPEAR_FALSE.get(),
            ModItems.ARES_GAUNTLET_FAKE.get(),
            ModItems.ARTEMIS_BOW_FALSE.get(),
            ModItems.HEBE_CHALICE_FAKE.get()
        };
        Item[] replicaMaterials={
            RelicItems.BONE, RelicItems.SHACKLE,
            ModItems.MOON_HUNT_STRING.get(), ModItems.IMMORTAL_HEAD_CRYSTAL.get(),
        };
        for (int index=0; index < falseTrials.length; index++) {
            ItemStack value=new ItemStack(falseTrials[index]);
            // Three chained steps per trial item: replica_0_1 takes the plain spear, replica_0_2
            // takes replica_0_1's result, and so on.
            for (int level=1; level <= 3; level++) {
                ItemStack result=DivineForgeProgress.upgraded(value);
                add(output, "replica_" + index + "_" + level, value,
                        new ItemStack(replicaMaterials[index]), result, 100);
                value=result;
            }
        }
        ItemStack brazenValue=new ItemStack((ItemLike) BrazenModule.CORE.get());
        // Four core steps, ids brazen_core_2 to brazen_core_5, each needing one ring and a
        // duration of 40.
        for (int level=2; level <= 5; level++) {
            ItemStack result=CoreData.upgraded(brazenValue);
            add(output, "brazen_core_" + level, brazenValue,
                    new ItemStack((ItemLike) BrazenModule.RING.get()), result, 40);
            brazenValue=result;
        }
        ItemStack horn=new ItemStack((ItemLike) ModItems.CORNUCOPIA.get());
        for (int level=1; level <= 4; level++) {
            ItemStack result=CornucopiaData.upgraded(horn);
            add(output, "cornucopia_" + level, horn,
                    new ItemStack(CornucopiaData.nextMaterial(horn)), result, 100);
            horn=result;
        }
        Item[] heracles={
            ModItems.IMMORTAL_HEAD_CRYSTAL.get(), ModItems.FLOWING_HYDRA_VENOM_BUCKET.get(),
            ModItems.HERACLES_POISON_ARROW.get(),
        };
        // Parallel to heracles; each of the three inputs gets a single step.
        Item[] heraclesMaterial={Items.f_42448_, Items.f_42412_, ModItems.STYMPHALIAN_FEATHER.get()};
        for (int index=0; index < heracles.length; index++) {
            ItemStack value=new ItemStack(heracles[index]);
            add(output, "heracles_" + index, value,
                    new ItemStack(heraclesMaterial[index]), HeraclesForge.result(value), 100);
        }
        ItemStack boots=new ItemStack((ItemLike) ModItems.HERMES_WINGED_BOOTS.get());
        add(output, "impervious_hermes", boots,
                new ItemStack((ItemLike) ModItems.STYMPHALIAN_FEATHER.get(), 2),
                HermesForge.upgrade(boots), 100);
        for (Item item : TitanForgeLevel.items()) {
            ItemStack value=new ItemStack(item);
            // Core inputs are first written through CoreData.write, so the core's titan chain
            // starts from that written state, which matchesInput then also compares by core level.
            if (value.m_150930_(BrazenModule.CORE.get()))
                CoreData.write(value, 5, 0.0, 0.0, false);
            for (int level=1; level <= 2; level++) {
                ItemStack result=TitanForgeLevel.upgraded(value);
                // Ids use the item's registry path, giving titan_<path>_1 and titan_<path>_2;
                // cores keep the shorter duration of 40.
                add(output, "titan_"+ForgeRegistries.ITEMS
                    .getKey(item).m_135815_()+"_"+level, value, new ItemStack(
                    (ItemLike) ModItems.TITAN_ESSENCE.get()), result,
                    value.m_150930_(BrazenModule.CORE.get()) ? 40 : 100); value=result;
            }
        }
        return List.copyOf(output);
    }

    /**
     * Returns the first match in build order, or null when none matches.
     */
    public static Recipe find(ItemStack input, ItemStack material, ItemStack fuel) {
        for (Recipe recipe : all())
            if (recipe.matches(input, material, fuel)) return recipe;
        return null;
    }

    /**
     * Slot 1 checks only the item, not the count, so a short material stack can be placed but will
     * not match; any slot other than 0, 1 or 2 rejects everything.
     */
    public static boolean accepts(int slot, ItemStack stack) {
        return switch (slot) {
            case 0 -> all().stream().anyMatch(recipe -> recipe.matchesInput(stack));
            case 1 -> all().stream().anyMatch(recipe -> stack.m_150930_(recipe.material().m_41720_()));
            case 2 -> stack.m_150930_(ModItems.DIVINE_FORGE_FUEL.get());
            default -> false;
        };
    }

    private ForgeRecipes() {}
}
