/*
 * Bow whose draw time, arrow speed and added damage depend on an awakened flag, with the
 * non-awakened damage bonus taken from the stack's forge level. Release performs the whole shot:
 * it resolves ammo and unlimited use, lets Forge's loose event adjust the draw, and turns ticks
 * into power through drawPower. On the server it then builds, enchants and spawns the arrow, hands
 * it to BowCombatEvents, BowVisualSync and ForgedBow, and wears the bow. Sound, ammo use and the
 * use statistic follow on both sides unless the arrow failed to spawn.
 */
package dev.belnerix;

import dev.belnerix.client.ArtemisBowPose;
import dev.belnerix.combat.BowCombatEvents;
import dev.belnerix.effects.BowVisualSync;
import dev.belnerix.forge.DivineForgeProgress;
import dev.belnerix.forge.ForgeTierBalance;
import dev.belnerix.narrative.ArtifactKnowledgeRegistry;
import dev.belnerix.relics.ForgedBow;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.event.ForgeEventFactory;

import org.jetbrains.annotations.Nullable;

public final class ArtemisBowItem extends BowItem {
    private final boolean awakened;

    @Override
    public Component m_7626_(ItemStack stack) {
        return DivineForgeProgress.name(stack, super.m_7626_(stack));
    }

    public ArtemisBowItem(boolean awakened) {
        // Both forms get 384 uses of durability.
        super(new Item.Properties().m_41503_(384).m_41497_(awakened ? Rarity.EPIC : Rarity.RARE));
        this.awakened = awakened;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) { consumer.accept(ArtemisBowPose.INSTANCE); }
    public boolean isAwakened() { return awakened; }
    public static boolean isBow(ItemStack stack) { return stack.m_41720_() instanceof ArtemisBowItem; }
    /**
     * Ticks to reach full draw: 4 awakened, 12 otherwise; drawPower divides by this.
     */
    public int chargeTicks() { return awakened ? 4 : 12; }
    /**
     * Draw ticks an awakened bow needs for a true shot: 41, one past the 40 the client's ready
     * check waits for.
     */
    public static int trueShotTicks(ItemStack stack) { return 41; }
    public double arrowDamageBonus() { return awakened ? 10.0 : 5.0; }

    public double arrowDamageBonus(ItemStack stack) {
        // Awakened bows ignore forge level and always add 10; others ask ForgeTierBalance with the
        // forge level, so their bonus can differ from the 5 of the no-argument form.
        return awakened ? arrowDamageBonus() : ForgeTierBalance.bowBonus(DivineForgeProgress.level(stack));
    }

    /**
     * Scales launch speed: at full power the arrow leaves at 3.0 times 2.0 = 6.0 when awakened,
     * 4.5 otherwise.
     */
    public float projectileSpeedMultiplier() { return awakened ? 2.0F : 1.5F; }

    public float drawPower(int usedTicks) {
        float charge = (float)Math.max(0, usedTicks) / chargeTicks();
        // Curve (c²+2c)/3 on c = ticks/chargeTicks, capped at 1. Example: 6 ticks on a 12-tick bow
        // gives c = 0.5 and (0.25+1)/3 ≈ 0.417; 12 or more ticks give 1.0. Negative ticks are
        // clamped to 0, giving power 0.
        return Math.min(1.0F, (charge * charge + charge * 2.0F) / 3.0F);
    }

    @Override
    public void m_5551_(ItemStack bow, Level level, LivingEntity user, int timeLeft) {
        if (!(user instanceof Player player)) return;
        // Unlimited when the player's f_35937_ ability flag is set or the bow has the f_44952_
        // enchantment; it lets a shot go with no ammo found.
        boolean unlimited = player.m_150110_().f_35937_ || EnchantmentHelper.m_44843_(Enchantments.f_44952_, bow) > 0;
        ItemStack ammo = player.m_6298_(bow);
        // Real ticks held, use duration minus remaining time; kept separate because the event
        // below may change the count used for power.
        int physicalDrawTicks = m_8105_(bow) - timeLeft;
        int drawTicks = ForgeEventFactory.onArrowLoose(bow, level, player, physicalDrawTicks, !ammo.m_41619_() || unlimited);
        // A negative result means the event cancelled the shot; with no ammo and no unlimited use
        // nothing fires either.
        if (drawTicks < 0 || (ammo.m_41619_() && !unlimited)) return;
        // Unlimited shots with no ammo fall back to a default arrow stack.
        if (ammo.m_41619_()) ammo = new ItemStack(Items.f_42412_);
        float power = drawPower(drawTicks);
        // Shots below 0.1 power are dropped. On a 12-tick bow, 1 tick gives about 0.058 and is
        // dropped, while 2 ticks give about 0.120 and fire; on a 4-tick bow, 1 tick already gives
        // 0.1875.
        if (power < 0.1F) return;
        // Decides whether ammo is kept: the f_35937_ flag is set, or the arrow item reports itself
        // infinite for this bow and player.
        boolean infiniteAmmo = player.m_150110_().f_35937_
                || (ammo.m_41720_() instanceof ArrowItem arrowItem && arrowItem.isInfinite(ammo, bow, player));
        if (!level.f_46443_) {
            // Ammo that is not an ArrowItem still creates its entity through the default arrow
            // item.
            ArrowItem ammoItem = ammo.m_41720_() instanceof ArrowItem item ? item : (ArrowItem)Items.f_42412_;
            AbstractArrow arrow = customArrow(ammoItem.m_6394_(level, ammo, player));
            // Aims along the player's rotation with zero roll offset, speed power * 3 * multiplier
            // and inaccuracy 1.0.
            arrow.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, power * 3.0F * projectileSpeedMultiplier(), 1.0F);
            // The crit flag is forced off here whatever the draw.
            arrow.m_36762_(false);
            // Adds the stack-dependent bonus on top of the arrow's current base damage.
            arrow.m_36781_(arrow.m_36789_() + arrowDamageBonus(bow));
            int powerLevel = EnchantmentHelper.m_44843_(Enchantments.f_44988_, bow);
            // The f_44988_ enchantment adds 0.5 per level plus 0.5, so level 3 adds 2.0 damage.
            if (powerLevel > 0) arrow.m_36781_(arrow.m_36789_() + powerLevel * 0.5D + 0.5D);
            int punch = EnchantmentHelper.m_44843_(Enchantments.f_44989_, bow);
            if (punch > 0) arrow.m_36735_(punch);
            if (EnchantmentHelper.m_44843_(Enchantments.f_44990_, bow) > 0) arrow.m_20254_(100);
            // Receives the physical draw ticks, not the event-adjusted count used for power.
            BowCombatEvents.configureArrow(arrow, player, bow, physicalDrawTicks);
            // Arrows from infinite ammo, or from either of two specific arrow items fired with the
            // f_35937_ flag, can be picked up only in creative.
            if (infiniteAmmo || (player.m_150110_().f_35937_
                    && (ammo.m_150930_(Items.f_42737_) || ammo.m_150930_(Items.f_42738_)))) {
                arrow.f_36705_ = AbstractArrow.Pickup.CREATIVE_ONLY;
            }
            // If the level refuses the arrow, the method stops before visuals, forge progress,
            // durability, sound, ammo use and the statistic.
            if (!level.m_7967_(arrow)) return;
            BowVisualSync.release(arrow, player);
            ForgedBow.fired(bow);
            // Costs one durability; the break callback broadcasts the break for the hand in use.
            bow.m_41622_(1, player, holder -> holder.m_21190_(player.m_7655_()));
        }
        // Sound plays on both sides; base pitch falls between about 0.625 and 0.833 at random,
        // plus power * 0.5.
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11687_,
                SoundSource.PLAYERS, 1.0F, 1.0F / (level.m_213780_().m_188501_() * 0.4F + 1.2F) + power * 0.5F);
        if (!infiniteAmmo && !player.m_150110_().f_35937_) {
            ammo.m_41774_(1);
            // An emptied ammo stack is removed from the inventory.
            if (ammo.m_41619_()) player.m_150109_().m_36057_(ammo);
        }
        // Counts one use of this item in the player's statistics.
        player.m_36246_(Stats.f_12982_.m_12902_(this));
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        if (ArtifactKnowledgeRegistry.form(stack) != null) { return; }
    }
}
