// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: an item, a count and an NBT tag; use hooks delegate to the Item.
package net.minecraft.world.item;

import net.minecraftforge.registries.ForgeRegistries;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.ChatFormatting;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public final class ItemStack implements net.minecraftforge.common.extensions.IForgeItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null);

    public enum TooltipPart {
        ENCHANTMENTS, MODIFIERS, UNBREAKABLE, CAN_DESTROY, CAN_PLACE, ADDITIONAL, DYE, UPGRADES;

        private final int mask = 1 << ordinal();

        public int m_41809_() { return mask; }
    }

    private final Item item;
    private int count;
    private CompoundTag tag;
    private int popTime;

    public ItemStack(ItemLike like) { this(like, 1); }

    public ItemStack(ItemLike like, int count) {
        this.item = like == null ? null : like.m_5456_();
        this.count = count;
    }

    /**
     * The tag is copied in as the stack's own NBT here, whereas Forge's three-argument constructor
     * takes capability data, not item NBT.
     */
    public ItemStack(ItemLike like, int count, CompoundTag tag) {
        this(like, count);
        this.tag = tag == null ? null : tag.m_6426_();
    }

    private ItemStack(CompoundTag saved) {
        ResourceLocation id = ResourceLocation.m_135820_(saved.m_128461_("id"));
        this.item = id == null ? null : BuiltInRegistries.f_257033_.m_7745_(id);
        this.count = saved.m_128445_("Count");
        if (saved.m_128425_("tag", 10)) this.tag = saved.m_128469_("tag").m_6426_();
    }

    // --- identity and count ---
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }

    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    public void m_41754_(int ticks) { popTime = ticks; }

    public boolean m_41735_(net.minecraft.world.level.block.state.BlockState state) { return m_41720_().m_8096_(state); }

    public int m_41613_() { return m_41619_() ? 0 : count; }

    public void m_41764_(int c) { count = c; }

    public void m_41769_(int n) { count += n; }

    public void m_41774_(int n) { count -= n; }

    public boolean m_150930_(Item other) { return m_41720_() == other; }

    public boolean m_204117_(net.minecraft.tags.TagKey<Item> key) { return BuiltInRegistries.f_257033_.m_263177_(m_41720_()).m_203656_(key); }

    public boolean m_41753_() { return m_41741_() > 1 && !m_41763_(); }

    public ItemStack m_41620_(int n) {
        int taken = Math.min(n, m_41613_());
        ItemStack part = m_255036_(taken);
        m_41774_(taken);
        return part;
    }

    public int m_41741_() { return m_41720_().m_41459_(); }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack c = new ItemStack(item, count, tag);
        c.popTime = popTime;
        return c;
    }

    public ItemStack m_255036_(int newCount) {
        if (m_41619_()) return f_41583_;
        ItemStack c = m_41777_();
        c.m_41764_(newCount);
        return c;
    }

    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (!a.m_150930_(b.m_41720_())) return false;
        if (a.m_41619_() && b.m_41619_()) return true;
        return Objects.equals(a.tag, b.tag);
    }

    public static boolean m_41728_(ItemStack a, ItemStack b) {
        if (a.m_41619_() && b.m_41619_()) return true;
        return !a.m_41619_() && !b.m_41619_() && a.m_41613_() == b.m_41613_() && m_150942_(a, b);
    }

    public static boolean m_41656_(ItemStack a, ItemStack b) { return a.m_150930_(b.m_41720_()); }

    // --- NBT ---
    public boolean m_41782_() { return !m_41619_() && tag != null && !tag.m_128456_(); }

    public CompoundTag m_41783_() { return tag; }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public void m_41751_(CompoundTag t) { tag = t; }

    public void m_41749_(String key) {
        if (tag != null && tag.m_128441_(key)) {
            tag.m_128473_(key);
            if (tag.m_128456_()) tag = null;
        }
    }

    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) m_41613_());
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    public static ItemStack m_41712_(CompoundTag saved) {
        try {
            return new ItemStack(saved);
        } catch (RuntimeException e) {
            return f_41583_;
        }
    }

    // --- damage ---
    public boolean m_41763_() {
        if (m_41619_() || !m_41720_().isDamageable(this)) return false;
        return tag == null || !tag.m_128471_("Unbreakable");
    }

    public boolean m_41768_() { return m_41763_() && m_41773_() > 0; }

    public int m_41773_() { return tag == null ? 0 : tag.m_128451_("Damage"); }

    public void m_41721_(int damage) { m_41784_().m_128405_("Damage", Math.max(0, damage)); }

    public int m_41776_() { return m_41720_().getMaxDamage(this); }

    /** Applies wear (unbreaking may skip points); true once the stack is worn out. */
    public boolean hurt(int amount, RandomSource random, ServerPlayer owner) {
        if (!m_41763_()) return false;
        if (amount > 0) {
            int unbreaking = EnchantmentHelper.m_44843_(Enchantments.f_44986_, this);
            int kept = 0;
            // Each point is skipped with chance level/(level+1), e.g. 3 in 4 at Unbreaking III,
            // for every item; Minecraft's armor first takes the point outright 60% of the time,
            // and owner is ignored here though Minecraft fires a durability trigger with it.
            for (int i = 0; unbreaking > 0 && i < amount; i++) {
                if (random.m_188503_(unbreaking + 1) > 0) kept++;
            }
            amount -= kept;
            if (amount <= 0) return false;
        }
        int damage = m_41773_() + amount;
        m_41721_(damage);
        return damage >= m_41776_();
    }

    /**
     * Forge's Item.damageItem hook, which lets the item change the amount first, is not called in
     * this stub.
     */
    public <T extends LivingEntity> void m_41622_(int amount, T owner, Consumer<T> onBroken) {
        if (owner.m_9236_().f_46443_) return;
        if (owner instanceof Player p && p.m_150110_().f_35937_) return;
        if (!m_41763_()) return;
        if (hurt(amount, owner.m_217043_(), owner instanceof ServerPlayer sp ? sp : null)) {
            onBroken.accept(owner);
            Item broken = m_41720_();
            m_41774_(1);
            if (owner instanceof Player p) p.m_36246_(net.minecraft.stats.Stats.f_12983_.m_12902_(broken));
            m_41721_(0);
        }
    }

    // --- use hooks: the stack hands them to its Item ---
    public InteractionResultHolder<ItemStack> m_41682_(Level level, Player player, InteractionHand hand) {
        return m_41720_().m_7203_(level, player, hand);
    }

    /**
     * No adventure-mode CanPlaceOn check or Forge block-placement event runs here; Minecraft and
     * Forge can stop or undo the use through them.
     */
    public InteractionResult m_41661_(UseOnContext context) {
        if (m_41619_()) return InteractionResult.PASS;
        Item item = m_41720_();
        InteractionResult result = item.m_6225_(context);
        if (context.m_43723_() != null && result.m_19077_()) context.m_43723_().m_36246_(net.minecraft.stats.Stats.f_12982_.m_12902_(item));
        return result;
    }

    public InteractionResult m_41647_(Player player, LivingEntity target, InteractionHand hand) {
        return m_41720_().m_6880_(this, player, target, hand);
    }

    public void hurtEnemy(LivingEntity target, Player attacker) {
        Item item = m_41720_();
        if (item.m_7579_(this, target, attacker)) attacker.m_36246_(net.minecraft.stats.Stats.f_12982_.m_12902_(item));
    }

    public void m_41666_(Level level, Entity entity, int slot, boolean selected) {
        if (popTime > 0) popTime--;
        if (!m_41619_()) m_41720_().m_6883_(this, level, entity, slot, selected);
    }

    public void m_41731_(Level level, LivingEntity user, int remaining) {
        m_41720_().m_5929_(level, user, this, remaining);
    }

    public void m_41674_(Level level, LivingEntity user, int timeLeft) {
        m_41720_().m_5551_(this, level, user, timeLeft);
    }

    public ItemStack m_41671_(Level level, LivingEntity user) {
        return m_41720_().m_5922_(this, level, user);
    }

    public int m_41779_() { return m_41720_().m_8105_(this); }

    public UseAnim m_41780_() { return m_41720_().m_6164_(this); }

    public boolean m_41790_() { return m_41720_().m_5812_(this); }

    public Rarity m_41791_() { return m_41720_().m_41460_(this); }

    // --- names and tooltip ---
    public boolean m_41788_() {
        return tag != null && tag.m_128425_("display", 10) && tag.m_128469_("display").m_128425_("Name", 8);
    }

    /**
     * The stored Name is shown as literal text here, while Minecraft parses it as a JSON text
     * component and removes it when unreadable.
     */
    public Component m_41786_() {
        if (m_41788_()) return Component.m_237113_(tag.m_128469_("display").m_128461_("Name"));
        return m_41720_().m_7626_(this);
    }

    public List<Component> getTooltipLines(Player player, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        // A custom name is not italicised here, unlike Minecraft.
        lines.add(Component.m_237119_().m_7220_(m_41786_()).m_130940_(m_41791_().f_43022_));
        // Item text is added even when HideFlags hides ADDITIONAL; Minecraft skips it then, and
        // also adds dye, CanDestroy, CanPlaceOn and an NBT count line, none of which appear here.
        m_41720_().m_7373_(this, player == null ? null : player.m_9236_(), lines, flag);
        int hidden = tag != null && tag.m_128425_("HideFlags", 99) ? tag.m_128451_("HideFlags") : m_41720_().getDefaultTooltipHideFlags(this);
        if ((hidden & TooltipPart.ENCHANTMENTS.m_41809_()) == 0) {
            EnchantmentHelper.m_44882_(getEnchantmentTags()).forEach((e, lvl) -> lines.add(e.m_44700_(lvl)));
        }
        if ((hidden & TooltipPart.MODIFIERS.m_41809_()) == 0) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                Multimap<Attribute, AttributeModifier> mods = m_41638_(slot);
                if (mods.isEmpty()) continue;
                lines.add(Component.m_237119_());
                lines.add(Component.m_237115_("item.modifiers." + slotName(slot)).m_130940_(ChatFormatting.GRAY));
                mods.forEach((attribute, mod) -> lines.add(modifierLine(player, attribute, mod)));
            }
        }
        if (tag != null && tag.m_128471_("Unbreakable") && (hidden & TooltipPart.UNBREAKABLE.m_41809_()) == 0) {
            lines.add(Component.m_237115_("item.unbreakable").m_130940_(ChatFormatting.BLUE));
        }
        if (flag.m_7050_()) {
            if (m_41768_()) lines.add(Component.m_237110_("item.durability", m_41776_() - m_41773_(), m_41776_()));
            lines.add(Component.m_237113_(String.valueOf(BuiltInRegistries.f_257033_.m_7981_(m_41720_()))).m_130940_(ChatFormatting.DARK_GRAY));
        }
        net.minecraftforge.event.ForgeEventFactory.onItemTooltip(this, player, lines, flag);
        return lines;
    }

    /** One "+N Attribute" line; the base attack damage/speed modifiers show the holder's total instead. */
    private Component modifierLine(Player player, Attribute attribute, AttributeModifier mod) {
        double amount = mod.m_22218_();
        boolean total = false;
        if (player != null && mod.m_22209_().equals(Item.f_41374_)) {
            amount += player.m_21172_(Attributes.f_22281_) + EnchantmentHelper.m_44833_(this, net.minecraft.world.entity.MobType.f_21640_);
            total = true;
        } else if (player != null && mod.m_22209_().equals(Item.f_41375_)) {
            amount += player.m_21172_(Attributes.f_22283_);
            total = true;
        }
        int op = mod.m_22217_().m_22235_();
        double shown = op == 0 ? (attribute == Attributes.f_22278_ ? amount * 10.0 : amount) : amount * 100.0;
        Component name = Component.m_237115_(String.valueOf(attribute.m_22087_()));
        String value = MODIFIER_FORMAT.format(Math.abs(shown));
        if (total) {
            return Component.m_237113_(" ").m_7220_(Component.m_237110_("attribute.modifier.equals." + op, value, name)).m_130940_(ChatFormatting.DARK_GREEN);
        }
        if (amount > 0) return Component.m_237110_("attribute.modifier.plus." + op, value, name).m_130940_(ChatFormatting.BLUE);
        // A zero amount also falls through to this red line; Minecraft shows no line for a zero
        // modifier.
        return Component.m_237110_("attribute.modifier.take." + op, value, name).m_130940_(ChatFormatting.RED);
    }

    private static final java.text.DecimalFormat MODIFIER_FORMAT = new java.text.DecimalFormat("#.##", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.ROOT));

    // --- enchantments and attributes ---
    public ListTag getEnchantmentTags() {
        return tag != null ? tag.m_128437_("Enchantments", 10) : new ListTag();
    }

    public boolean m_41793_() { return tag != null && tag.m_128425_("Enchantments", 9) && !getEnchantmentTags().isEmpty(); }

    public Multimap<Attribute, AttributeModifier> m_41638_(EquipmentSlot slot) {
        Multimap<Attribute, AttributeModifier> map;
        if (tag != null && tag.m_128425_("AttributeModifiers", 9)) {
            map = LinkedHashMultimap.create();
            ListTag list = tag.m_128437_("AttributeModifiers", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag e = list.m_128728_(i);
                if (e.m_128441_("Slot") && !e.m_128461_("Slot").equals(slotName(slot))) continue;
                Attribute a = ForgeRegistries.ATTRIBUTES.getValue(ResourceLocation.m_135820_(e.m_128461_("AttributeName")));
                AttributeModifier m = AttributeModifier.m_22212_(e);
                // Only the low UUID bits are tested, so an id with zero high bits is kept here,
                // while Minecraft drops a modifier if either half is zero.
                if (a != null && m != null && m.m_22209_().getLeastSignificantBits() != 0L) map.put(a, m);
            }
        } else {
            map = LinkedHashMultimap.create(m_41720_().m_7167_(slot));
        }
        return net.minecraftforge.common.ForgeHooks.getAttributeModifiers(this, slot, map);
    }

    public void m_41643_(Attribute attribute, AttributeModifier modifier, EquipmentSlot slot) {
        CompoundTag t = m_41784_();
        if (!t.m_128425_("AttributeModifiers", 9)) t.m_128365_("AttributeModifiers", new ListTag());
        ListTag list = t.m_128437_("AttributeModifiers", 10);
        CompoundTag e = modifier.m_22219_();
        e.m_128359_("AttributeName", String.valueOf(ForgeRegistries.ATTRIBUTES.getKey(attribute)));
        if (slot != null) e.m_128359_("Slot", slotName(slot));
        list.add(e);
    }

    private static String slotName(EquipmentSlot slot) { return slot.name().toLowerCase(java.util.Locale.ROOT); }

    @Override public String toString() { return m_41613_() + " " + m_41720_(); }
}
