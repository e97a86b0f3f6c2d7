/*
 * Tracks one combatant in a Coeus encounter: its UUID, a CoeusMemory, four stat ceilings, seals
 * keyed by item identity, cage data and timers. The live constructor samples the entity once. It
 * seeds memory with the value memory keeps as initialMaximum plus four base attribute values, then
 * passes the current ceilings to observe. save writes this state to NBT, and load rebuilds it with
 * the same keys. load clamps counts and timers against the current tick, so a restored tag cannot
 * push them past fixed limits.
 */
package dev.belnerix.coeus;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public final class CoeusParticipant {
    /**
     * Index 0 of ceiling is the value also stored as initialMaximum. Indices 1 to 3 are the
     * current values of the attributes whose base values fill memory slots 1 to 3. ceiling(int)
     * throws outside 0..3.
     */
    public final UUID player; public final CoeusMemory memory; private final double[] ceiling = new double[4];
    public double ceiling(int index) { return ceiling[index]; }
    public final Map<String, CoeusAbilities.Seal> seals = new LinkedHashMap<>();
    /**
     * The weak reference means a row never keeps an entity alive. known() returns null once the
     * entity is collected, and always returns null after load until remember is called.
     */
    public int attendantCredits; public final boolean isPlayer; private WeakReference<LivingEntity> known = new WeakReference<>(null);
    public UUID dependentOwner; public long eagleUntil, goatUntil; public UUID cage; public Vec3 cageAnchor; public float cageHealth; public long cageUntil;
    public void remember(LivingEntity entity) { known = new WeakReference<>(entity); }
    public LivingEntity known() { return known.get(); }
    /**
     * An entity lacking the attribute seeds memory with 0 instead of failing.
     */
    private static double base(LivingEntity e, Attribute a) { AttributeInstance i = e.m_21051_(a); return i == null ? 0 : i.m_22115_(); }
    public CoeusParticipant(LivingEntity entity) {
        player = entity.m_20148_(); isPlayer = entity instanceof ServerPlayer; remember(entity);
        memory = new CoeusMemory(entity.m_21233_(), base(entity, Attributes.f_22276_),
                base(entity, Attributes.f_22284_), base(entity, Attributes.f_22285_),
                base(entity, Attributes.f_22279_));
        ceiling[0] = entity.m_21233_(); ceiling[1] = entity.m_21133_(Attributes.f_22284_);
        ceiling[2] = entity.m_21133_(Attributes.f_22285_); ceiling[3] = entity.m_21133_(Attributes.f_22279_);
        // observe runs only after all four ceilings are filled, so memory never sees unset zeros.
        memory.observe(ceiling);
    }
    /**
     * Only load calls this constructor, and it fills the remaining fields afterwards.
     */
    private CoeusParticipant(UUID player, CoeusMemory memory, boolean isPlayer) { this.player = player; this.memory = memory; this.isPlayer = isPlayer; }
    public CompoundTag save(long now) {
        CompoundTag t = new CompoundTag(); t.m_128362_("Player", player); t.m_128379_("IsPlayer", isPlayer); t.m_128347_("InitialMaximum", memory.initialMaximum);
        // Version 1 tells load that the TheftPeak, TheftTemporary and TheftStored keys exist. Tags
        // without it skip restoreAmounts.
        t.m_128405_("TheftLedgerVersion", 1);
        if (dependentOwner != null) t.m_128362_("DependentOwner", dependentOwner);
        t.m_128356_("EagleUntil", eagleUntil); t.m_128356_("GoatUntil", goatUntil);
        for (int i = 0; i < 4; i++) { t.m_128347_("Base" + i, memory.base(i)); t.m_128347_("Ceiling" + i, ceiling[i]);
            t.m_128347_("TheftPeak" + i, memory.reference(i)); t.m_128347_("TheftTemporary" + i, memory.temporaryLoss(i));
            t.m_128347_("TheftStored" + i, memory.storedLoss(i)); }
        t.m_128405_("Temporary", memory.temporary()); t.m_128405_("Stored", memory.stored()); t.m_128405_("Marks", memory.marks()); t.m_128379_("Dodge", memory.guaranteedDodge());
        t.m_128347_("CageLoss", memory.cageLoss()); t.m_128347_("CageCurrent", memory.cageCurrent());
        CompoundTag weapons = new CompoundTag(); memory.adaptation().forEach(weapons::m_128405_); t.m_128365_("Weapons", weapons);
        if (cage != null) {
            t.m_128362_("Cage", cage); t.m_128347_("CageX", cageAnchor.f_82479_); t.m_128347_("CageY", cageAnchor.f_82480_);
            t.m_128347_("CageZ", cageAnchor.f_82481_); t.m_128350_("CageHealth", cageHealth); t.m_128356_("CageUntil", cageUntil);
        }
        ListTag list = new ListTag();
        // Only running seals are saved, and Remaining is capped at 120 ticks, so a seal with 500
        // ticks left is saved as 120.
        seals.forEach((item, seal) -> { if (seal.until() > now) { CompoundTag c = new CompoundTag(); c.m_128359_("Identity", item);
            c.m_128359_("Ability", seal.ability()); c.m_128359_("Item", seal.item()); c.m_128405_("Remaining", (int) Math.min(120L, seal.until() - now)); list.add(c); } });
        t.m_128365_("Seals", list); t.m_128405_("AttendantCredits", attendantCredits); return t;
    }
    /**
     * Mirrors the live constructor. Memory is built from the saved base values and restore applies
     * the counters and weapons. Then ceilings are set and observed, and the theft amounts are
     * restored after that.
     */
    public static CoeusParticipant load(CompoundTag t, long now) {
        CoeusMemory memory = new CoeusMemory(t.m_128459_("InitialMaximum"), t.m_128459_("Base0"), t.m_128459_("Base1"), t.m_128459_("Base2"), t.m_128459_("Base3"));
        Map<String, Integer> weapons = new HashMap<>(); CompoundTag map = t.m_128469_("Weapons");
        for (String key : map.m_128431_()) weapons.put(key, map.m_128451_(key));
        memory.restore(t.m_128451_("Temporary"), t.m_128451_("Stored"), t.m_128451_("Marks"), t.m_128471_("Dodge"), t.m_128459_("CageLoss"), t.m_128459_("CageCurrent"), weapons);
        // A tag without IsPlayer loads as a player. Only an explicit false makes the row a
        // non-player.
        CoeusParticipant row = new CoeusParticipant(t.m_128342_("Player"), memory, !t.m_128441_("IsPlayer") || t.m_128471_("IsPlayer"));
        // A missing ceiling falls back to initialMaximum for index 0 and to the saved base value
        // for 1 to 3. A present ceiling goes through CoeusRules.finite.
        for (int i = 0; i < 4; i++) row.ceiling[i] = t.m_128441_("Ceiling" + i) ? CoeusRules.finite(t.m_128459_("Ceiling" + i)) : i == 0 ? memory.initialMaximum : memory.base(i);
        // Clamped into 0..4, so a saved 7 loads as 4 and a saved -2 loads as 0.
        row.attendantCredits = Math.max(0, Math.min(4, t.m_128451_("AttendantCredits")));
        if (t.m_128403_("DependentOwner")) row.dependentOwner = t.m_128342_("DependentOwner");
        // Restored timers are capped relative to the current tick
        row.eagleUntil = Math.min(now + 100, t.m_128454_("EagleUntil")); row.goatUntil = Math.min(now + 100, t.m_128454_("GoatUntil"));
        memory.observe(row.ceiling);
        if (t.m_128451_("TheftLedgerVersion") >= 1) for (int i = 0; i < 4; i++) memory.restoreAmounts(i,
                t.m_128459_("TheftPeak" + i), t.m_128459_("TheftTemporary" + i), t.m_128459_("TheftStored" + i));
        if (t.m_128403_("Cage")) { row.cage = t.m_128342_("Cage"); row.cageAnchor = new Vec3(t.m_128459_("CageX"), t.m_128459_("CageY"), t.m_128459_("CageZ")); row.cageHealth = t.m_128457_("CageHealth");
            // The cage is discarded, with its anchor, when the anchor's m_82556_ value is not
            // finite or the health is not finite or is zero or below.
            if (!java.lang.Double.isFinite(row.cageAnchor.m_82556_()) || !java.lang.Float.isFinite(row.cageHealth) || row.cageHealth <= 0) { row.cage = null; row.cageAnchor = null; } }
        // A surviving cage ends at no later than now + 600. With now 1000, a saved 2000 gives
        // 1600. A missing CageUntil ends the cage at now.
        if (row.cage != null) row.cageUntil = t.m_128441_("CageUntil") ? Math.min(t.m_128454_("CageUntil"), now + 600) : now;
        // Remaining is clamped into 0..120 and added to now, turning relative time back into an
        // absolute tick. A negative value gives a seal ending at now, which sealed() treats as
        // expired.
        for (Tag tag : t.m_128437_("Seals", 10)) { CompoundTag c = (CompoundTag) tag; row.seals.put(c.m_128461_("Identity"), new CoeusAbilities.Seal(c.m_128461_("Ability"), c.m_128461_("Item"), now + Math.min(120, Math.max(0, c.m_128451_("Remaining"))))); }
        return row;
    }
}
