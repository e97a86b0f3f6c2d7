/*
 * Carries the gauntlet state read from the attacker's main-hand item when the source is created.
 * The public constructor builds melee hits of type f_268464_. wrath builds a divine TRUE_ARROW
 * source whose absolute value is the player's m_21233_. AresDamageHooks reads absolute() to decide
 * whether a hit is forced through.
 */
package dev.belnerix.ares;

import dev.belnerix.combat.BowCombatEvents;
import dev.belnerix.combat.ModDamageSources;
import dev.belnerix.forge.DivineForgeProgress;
import dev.belnerix.forge.ForgeTierBalance;
import dev.belnerix.relics.ForgedGauntlet;
import dev.belnerix.titan.TitanForgeLevel;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.player.Player;

public final class AresDamageSource extends DamageSource {
	private final boolean divine;
	private final int titan;
	private final boolean forged;
	private final int forgeLevel;
	private final float absolute;

	public int titanLevel() {
		return titan;
	}

	public AresDamageSource(Player player, boolean divine) {
		super(ModDamageSources.holder(player.m_9236_(), DamageTypes.f_268464_), player);
		this.divine = divine;
		// Titan level is read only for divine gauntlets and forged only for non-divine ones, so
		// the two never both apply.
		this.titan = divine ? TitanForgeLevel.level(player.m_21205_()) : 0;
		this.forgeLevel = DivineForgeProgress.level(player.m_21205_());
		this.forged = !divine && ForgedGauntlet.isForged(player.m_21205_());
		this.absolute = 0F;
	}

	private AresDamageSource(Player player, float absolute) {
		super(ModDamageSources.holder(player.m_9236_(), BowCombatEvents.TRUE_ARROW), player);
		this.divine = true;
		this.titan = TitanForgeLevel.level(player.m_21205_());
		this.forged = false;
		this.forgeLevel = 0;
		this.absolute = absolute;
	}

	public static AresDamageSource wrath(Player player) {
		return new AresDamageSource(player, player.m_21233_());
	}

	public boolean divine() {
		return divine;
	}

	public int shatterCap() {
		// Divine sources use a fixed cap of 10; all others take their cap from the forge level.
		return divine ? 10
				: ForgeTierBalance.shatterCap(forgeLevel);
	}

	public boolean forged() {
		return forged;
	}

	public float absolute() {
		return absolute;
	}

	public boolean melee() {
		// Melee holds exactly when absolute is 0, which is the case for every source from the
		// public constructor.
		return absolute == 0F;
	}
}
