/*
 * Defines the artifact definitions and gathers them into one ArtifactRegistry. Most entries are
 * ItemDefinition records that pair an id built by ModIds.id with an item supplier. A stack matches
 * when m_41619_ is false and m_150930_ accepts the supplied item. OMPHALOS is an anonymous
 * definition that reads SacredRegistry.OMPHALOS on each call and overrides isActive to scan a
 * player's inventory.
 */
package dev.belnerix.artifact;

import dev.belnerix.ModItems;
import dev.belnerix.core.ModIds;
import dev.belnerix.sacred.SacredRegistry;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Artifacts {

    private record ItemDefinition(ResourceLocation id, Supplier<? extends Item> item)
            implements ArtifactDefinition {
        @Override
        public boolean matches(ItemStack stack) {
            // The supplier is read on each call, so the item only has to exist when matching runs,
            // not when the constant is built.
            return !stack.m_41619_() && stack.m_150930_(item.get());
        }
    }

    private static ArtifactDefinition item(String id, Supplier<? extends Item> item) {
        return new ItemDefinition(ModIds.id(id), item);
    }

    public static final ArtifactDefinition EX = item("imagination_killer_ex",
            ModItems.IMAGINATION_KILLER_EX);
    public static final ArtifactDefinition ACHILLES_FALSE = item("achilles_spear_false",
            ModItems.ACHILLES_SPEAR_FALSE);
    public static final ArtifactDefinition ACHILLES = item("achilles_spear", ModItems.ACHILLES_SPEAR);
    public static final ArtifactDefinition ARTEMIS_FALSE = item("artemis_bow_false",
            ModItems.ARTEMIS_BOW_FALSE);
    public static final ArtifactDefinition ARTEMIS = item("artemis_bow", ModItems.ARTEMIS_BOW);
    /**
     * The id paths are kept exactly as written; the Ares and Hebe FALSE constants use "_fake"
     * paths, while the Achilles and Artemis ones use "_false".
     */
    public static final ArtifactDefinition ARES_FALSE = item("ares_gauntlet_fake",
            ModItems.ARES_GAUNTLET_FAKE);
    public static final ArtifactDefinition ARES = item("ares_gauntlet", ModItems.ARES_GAUNTLET);
    public static final ArtifactDefinition HEBE_FALSE = item("hebe_chalice_fake",
            ModItems.HEBE_CHALICE_FAKE);
    public static final ArtifactDefinition HEBE = item("hebe_chalice", ModItems.HEBE_CHALICE);
    public static final ArtifactDefinition OMPHALOS = new ArtifactDefinition() {
        @Override public ResourceLocation id() { return ModIds.id("omphalos"); }
        @Override public boolean matches(ItemStack stack) {
            // Until SacredRegistry.OMPHALOS is set, no stack matches.
            return SacredRegistry.OMPHALOS != null && !stack.m_41619_()
                    && stack.m_150930_(SacredRegistry.OMPHALOS);
        }
        @Override public boolean isActive(Player player) {
            // A null player or a null inventory gives false. Otherwise the loop checks slots 0 to
            // m_6643_() minus one and stops at the first stack that matches.
            if (player == null || player.m_150109_() == null) return false;
            for (int i = 0; i < player.m_150109_().m_6643_(); i++)
                if (matches(player.m_150109_().m_8020_(i))) return true;
            return false;
        }
    };

    /**
     * The registry gets the definitions in this list order.
     */
    public static final ArtifactRegistry REGISTRY = new ArtifactRegistry(List.of(EX, ACHILLES_FALSE,
            ACHILLES, ARTEMIS_FALSE, ARTEMIS, ARES_FALSE, ARES, HEBE_FALSE, HEBE, OMPHALOS));

    private Artifacts() {}
}
