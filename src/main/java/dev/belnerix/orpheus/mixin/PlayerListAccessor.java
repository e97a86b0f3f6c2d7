/*
 * Exposes PlayerList's private save method for a single player, so mod code can call it by casting
 * a PlayerList to this interface.
 */
package dev.belnerix.orpheus.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PlayerList.class)
public interface PlayerListAccessor {
    @Invoker("save")
    void orpheus$save(ServerPlayer player);
}
