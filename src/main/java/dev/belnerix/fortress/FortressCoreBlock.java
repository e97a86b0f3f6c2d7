/*
 * Defines the fortress core block, which carries facing and lit properties and gives light 12 when
 * lit and 7 otherwise. Placing it through an entity marks it player-placed; cores not marked that
 * way cannot be mined unless m_7500_ holds for the player. When the core is replaced by a
 * different block, the server tells FortressData to drop that core. Using the core on the server
 * hands the player to FortressData.touch, and only server levels get a ticker, which drives
 * FortressCoreBE.tick.
 */
package dev.belnerix.fortress;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;

public final class FortressCoreBlock extends BaseEntityBlock {
 /**
  * Default state faces SOUTH and is unlit; light follows lit.
  */
 public FortressCoreBlock(){super(BlockBehaviour.Properties.m_284310_().m_60913_(5,30).m_60953_(s->s.m_61143_(BlockStateProperties.f_61443_)?12:7).m_60918_(SoundType.f_154663_));m_49959_(f_49792_.m_61090_().m_61124_(BlockStateProperties.f_61374_,Direction.SOUTH).m_61124_(BlockStateProperties.f_61443_,false));}
 /**
  * The server sends a block update so clients receive playerPlaced through the update tag.
  */
 @Override public void m_6402_(Level l,BlockPos p,BlockState s,LivingEntity e,ItemStack i){super.m_6402_(l,p,s,e,i);if(l.m_7702_(p) instanceof FortressCoreBE be){be.playerPlaced=true;be.m_6596_();if(!l.f_46443_)l.m_7260_(p,s,s,3);}}
 /**
  * Returns 0 progress for an unmarked core, so mining never advances; FortressEvents cancels the
  * break as well.
  */
 @Override public float m_5880_(BlockState s,Player player,BlockGetter w,BlockPos p){if(!player.m_7500_()&&w.m_7702_(p) instanceof FortressCoreBE be&&!be.playerPlaced)return 0;return super.m_5880_(s,player,w,p);}
 /**
  * The same-block test stops state changes such as toggling lit from counting as removal; only a
  * different block triggers removeCore. facing and lit are the only properties.
  */
 @Override public void m_6810_(BlockState s,Level l,BlockPos p,BlockState n,boolean moving){if(!s.m_60713_(n.m_60734_())&&l instanceof ServerLevel server)FortressData.get(server).removeCore(server,p);super.m_6810_(s,l,p,n,moving);}@Override protected void m_7926_(StateDefinition.Builder<Block,BlockState> b){b.m_61104_(BlockStateProperties.f_61374_,BlockStateProperties.f_61443_);}
 /**
  * Rotating a structure turns the facing with it, so placed templates keep their cores aligned.
  */
 @Override public BlockState m_6843_(BlockState s,Rotation r){return s.m_61124_(BlockStateProperties.f_61374_,r.m_55954_(s.m_61143_(BlockStateProperties.f_61374_)));}
 @Override public RenderShape m_7514_(BlockState s){return RenderShape.MODEL;}@Override public BlockEntity m_142194_(BlockPos p,BlockState s){return new FortressCoreBE(p,s);}
 /**
  * Clients get no ticker, so site registration runs only on the server.
  */
 @Override public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level l,BlockState s,BlockEntityType<T> t){return l.f_46443_?null:m_152132_(t,FortressModule.CORE_BE.get(),FortressCoreBE::tick);}
 /**
  * touch runs only on the server with a ServerPlayer; both sides get a result derived from the
  * client flag.
  */
 @Override public InteractionResult m_6227_(BlockState s,Level l,BlockPos p,Player player,InteractionHand hand,BlockHitResult hit){if(!l.f_46443_&&player instanceof ServerPlayer sp)FortressData.get((ServerLevel)l).touch((ServerLevel)l,p,sp);return InteractionResult.m_19078_(l.f_46443_);}
}
