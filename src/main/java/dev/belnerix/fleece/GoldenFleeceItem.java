package dev.belnerix.fleece;

import dev.belnerix.narrative.ArtifactKnowledgeRegistry;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Reads only the state stored in the stack tag, so values are the last ones written there, not the
 * live player's.
 */
public final class GoldenFleeceItem extends Item {
	/**
	 * Stack size 1, so each stack holds one binding.
	 */
	public GoldenFleeceItem(){super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());}
	private static String number(double v){return String.format(Locale.ROOT,"%.1f",v);}
	/**
	 * Returns the NBT tag holding this Golden Fleece stack's bound-player state.
	 *
	 * @param s the Fleece item stack to read from
	 * @return the bound data compound, or an empty one if the stack is unbound
	 */
	private static CompoundTag bind(ItemStack s){return s.m_41783_()==null?new CompoundTag():s.m_41783_().m_128469_("belnerix:golden_fleece");}
	/**
	 * Computes the stored shield capacity a Golden Fleece stack would carry.
	 *
	 * @param s the Fleece item stack to read
	 * @return the maximum shield value derived from its bound state
	 */
	public static double shieldCapacity(ItemStack s){CompoundTag d=bind(s);double h=FleeceInventory.finite(d.m_128459_("Maximum"));return h*0.06*FleeceShield.layers(FleeceInventory.finite(d.m_128459_("Reserve")),h);}
	/**
	 * The bar shows only once a shield layer is unlocked; Maximum 20 with Reserve 40 gives 5
	 * layers and capacity 6.0. Width is 13 scaled by shield over capacity, so 3 of 6 rounds to 7.
	 */
	public boolean m_142522_(ItemStack s){return shieldCapacity(s)>0.0;}
	/**
	 * Computes the item-bar width representing how much of the Fleece's shield
	 * is currently charged.
	 *
	 * @param s the Fleece item stack to read
	 * @return the bar width in pixels
	 */
	public int m_142158_(ItemStack s){double q=shieldCapacity(s);return q<=0.0?0:(int)Math.round(13*Math.min(1.0,FleeceInventory.finite(bind(s).m_128459_("Shield"))/q));}
	public int m_142159_(ItemStack s){return 0xE4BA57;}
	/**
	 * True only when bound and the reserve has reached twice the maximum, where all five shield
	 * layers are open.
	 */
	public boolean m_5812_(ItemStack stack){CompoundTag d=stack.m_41783_()==null?new CompoundTag():stack.m_41783_().m_128469_("belnerix:golden_fleece");return d.m_128459_("Maximum")>0.0&&d.m_128459_("Reserve")>=d.m_128459_("Maximum")*2.0-1e-05;}

	/**
	 * Appends tooltip lines describing the Fleece's curse, reserve, shield
	 * and oath state.
	 *
	 * @param stack the Fleece item stack to read
	 * @param level the level the items appear in (nullable for some callers)
	 * @param lines mutable list of tooltip components to append to
	 * @param flags tooltip flags (e.g. advanced, creative) for this context
	 */
	@Override public void m_7373_(ItemStack stack,@Nullable Level level,List<Component> lines,TooltipFlag flags){
		// A non-null form from the knowledge registry suppresses every Fleece line. An untagged
		// stack reads as zeros and shows as unbound.
		if(ArtifactKnowledgeRegistry.form(stack)!=null)return;CompoundTag d=stack.m_41783_()==null?new CompoundTag():stack.m_41783_().m_128469_("belnerix:golden_fleece");double s=d.m_128459_("Reserve");double h=d.m_128459_("Maximum");
		lines.add(Component.m_237115_("tooltip.belnerix.fleece.relic").m_130940_(ChatFormatting.GOLD));for(String k:List.of("curse_short","refuge_short","oath_short"))lines.add(Component.m_237115_("tooltip.belnerix.fleece."+k).m_130940_(ChatFormatting.GRAY));
		if(h>0.0){
			// The reserve is shown against twice max health, where the shield layers top out.
			int k=FleeceShield.layers(s,h);double cap=h*0.06*k;lines.add(Component.m_237110_("tooltip.belnerix.fleece.reserve",number(s),number(h*2.0)).m_130940_(ChatFormatting.YELLOW));
			// Stored shield is clamped to capacity for display, as FleeceShield.current() does.
			lines.add(Component.m_237110_("tooltip.belnerix.fleece.shield",number(Math.min(cap,d.m_128459_("Shield"))),number(cap)).m_130940_(ChatFormatting.GOLD));
			lines.add(Component.m_237115_("tooltip.belnerix.fleece.shield_bar").m_130940_(ChatFormatting.DARK_GRAY));
			// OathPreview is in ticks; 40 shows as 2.0 seconds.
			if(d.m_128451_("OathPreview")>0)lines.add(Component.m_237110_("tooltip.belnerix.fleece.banned",number(d.m_128451_("OathPreview")/20.0)).m_130940_(ChatFormatting.LIGHT_PURPLE));
		}
		else lines.add(Component.m_237115_("tooltip.belnerix.fleece.unbound").m_130940_(ChatFormatting.DARK_GRAY));
		// Detail lines need a level whose f_46443_ flag is set and Screen.m_96638_() true;
		// otherwise a single hint line is added.
		if(level!=null&&level.f_46443_&&Screen.m_96638_()){
			for(String k:List.of("curse_detail","storage_detail","healing_detail","regeneration_detail","shield_detail","refill_detail","oath_detail","forced_detail"))lines.add(Component.m_237115_("tooltip.belnerix.fleece."+k).m_130940_(ChatFormatting.GRAY));
			// ShieldTicks is also in ticks and is shown divided by 20.
			if(h>0.0){lines.add(Component.m_237110_("tooltip.belnerix.fleece.growth",number(FleeceHealing.enhancement(s)*100),FleeceRegeneration.level(s,h)).m_130940_(ChatFormatting.YELLOW));lines.add(Component.m_237110_("tooltip.belnerix.fleece.layers",FleeceShield.layers(s,h),number(d.m_128451_("ShieldTicks")/20.0)).m_130940_(ChatFormatting.GOLD));}lines.add(Component.m_237115_("tooltip.belnerix.fleece.lore").m_130944_(ChatFormatting.DARK_GRAY,ChatFormatting.ITALIC));
		}else lines.add(Component.m_237115_("tooltip.belnerix.fleece.shift").m_130940_(ChatFormatting.DARK_GRAY));
	}
}
