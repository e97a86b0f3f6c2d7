/*
 * Runs the sword attack as a timed sequence driven by tick(age). At WEAKEN it records each direct
 * opponent within 64 blocks and, unless the opponent is immune, caps three attributes at 30% of
 * their value. At STRIKE it damages the recorded targets, and at RESTORE it lifts the caps and
 * returns a crystal share to survivors. Each weakening is mirrored into the target's persistent
 * data under the battle id, so it can be undone from the entity alone, as clearOrphans() does.
 * limit() and erosion() read the victims of every boss to report the active cap and erosion.
 */
package dev.belnerix.coeus;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public final class CoeusSword {
    public static final int WEAKEN = 28, STRIKE = 84, RESTORE = 86, DURATION = 110;
    private static final String OWNED = "belnerix:coeus_sword";
    private static final Attribute[] ATTRIBUTES = {Attributes.f_22276_, Attributes.f_22284_, Attributes.f_22285_};
    private final CoeusEntity boss;
    private boolean prepared, struck;
    private final Map<UUID, Receipt> victims = new LinkedHashMap<>();

    /**
     * caps[i] is the ceiling that limit() reports, and loss[i] is the amount taken; active is true
     * while the modifiers apply, and returnCrystal marks a target that survived the strike.
     */
    private static final class Receipt {
        final LivingEntity target;
        final double[] caps = new double[3];
        final double[] loss = new double[3];
        boolean active, returnCrystal;

        Receipt(LivingEntity target) {
            this.target = target;
        }
    }

    public CoeusSword(CoeusEntity boss) {
        this.boss = boss;
    }

    /**
     * Name-based, so the same battle id and attribute index always yield the same modifier UUID.
     */
    public static UUID modifier(UUID battle, int attribute) {
        return UUID.nameUUIDFromBytes(("belnerix/coeus/sword/" + battle + "/" + attribute).getBytes(StandardCharsets.UTF_8));
    }

    public void begin() {
        clear();
        struck = false;
        prepared = false;
    }

    public void tick(long age) {
        if (!prepared && age >= WEAKEN) {
            prepared = true;
            for (CoeusParticipant row : boss.combat.participants()) {
                LivingEntity target = boss.combat.opponent(row.player);
                // Skips dependent participants, missing or dead opponents, and anyone beyond 64
                // blocks (4096 is that distance squared). Immune opponents are still recorded, so
                // they take the strike, but they are not weakened.
                if (row.dependentOwner != null || target == null || !target.m_6084_() || boss.m_20280_(target) > 4096.0) continue;
                Receipt receipt = new Receipt(target);
                victims.put(target.m_20148_(), receipt);
                if (!CoeusEffects.immune(target)) weaken(receipt);
            }
            boss.publish();
        }

        // A victim that becomes immune, is removed or dies has its weakening lifted early; its
        // receipt remains, so the strike phase still sees it.
        for (Receipt receipt : List.copyOf(victims.values())) {
            if (receipt.active && (CoeusEffects.immune(receipt.target) || receipt.target.m_213877_() || !receipt.target.m_6084_())) restore(receipt);
        }

        if (!struck && age >= STRIKE) {
            struck = true;
            for (Receipt receipt : List.copyOf(victims.values())) {
                LivingEntity target = receipt.target;
                // The strike deals 10% of the boss's max health; the crystal is returned at
                // RESTORE only if the target is still alive and the fight still active right after
                // the hit.
                if (boss.combat.active() && target.m_6084_() && !target.m_213877_() && target.m_9236_() == boss.m_9236_() && boss.m_20280_(target) <= 4096.0) {
                    target.m_6469_(new CoeusDamage(boss, CoeusDamage.Kind.SWORD), boss.m_21233_() * 0.1F);
                    receipt.returnCrystal = target.m_6084_() && boss.combat.active();
                }
            }
            boss.publish();
        }

        // Runs once, because clear() empties victims.
        if (struck && age >= RESTORE && !victims.isEmpty()) {
            for (Receipt receipt : List.copyOf(victims.values())) {
                LivingEntity target = receipt.target;
                restore(receipt);
                CoeusParticipant row = boss.combat.participant(target.m_20148_());
                if (receipt.returnCrystal && target.m_6084_() && !target.m_213877_() && target.m_9236_() == boss.m_9236_() && row != null && boss.combat.active()) {
                    row.memory.returnCrystal(0.08);
                    CoeusEffects.apply(target, boss, row);
                }
            }
            clear();
            boss.publish();
        }
    }

    private void weaken(Receipt receipt) {
        LivingEntity target = receipt.target;
        CompoundTag saved = new CompoundTag();
        // Health is read before the modifiers lower max health, so the excess can be escrowed.
        float health = target.m_21223_();
        for (int i = 0; i < 3; i++) {
            AttributeInstance attribute = target.m_21051_(ATTRIBUTES[i]);
            if (attribute == null) continue;
            double current = target.m_21133_(ATTRIBUTES[i]);
            double floor = i == 0 ? 1 : 0;
            // The first attribute has a floor of 1 and the others 0; a value of 20 gives cap 6 and
            // loss 14, while 0 gives cap 0 and loss 0.
            receipt.caps[i] = Math.max(floor, current * 0.3);
            receipt.loss[i] = Math.max(0, current - receipt.caps[i]);
            UUID id = modifier(boss.combat.id(), i);
            saved.m_128362_("Id" + i, id);
            CoeusAttributeTheft.modifier(target, ATTRIBUTES[i], id, receipt.loss[i] / CoeusAttributeTheft.multiplier(attribute), "Coeus ephemeral inquiry");
        }
        receipt.active = true;
        saved.m_128350_("Escrow", Math.max(0, health - target.m_21233_()));
        // getCompound returns a fresh tag when the key is absent, so the root is put back after
        // this battle is added.
        CompoundTag root = target.getPersistentData().m_128469_(OWNED);
        root.m_128365_(boss.combat.id().toString(), saved);
        target.getPersistentData().m_128365_(OWNED, root);
        if (health > target.m_21233_()) target.m_21153_(target.m_21233_());
    }

    private void restore(Receipt receipt) {
        if (!receipt.active) return;
        receipt.active = false;
        restore(receipt.target, boss.combat.id().toString());
    }

    /**
     * Deletes the battle record first and drops the whole key once no battle remains. Then it
     * removes each saved modifier and returns the escrow, capped at max health, if the target is
     * alive and the amount is finite and positive.
     */
    private static void restore(LivingEntity target, String battle) {
        CompoundTag root = target.getPersistentData().m_128469_(OWNED);
        if (!root.m_128441_(battle)) return;
        CompoundTag saved = root.m_128469_(battle);
        root.m_128473_(battle);
        if (root.m_128456_()) target.getPersistentData().m_128473_(OWNED); else target.getPersistentData().m_128365_(OWNED, root);
        for (int i = 0; i < 3; i++) {
            AttributeInstance attribute = target.m_21051_(ATTRIBUTES[i]);
            if (attribute != null && saved.m_128403_("Id" + i)) attribute.m_22120_(saved.m_128342_("Id" + i));
        }
        float escrow = saved.m_128457_("Escrow");
        if (target.m_6084_() && Float.isFinite(escrow) && escrow > 0) target.m_21153_(Math.min(target.m_21233_(), target.m_21223_() + escrow));
    }

    public void clear() {
        for (Receipt receipt : List.copyOf(victims.values())) restore(receipt);
        victims.clear();
    }

    public void remove(UUID victim) {
        Receipt receipt = victims.remove(victim);
        if (receipt != null) restore(receipt);
    }

    public static void clearOrphans(LivingEntity target) {
        // Copies the key set because restore() deletes keys; every battle record on the entity is
        // undone, whether or not a receipt exists.
        for (String battle : Set.copyOf(target.getPersistentData().m_128469_(OWNED).m_128431_())) restore(target, battle);
    }

    /**
     * Returns the lowest cap among all bosses holding an active receipt for this entity, or
     * original for attributes outside the three tracked.
     */
    public static double limit(LivingEntity entity, Attribute attribute, double original) {
        int index = -1;
        for (int i = 0; i < 3; i++) if (attribute == ATTRIBUTES[i]) index = i;
        if (index < 0) return original;
        double capped = original;
        for (CoeusEntity boss : CoeusEffects.bosses(entity)) {
            Receipt receipt = boss.combat.sword.victims.get(entity.m_20148_());
            if (receipt != null && receipt.active) capped = Math.min(capped, receipt.caps[index]);
        }
        return capped;
    }

    public static float erosion(LivingEntity entity) {
        // Gives 0.7 while any boss holds an active receipt, and 0 with no level, on the client
        // side, or for immune entities.
        return entity.m_9236_() == null || entity.m_9236_().f_46443_ || CoeusEffects.immune(entity)
                ? 0 : CoeusEffects.bosses(entity).stream().anyMatch(boss -> {
                    Receipt receipt = boss.combat.sword.victims.get(entity.m_20148_());
                    return receipt != null && receipt.active;
                }) ? 0.7F : 0;
    }

    /**
     * Lists the current direct opponents rather than the recorded victims, with each one's network
     * id and position relative to the boss.
     */
    public void visual(CompoundTag tag) {
        ListTag targets = new ListTag();
        for (CoeusParticipant row : boss.combat.participants()) {
            if (row.dependentOwner != null) continue;
            LivingEntity target = boss.combat.opponent(row.player);
            if (target == null) continue;
            CompoundTag one = new CompoundTag();
            one.m_128405_("Id", target.m_19879_());
            Vec3 local = target.m_20182_().m_82546_(boss.m_20182_());
            one.m_128347_("X", local.f_82479_);
            one.m_128347_("Y", local.f_82480_);
            one.m_128347_("Z", local.f_82481_);
            targets.add(one);
        }
        tag.m_128365_("SwordTargets", targets);
    }
}
