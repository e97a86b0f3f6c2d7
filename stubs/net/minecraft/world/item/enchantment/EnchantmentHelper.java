// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentHelper: reads and writes the Enchantments list of stacks.
package net.minecraft.world.item.enchantment;

import net.minecraftforge.registries.ForgeRegistries;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;

public class EnchantmentHelper {
    /** Level stored on the stack for this enchantment (0 if absent). */
    public static int m_182438_(Enchantment enchantment, ItemStack stack) {
        if (stack.m_41619_()) return 0;
        ResourceLocation id = ForgeRegistries.ENCHANTMENTS.getKey(enchantment);
        ListTag list = stack.getEnchantmentTags();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            ResourceLocation eid = ResourceLocation.m_135820_(e.m_128461_("id"));
            if (eid != null && eid.equals(id)) return Math.max(0, Math.min(255, e.m_128451_("lvl")));
        }
        return 0;
    }

    public static int m_44843_(Enchantment enchantment, ItemStack stack) {
        return stack.getEnchantmentLevel(enchantment);
    }

    public static Map<Enchantment, Integer> m_44882_(ListTag list) {
        Map<Enchantment, Integer> map = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            ResourceLocation id = ResourceLocation.m_135820_(e.m_128461_("id"));
            Enchantment en = id == null ? null : ForgeRegistries.ENCHANTMENTS.getValue(id);
            // The raw level is stored, whereas Minecraft clamps it to 0 to 255 here, as m_182438_
            // does.
            if (en != null) map.put(en, e.m_128451_("lvl"));
        }
        return map;
    }

    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        return m_44882_(stack.getEnchantmentTags());
    }

    public static void m_44865_(Map<Enchantment, Integer> enchantments, ItemStack stack) {
        ListTag list = new ListTag();
        enchantments.forEach((e, lvl) -> {
            if (e == null) return;
            CompoundTag t = new CompoundTag();
            t.m_128359_("id", String.valueOf(ForgeRegistries.ENCHANTMENTS.getKey(e)));
            t.m_128376_("lvl", (short) (int) lvl);
            list.add(t);
        });
        // Enchanted books get no StoredEnchantments here, unlike Minecraft.
        if (list.isEmpty()) stack.m_41749_("Enchantments");
        else stack.m_41784_().m_128365_("Enchantments", list);
    }

    /** Extra melee damage from sharpness. */
    public static float m_44833_(ItemStack stack, MobType target) {
        // The target is ignored, whereas Minecraft also adds smite and bane of arthropods bonuses
        // by mob type.
        int sharp = m_44843_(Enchantments.f_44977_, stack);
        return sharp > 0 ? 0.5F * sharp + 0.5F : 0.0F;
    }

    /** Protection points from worn armour (protection: one per level). */
    public static int m_44856_(Iterable<ItemStack> armor, DamageSource source) {
        int total = 0;
        // The source is ignored; in Minecraft protection gives nothing against damage that
        // bypasses invulnerability, and fire, blast, projectile and feather falling protection add
        // their own points.
        for (ItemStack s : armor) total += m_44843_(Enchantments.f_44965_, s);
        return total;
    }

    public static int m_44894_(LivingEntity entity) {
        return m_44843_(Enchantments.f_44980_, entity.m_6844_(EquipmentSlot.MAINHAND));
    }

    public static int m_44914_(LivingEntity entity) {
        return m_44843_(Enchantments.f_44981_, entity.m_6844_(EquipmentSlot.MAINHAND));
    }

    public static int m_44930_(LivingEntity entity) {
        return m_44843_(Enchantments.f_44982_, entity.m_6844_(EquipmentSlot.MAINHAND));
    }

    /** Post-hit effects of the attacker's enchantments (none of the registered ones has one; fire aspect is applied by the attack itself). */
    public static void m_44896_(LivingEntity attacker, Entity target) {}

    public static void m_44823_(LivingEntity target, Entity attacker) {}

    public static float m_44821_(LivingEntity entity) {
        int lvl = m_44843_(Enchantments.f_44983_, entity.m_6844_(EquipmentSlot.MAINHAND));
        return lvl > 0 ? 1.0F - 1.0F / (lvl + 1) : 0.0F;
    }
}
