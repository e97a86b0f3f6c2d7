package dev.belnerix.thyrsus;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

public final class ThyrsusInput {
    /**
     * A repeat means the same game time and the same target string. Several calls for one target
     * in one tick therefore count once.
     */
    private record Input(long tick, String target) {
    }

    /**
     * Weak keys let an entry go when its player object is no longer referenced.
     */
    private static final Map<ServerPlayer, Input> LAST = new WeakHashMap<>();

    /** Rejects the off hand while a staff is in the main hand, and repeats of the same target in one tick. */
    public static boolean accept(ServerPlayer player, InteractionHand hand, String target) {
        if (hand == InteractionHand.OFF_HAND
                && ThyrsusData.staff(player.m_21205_())) {
            return false;
        }
        Input next = new Input(player.f_8924_.m_129783_().m_46467_(), target);
        if (next.equals(LAST.get(player))) {
            return false;
        }
        LAST.put(player, next);
        return true;
    }

    private ThyrsusInput() {
    }
}
