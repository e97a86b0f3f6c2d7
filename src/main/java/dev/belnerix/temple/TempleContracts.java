/*
 * Registers one contract item per TempleKind and places their ids in an ordering list.
 */
package dev.belnerix.temple;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;

public final class TempleContracts {
    private TempleContracts() {}
    public static void register(DeferredRegister<Item> items) {
        for (TempleKind kind : TempleKind.values()) {
            items.register(kind.itemId(), () -> new TempleContractItem(kind));
        }
    }

    /**
     * Ids go right after "castalian_spring_blueprint", or at the end when it is absent (indexOf -1
     * plus 1 gives 0). Ids already present are skipped, and the returned list is unmodifiable.
     */
    public static List<String> insertOrder(List<String> original) {
        List<String> result = new ArrayList<>(original);
        int index = result.indexOf("castalian_spring_blueprint") + 1;
        if (index == 0) index = result.size();
        for (TempleKind kind : TempleKind.values()) {
            if (!result.contains(kind.itemId())) result.add(index++, kind.itemId());
        }
        return List.copyOf(result);
    }
}
