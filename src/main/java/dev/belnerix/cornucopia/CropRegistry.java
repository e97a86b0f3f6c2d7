/*
 * Decides which adapter, if any, handles the crop at a position and returns a Target naming its
 * root and the positions it covers. resolve tries the registered extensions in order, then the
 * built-in tree, special, tomato, gourd and pack adapters, and then three fallbacks: declared
 * CropRules, plain CropBlock subclasses, and tagged or plantable blocks. Each fallback builds a
 * Single adapter. Every adapter result has to pass valid before it is returned. Blocks that are
 * skipped are logged through unsupported, which CropTransaction also calls. The static extension
 * list and report set are shared across all calls.
 */
package dev.belnerix.cornucopia;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.common.IPlantable;
import net.minecraftforge.common.PlantType;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CropRegistry {
  public static final TagKey<Block> EXCLUDED=tag("belnerix:cornucopia_excluded");
  public static final TagKey<Block> SUPPORTED=tag("belnerix:cornucopia_crops");
  public static final TagKey<Block> FARMLAND=tag("belnerix:cornucopia_farmland");
  private static final TagKey<Block> FORGE_FARMLAND=tag("forge:farmland");
  /**
   * Tried before any built-in adapter, in registration order; the copy-on-write list lets register
   * run while resolve is iterating without a concurrent-modification error.
   */
  private static final List<CropAdapter> EXTENSIONS=new CopyOnWriteArrayList<>();
  /**
   * Keys are "blockId:reason"; the warning cap relies on this set never growing past 512 entries.
   */
  private static final Set<String> REPORTED=new HashSet<>();
  private static final Logger LOG=LoggerFactory.getLogger("belnerix/Cornucopia");
  /**
   * ResourceLocation splits the "namespace:path" string, so every tag id here must carry a
   * namespace.
   */
  private static TagKey<Block> tag(String id){return TagKey.m_203882_(Registries.f_256747_,new ResourceLocation(id));}
  /**
   * Nulls are rejected here, so the loop in resolve never meets a null adapter.
   */
  public static void register(CropAdapter adapter){EXTENSIONS.add(Objects.requireNonNull(adapter));}
  /**
   * A block carrying the BlockTags tag checked here is still eligible when PackCropProfiles has a
   * profile for it or the tree adapter supports it; the first check and the EXCLUDED tag always
   * exclude.
   */
  public static boolean excluded(BlockState state){
    return state.m_155947_()||state.m_204336_(EXCLUDED)||(state.m_204336_(BlockTags.f_13041_)&&PackCropProfiles.get(state)==null&&!TreeCropAdapter.INSTANCE.supports(state));
  }
  /**
   * The same block warns once per distinct reason. After 512 keys nothing more is added or logged,
   * because the size test runs before add.
   */
  public static void unsupported(BlockState state,String reason){
    String id=String.valueOf(ForgeRegistries.BLOCKS.getKey(state.m_60734_()));
    if(REPORTED.size()<512&&REPORTED.add(id+":"+reason))LOG.warn("Skipped crop {}: {}; requires an explicit cornucopia adapter",id,reason);
  }
  /**
   * The soil is the state at root.m_7495_(). It qualifies as a FarmBlock, through either farmland
   * tag, or through the vanilla tag; the crop state must also pass its own m_60710_ check at root.
   */
  public static boolean farmland(ServerLevel level,BlockPos root){
    if(!level.m_46805_(root)||!level.m_46805_(root.m_7495_()))return false;
    BlockState state=level.m_8055_(root),soil=level.m_8055_(root.m_7495_());
    if(!(soil.m_60734_() instanceof FarmBlock||soil.m_204336_(FARMLAND)||soil.m_204336_(FORGE_FARMLAND)||soil.m_204336_(BlockTags.f_144274_))||!state.m_60710_(level,root))return false;
    return true;
  }
  /**
   * Returns null for anything it cannot handle, and never throws a RuntimeException. An extension
   * whose target fails valid does not end the search, but the first built-in adapter that claims
   * the state decides the result alone.
   */
  public static CropAdapter.Target resolve(ServerLevel level,BlockPos pos){
    // Exclusion is checked before any adapter sees the state, so no adapter can override it.
    if(!level.m_46805_(pos)||excluded(level.m_8055_(pos)))return null;
    BlockState state=level.m_8055_(pos);
    try{
      for(CropAdapter adapter:EXTENSIONS)if(adapter.supports(state)){
        CropAdapter.Target target=adapter.resolve(level,pos);
        if(valid(level,target))return target;
      }
      // States that SpecialCropAdapter.fruit reports skip the tree adapter and fall through to the
      // special adapter on the next line.
      if(TreeCropAdapter.INSTANCE.supports(state)&&!SpecialCropAdapter.fruit(state)){CropAdapter.Target target=TreeCropAdapter.INSTANCE.resolve(level,pos);return valid(level,target)?target:null;}
      if(SpecialCropAdapter.INSTANCE.supports(state)){CropAdapter.Target target=SpecialCropAdapter.INSTANCE.resolve(level,pos);return valid(level,target)?target:null;}
      if(FarmersTomatoAdapter.INSTANCE.supports(state)){CropAdapter.Target target=FarmersTomatoAdapter.INSTANCE.resolve(level,pos);return valid(level,target)?target:null;}
      if(GourdCropAdapter.INSTANCE.supports(state)){CropAdapter.Target target=GourdCropAdapter.INSTANCE.resolve(level,pos);return valid(level,target)?target:null;}
      if(PackCropAdapter.INSTANCE.supports(state)){CropAdapter.Target target=PackCropAdapter.INSTANCE.resolve(level,pos);return valid(level,target)?target:null;}
      // The fallbacks below only cover single-position crops whose own soil counts as farmland.
      if(!farmland(level,pos))return null;
      CropRules.Rule rule=CropRules.get(ForgeRegistries.BLOCKS.getKey(state.m_60734_()));
      if(rule!=null){
        // The rule names the age property by string. If that property is missing, is not an
        // integer, or does not allow the declared mature value, the rule is reported as invalid;
        // for example, mature 7 on a property with values 0 to 3 fails.
        Property<?> prop=state.m_60734_().m_49965_().m_61081_(rule.age());
        if(prop instanceof IntegerProperty age&&age.m_6908_().contains(rule.mature()))return new Single(state.m_60734_(),age,rule.mature(),rule.nativeBonemeal()).resolve(level,pos);
        unsupported(state,"invalid declared maturity property");return null;
      }
      // A CropBlock is grown by setting its age directly, because Single.grow skips bonemeal for
      // CropBlock even when nativeBonemeal is true.
      if(state.m_60734_() instanceof CropBlock crop){
        if(state.m_61138_(BlockStateProperties.f_61401_)){unsupported(state,"unadapted multi-block crop");return null;}
        IntegerProperty age=ageProperty(crop);
        if(age==null){unsupported(state,"unknown CropBlock maturity state");return null;}
        return new Single(state.m_60734_(),age,crop.m_7419_(),true).resolve(level,pos);
      }
      // A block is in the contract if it has either tag or is plantable with PlantType.CROP.
      // Blocks outside the contract return null without a warning.
      boolean contract=state.m_204336_(BlockTags.f_13073_)||state.m_204336_(SUPPORTED);
      if(state.m_60734_() instanceof IPlantable plant)contract|=plant.getPlantType(level,pos)==PlantType.CROP;
      if(contract){
        // Exactly one integer property is required, so the code never has to guess which one is
        // the age. A block with both an age and another integer property is reported instead.
        List<IntegerProperty> ages=state.m_61147_().stream().filter(IntegerProperty.class::isInstance).map(IntegerProperty.class::cast).toList();
        if(state.m_60734_() instanceof BonemealableBlock&&state.m_60734_() instanceof IPlantable&&ages.size()==1&&!state.m_61138_(BlockStateProperties.f_61401_)){
          // Maturity is the largest allowed value; with values 0 to 3 the crop counts as mature at
          // 3.
          IntegerProperty age=ages.get(0);return new Single(state.m_60734_(),age,Collections.max(age.m_6908_()),true).resolve(level,pos);
        }
        unsupported(state,"no safe single-block growth contract");
      }
      return null;
    }catch(RuntimeException ex){unsupported(state,"adapter error "+ex.getClass().getSimpleName());return null;}
  }
  /**
   * A target is rejected if it is null, has no parts, or has more parts than its adapter's
   * maxParts (three parts against a limit of two fails). It also fails validGround, or any part
   * fails the level check, is excluded, or is not supported by that same adapter.
   */
  private static boolean valid(ServerLevel level,CropAdapter.Target target){
    return target!=null&&!target.parts().isEmpty()&&target.parts().size()<=target.adapter().maxParts()&&target.adapter().validGround(level,target)&&target.parts().stream().allMatch(part->level.m_46805_(part)&&!excluded(level.m_8055_(part))&&target.adapter().supports(level.m_8055_(part)));
  }
  /**
   * Compares crop.m_52289_(0) with crop.m_52289_(crop.m_7419_()) and returns the first integer
   * property, in high's property order, whose value differs between the two. Returns null when the
   * two states belong to different blocks or no such property exists.
   */
  public static IntegerProperty ageProperty(CropBlock crop){
    BlockState low=crop.m_52289_(0),high=crop.m_52289_(crop.m_7419_());
    if(low.m_60734_()!=high.m_60734_())return null;
    for(Property<?> prop:high.m_61147_())if(prop instanceof IntegerProperty age&&low.m_61138_(age)&&!low.m_61143_(age).equals(high.m_61143_(age)))return age;
    return null;
  }
  /**
   * Single-position adapter for the fallback crops. maximum is the age value that counts as
   * mature, and nativeBonemeal chooses repeated bonemeal over setting the age directly, except for
   * CropBlock.
   */
  public record Single(Block block,IntegerProperty age,int maximum,boolean nativeBonemeal) implements CropAdapter{
    @Override public boolean supports(BlockState state){return state.m_60713_(block);}
    /**
     * Resolves only when the state at pos is this block and farmland holds, so the target is
     * always just [pos].
     */
    @Override public CropAdapter.Target resolve(ServerLevel level,BlockPos pos){return supports(level.m_8055_(pos))&&farmland(level,pos)?new CropAdapter.Target(this,pos,List.of(pos)):null;}
    /**
     * Uses >=, so an age above the declared maximum also counts as mature.
     */
    @Override public boolean mature(ServerLevel level,BlockPos pos,BlockState state){return supports(state)&&state.m_61143_(age)>=maximum;}
    /**
     * Resets to the smallest allowed value, not always 0; a property with values 2 to 5 resets to
     * 2.
     */
    @Override public BlockState afterHarvest(ServerLevel level,BlockPos pos,BlockState state){return state.m_61124_(age,Collections.min(age.m_6908_()));}
    /**
     * Returns true if the crop is already mature or reaches maturity. A non-CropBlock with
     * nativeBonemeal that is not bonemealable returns false without changing anything.
     */
    @Override public boolean grow(ServerLevel level,CropAdapter.Target target){
      BlockPos pos=target.root();BlockState original=level.m_8055_(pos);
      if(mature(level,pos,original))return true;
      if(nativeBonemeal&&!(block instanceof CropBlock)){
        if(block instanceof BonemealableBlock bone){
          // Applies at most 64 bonemeal steps and stops with false if the block changes or m_7370_
          // refuses. After 64 steps the result is whatever the final maturity check reports.
          for(int step=0;step<64;step++){BlockState state=level.m_8055_(pos);if(!supports(state))return false;if(mature(level,pos,state))return true;if(!bone.m_7370_(level,pos,state,false))return false;bone.m_214148_(level,level.f_46441_,pos,state);}return mature(level,pos,level.m_8055_(pos));
        }
        return false;
      }
      // Direct path: jumps straight to maximum with flag 2 and no bonemeal steps.
      level.m_7731_(pos,original.m_61124_(age,maximum),2);return true;
    }
  }
  private CropRegistry(){}
}
