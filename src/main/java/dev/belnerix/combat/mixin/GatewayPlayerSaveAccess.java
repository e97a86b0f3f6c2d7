/*
 * Lets outside code call PlayerList's save method for a single ServerPlayer.
 */
package dev.belnerix.combat.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PlayerList.class)
public interface GatewayPlayerSaveAccess {
    @Invoker("save")
    void gateway$save(ServerPlayer player);
}
