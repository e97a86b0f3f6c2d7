// Stand-in for Minecraft's net.minecraft.world.Containers: spills stacks into the world as item entities.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Containers {
    /** dropContents(level, pos, container) */
    public static void m_19002_(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.m_6643_(); i++) m_18992_(level, pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), container.m_8020_(i));
    }

    /** dropItemStack: the stack leaves in random-sized parts with a small random push. */
    public static void m_18992_(Level level, double x, double y, double z, ItemStack stack) {
        RandomSource r = level.f_46441_;
        double w = 0.25; // item entity width
        double px = Math.floor(x) + r.m_188500_() * (1.0 - w) + w / 2, py = Math.floor(y) + r.m_188500_() * (1.0 - w), pz = Math.floor(z) + r.m_188500_() * (1.0 - w) + w / 2;
        while (!stack.m_41619_()) {
            ItemEntity item = new ItemEntity(level, px, py, pz, stack.m_41620_(r.m_188503_(21) + 10));
            item.m_20334_(r.m_216328_(0.0, 0.11485000171139836), r.m_216328_(0.2, 0.11485000171139836), r.m_216328_(0.0, 0.11485000171139836));
            level.m_7967_(item);
        }
    }
}
