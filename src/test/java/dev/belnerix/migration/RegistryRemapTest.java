/*
 * Boots a server, passes a hand-written level.dat registry section to Forge's save-data reader,
 * and checks that an old-namespace item id resolves to the current item. An id with no mapping
 * must come back as the only unresolved name.
 */
package dev.belnerix.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.belnerix.ModItems;
import host.Host;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** A world saved under the old namespaces: its missing registry names are remapped to the belnerix entries (MissingMappingsEvent). */
class RegistryRemapTest {
    @Test
    void oldNamespaceIdsInASavedWorldResolveToTheirNewEntries() throws Exception {
        Host.boot(Dist.DEDICATED_SERVER);
        // The three ids are one old name with a mapping, one with none, and one already in the
        // belnerix namespace. Only the second should stay unresolved.
        CompoundTag levelDat = TagParser.m_129359_("{fml:{Registries:{\"minecraft:item\":{ids:["
                + "{K:\"imaginationkiller:cornucopia\",V:1},{K:\"castalia:no_such_item\",V:2},{K:\"belnerix:thyrsus\",V:3}]}}}}");
        List<ResourceLocation> unresolved = ForgeHooks.readAdditionalLevelSaveData(levelDat);
        // Looking up the old name now returns the CORNUCOPIA item.
        assertEquals(ModItems.CORNUCOPIA.get(), ForgeRegistries.ITEMS.getValue(new ResourceLocation("imaginationkiller:cornucopia")));
        assertEquals(List.of(new ResourceLocation("castalia:no_such_item")), unresolved);
    }
}
