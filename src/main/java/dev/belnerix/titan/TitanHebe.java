/*
 * Scans a player's inventory for HEBE_CHALICE stacks and reports the highest forge level among
 * them. It also checks whether a shelter deadline stored in Hebe data is still in the future. On
 * refresh it removes the HEALTH modifier and then hands the player to TitanDurability.observe.
 */
package dev.belnerix.titan;

import dev.belnerix.ModItems;
import dev.belnerix.hebe.HebeSystem;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class TitanHebe {
    public static final UUID HEALTH=UUID.fromString("9b2eeafe-5c22-4c47-a38c-f1d5523a7b50");
    /**
     * With chalices at levels 1 and 2 in different slots, the result is 2; with no chalice, it is
     * 0.
     */
    private static int level(Container c){int r=0; for(int i=0;i<c.m_6643_();i++){ItemStack s=c.m_8020_(i);if(s.m_150930_(ModItems.HEBE_CHALICE.get()))r=Math.max(r,TitanForgeLevel.level(s));}return r;}
    public static int level(Player p){return level(p.m_150109_());}
    public static boolean protectedNow(Player p){return p instanceof ServerPlayer&&HebeSystem.data(p).m_128454_("TitanShelterUntil")>HebeSystem.now(p);}
    /**
     * After the modifier is removed, m_21223_ is clamped down to m_21233_. observe runs whether or
     * not a modifier was present.
     */
    public static void refresh(ServerPlayer p){AttributeInstance a=p.m_21051_(Attributes.f_22276_);if(a==null)return;AttributeModifier old=a.m_22111_(HEALTH);if(old!=null){a.m_22120_(HEALTH);if(p.m_21223_()>p.m_21233_())p.m_21153_(p.m_21233_());}TitanDurability.observe(p);}
    private TitanHebe(){}
}
