// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.DefaultAttributes: default attribute supplier of each living entity type.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    /** Called with the suppliers collected by EntityAttributeCreationEvent (and vanilla's). */
    public static void register(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    /** The registered supplier; types nobody registered get the player or generic mob defaults. */
    public static AttributeSupplier m_22297_(EntityType<?> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        if (supplier != null) return supplier;
        return SUPPLIERS.computeIfAbsent(type, t -> t == EntityType.f_20532_ ? Player.m_36340_().m_22265_()
                : Mob.m_21552_().m_22266_(Attributes.f_22281_).m_22266_(Attributes.f_22283_).m_22266_(Attributes.f_22286_).m_22265_());
    }

    public static boolean m_22301_(EntityType<?> type) { return SUPPLIERS.containsKey(type); }
}
