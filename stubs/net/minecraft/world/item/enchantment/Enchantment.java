// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantment: an enchantment type with its level range and the items it fits.
package net.minecraft.world.item.enchantment;

import net.minecraftforge.registries.ForgeRegistries;
import java.util.function.Predicate;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Has no rarity, category, equipment slots or enchanting costs, unlike Minecraft's Enchantment.
 */
public class Enchantment {
    private final int maxLevel;
    private final Predicate<Item> fits;
    final boolean curse;
    private String descriptionId;

    public Enchantment(int maxLevel, Predicate<Item> fits, boolean curse) {
        this.maxLevel = maxLevel;
        this.fits = fits;
        this.curse = curse;
    }

    public int m_44702_() { return 1; }

    public int m_6586_() { return maxLevel; }

    /** Both may sit on one item (here: any two different enchantments). */
    public boolean m_44695_(Enchantment other) { return this != other; }

    public boolean m_6081_(ItemStack stack) { return fits.test(stack.m_41720_()); }

    /**
     * For an unregistered enchantment Minecraft gives enchantment.unregistered_sadface and turns
     * slashes in the path into dots, and this stub does neither.
     */
    public String m_44704_() {
        if (descriptionId == null) {
            var key = net.minecraftforge.registries.ForgeRegistries.ENCHANTMENTS.getKey(this);
            descriptionId = key == null ? "enchantment.unregistered" : "enchantment." + key.m_135827_() + "." + key.m_135815_();
        }
        return descriptionId;
    }

    public Component m_44700_(int level) {
        MutableComponent name = Component.m_237115_(m_44704_());
        name.m_130940_(curse ? ChatFormatting.RED : ChatFormatting.GRAY);
        if (level != 1 || maxLevel != 1) name.m_130946_(" ").m_7220_(Component.m_237115_("enchantment.level." + level));
        return name;
    }

    @Override public String toString() {
        var key = net.minecraftforge.registries.ForgeRegistries.ENCHANTMENTS.getKey(this);
        return key == null ? "Enchantment" : key.toString();
    }
}
