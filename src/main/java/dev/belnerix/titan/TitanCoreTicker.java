/*
 * Every 20 ticks, at the end of a server player's tick, charges the player's active core when it
 * is at forge level 2. If any hostile living entity lies within the core's radius, the charge is a
 * flat 3.0. Otherwise the core is topped up toward 79% of its fixed capacity minus its current
 * pressure, clamped to the range 0–3.
 */
package dev.belnerix.titan;

import dev.belnerix.brazen.BrazenCoreSystem;
import dev.belnerix.brazen.CoreData;
import dev.belnerix.brazen.CoreInventory;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class TitanCoreTicker {
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.f_19797_ % 20 != 0) return;
        ItemStack core = CoreInventory.active(player);
        if (core.m_41619_() || TitanForgeLevel.level(core) != 2) return;
        double radius = CoreData.radius(CoreData.level(core));
        double fixed = CoreData.fixedCapacity(core, player);
        // The box query widens the bounding box by the radius. The squared-distance test then
        // keeps only targets inside the sphere.
        boolean enemy = !player.m_284548_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(radius),
                target -> BrazenCoreSystem.hostile(player, target) && player.m_20280_(target) <= radius * radius).isEmpty();
        // Worked example: fixed capacity 10 and pressure 6 give 7.9 − 6 = 1.9. Pressure 9 gives a
        // negative result, which clamps to 0, so nothing is charged.
        double addition = enemy ? 3.0 : Math.max(0.0, Math.min(3.0, fixed * 0.79 - CoreData.pressure(core)));
        if (addition > 0.0) BrazenCoreSystem.charge(player, core, addition);
    }

    private TitanCoreTicker() {}
}
