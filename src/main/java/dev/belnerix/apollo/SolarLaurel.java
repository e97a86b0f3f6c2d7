/*
 * Handles experience changes at the lowest priority, after other handlers have adjusted the
 * amount, and rewrites the amount only for server players who carry the laurel and pass the
 * ability check.
 */
package dev.belnerix.apollo;

import dev.belnerix.ModItems;
import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;
import dev.belnerix.castalia.knowledge.KnowledgeStages;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerXpEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Apollo solar laurel: doubles positive experience gains of server players
 * carrying it, capped so the total stays within int range.
 */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class SolarLaurel {
    public static final int EFFECT = 7;
    public static final int RESULT = 8;

    public static int stage(Player player) {
        return KnowledgeStages.current(player);
    }

    public static boolean carried(Player player) {
        // Scans f_35974_ first, then checks the m_21206_ stack.
        for (var stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(ModItems.APOLLO_SOLAR_LAUREL.get())) return true;
        }
        return player.m_21206_().m_150930_(ModItems.APOLLO_SOLAR_LAUREL.get());
    }

    private SolarLaurel() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void experience(PlayerXpEvent.XpChange event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Zero and negative amounts are left untouched.
        if (event.getAmount() <= 0 || !carried(player)
                || !ArtifactAbilityRegistry.allowed(player, "laurel.experience")) return;
        // The arithmetic is done in long so neither the subtraction nor the doubling overflows:
        // with f_36079_ at MAX-10 and an amount of 8, the doubled 16 is cut to the room of 10.
        long room = Math.min(Integer.MAX_VALUE, Math.max(0L, (long) Integer.MAX_VALUE - player.f_36079_));
        event.setAmount((int) Math.min(room, (long) event.getAmount() * 2));
    }
}
