// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantments: the vanilla enchantments the mod and stubs name.
package net.minecraft.world.item.enchantment;

import net.minecraftforge.registries.ForgeRegistries;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;

/**
 * Only these eleven are registered, and other vanilla enchantments are absent, unlike Minecraft.
 */
public class Enchantments {
    private static final Predicate<Item> WEAPON = i -> i instanceof SwordItem;
    private static final Predicate<Item> BOW = i -> i instanceof BowItem;
    private static final Predicate<Item> BREAKABLE = i -> i.getMaxDamage(net.minecraft.world.item.ItemStack.f_41583_) > 0 || i instanceof ArmorItem || i instanceof DiggerItem || i instanceof SwordItem;

    public static final Enchantment f_44965_ = reg("protection", new Enchantment(4, i -> i instanceof ArmorItem, false));
    /**
     * Sharpness fits swords only here, while in Minecraft it also goes on axes.
     */
    public static final Enchantment f_44977_ = reg("sharpness", new Enchantment(5, WEAPON, false));
    public static final Enchantment f_44980_ = reg("knockback", new Enchantment(2, WEAPON, false));
    public static final Enchantment f_44983_ = reg("sweeping", new Enchantment(3, WEAPON, false));
    public static final Enchantment f_44981_ = reg("fire_aspect", new Enchantment(2, WEAPON, false));
    public static final Enchantment f_44982_ = reg("looting", new Enchantment(3, WEAPON, false));
    public static final Enchantment f_44986_ = reg("unbreaking", new Enchantment(3, BREAKABLE, false));
    public static final Enchantment f_44988_ = reg("power", new Enchantment(5, BOW, false));
    public static final Enchantment f_44989_ = reg("punch", new Enchantment(2, BOW, false));
    public static final Enchantment f_44990_ = reg("flame", new Enchantment(1, BOW, false));
    public static final Enchantment f_44952_ = reg("infinity", new Enchantment(1, BOW, false));

    private static Enchantment reg(String id, Enchantment e) {
        ForgeRegistries.ENCHANTMENTS.register(new ResourceLocation("minecraft", id), e);
        return e;
    }
}
