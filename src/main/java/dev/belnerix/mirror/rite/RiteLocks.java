/*
 * Keeps locked attribute values for entities. apply takes a compound of attribute id to value and
 * records each value against the entity's matching attribute instance, and get returns the locked
 * value for an instance. Both maps use identity keys and are synchronized. OWNERS lets clear
 * remove exactly the entries one entity added.
 */
package dev.belnerix.mirror.rite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraftforge.registries.ForgeRegistries;

public final class RiteLocks {
    private static final Map<AttributeInstance, Double> VALUES =
            Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Map<LivingEntity, List<AttributeInstance>> OWNERS =
            Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Returns null when the instance has no locked value.
     */
    public static Double get(AttributeInstance attribute) {
        return VALUES.get(attribute);
    }

    public static void apply(LivingEntity entity, CompoundTag values) {
        // Clearing first means a second apply replaces the earlier locks instead of merging with
        // them. Ids with no registered attribute, or that the entity lacks, are skipped.
        clear(entity);
        ArrayList<AttributeInstance> instances = new ArrayList<>();
        for (String id : values.m_128431_()) {
            Attribute attr = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(id));
            AttributeInstance instance = attr == null ? null : entity.m_21051_(attr);
            if (instance != null) {
                VALUES.put(instance, values.m_128459_(id));
                instances.add(instance);
            }
        }
        // The entity is recorded even with an empty list, so attached is true after any apply.
        OWNERS.put(entity, instances);
    }

    public static boolean attached(LivingEntity entity) {
        return OWNERS.containsKey(entity);
    }

    public static void clear(LivingEntity entity) {
        List<AttributeInstance> list = OWNERS.remove(entity);
        if (list != null) {
            for (AttributeInstance instance : list) {
                VALUES.remove(instance);
            }
        }
    }

    public static void clearAll() {
        VALUES.clear();
        OWNERS.clear();
    }

    private RiteLocks() {
    }
}
