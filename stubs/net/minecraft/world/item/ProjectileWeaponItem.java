// Stand-in for Minecraft's net.minecraft.world.item.ProjectileWeaponItem: a ranged weapon and the ammunition it accepts.
package net.minecraft.world.item;

import java.util.function.Predicate;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

public abstract class ProjectileWeaponItem extends Item {
    public static final Predicate<ItemStack> f_43005_ = stack -> stack.m_41720_() instanceof ArrowItem;

    public ProjectileWeaponItem(Item.Properties properties) { super(properties); }

    public Predicate<ItemStack> m_6442_() { return m_6437_(); }

    public abstract Predicate<ItemStack> m_6437_();

    /** Ammunition held in either hand that the predicate accepts, else empty. */
    public static ItemStack m_43010_(LivingEntity entity, Predicate<ItemStack> accepts) {
        if (accepts.test(entity.m_21120_(InteractionHand.OFF_HAND))) return entity.m_21120_(InteractionHand.OFF_HAND);
        return accepts.test(entity.m_21120_(InteractionHand.MAIN_HAND)) ? entity.m_21120_(InteractionHand.MAIN_HAND) : ItemStack.f_41583_;
    }

    @Override public int m_6473_() { return 1; }
}
