/*
 * Holds one process-wide Encounter implementation and forwards each guardian resolution check to
 * it.
 */
package dev.belnerix.colchis.court;

import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Hook through which a single Guardian encounter implementation is plugged
 * into the court flow.
 */
public final class CourtGuardianBridge {

    public interface Encounter {
        boolean resolved(ServerLevel level, CourtData.Site site, ServerPlayer player);
    }

    private static Encounter encounter;

    /**
     * Synchronized so two registrations cannot both pass the null check. A second call throws, and
     * a null implementation is rejected before it is stored.
     */
    public static synchronized void register(Encounter implementation) {
        if (encounter != null) {
            throw new IllegalStateException("Colchis guardian already registered");
        }
        encounter = Objects.requireNonNull(implementation);
    }

    /**
     * With nothing registered this returns false instead of failing. available tells the
     * unregistered case apart from an unresolved encounter.
     */
    public static boolean resolved(ServerLevel level, CourtData.Site site, ServerPlayer player) {
        return encounter != null && encounter.resolved(level, site, player);
    }

    public static boolean available() {
        return encounter != null;
    }

    private CourtGuardianBridge() {
    }
}
