/*
 * Handles a two-stage tomato crop identified by two registry ids: a budding block (BUD) and a vine
 * block (VINE), in stacks up to three high. resolve walks down through vine blocks to find the
 * root on farmland, then collects the parts upward and rejects taller stacks. grow bonemeals a bud
 * until it becomes a vine, then sets every part to full age. afterHarvest resets the age, or swaps
 * a rope-flagged state for a rope block.
 */
package dev.belnerix.cornucopia;

import java.util.ArrayList;
import java.util.Collections;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraftforge.registries.ForgeRegistries;

public final class FarmersTomatoAdapter implements CropAdapter{
    public static final FarmersTomatoAdapter INSTANCE=new FarmersTomatoAdapter();
    private static final ResourceLocation BUD=new ResourceLocation("farmersdelight","budding_tomatoes");private static final ResourceLocation VINE=new ResourceLocation("farmersdelight","tomatoes");
    private static boolean id(BlockState state,ResourceLocation id){return id.equals(ForgeRegistries.BLOCKS.getKey(state.m_60734_()));}
    @Override public boolean supports(BlockState state){return id(state,BUD)||id(state,VINE);}
    /**
     * The root search follows only VINE blocks and stops after three steps. Clicking the top of a
     * three-high vine stack steps down twice to the bottom block; a bud at the bottom is never
     * stepped onto.
     */
    @Override public Target resolve(ServerLevel level,BlockPos pos){BlockState state=level.m_8055_(pos);if(!supports(state))return null;BlockPos root=pos.m_7949_();int lifted=0;while(lifted<3&&level.m_46805_(root.m_7495_())&&id(level.m_8055_(root.m_7495_()),VINE)){root=root.m_7495_();lifted++;}
        // The part at index 0 may be a bud or a vine, but any part above it must be a vine.
        // Collection stops at the first unsupported block, and an unloaded position or a failed
        // m_60710_ check rejects the whole stack.
        if(!CropRegistry.farmland(level,root))return null;ArrayList<BlockPos>parts=new ArrayList<>();for(int index=0;index<3;index++){BlockPos partPos=root.m_6630_(index);if(!level.m_46805_(partPos))return null;BlockState partState=level.m_8055_(partPos);if(!supports(partState))break;if(index>0&&!id(partState,VINE))return null;if(!partState.m_60710_(level,partPos))return null;parts.add(partPos);}
        // A supported block at root plus 3 means the stack is taller than three, so the target is
        // rejected.
        if(!parts.isEmpty()&&!supports(level.m_8055_(root.m_6630_(3))))return new Target(this,root,parts);return null;}
    /**
     * Only a vine can be mature; a bud never counts.
     */
    @Override public boolean mature(ServerLevel level,BlockPos pos,BlockState state){return id(state,VINE)&&state.m_60734_() instanceof CropBlock crop&&crop.m_52307_(state);}
    /**
     * Bonemeals the root up to 16 times while it is still a bud, without asking the block whether
     * bonemeal applies. Growth fails unless the root has become a vine.
     */
    @Override public boolean grow(ServerLevel level,Target target){BlockPos root=target.root();for(int step=0;step<16&&id(level.m_8055_(root),BUD);step++){BlockState state=level.m_8055_(root);if(!(state.m_60734_() instanceof BonemealableBlock bonemeal))return false;bonemeal.m_214148_(level,level.f_46441_,root,state);}if(!id(level.m_8055_(root),VINE))return false;
        // Every part must be a vine CropBlock with a detectable age, or grow returns false; parts
        // before the failing one have already been set to full age.
        for(BlockPos part:target.parts()){BlockState state=level.m_8055_(part);if(!(id(state,VINE)&&state.m_60734_() instanceof CropBlock crop))return false;var age=CropRegistry.ageProperty(crop);if(age==null)return false;level.m_7731_(part,state.m_61124_(age,crop.m_7419_()),2);}return true;}
    /**
     * The order is: a CropBlock with an age resets to its lowest age; otherwise a state with a
     * true "ropelogged" flag becomes a rope block; anything else becomes the default state of
     * Blocks.f_50016_.
     */
    @Override public BlockState afterHarvest(ServerLevel level,BlockPos pos,BlockState state){
        if(state.m_60734_() instanceof CropBlock crop){var age=CropRegistry.ageProperty(crop);if(age!=null)return state.m_61124_(age,Collections.min(age.m_6908_()));}
        var prop=state.m_60734_().m_49965_().m_61081_("ropelogged");
        if(prop instanceof BooleanProperty rope&&state.m_61143_(rope)){
            String name="farmersdelight:rope";
            // Use the configured rope block when Farmer's Delight exposes it, otherwise keep the default
            try{Class<?> config=Class.forName("vectorwing.farmersdelight.common.Configuration");Object value=config.getField("DEFAULT_TOMATO_VINE_ROPE").get(null);Object configured=value.getClass().getMethod("get").invoke(value);if(configured instanceof String text)name=text;}catch(ReflectiveOperationException ignored){}
            // A configured name that yields null or Blocks.f_50016_ falls back to the default rope
            // id; if that is missing too, harvesting throws.
            Block block=ForgeRegistries.BLOCKS.getValue(new ResourceLocation(name));if(block==null||block==Blocks.f_50016_)block=ForgeRegistries.BLOCKS.getValue(new ResourceLocation("farmersdelight","rope"));if(block==null)throw new IllegalStateException("No valid tomato support replacement");
            return block.m_49966_();
        }
        return Blocks.f_50016_.m_49966_();
    }
    private FarmersTomatoAdapter(){}
}
