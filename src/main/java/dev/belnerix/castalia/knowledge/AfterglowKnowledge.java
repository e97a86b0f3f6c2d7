package dev.belnerix.castalia.knowledge;

import dev.belnerix.sanctuary.gateway.GatewayData;

import net.minecraft.server.level.ServerPlayer;

/** Gate for volume 6, the afterglow lessons, which open once the mountain afterglow page is decoded. */
public final class AfterglowKnowledge {
    public static final int VOLUME = 6;

    private AfterglowKnowledge() {}

    /**
     * True for catalog entries filed under volume 6. Ids missing from the catalog are not lessons.
     */
    public static boolean lesson(String id) {
        KnowledgeCatalog.Entry entry = KnowledgeCatalog.get(id);
        return entry != null && entry.category() == VOLUME;
    }

    /**
     * Reads the gateway progress without creating an entry, so a player with none is closed.
     * Decoded is only set after the page was earned and claimed.
     */
    public static boolean opened(ServerPlayer player) {
        GatewayData.Progress progress = GatewayData.get(player.f_8924_).players.get(player.m_20148_());
        return progress != null && progress.decoded;
    }
}
