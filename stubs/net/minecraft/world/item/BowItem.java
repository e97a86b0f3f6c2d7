// Stand-in for Minecraft's net.minecraft.world.item.BowItem: a bow drawn by holding use; subclasses shoot on release.
package net.minecraft.world.item;

import java.util.function.Predicate;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;

/**
 * Releasing use does nothing here, as no release hook is overridden; Minecraft's bow fires an
 * arrow then, its power set by draw time.
 */
public class BowItem extends ProjectileWeaponItem {
    public BowItem(Item.Properties properties) { super(properties); }

    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack bow = player.m_21120_(hand);
        boolean hasAmmo = !player.m_6298_(bow).m_41619_();
        InteractionResultHolder<ItemStack> nock = net.minecraftforge.event.ForgeEventFactory.onArrowNock(bow, level, player, hand, hasAmmo);
        if (nock != null) return nock;
        if (!player.m_150110_().f_35937_ && !hasAmmo) return InteractionResultHolder.m_19100_(bow);
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(bow);
    }

    @Override public int m_8105_(ItemStack stack) { return 72000; }

    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.BOW; }

    @Override public Predicate<ItemStack> m_6437_() { return f_43005_; }

    /** Forge hook letting a bow swap the arrow entity it shoots. */
    public AbstractArrow customArrow(AbstractArrow arrow) { return arrow; }
}
