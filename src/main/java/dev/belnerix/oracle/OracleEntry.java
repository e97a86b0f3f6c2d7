/*
 * Holds one oracle's id, type, title, body lines, reveal time and optional completion action as an
 * immutable record.
 */
package dev.belnerix.oracle;

import dev.belnerix.sacred.OracleType;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public record OracleEntry(
        ResourceLocation oracleId,
        OracleType oracleType,
        String title,
        List<String> bodyLines,
        int revealTicks,
        Optional<CompletionAction> completionAction) {
    public enum CompletionAction { OPEN_FAITH }

    public OracleEntry {
        // List.copyOf stores an unmodifiable copy, detached from the caller's list; null elements
        // throw.
        bodyLines = List.copyOf(bodyLines);
    }

    public int completionTicks() { return OracleReadingTiming.completeAt(revealTicks); }
}
