/*
 * Tracks forge stages of replica relic stacks in NBT: legacyKey identifies the replica kind, level
 * reads the stored stage, and the predicates built on it gate upgrading and awakening. upgraded
 * writes the next stage, and the text helpers render the level as a numeral.
 */
package dev.belnerix.forge;

import dev.belnerix.ModItems;
import dev.belnerix.hebe.ForgedChalice;
import dev.belnerix.relics.ForgedBow;
import dev.belnerix.relics.ForgedGauntlet;
import dev.belnerix.relics.ForgedSpear;
import dev.belnerix.relics.RelicItems;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class DivineForgeProgress {
    public static final String LEVEL = "belnerix:forge_level";
    public static final String VERSION = "belnerix:forge_data_version";
    public static final int MAX_LEVEL = 3;
    public static final int DATA_VERSION = 1;

    private DivineForgeProgress(){}

    /**
     * Returns a replica's older boolean flag key, or null for a non-replica; the first matching
     * check wins.
     */
    private static String legacyKey(ItemStack stack){
        if(ForgedSpear.isFake(stack))return "belnerix:hephaestus_forged";
        if(ForgedGauntlet.isFake(stack))return "belnerix:bronze_shackle_forged";
        if(ForgedBow.isFake(stack))return "belnerix:moon_string_forged";
        if(ForgedChalice.isFake(stack))return "belnerix:immortal_head_forged";
        return null;
    }
    public static boolean isReplica(ItemStack stack){
        return !stack.m_41619_()&&legacyKey(stack)!=null;
    }
    public static int level(ItemStack stack){
        String key=legacyKey(stack);
        CompoundTag tag=stack.m_41783_();
        // Non-replicas and tagless stacks read as 0; a stored integer level clamps to 0..3, so 7
        // reads as 3 and -2 as 0.
        if(key==null||tag==null)return 0;
        // 3 = int tag; older items only carry the boolean legacy flag (1 = byte tag)
        if(tag.m_128425_(LEVEL,3))
            return Math.max(0,Math.min(MAX_LEVEL,tag.m_128451_(LEVEL)));
        // Lacking the integer level, a present, true legacy flag counts as level 1; otherwise 0.
        return tag.m_128425_(key,1)&&tag.m_128471_(key)?1:0;
    }
    /**
     * Upgrading needs a single replica below 3 and awakening one at exactly 3, so both never hold
     * at once.
     */
    public static boolean upgradable(ItemStack stack){
        return isReplica(stack)&&stack.m_41613_()==1&&level(stack)<MAX_LEVEL;
    }
    public static boolean canAwaken(ItemStack stack){
        return isReplica(stack)&&stack.m_41613_()==1&&level(stack)==MAX_LEVEL;
    }
    public static boolean matchesMaterial(ItemStack stack,ItemStack material){
        return upgradable(stack)&&(
            ForgedSpear.isFake(stack)&&material.m_150930_(RelicItems.BONE)||
            ForgedGauntlet.isFake(stack)&&material.m_150930_(RelicItems.SHACKLE)||
            ForgedBow.isFake(stack)&&material.m_150930_(ModItems.MOON_HUNT_STRING.get())||
            ForgedChalice.isFake(stack)&&material.m_150930_(ModItems.IMMORTAL_HEAD_CRYSTAL.get()));
    }
    /**
     * Returns the empty stack when not upgradable; otherwise a one-item copy at level + 1, so a
     * level 2 spear becomes level 3.
     */
    public static ItemStack upgraded(ItemStack input){
        if(!upgradable(input))return ItemStack.f_41583_;
        ItemStack out=input.m_255036_(1);
        CompoundTag tag=out.m_41784_();
        tag.m_128405_(LEVEL,level(input)+1);
        tag.m_128405_(VERSION,DATA_VERSION);
        // The legacy boolean is written alongside the integer level, so both tag forms agree that
        // the item is forged.
        tag.m_128379_(legacyKey(input),true);
        if(ForgedSpear.isFake(input))tag.m_128379_("Unbreakable",true);
        // The shot counter is only initialised when absent, so an existing count survives each
        // upgrade.
        if(ForgedBow.isFake(input)&&!tag.m_128441_("belnerix:moon_string_shots"))
            tag.m_128405_("belnerix:moon_string_shots",0);
        return out;
    }
    public static String roman(int level){
        return switch(level){case 1->"I";case 2->"II";case 3->"III";default->"0";};
    }
    public static Component stage(ItemStack stack){
        return level(stack)==0?Component.m_237115_("forge.belnerix.unforged"):
            Component.m_237113_(roman(level(stack)));
    }
    public static Component name(ItemStack stack,Component original){
        return isReplica(stack)&&level(stack)>0
            ?Component.m_237110_("forge.belnerix.name",original,roman(level(stack)))
            :original;
    }
    public static void tooltip(ItemStack stack,List<Component> lines){
        if(!isReplica(stack))return;
        lines.add(Component.m_237110_("forge.belnerix.stage",stage(stack))
            .m_130938_(v->v.m_178520_(0xD8C193)));
        // At the top stage the ready line, with its own chalice key, replaces the next-stage hint.
        if(level(stack)==MAX_LEVEL)lines.add(Component.m_237115_(
            ForgedChalice.isFake(stack)?"forge.belnerix.chalice_ready":
            "forge.belnerix.ready").m_130938_(v->v.m_178520_(0xADB7C9)));
        else lines.add(Component.m_237110_("forge.belnerix.next",roman(level(stack)+1))
            .m_130938_(v->v.m_178520_(0xADB7C9)));
    }
}
