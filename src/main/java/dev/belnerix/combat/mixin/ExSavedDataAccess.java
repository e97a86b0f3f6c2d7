/*
 * Reads DimensionDataStorage's cache map, where saved data already loaded for a dimension is held
 * by string key.
 */
package dev.belnerix.combat.mixin;

import java.util.Map;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(DimensionDataStorage.class)
public interface ExSavedDataAccess {
    @Accessor("cache")
    Map<String, SavedData> ex$loadedData();
}
