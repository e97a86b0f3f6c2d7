// Stand-in for Minecraft's net.minecraft.world.item.Items: the vanilla items the mod names, registered under their ids.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

/**
 * Only the items below are registered, under the minecraft namespace, while Minecraft itself
 * registers every vanilla item.
 */
public class Items {
    private static final ArmorMaterial LEATHER = new ArmorMaterial() {
        // Every piece gets 80 durability here, whereas Minecraft scales leather durability by
        // piece, giving boots 65.
        public int m_266425_(ArmorItem.Type type) { return 80; }
        public int m_7366_(ArmorItem.Type type) { return type == ArmorItem.Type.CHESTPLATE ? 3 : type == ArmorItem.Type.LEGGINGS ? 2 : 1; }
        public int m_6646_() { return 15; }
        public SoundEvent m_7344_() { return SoundEvents.f_11678_; }
        // This is the empty ingredient, so nothing repairs leather armour here, unlike Minecraft,
        // where leather does.
        public Ingredient m_6230_() { return Ingredient.f_43901_; }
        public String m_6082_() { return "leather"; }
        public float m_6651_() { return 0.0F; }
        public float m_6649_() { return 0.0F; }
    };

    public static final Item f_41852_ = reg("air", new Item(new Item.Properties()));
    /**
     * Blocks such as this are plain Items here rather than BlockItems as in Minecraft, so they
     * cannot be placed.
     */
    public static final Item f_41912_ = reg("gold_block", new Item(new Item.Properties()));
    public static final Item f_41959_ = reg("diamond_block", new Item(new Item.Properties()));
    public static final Item f_42110_ = reg("emerald_block", new Item(new Item.Properties()));
    public static final Item f_42064_ = reg("quartz_block", new Item(new Item.Properties()));
    public static final Item f_42129_ = reg("hay_block", new Item(new Item.Properties()));
    public static final Item f_42146_ = reg("anvil", new Item(new Item.Properties()));
    public static final Item f_42383_ = reg("iron_sword", new SwordItem(Tiers.IRON, 3, -2.4F, new Item.Properties()));
    static { // vanilla items no code names, given by hand: a second sword and an axe, and blocks to place
        reg("diamond_sword", new SwordItem(Tiers.DIAMOND, 3, -2.4F, new Item.Properties()));
        reg("iron_axe", new AxeItem(Tiers.IRON, 6.0F, -3.1F, new Item.Properties()));
        reg("dirt", new BlockItem(net.minecraft.world.level.block.Blocks.f_50493_, new Item.Properties()));
        reg("stone", new BlockItem(net.minecraft.world.level.block.Blocks.f_50069_, new Item.Properties()));
    }
    public static final Item f_42392_ = reg("diamond_hoe", new DiggerItem(0.0F, 0.0F, Tiers.DIAMOND, new Item.Properties()));
    public static final Item f_42393_ = reg("netherite_sword", new SwordItem(Tiers.NETHERITE, 3, -2.4F, new Item.Properties().m_41486_()));
    public static final Item f_42397_ = reg("netherite_hoe", new DiggerItem(-4.0F, 0.0F, Tiers.NETHERITE, new Item.Properties().m_41486_()));
    public static final Item f_42402_ = reg("feather", new Item(new Item.Properties()));
    public static final Item f_42405_ = reg("wheat", new Item(new Item.Properties()));
    public static final Item f_42412_ = reg("arrow", new ArrowItem(new Item.Properties()));
    public static final Item f_42436_ = reg("golden_apple", new GoldenApple(Rarity.RARE,
            () -> new MobEffectInstance(MobEffects.f_19605_, 100, 1), () -> new MobEffectInstance(MobEffects.f_19617_, 2400, 0)));
    public static final Item f_42437_ = reg("enchanted_golden_apple", new GoldenApple(Rarity.EPIC,
            () -> new MobEffectInstance(MobEffects.f_19605_, 400, 1), () -> new MobEffectInstance(MobEffects.f_19606_, 6000, 0),
            () -> new MobEffectInstance(MobEffects.f_19607_, 6000, 0), () -> new MobEffectInstance(MobEffects.f_19617_, 2400, 3)));
    /**
     * Both buckets are plain Items here, so neither places lava nor is drunk, unlike Minecraft's
     * bucket items.
     */
    public static final Item f_42448_ = reg("lava_bucket", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42455_ = reg("milk_bucket", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_42463_ = reg("leather_boots", new ArmorItem(LEATHER, ArmorItem.Type.BOOTS, new Item.Properties()));
    public static final Item f_42545_ = reg("ender_eye", new Item(new Item.Properties()));
    public static final Item f_42546_ = reg("glistering_melon_slice", new Item(new Item.Properties()));
    public static final Item f_42590_ = reg("glass_bottle", new Item(new Item.Properties()));
    public static final Item f_42616_ = reg("emerald", new Item(new Item.Properties()));
    public static final Item f_42619_ = reg("carrot", new Item(new Item.Properties()));
    public static final Item f_42620_ = reg("potato", new Item(new Item.Properties()));
    public static final Item f_42677_ = reg("golden_carrot", new Item(new Item.Properties()));
    public static final Item f_42716_ = reg("heart_of_the_sea", new Item(new Item.Properties().m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42732_ = reg("beetroot", new Item(new Item.Properties()));
    public static final Item f_42737_ = reg("spectral_arrow", new ArrowItem(new Item.Properties()));
    public static final Item f_42738_ = reg("tipped_arrow", new ArrowItem(new Item.Properties()));
    public static final Item f_42713_ = reg("trident", new TridentItem(new Item.Properties().m_41503_(250)));
    public static final Item f_42736_ = reg("splash_potion", new SplashPotionItem(new Item.Properties().m_41487_(1)));
    /**
     * This is a plain Item here, not Minecraft's ShieldItem, so using it never raises it to block.
     */
    public static final Item f_42740_ = reg("shield", new Item(new Item.Properties().m_41503_(336)));
    public static final Item f_42747_ = reg("totem_of_undying", new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42787_ = reg("honey_bottle", new Item(new Item.Properties().m_41487_(16)));
    public static final Item f_151049_ = reg("amethyst_shard", new Item(new Item.Properties()));
    public static final Item f_220219_ = reg("goat_horn", new Item(new Item.Properties().m_41487_(1)));
    public static final Item f_220224_ = reg("echo_shard", new Item(new Item.Properties()));
    static { reg("wheat_seeds", new BlockItem(net.minecraft.world.level.block.Blocks.f_50092_, new Item.Properties())); } // named by no code: the wheat crop's item, its seed
    static { reg("bone_meal", new BoneMealItem(new Item.Properties())); } // named by no code: grows what it is used on (the code knows it as a BoneMealItem)

    /** Golden apples: eaten over 32 ticks even when full; 4 food, 1.2 saturation, then their effects. */
    private static final class GoldenApple extends Item {
        private final java.util.List<java.util.function.Supplier<MobEffectInstance>> effects;

        @SafeVarargs
        GoldenApple(Rarity rarity, java.util.function.Supplier<MobEffectInstance>... effects) {
            super(new Item.Properties().m_41497_(rarity));
            this.effects = java.util.List.of(effects);
        }

        @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(player.m_21120_(hand));
        }

        @Override public int m_8105_(ItemStack stack) { return 32; }

        @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.EAT; }

        /**
         * Unlike eating in Minecraft, no sound is played and no use statistic is awarded here.
         */
        @Override public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity user) {
            if (user instanceof Player player) player.m_36324_().m_38707_(4, 1.2F);
            if (!level.f_46443_) for (var effect : effects) user.m_7292_(effect.get());
            if (!(user instanceof Player player && player.m_150110_().f_35937_)) stack.m_41774_(1);
            return stack;
        }
    }

    private static Item reg(String id, Item item) {
        return Registry.m_122965_(BuiltInRegistries.f_257033_, new ResourceLocation("minecraft", id), item);
    }
}
