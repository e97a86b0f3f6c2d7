/*
 * Returns a structure tag with the oracle devices set back to their starting state. Palette
 * entries for the sun dial, tripod and laurel pedestal get their sigil, glow or reward_state
 * properties overwritten with "0" or "sealed". Block entries whose nbt id is one of the four
 * oracle devices get that nbt replaced by a new tag holding only the id, a DelphiLayout of 1 when
 * the source had 1, and whichever of x, y, z were present. The entities list is emptied last.
 */
package dev.belnerix.delphi;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class OracleTemplates {
    public static CompoundTag uninitializedCopy(CompoundTag structure) {
        CompoundTag copy = structure.m_6426_();
        ListTag palette = copy.m_128437_("palette", 10);
        for (int i = 0; i < palette.size(); i++) {
            CompoundTag state = palette.m_128728_(i);
            String block = state.m_128461_("Name");
            CompoundTag properties = state.m_128469_("Properties");
            // The three name checks are separate ifs, but a name can match at most one of them, so
            // each palette entry is changed by one branch or none.
            if (block.equals("belnerix:oracle_sun_dial")) {
                properties.m_128359_("sigil", "0");
                properties.m_128359_("glow", "0");
                state.m_128365_("Properties", properties);
            }
            if (block.equals("belnerix:oracle_tripod")) {
                properties.m_128359_("glow", "0");
                state.m_128365_("Properties", properties);
            }
            if (block.equals("belnerix:oracle_laurel_pedestal")) {
                properties.m_128359_("reward_state", "sealed");
                state.m_128365_("Properties", properties);
            }
        }
        ListTag blocks = copy.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.m_128728_(i);
            if (block.m_128425_("nbt", 10)) {
                CompoundTag source = block.m_128469_("nbt");
                String id = source.m_128461_("id");
                if (id.equals("belnerix:oracle_sun_dial")
                        || id.equals("belnerix:oracle_tripod")
                        || id.equals("belnerix:oracle_inscription_stele")
                        || id.equals("belnerix:oracle_laurel_pedestal")) {
                    // Because clean starts empty, every other key of the device nbt is dropped.
                    CompoundTag clean = new CompoundTag();
                    clean.m_128359_("id", id);
                    if (source.m_128451_("DelphiLayout") == 1) {
                        clean.m_128405_("DelphiLayout", 1);
                    }
                    for (String key : new String[]{"x", "y", "z"}) {
                        if (source.m_128441_(key)) {
                            clean.m_128405_(key, source.m_128451_(key));
                        }
                    }
                    block.m_128365_("nbt", clean);
                }
            }
        }
        copy.m_128365_("entities", new ListTag());
        return copy;
    }

    private OracleTemplates() {
    }
}
