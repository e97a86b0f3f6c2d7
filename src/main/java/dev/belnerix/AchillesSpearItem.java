/*
 * Netherite-tier melee weapon that keeps a two-way stance, sweep or thrust, in the stack's own tag
 * data. Main-hand use on the server flips the stance. It also clears the holder's combo through
 * SpearCombatEvents, refreshes armor shred, pushes the stance through SpearSync, and reports the
 * change with a message, a sound and an 8-tick cooldown. Each inventory tick keeps
 * BetterCombatCompat in step: the server sends the stance and the client reads it back. The stance
 * also decides whether sword sweeps are allowed, and the main hand gets 2.0 extra entity reach.
 */
package dev.belnerix;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.belnerix.combat.SpearArmorEvents;
import dev.belnerix.combat.SpearCombatEvents;
import dev.belnerix.compat.BetterCombatCompat;
import dev.belnerix.effects.SpearSync;
import dev.belnerix.forge.DivineForgeProgress;
import dev.belnerix.narrative.ArtifactKnowledgeRegistry;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.ToolActions;

import org.jetbrains.annotations.Nullable;

public final class AchillesSpearItem extends SwordItem {
    /**
     * Tag key for the sweep flag; a missing key or a false value means thrust stance.
     */
    private static final String MODE_KEY = "belnerix:SpearSweep";
    /**
     * A fixed UUID lets the same reach modifier be recognised each time it is applied rather than
     * counted twice.
     */
    private static final AttributeModifier REACH = new AttributeModifier(
            UUID.fromString("b4ebd3bf-df0e-4927-9784-a6df509f687c"), "Achilles spear reach", 2.0,
            AttributeModifier.Operation.ADDITION);
    private final boolean awakened;

    @Override
    public Component m_7626_(ItemStack stack) {
        return DivineForgeProgress.name(stack, super.m_7626_(stack));
    }

    public AchillesSpearItem(boolean awakened) {
        // The awakened form adds 13 instead of 3 to the tier's attack damage; the -2.4 attack
        // speed offset is the same for both.
        super(Tiers.NETHERITE, awakened ? 13 : 3, -2.4F, new Item.Properties().m_41486_()
                .m_41497_(awakened ? Rarity.EPIC : Rarity.RARE));
        this.awakened = awakened;
    }

    public boolean isAwakened() { return awakened; }
    public static boolean isSpear(ItemStack stack) { return stack.m_41720_() instanceof AchillesSpearItem; }
    /**
     * m_41782_ is checked first so a stack with no tag data reads as thrust instead of reaching
     * into an absent tag.
     */
    public static boolean isSweep(ItemStack stack) { return stack.m_41782_() && stack.m_41783_().m_128471_(MODE_KEY); }
    public static void setSweep(ItemStack stack, boolean sweep) {
        // Turning sweep off removes the key instead of writing false, so a thrust stack keeps no
        // extra entry; both branches then resync the stance.
        if (sweep) stack.m_41784_().m_128379_(MODE_KEY, true);
        else if (stack.m_41782_()) stack.m_41783_().m_128473_(MODE_KEY);
        BetterCombatCompat.syncStance(stack);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // f_46443_ marks the client side here: the client adopts the stance it was sent, while the
        // server re-sends it every tick.
        if (level.f_46443_) BetterCombatCompat.acceptSyncedStance(stack);
        else BetterCombatCompat.syncStance(stack);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Offhand use passes without effect, so the stance only changes from the main hand.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResultHolder.m_19098_(stack);
        if (!level.f_46443_) {
            // The combo is cleared before the flip so a chain started in one stance does not carry
            // into the other.
            SpearCombatEvents.clearCombo(player);
            setSweep(stack, !isSweep(stack));
            // Runs after setSweep so the shred refresh and the stance sync below see the new mode.
            SpearArmorEvents.refreshNativeShred(player);
            SpearSync.stance(player, stack);
            player.m_5661_(Component.m_237110_("message.belnerix.spear.mode",
                    Component.m_237115_("tooltip.belnerix.spear.mode." + (isSweep(stack) ? "sweep" : "thrust"))), true);
            // Pitch is 1.2 when entering sweep and 0.85 when entering thrust.
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12516_,
                    SoundSource.PLAYERS, 0.35F, isSweep(stack) ? 1.2F : 0.85F);
            player.m_36335_().m_41524_(this, 8);
        }
        // Passing f_46443_ makes the result depend on which side ran the use.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public boolean canPerformAction(ItemStack stack, ToolAction action) {
        // Sweeping attacks are granted only while the sweep flag is set; every other action
        // follows the sword's own rules.
        if (action == ToolActions.SWORD_SWEEP) return isSweep(stack);
        return super.canPerformAction(stack, action);
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        if (slot != EquipmentSlot.MAINHAND) return super.m_7167_(slot);
        // Copies the inherited main-hand modifiers into a new immutable map and adds REACH; other
        // slots get the inherited map unchanged.
        return ImmutableMultimap.<Attribute, AttributeModifier>builder().putAll(super.m_7167_(slot))
                .put(ForgeMod.ENTITY_REACH.get(), REACH).build();
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        if (ArtifactKnowledgeRegistry.form(stack) != null) { return; }
    }

    /**
     * Hides the modifier section of the tooltip, so the damage, speed and reach values are not
     * listed there.
     */
    @Override
    public int getDefaultTooltipHideFlags(ItemStack stack) { return ItemStack.TooltipPart.MODIFIERS.m_41809_(); }
}
