/*
 * Builds a text component from narrative text, keeping the source styling line by line and
 * restyling lines that read as bracketed headings or quotations.
 */
package dev.belnerix.castalia.knowledge;

import dev.belnerix.media.client.NarrativeText;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class KnowledgeProse {

    public static Component component(String key) {
        Component rich = NarrativeText.component(key);
        String text = rich.getString();
        MutableComponent out = Component.m_237119_();
        int start = 0;
        // A limit of -1 keeps trailing empty lines. start tracks each line's offset in the full
        // string, plus one for the newline, so slice picks the matching styled span.
        for (String line : text.split("\n", -1)) {
            Component c = NarrativeText.slice(rich, start, start + line.length());
            String trimmed = line.trim();
            // Lines wrapped in 【】 get one style and color; lines opening with a quote mark get
            // another.
            if (trimmed.startsWith("【") && trimmed.endsWith("】")) {
                c = c.m_6881_().m_130938_(s -> s.m_131136_(true).m_178520_(0x765229));
            } else if (trimmed.startsWith("“") || trimmed.startsWith("「")) {
                c = c.m_6881_().m_130938_(s -> s.m_131155_(true).m_178520_(0x655039));
            }
            // Newlines are added back between lines but not before the first.
            if (start > 0) {
                out.m_130946_("\n");
            }
            out.m_7220_(c);
            start += line.length() + 1;
        }
        return out;
    }

    private KnowledgeProse() {
    }
}
