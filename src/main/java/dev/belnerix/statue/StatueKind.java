/*
 * Lists the statue kinds, each tied to a FaithPatron. It maps a kind to its id, offering items and
 * registered block and part blocks.
 */
package dev.belnerix.statue;

import dev.belnerix.faith.FaithPatron;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public enum StatueKind {
    ACHILLES(FaithPatron.ACHILLES),
    ARTEMIS(FaithPatron.ARTEMIS),
    ARES(FaithPatron.ARES),
    HEBE(FaithPatron.HEBE);

    public final @Nullable FaithPatron patron;
    /**
     * Base of the id; the patron constructor sets it from the patron's id.
     */
    private final String name;

    StatueKind(FaithPatron patron) { this.patron = patron; this.name = patron.id; }
    StatueKind(String name) { this.patron = null; this.name = name; }

    public String id() { return name + "_statue"; }
    /**
     * Both item methods fall back to Items.f_41852_ when patron is null.
     */
    public Item proof() { return patron == null ? Items.f_41852_ : patron.proof(); }
    public Item reward() { return patron == null ? Items.f_41852_ : patron.futureOfferingReward(); }
    public StatueBlock block() {
        // Any kind other than HEBE, ARES or ACHILLES maps to the ARTEMIS block; part() uses the
        // same order.
        return this == HEBE ? StatueRegistry.HEBE : this == ARES ? StatueRegistry.ARES : this == ACHILLES ? StatueRegistry.ACHILLES : StatueRegistry.ARTEMIS;
    }
    public StatuePartBlock part() {
        return this == HEBE ? StatueRegistry.HEBE_PART : this == ARES ? StatueRegistry.ARES_PART : this == ACHILLES ? StatueRegistry.ACHILLES_PART : StatueRegistry.ARTEMIS_PART;
    }
}
