/*
 * Tracks a stacking corrosion affliction that dragons inflict, kept as a list of source ids in
 * each entity's persistent data under KEY. add appends one source per hit and keeps at most five,
 * dropping the oldest. tick expires one stack every 600 ticks from the "Next" time, keeps the
 * visible effect in step, and at five stacks pulses damage from a live source dragon. LIVE maps
 * source ids back to loaded dragons through weak references. nextEpoch and clearSource retire an
 * id into CorrosionTombstones, so entities holding it lose those stacks on their next tick.
 * Healing is cut by fraction, 20% per stack.
 */
package dev.belnerix.dragon;

import dev.belnerix.coeus.CoeusSword;
import dev.belnerix.colchis.BattleAfflictions;
import dev.belnerix.combat.ExProtectionRules;
import dev.belnerix.combat.OwnedAfflictions;
import dev.belnerix.combat.OwnedEffectStorage;
import dev.belnerix.combat.StatusImmunity;
import dev.belnerix.heracles.HealingRequests;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class DragonCorrosion {
    /**
     * Weak values let removed dragons be collected; register prunes dead or removed entries
     * whenever the registering dragon's tick count is a multiple of 1200.
     */
    private static final Map<UUID, WeakReference<ColchianDragon>> LIVE = new HashMap<>();
    public static final String KEY = "belnerix:colchian_corrosion";
    // The epoch id names the dragon as a corrosion source; nextEpoch replaces it.
    public static UUID sourceId(ColchianDragon dragon) {
        var data = dragon.getPersistentData();
        // On first use the epoch is seeded with the dragon's own UUID and stored in its persistent
        // data, so the id survives saving.
        if (!data.m_128403_("ColchianCorrosionEpoch")) data.m_128362_("ColchianCorrosionEpoch", dragon.m_20148_());
        return data.m_128342_("ColchianCorrosionEpoch");
    }
    public static void register(ColchianDragon dragon) {
        var id = sourceId(dragon);
        var previous = LIVE.get(id);
        // The entry is replaced only when it is missing or points at another object, such as a
        // fresh instance of the same dragon after reloading.
        if (previous == null || previous.get() != dragon) LIVE.put(id, new WeakReference<>(dragon));
        if (dragon.f_19797_ % 1200 == 0) LIVE.entrySet().removeIf(entry -> entry.getValue().get() == null || entry.getValue().get().m_213877_());
    }
    public static void nextEpoch(ColchianDragon dragon) {
        var previous = sourceId(dragon);
        // Stacks tied to the old epoch are stripped before the id changes, and dropping it from
        // LIVE stops them pulsing damage from this dragon.
        clearSource((ServerLevel) dragon.m_9236_(), previous);
        LIVE.remove(previous);
        dragon.getPersistentData().m_128362_("ColchianCorrosionEpoch", UUID.randomUUID());
        register(dragon);
    }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { LIVE.clear(); }
    private DragonCorrosion() {}
    /**
     * Reads overworld game time when a server exists, so "Next" and "Pulse" compare against one
     * clock in every dimension.
     */
    static long now(LivingEntity entity) { return entity.m_20194_() == null ? entity.m_9236_().m_46467_() : entity.m_20194_().m_129783_().m_46467_(); }
    /**
     * Tag type 11 is the int array form NbtUtils uses for a UUID; the count is capped at five.
     */
    public static int stacks(LivingEntity entity) { return Math.min(5, entity.getPersistentData().m_128469_(KEY).m_128437_("Sources", 11).size()); }
    /**
     * For example three sources give 0.6; shared protection makes it zero.
     */
    public static float fraction(LivingEntity entity) { return ExProtectionRules.hasSharedProtection(entity) ? 0.0F : stacks(entity) * 0.20F; }
    /**
     * Takes the strongest of three erosion values rather than summing them.
     */
    public static float reduction(LivingEntity entity) { return Math.max(CoeusSword.erosion(entity), Math.max(BattleAfflictions.erosion(entity), fraction(entity))); }
    public static void add(LivingEntity entity, ColchianDragon source) {
        // Client side, dead or fully immune entities take no stack.
        if (entity.m_9236_().f_46443_ || !entity.m_6084_() || StatusImmunity.all(entity)) return;
        if (ExProtectionRules.hasSharedProtection(entity)) return;
        var data = entity.getPersistentData().m_128469_(KEY);
        var sources = data.m_128437_("Sources", 11);
        // The visual shows the count after this hit, capped at five; if OwnedAfflictions refuses
        // it, nothing is stored.
        int next = Math.min(5, sources.size() + 1);
        var visual = visual(next, 600);
        if (!OwnedAfflictions.apply(entity, visual, source)) return;
        // At five sources the oldest is dropped first, so a hit at full stacks refreshes the list
        // and stays at five.
        if (sources.size() >= 5) sources.remove(0);
        register(source);
        sources.add(NbtUtils.m_129226_(sourceId(source)));
        data.m_128365_("Sources", sources);
        // Each accepted hit pushes the expiry 600 ticks ahead of now, restarting the timer for the
        // whole list.
        data.m_128356_("Next", now(entity) + 600L);
        entity.getPersistentData().m_128365_(KEY, data);
    }
    private static MobEffectInstance visual(int amplifier, int duration) {
        // Amplifier is stack count minus one, with ambient and particles off and the icon shown;
        // duration is at least 1 tick.
        var effect = new MobEffectInstance(DragonModule.CORROSION.get(), Math.max(1, duration), amplifier - 1,
                false, false, true);
        // An empty curative list keeps items such as milk from curing it.
        effect.setCurativeItems(List.of());
        return effect;
    }
    public static void clear(LivingEntity entity) {
        entity.getPersistentData().m_128473_(KEY);
        entity.m_21195_(DragonModule.CORROSION.get());
    }
    public static void clearSource(ServerLevel world, UUID source) {
        var tombstones = CorrosionTombstones.get(world);
        // The tombstone set is saved data marked dirty, so retired ids persist and are applied to
        // entities that were not loaded now.
        tombstones.cleared.add(source);
        tombstones.m_77762_();
        // Walks every loaded entity in every server level.
        for (var level : world.m_7654_().m_129785_())
            for (var entity : level.m_8583_())
                if (entity instanceof LivingEntity living) removeSources(living, tombstones.cleared);
    }
    private static void removeSources(LivingEntity entity, Set<UUID> sources) {
        if (!entity.getPersistentData().m_128441_(KEY)) return;
        var data = entity.getPersistentData().m_128469_(KEY);
        var list = data.m_128437_("Sources", 11);
        list.removeIf(tag -> sources.contains(NbtUtils.m_129233_(tag)));
        // When no source is left, clear also removes the visible effect.
        if (list.isEmpty()) clear(entity);
        else data.m_128365_("Sources", list);
    }
    @SubscribeEvent public static void tick(LivingEvent.LivingTickEvent event) {
        var entity = event.getEntity();
        // Only server-side entities carrying the key are handled.
        if (entity.m_9236_().f_46443_ || !entity.getPersistentData().m_128441_(KEY)) return;
        if (!entity.m_6084_() || ExProtectionRules.hasSharedProtection(entity)) { clear(entity); return; }
        // Removing tombstoned sources may clear the key entirely, hence the second check.
        removeSources(entity, CorrosionTombstones.get((ServerLevel) entity.m_9236_()).cleared);
        if (!entity.getPersistentData().m_128441_(KEY)) return;
        var data = entity.getPersistentData().m_128469_(KEY);
        var sources = data.m_128437_("Sources", 11);
        long now = now(entity);
        // Several missed intervals are caught up at once: Next 1000 and now 2250 remove three
        // sources and leave Next at 2800.
        while (!sources.isEmpty() && now >= data.m_128454_("Next")) {
            sources.remove(0);
            data.m_128356_("Next", data.m_128454_("Next") + 600L);
        }
        if (sources.isEmpty()) { clear(entity); return; }
        data.m_128365_("Sources", sources);
        int stacks = sources.size();
        // At least 1 tick; with Next 2800 and now 2250 this is 550.
        int remaining = (int) Math.max(1L, data.m_128454_("Next") - now);
        var existing = entity.m_21124_(DragonModule.CORROSION.get());
        // The effect is rewritten only when its amplifier differs or its duration has drifted by
        // more than 3 ticks.
        if (existing == null || existing.m_19564_() != stacks - 1
                || Math.abs(existing.m_19557_() - remaining) > 3)
            OwnedEffectStorage.replace(entity, visual(stacks, remaining), false);
        // At full stacks, a live source dragon deals 1% of its max health once per second.
        if (stacks == 5 && now >= data.m_128454_("Pulse")) {
            // Pulse is moved on before a source is searched, so even with no usable dragon the
            // next try waits 20 ticks.
            data.m_128356_("Pulse", now + 20L);
            ColchianDragon source = null;
            // The first listed source, oldest first, that is alive, not removed and not drowsy
            // deals the damage.
            for (var tag : sources) {
                var id = NbtUtils.m_129233_(tag);
                var reference = LIVE.get(id);
                var dragon = reference == null ? null : reference.get();
                if (dragon != null && dragon.m_6084_() && !dragon.m_213877_() && !dragon.drowsy()) source = dragon;
                if (source != null) break;
            }
            if (source != null) DragonDamage.hit(source, entity, "corrosion", source.m_21233_() * 0.01F);
        }
    }
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void heal(LivingHealEvent event) {
        // Runs at lowest priority after other handlers and passes 1 minus fraction, for example
        // 0.4 at three stacks and 0 at five.
        float fraction = fraction(event.getEntity());
        if (fraction > 0.0F) HealingRequests.suppress(event, Math.max(0.0F, 1.0F - fraction));
    }
    @SubscribeEvent public static void death(LivingDeathEvent event) { clear(event.getEntity()); }
    /**
     * Both the new and the original player are cleared, so stacks do not carry across the clone.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) { clear(event.getEntity()); clear(event.getOriginal()); }
}
