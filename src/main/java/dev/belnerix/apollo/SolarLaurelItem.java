package dev.belnerix.apollo;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/** Apollo's solar laurel: one to a slot; SolarLaurel doubles the experience of who carries it. */
public final class SolarLaurelItem extends Item {
    public SolarLaurelItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC));
    }
}
