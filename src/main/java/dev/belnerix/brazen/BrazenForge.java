/*
 * Holds the checks and server-side effects of upgrading a core with a ring: matches decides
 * whether a core and a ring may combine, begin plays a sound and broadcasts the forge cue, and
 * complete plays the finishing sound.
 */
package dev.belnerix.brazen;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class BrazenForge {
    public static boolean isCore(ItemStack stack) {
        return stack.m_150930_(BrazenModule.CORE.get());
    }

    public static boolean upgradable(ItemStack stack) {
        // Only a lone core below level 5 qualifies, so a level-5 core or a stack of two is
        // refused.
        return isCore(stack) && stack.m_41613_() == 1 && CoreData.level(stack) < 5;
    }

    public static boolean matches(ItemStack core, ItemStack ring) {
        return upgradable(core) && ring.m_150930_(BrazenModule.RING.get()) && ring.m_41613_() >= 1;
    }

    public static void begin(Level level, BlockPos pos, BlockState state, ItemStack core) {
        if (level.f_46443_) return;
        level.m_5594_(null, pos, SoundEvents.f_11671_, SoundSource.BLOCKS, 0.7F, 0.65F);
        BrazenNetwork.forge(level, pos, state, core);
    }

    public static void complete(Level level, BlockPos pos) {
        if (level.f_46443_) return;
        level.m_5594_(null, pos, SoundEvents.f_11736_, SoundSource.BLOCKS, 0.65F, 1.3F);
    }

    private BrazenForge() {}
}
