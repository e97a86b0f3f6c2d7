/*
 * Builds the Omphalos tooltip by appending lines, in a fixed order, to a list the caller supplies.
 * The order is: subtitle, a blank line, the category passed through SpearLore.gradient, the
 * presence line, a blank line, the two ability blocks, another blank line, then the quote. Every
 * text comes from a key under the P prefix. Multi-line entries are split on newline characters, so
 * each line becomes its own list entry.
 */
package dev.belnerix.sacred;

import dev.belnerix.SpearLore;

import java.util.List;

import net.minecraft.network.chat.Component;

/** Shared tooltip presentation for the Omphalos. */
public final class OmphalosLore {

    private static final String P = "tooltip.belnerix.omphalos.";

    public static void append(List<Component> lines) {
        lines.add(Component.m_237115_(P + "subtitle").m_130938_(s -> s.m_178520_(0xE9D3A1).m_131155_(true)));
        lines.add(Component.m_237119_());
        lines.add(SpearLore.gradient(Component.m_237115_(P + "category").getString(), true, true));
        lines.add(Component.m_237115_(P + "presence").m_130938_(s -> s.m_178520_(0xAAB4C9)));
        lines.add(Component.m_237119_());
        ability(lines, "authority", 0xF1D58D);
        ability(lines, "mortal", 0xC7B5E7);
        lines.add(Component.m_237119_());
        for (String line : Component.m_237115_(P + "quote").getString().split("\n"))
            lines.add(Component.m_237113_(line).m_130938_(s -> s.m_178520_(0xE7C27E).m_131155_(true)));
    }

    /**
     * Adds one line made of the id's name with its flavor text appended, then one indented entry
     * per newline-separated line of its effect key. For the id "mortal", the keys are P plus
     * "mortal.name", "mortal.flavor" and "mortal.effect".
     */
    private static void ability(List<Component> lines, String id, int color) {
        lines.add(Component.m_237115_(P + id + ".name").m_130938_(s -> s.m_178520_(color).m_131136_(true))
                .m_7220_(Component.m_237115_(P + id + ".flavor")
                        .m_130938_(s -> s.m_178520_(0x8C98AC).m_131136_(false))));
        for (String line : Component.m_237115_(P + id + ".effect").getString().split("\n"))
            lines.add(Component.m_237113_("  " + line).m_130938_(s -> s.m_178520_(0xCDD1DA)));
    }

    private OmphalosLore() {
    }
}
