/*
 * Creates the Arrow entity for Heracles arrow items and writes the tag HeraclesAmmo reads: titan
 * level from the ammo stack, Version 1, Fresh, owner UUID, per-ability seals and, for the
 * unstoppable variant, the Unstoppable bit. Stacks hold one item, and isInfinite always returns
 * true.
 */
package dev.belnerix.heracles;

import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;
import dev.belnerix.narrative.ArtifactKnowledgeRegistry;
import dev.belnerix.titan.TitanForgeLevel;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class HeraclesArrowItem extends ArrowItem {
    private final boolean unstoppable;
    public HeraclesArrowItem(){this(false);}
    public HeraclesArrowItem(boolean unstoppable){super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());this.unstoppable=unstoppable;}
    @Override public AbstractArrow m_6394_(Level level, ItemStack ammo, LivingEntity owner) {
        Arrow arrow=new Arrow(level,owner);
        CompoundTag tag=arrow.getPersistentData().m_128469_("belnerix:heracles_arrow");
        tag.m_128405_("Titan",TitanForgeLevel.level(ammo));
        tag.m_128405_("Version",1);
        tag.m_128379_("Fresh",true);
        tag.m_128362_("Owner",owner.m_20148_());
        // Seals are written only for player owners; other owners leave them absent, so every
        // ability reads as enabled.
        if(owner instanceof Player p) for(String id:List.of("heracles.poison","heracles.pierce","heracles.burst"))
            tag.m_128379_("Sealed/"+id,!ArtifactAbilityRegistry.allowed(p,ammo,id));
        if(unstoppable){tag.m_128379_("Unstoppable",true);
            // Pierce level 127 is set only when piercing is not sealed, matching
            // HeraclesAmmo.piercing.
            if(!tag.m_128471_("Sealed/heracles.pierce")) arrow.m_36767_((byte)127);}
        // The compound is put back because reading an absent key yields a detached empty tag, so
        // the writes above would otherwise be lost.
        arrow.getPersistentData().m_128365_("belnerix:heracles_arrow",tag);
        arrow.f_36705_=AbstractArrow.Pickup.DISALLOWED;
        return arrow;
    }
    @Override public boolean isInfinite(ItemStack ammo, ItemStack bow, Player player) { return true; }
    @Override public void m_7373_(ItemStack s, Level l, List<Component> c, TooltipFlag f) {
        // Lore lines are skipped whenever a knowledge form exists for the stack.
        if(ArtifactKnowledgeRegistry.form(s)!=null) return;
        HeraclesText.lines(c,"arrow",new String[]{"identity","ammo","wound","healing","marsh","settlement","repeat","quote"});
    }
}
