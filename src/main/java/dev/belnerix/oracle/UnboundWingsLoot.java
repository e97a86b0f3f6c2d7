/*
 * Adds a pool to the vanilla ancient city chest loot table with one roll that yields an unbound
 * wings item at a 0.25 chance. The pool-name check keeps the pool from being added twice when the
 * load event fires again for a table that already has it.
 */
package dev.belnerix.oracle;

import dev.belnerix.sacred.SacredRegistry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class UnboundWingsLoot {
    public static final String POOL = "belnerix_unbound_wings";
    public static final float CHANCE = 0.25F;

    public static boolean supports(ResourceLocation table) {
        return table.equals(new ResourceLocation("minecraft", "chests/ancient_city"));
    }
    @SubscribeEvent
    public static void load(LootTableLoadEvent event) {
        // Other tables, and tables that already contain a pool named POOL, are left unchanged.
        if (!supports(event.getName()) || event.getTable().getPool(POOL) != null) return;
        event.getTable().addPool(LootPool.m_79043_().name(POOL)
                .m_165133_(ConstantValue.m_165692_(1.0F)).m_79080_(LootItemRandomChanceCondition.m_81927_(CHANCE))
                .m_79076_(LootItem.m_79579_(SacredRegistry.UNBOUND_WINGS)).m_79082_());
    }
    private UnboundWingsLoot() {}
}
