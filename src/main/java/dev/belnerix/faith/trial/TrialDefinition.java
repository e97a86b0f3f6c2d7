/*
 * Names one patron's trial by its key and passes id lookup, completion checks and completion to
 * the shared faith helpers; the record holds only this pair.
 */
package dev.belnerix.faith.trial;

import dev.belnerix.core.ModIds;
import dev.belnerix.faith.FaithPatron;
import dev.belnerix.faith.FaithTrialData;
import dev.belnerix.faith.FaithTrials;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public record TrialDefinition(FaithPatron patron, String key) {
    /**
     * The path joins the patron's id and the key with a slash, so a patron id "sun" with key
     * "first" gives "sun/first".
     */
    public ResourceLocation id() { return ModIds.id(patron.id + "/" + key); }
    public boolean isCompleted(Player player) { return FaithTrialData.done(player, patron, key); }
    public void complete(ServerPlayer player) { FaithTrials.complete(player, patron, key); }
}
