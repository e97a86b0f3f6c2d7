// Stand-in for Minecraft's net.minecraft.world.item.BoneMealItem: grows a bonemealable block it is used on, after Forge's BonemealEvent.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.BonemealEvent;
import net.minecraftforge.eventbus.api.Event;

public class BoneMealItem extends Item {
    public BoneMealItem(Item.Properties properties) { super(properties); }

    @Override public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        BlockState state = level.m_8055_(pos);
        BonemealEvent event = new BonemealEvent(context.m_43723_());
        if (MinecraftForge.EVENT_BUS.post(event)) return InteractionResult.PASS;
        if (event.getResult() == Event.Result.ALLOW) { // a listener grew it: the bone meal is used up
            if (!level.f_46443_) context.m_43722_().m_41774_(1);
            return InteractionResult.m_19078_(level.f_46443_);
        }
        if (!(state.m_60734_() instanceof BonemealableBlock grow) || !grow.m_7370_(level, pos, state, level.f_46443_)) {
            // Here a block that cannot be grown just passes; Minecraft first tries to grow
            // seagrass or coral in water beside a sturdy face.
            return InteractionResult.PASS;
        }
        if (level instanceof ServerLevel server) {
            if (grow.m_214167_(level, level.f_46441_, pos, state)) grow.m_214148_(server, level.f_46441_, pos, state);
            context.m_43722_().m_41774_(1);
        }
        // No growth particles follow, unlike Minecraft.
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
