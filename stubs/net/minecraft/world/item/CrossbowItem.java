// Stand-in for Minecraft's net.minecraft.world.item.CrossbowItem: charged by holding use, fires its loaded arrows on the next use.
package net.minecraft.world.item;

import java.util.function.Predicate;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;

public class CrossbowItem extends ProjectileWeaponItem {
    private static final int CHARGE_TICKS = 25;

    public CrossbowItem(Item.Properties properties) { super(properties); }

    @Override public Predicate<ItemStack> m_6437_() { return f_43005_; }

    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack crossbow = player.m_21120_(hand);
        if (isCharged(crossbow)) {
            performShooting(level, player, hand, crossbow, 3.15F, 1.0F);
            return InteractionResultHolder.m_19096_(crossbow);
        }
        if (!player.m_6298_(crossbow).m_41619_() || player.m_150110_().f_35937_) {
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(crossbow);
        }
        return InteractionResultHolder.m_19100_(crossbow);
    }

    @Override public void m_5551_(ItemStack crossbow, Level level, LivingEntity user, int timeLeft) {
        // Charging always needs 25 ticks here; Minecraft's crossbow takes 5 fewer per Quick Charge
        // level.
        if (m_8105_(crossbow) - timeLeft < CHARGE_TICKS || isCharged(crossbow)) return;
        ItemStack ammo = user.m_6298_(crossbow);
        boolean creative = user instanceof Player p && p.m_150110_().f_35937_;
        if (ammo.m_41619_()) {
            if (!creative) return;
            ammo = new ItemStack(Items.f_42412_);
        }
        // Only one projectile is loaded, even with Multishot, which loads three in Minecraft.
        ItemStack loaded = ammo.m_255036_(1);
        if (!creative) ammo.m_41774_(1);
        ListTag list = new ListTag();
        list.add(loaded.m_41739_(new CompoundTag()));
        crossbow.m_41784_().m_128365_("ChargedProjectiles", list);
        crossbow.m_41784_().m_128379_("Charged", true);
    }

    private static boolean isCharged(ItemStack crossbow) {
        CompoundTag tag = crossbow.m_41783_();
        return tag != null && tag.m_128471_("Charged");
    }

    /** Fires every loaded projectile from the shooter's facing, then empties the crossbow. */
    public static void performShooting(Level level, LivingEntity shooter, InteractionHand hand, ItemStack crossbow, float velocity, float inaccuracy) {
        CompoundTag tag = crossbow.m_41783_();
        if (tag == null) return;
        ListTag list = tag.m_128437_("ChargedProjectiles", 10);
        for (int i = 0; i < list.size(); i++) {
            ItemStack ammo = ItemStack.m_41712_(list.m_128728_(i));
            if (ammo.m_41619_() || level.f_46443_) continue;
            // Any non-arrow ammo, such as a firework, flies as a plain arrow here, while
            // Minecraft's crossbow launches a rocket.
            ArrowItem arrowItem = ammo.m_41720_() instanceof ArrowItem a ? a : (ArrowItem) Items.f_42412_;
            AbstractArrow arrow = arrowItem.m_6394_(level, ammo, shooter);
            arrow.m_37251_(shooter, shooter.m_146909_(), shooter.m_146908_(), 0.0F, velocity, inaccuracy);
            crossbow.m_41622_(1, shooter, e -> e.m_21190_(hand));
            level.m_7967_(arrow);
        }
        tag.m_128473_("ChargedProjectiles");
        tag.m_128379_("Charged", false);
    }

    @Override public int m_8105_(ItemStack stack) { return CHARGE_TICKS + 3; }

    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.CROSSBOW; }
}
