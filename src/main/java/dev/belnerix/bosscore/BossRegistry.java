/*
 * Maps each boss entity class to a fixed BossDefinition, and isBoss is what the damage and effect
 * code checks to decide whether a boss rule applies. Alo entities share one class but are split
 * into ADE or ALO by isAde(). Non-boss entities, and null, map to null.
 */
package dev.belnerix.bosscore;

import dev.belnerix.alo.AloEntity;
import dev.belnerix.bulls.BronzeBull;
import dev.belnerix.coeus.CoeusCage;
import dev.belnerix.coeus.CoeusEntity;
import dev.belnerix.dragon.ColchianDragon;
import dev.belnerix.hydra.HydraEntity;
import dev.belnerix.kyknoscombat.KyknosFighter;
import dev.belnerix.orion.OrionEntity;
import dev.belnerix.talos.TalosEntity;

import net.minecraft.world.entity.Entity;

public final class BossRegistry {
	/**
	 * Each class gets the same shared instance, so code can compare definitions by reference.
	 */
	public static final BossDefinition KYKNOS = new BossDefinition(
		"kyknos_afterimage", false, false, 32, 9, .65, 45, 75, 10);
	public static final BossDefinition ORION = new BossDefinition(
		"orion", true, false, 48, 14, .75, 30, 60, 10);
	public static final BossDefinition ALO = new BossDefinition(
		"alo", false, false, 30, 10, .72, 25, 50, 10);
	public static final BossDefinition ADE = new BossDefinition(
		"ade", false, false, 30, 9, .62, 50, 70, 10);
	public static final BossDefinition HYDRA = new BossDefinition(
		"hydra", true, true, 40, 12, .6, 60, 90, 15);
	public static final BossDefinition TALOS = new BossDefinition(
		"talos", false, false, 48, 0, .65, 30, 50, 20);
	public static final BossDefinition BULL = new BossDefinition(
		"colchian_bronze_bull", false, false, 24, 0, .70, 25, 40, 10);
	public static final BossDefinition DRAGON = new BossDefinition(
		"colchian_dragon", false, false, 32, 0, 1.55, 20, 40, 5);
	public static final BossDefinition COEUS = new BossDefinition(
		"coeus_true_incarnation", false, false, 64, 8, .65, 40, 80, 10);
	public static final BossDefinition COEUS_CAGE = new BossDefinition(
		"coeus_contemplation_cage", false, false, 64, 0, 0, 40, 80, 20);

	/**
	 * The ternary chain returns the first matching class, so a class that matches two branches
	 * gets the earlier definition; null fails every instanceof and yields null.
	 */
	public static BossDefinition get(Entity entity) {
		return entity instanceof CoeusEntity ? COEUS
			: entity instanceof CoeusCage ? COEUS_CAGE
			: entity instanceof ColchianDragon ? DRAGON
			: entity instanceof KyknosFighter ? KYKNOS
			: entity instanceof OrionEntity ? ORION
			: entity instanceof AloEntity a ? (a.isAde() ? ADE : ALO)
			: entity instanceof HydraEntity ? HYDRA
			: entity instanceof TalosEntity ? TALOS
			: entity instanceof BronzeBull ? BULL : null;
	}

	/**
	 * True exactly when get finds a definition, so the nine entity classes checked in get count as
	 * bosses.
	 */
	public static boolean isBoss(Entity entity) {
		return get(entity) != null;
	}

	private BossRegistry() {}
}
