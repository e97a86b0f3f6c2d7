/*
 * Gives each distinct artifact item a player carries one randomly chosen ability. seal replaces
 * the participant's seal map with these choices, each expiring 120 ticks after the boss's current
 * game time. It then marks the inventory and both menus for resync and sends a status update, plus
 * a cue when at least one item was sealed.
 */
package dev.belnerix.coeus;

import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class CoeusAbilities {
	public record Seal(String ability,String item,long until){}

	/**
	 * Returns null when the registry lists no abilities for the stack; otherwise every candidate
	 * has equal odds.
	 */
	public static ArtifactAbilityRegistry.Ability choose(ItemStack stack,RandomSource random){
		List<ArtifactAbilityRegistry.Ability> candidates=ArtifactAbilityRegistry.forItem(stack);
		return candidates.isEmpty()?null:candidates.get(random.m_188503_(candidates.size()));
	}

	public static void seal(CoeusEntity boss,ServerPlayer player,CoeusParticipant row){
		row.seals.clear();
		if(player==null)return;
		long until=boss.m_9236_().m_46467_()+120L;
		for(int slot=0;slot<player.m_150109_().m_6643_();slot++){
			ItemStack stack=player.m_150109_().m_8020_(slot);
			if(ArtifactAbilityRegistry.forItem(stack).isEmpty())continue;
			String identity=CoeusWeaponMemory.identity(player,stack);
			// Items with the same identity keep the first seal, so one item spread over several
			// slots yields a single entry.
			if(row.seals.containsKey(identity))continue;
			ArtifactAbilityRegistry.Ability choice=choose(stack,boss.m_217043_());
			row.seals.put(identity,new Seal(choice.id(),ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString(),until));
		}
		player.m_150109_().m_6596_();
		player.f_36095_.m_38946_();
		player.f_36096_.m_38946_();
		CoeusNetwork.status(boss,player,row,true);
		if(!row.seals.isEmpty())CoeusNetwork.cue(boss,11,player.m_146892_(),player.m_20182_(),30,row.seals.size());
	}

	private CoeusAbilities(){}
}
