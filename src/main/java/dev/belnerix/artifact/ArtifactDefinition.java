/*
 * Describes an artifact by an id and a stack test; by default a player is active when the stack
 * from m_21205_ matches.
 */
package dev.belnerix.artifact;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public interface ArtifactDefinition {
    ResourceLocation id();
    boolean matches(ItemStack stack);
    default boolean isActive(Player player) { return matches(player.m_21205_()); }
}
