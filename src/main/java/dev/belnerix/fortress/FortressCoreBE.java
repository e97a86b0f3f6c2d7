/*
 * Block entity for a fortress core that mirrors its site's phase, rank and reward flag so the
 * client can draw it. On the server, cores that were not placed by a player re-register with
 * FortressData every 10 ticks. show copies site state in and sends a block update only when
 * something changed, including the lit property, which is true in ACTIVE and VICTORY. The same
 * saved tag also serves as the client update payload.
 */
package dev.belnerix.fortress;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;

/**
 * phase holds a Phase ordinal. show compares all four values first, so an unchanged site costs
 * nothing; a lit mismatch writes a new state, otherwise an update with the same state resends the
 * entity data.
 */
public final class FortressCoreBE extends BlockEntity{public int phase,rank;public boolean coreReward=true,playerPlaced;public FortressCoreBE(BlockPos p,BlockState s){super(FortressModule.CORE_BE.get(),p,s);}public static void tick(Level l,BlockPos p,BlockState s,FortressCoreBE be){if(!be.playerPlaced&&l instanceof ServerLevel server&&l.m_46467_()%10==0)FortressData.get(server).ensure(p,s);}public void show(FortressData.Site site){int next=site.phase.ordinal();boolean lit=site.phase==FortressRules.Phase.ACTIVE||site.phase==FortressRules.Phase.VICTORY;if(next!=phase||rank!=site.rank||coreReward!=site.coreReward||m_58900_().m_61143_(BlockStateProperties.f_61443_)!=lit){phase=next;rank=site.rank;coreReward=site.coreReward;m_6596_();if(f_58857_!=null){BlockState state=m_58900_();if(state.m_61143_(BlockStateProperties.f_61443_)!=lit)f_58857_.m_7731_(f_58858_,state.m_61124_(BlockStateProperties.f_61443_,lit),3);else f_58857_.m_7260_(f_58858_,state,state,3);}}}
 /**
  * A missing CoreReward key reads as true, matching the field default.
  */
 @Override public void m_142466_(CompoundTag t){super.m_142466_(t);phase=t.m_128451_("Phase");rank=t.m_128451_("Rank");coreReward=!t.m_128441_("CoreReward")||t.m_128471_("CoreReward");playerPlaced=t.m_128471_("PlayerPlaced");}
 @Override protected void m_183515_(CompoundTag t){super.m_183515_(t);t.m_128405_("Phase",phase);t.m_128405_("Rank",rank);t.m_128379_("CoreReward",coreReward);t.m_128379_("PlayerPlaced",playerPlaced);}
 @Override public CompoundTag m_5995_(){return m_187482_();}
 public ClientboundBlockEntityDataPacket getUpdatePacket(){return ClientboundBlockEntityDataPacket.m_195640_(this);}
 /**
  * Grows the render box by 3 around the block so the rings drawn about 1.55 above it are not
  * culled.
  */
 @Override public AABB getRenderBoundingBox(){return new AABB(f_58858_).m_82400_(3);}
 @Override public Packet m_58483_(){return getUpdatePacket();}
}
