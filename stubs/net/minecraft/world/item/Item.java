// Stand-in for Minecraft's net.minecraft.world.item.Item: an item type, its properties and the hooks a stack delegates to.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.ToolAction;

public class Item implements ItemLike {
    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;

        public Properties m_41487_(int max) {
            if (maxDamage > 0) throw new RuntimeException("Unable to have damage AND stack.");
            maxStackSize = max;
            return this;
        }

        public Properties m_41503_(int damage) {
            maxDamage = damage;
            maxStackSize = 1;
            return this;
        }

        public Properties m_41497_(Rarity r) { rarity = r; return this; }

        public Properties m_41486_() { fireResistant = true; return this; }
    }

    /** Block to the item that places it, filled as BlockItems are made (Block.asItem reads it). */
    public static final Map<net.minecraft.world.level.block.Block, Item> f_41373_ = new java.util.HashMap<>();

    protected static final java.util.UUID f_41374_ = java.util.UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    protected static final java.util.UUID f_41375_ = java.util.UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");

    protected final int maxStackSize;
    protected final int maxDamage;
    protected final Rarity rarity;

    /**
     * The fireResistant flag set on Properties is not kept by the item in this stub, unlike
     * Minecraft, which stores it so the item survives fire and lava.
     */
    public Item(Properties p) {
        this.maxStackSize = p.maxStackSize;
        this.maxDamage = p.maxDamage;
        this.rarity = p.rarity;
    }

    @Override public Item m_5456_() { return this; }

    // --- hooks a stack delegates to ---
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        return InteractionResultHolder.m_19098_(stack);
    }

    public InteractionResult m_6225_(UseOnContext context) { return InteractionResult.PASS; }

    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) { return InteractionResult.PASS; }

    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) { return false; }

    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {}

    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {}

    public int m_8105_(ItemStack stack) { return 0; }

    public UseAnim m_6164_(ItemStack stack) { return UseAnim.NONE; }

    public void m_5551_(ItemStack stack, Level level, LivingEntity user, int timeLeft) {}

    public void m_5929_(Level level, LivingEntity user, ItemStack stack, int remaining) {}

    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity user) { return stack; }

    public Component m_7626_(ItemStack stack) { return Component.m_237115_(m_5671_(stack)); }

    public boolean m_5812_(ItemStack stack) { return stack.m_41793_(); }

    public boolean m_8120_(ItemStack stack) { return m_41459_() == 1 && maxDamage > 0; }

    public int m_6473_() { return 0; }

    /** Whether this item harvests blocks that need the right tool. */
    public boolean m_8096_(net.minecraft.world.level.block.state.BlockState state) { return false; }

    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) { return ImmutableMultimap.of(); }

    public boolean m_142522_(ItemStack stack) { return stack.m_41768_(); }

    public int m_142158_(ItemStack stack) {
        return Math.round(13.0F - stack.m_41773_() * 13.0F / stack.m_41776_());
    }

    public int m_142159_(ItemStack stack) {
        float f = Math.max(0.0F, (stack.m_41776_() - (float) stack.m_41773_()) / stack.m_41776_());
        return java.awt.Color.HSBtoRGB(f / 3.0F, 1.0F, 1.0F) & 0xFFFFFF;
    }

    // --- plain item facts ---
    public int m_41459_() { return maxStackSize; }

    public Rarity m_41460_(ItemStack stack) {
        if (!stack.m_41793_()) return rarity;
        return rarity == Rarity.COMMON || rarity == Rarity.UNCOMMON ? Rarity.RARE : rarity == Rarity.RARE ? Rarity.EPIC : rarity;
    }

    public String m_5671_(ItemStack stack) { return m_5524_(); }

    private String descriptionId;

    public String m_5524_() {
        if (descriptionId == null) {
            var key = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(this);
            if (key == null) return "item.unregistered";
            descriptionId = "item." + key.m_135827_() + "." + key.m_135815_();
        }
        return descriptionId;
    }

    // --- Forge's IForgeItem additions ---
    public boolean isDamageable(ItemStack stack) { return maxDamage > 0; }

    public int getMaxDamage(ItemStack stack) { return maxDamage; }

    public boolean canPerformAction(ItemStack stack, ToolAction action) { return false; }

    public boolean canApplyAtEnchantingTable(ItemStack stack, Enchantment enchantment) { return enchantment.m_6081_(stack); }

    public int getDefaultTooltipHideFlags(ItemStack stack) { return 0; }

    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) { return null; }

    public void initializeClient(Consumer<IClientItemExtensions> consumer) {}

    public int getEnchantmentLevel(ItemStack stack, Enchantment enchantment) { return EnchantmentHelper.m_182438_(enchantment, stack); }

    public Map<Enchantment, Integer> getAllEnchantments(ItemStack stack) { return EnchantmentHelper.m_44882_(stack.getEnchantmentTags()); }

    @Override public String toString() {
        var key = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(this);
        return key == null ? getClass().getSimpleName() : key.m_135815_();
    }
}
