/*
 * Invoker that exposes PlayerList's save, so a single player's data can be written by casting a
 * PlayerList to this interface.
 */
package dev.belnerix.mirror.rite.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PlayerList.class)
public interface RitePlayerSave {
    @Invoker("save")
    void rite$save(ServerPlayer player);
}
