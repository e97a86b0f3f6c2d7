package dev.belnerix.coeus;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** An eligible source item held by a player at the moment Coeus chooses. */
record Candidate(ServerPlayer owner, ItemStack item) {}
