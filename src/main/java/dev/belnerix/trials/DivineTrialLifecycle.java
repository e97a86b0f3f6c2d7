/*
 * Tracks divine challenge encounters stored as tags in the ForgeChallengeData encounters map and
 * rolls them back when they are interrupted. When a supported boss joins a level, it is
 * snapshotted into its encounter's Actors list. At each server tick end, every unsettled encounter
 * refreshes each actor's last position and checks for a seated Orion finale; otherwise it resets
 * when it is flagged Resetting or is interrupted. Logging out or changing dimension flags the
 * player's encounters as Interrupted. The next tick then sees that flag, and a reset that cannot
 * respawn every actor keeps the encounter so the next tick retries.
 */
package dev.belnerix.trials;

import dev.belnerix.alo.AloEntity;
import dev.belnerix.bosscore.BossCore;
import dev.belnerix.forge.growth.ForgeBossGrowth;
import dev.belnerix.forge.growth.ForgeChallengeData;
import dev.belnerix.hydra.HydraEntity;
import dev.belnerix.hydra.HydraParticipation;
import dev.belnerix.kyknoscombat.KyknosFighter;
import dev.belnerix.orion.OrionEntity;
import dev.belnerix.protection.SharedGuard;
import dev.belnerix.twins.TwinsEncounter;
import dev.belnerix.twins.TwinsWorldData;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class DivineTrialLifecycle {
    /**
     * Records an actor only once per UUID: it stores the serialized entity as Initial and its
     * packed block position. If serialization returns false, nothing is added.
     */
    public static void capture(LivingEntity actor, CompoundTag data) {
        ListTag actors = data.m_128437_("Actors", 10);
        for (Tag raw : actors) if (((CompoundTag) raw).m_128342_("UUID").equals(actor.m_20148_())) return; CompoundTag init = new CompoundTag(); if (!actor.m_20223_(init)) return;
        CompoundTag row = new CompoundTag(); row.m_128362_("UUID", actor.m_20148_()); row.m_128365_("Initial", init); row.m_128356_("LastPosition", actor.m_20183_().m_121878_()); actors.add(row);
        data.m_128365_("Actors", actors); ForgeChallengeData.get(actor.m_20194_()).m_77762_();
    }
    /**
     * Compares squared distance against the squared radius, which avoids a square root; for
     * example, Radius 16 gives 256, so a player 15 blocks away (225) still counts as present.
     */
    public static boolean present(ServerPlayer player, ServerLevel level, CompoundTag data) {
        return ForgeBossGrowth.legal(player, level) && player.m_20182_().m_82557_(new Vec3(data.m_128459_("X"), data.m_128459_("Y"), data.m_128459_("Z"))) <= Math.pow(data.m_128459_("Radius"), 2);
    }
    public static boolean interrupted(ServerLevel level, CompoundTag data) {
        if (data.m_128471_("Interrupted")) return true;
        // Participants are stored as int-array tags (type 11) holding UUIDs. A single absent
        // participant interrupts the whole encounter.
        for (Tag raw : data.m_128437_("Participants", 11)) if (!present(level.m_7654_().m_6846_().m_11259_(NbtUtils.m_129233_(raw)), level, data)) return true;
        return false;
    }
    /**
     * Discards both twin bodies if they are loaded, then returns every flag, reference and saved
     * tag of the pair to a fresh DUAL state.
     */
    private static void pairReset(ServerLevel level, TwinsEncounter pair) {
        for (UUID id : new UUID[]{pair.bodyA, pair.bodyD}) if (id != null && level.m_8791_(id) != null) level.m_8791_(id).m_146870_();
        pair.rewardSettled = pair.deathPending = pair.usedD = pair.usedA = pair.deadD = pair.deadA = pair.revengeD = pair.revengeA = pair.hasAnyBrotherRevived = false;
        pair.attackOwner = pair.lastAttacker = pair.target = null; pair.bodyD = pair.bodyA = null; pair.savedA = new CompoundTag(); pair.savedD = new CompoundTag(); pair.finalKill = new CompoundTag(); pair.materialDamage = new CompoundTag(); pair.occupiedUntil = pair.phaseUntil = 0; pair.state = "DUAL"; pair.firstHits.clear(); pair.tactics.reset(); pair.forgeGrowthKey = "";
        TwinsWorldData.get(level.m_7654_()).m_77762_();
    }
    public static void left(ServerPlayer player) {
        HydraParticipation.leave(player); ForgeChallengeData world = ForgeChallengeData.get(player.f_8924_);
        // Only encounters that are neither Settled nor in a seated finale are flagged. The loop
        // breaks after the first matching participant entry.
        for (CompoundTag data : world.encounters.values()) if (!data.m_128471_("Settled") && !data.m_128471_("SeatedFinale"))
            for (Tag raw : data.m_128437_("Participants", 11)) if (NbtUtils.m_129233_(raw).equals(player.m_20148_())) { data.m_128379_("Interrupted", true); world.m_77762_(); break; }
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) left(p); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p) left(p); }
    public static void reset(ServerLevel level, String key, CompoundTag data) {
        // Resetting is set first so that joined skips capturing actors respawned here. If the
        // reset cannot finish, the flag also makes the tick handler call reset again.
        ForgeChallengeData world = ForgeChallengeData.get(level.m_7654_()); data.m_128379_("Resetting", true); world.m_77762_(); ListTag actors = data.m_128437_("Actors", 10); Set<UUID> pairs = new HashSet<>(); boolean complete = true;
        // Both twins can point at the same pair, so a set makes each pair reset exactly once.
        for (Tag raw : actors) { CompoundTag initial = ((CompoundTag) raw).m_128469_("Initial"); if (initial.m_128403_("TwinsEncounter")) pairs.add(initial.m_128342_("TwinsEncounter")); }
        for (UUID id : pairs) { TwinsEncounter pair = TwinsWorldData.get(level.m_7654_()).encounters.get(id); if (pair != null) pairReset(level, pair); }
        for (Tag raw : actors) {
            // The snapshot is copied so that loading or spawning cannot alter the stored tag. The
            // chunk at the last known position is loaded first so the UUID lookup can find the
            // actor; for example, x = -17 >> 4 gives chunk -2.
            CompoundTag row = (CompoundTag) raw; CompoundTag init = row.m_128469_("Initial").m_6426_(); UUID id = row.m_128342_("UUID"); BlockPos pos = BlockPos.m_122022_(row.m_128454_("LastPosition")); level.m_6325_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); Entity entity = level.m_8791_(id);
            if (entity instanceof PathfinderMob boss && boss.m_6084_()) {
                if (boss instanceof OrionEntity orion) orion.finale.cancel(); BossCore.disengage(boss); BossCore.of(boss).resetAttempt(); SharedGuard.restore(boss, () -> boss.m_20258_(init));
            } else {
                // A dead or missing actor is rebuilt from its snapshot. If creating or adding it
                // fails, the encounter is marked incomplete and stays in the map.
                if (entity != null) entity.m_146870_(); entity = EntityType.m_20645_(init, level, e -> e); if (entity == null || !level.m_7967_(entity)) { complete = false; continue; }
            }
            if (entity instanceof PathfinderMob boss) {
                CompoundTag runtime = boss.getPersistentData(); CompoundTag captured = runtime.m_128469_("belnerix:divine_challenge"); Attribute[] attrs = {Attributes.f_22276_, Attributes.f_22284_, Attributes.f_22285_}; String[] names = {"Health", "Armor", "Toughness"};
                for (int i = 0; i < 3; i++) if (captured.m_128441_(names[i])) boss.m_21051_(attrs[i]).m_22100_(captured.m_128459_(names[i]));
                for (String tag : new String[]{"belnerix:divine_challenge", "belnerix:kyknos_contributions", "belnerix:material_contribution", "belnerix:orion_reward_resolved", "belnerix:hydra_participation"}) runtime.m_128473_(tag);
                // Health is refilled to the maximum only after attributes are restored, so the
                // refill uses the restored maximum.
                boss.m_21219_(); boss.m_7911_(0.0F); SharedGuard.loadHealth(boss, boss.m_21233_()); boss.m_20256_(Vec3.f_82478_); boss.f_20916_ = 0; boss.f_19802_ = 0; BossCore.of(boss).resetAttempt();
                if (boss instanceof KyknosFighter k) { k.defense.resetAttempt(); k.stages.load(new CompoundTag()); k.royal.restart(); }
                if (boss instanceof OrionEntity o) { o.defense.resetAttempt(); o.encounter.restart(); }
                if (boss instanceof AloEntity a) { a.bronze.restart(); a.syncRevengeFire(); }
                if (boss instanceof HydraEntity h) { h.defense.resetAttempt(); h.resetAttempt(); }
            }
        }
        // The encounter is deleted only when every actor was restored; otherwise Resetting stays
        // set for a retry.
        if (complete) { world.encounters.remove(key); world.m_77762_(); }
    }
    @SubscribeEvent public static void joined(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof LivingEntity boss && event.getLevel() instanceof ServerLevel level && ForgeBossGrowth.supported(boss) && boss.m_6084_()) {
            // A boss whose key matches no encounter gets a null tag and is ignored.
            CompoundTag own = boss.getPersistentData().m_128469_("belnerix:divine_challenge"); CompoundTag data = ForgeChallengeData.get(level.m_7654_()).encounters.get(own.m_128461_("Key")); if (data != null && !data.m_128471_("Settled") && !data.m_128471_("Resetting")) capture(boss, data);
        }
    }
    @SubscribeEvent(priority = EventPriority.HIGH) public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return; MinecraftServer server = event.getServer(); ForgeChallengeData world = ForgeChallengeData.get(server);
        // The entries are copied because reset can remove encounters from the map during this
        // loop.
        for (Map.Entry<String, CompoundTag> entry : List.copyOf(world.encounters.entrySet())) {
            CompoundTag data = entry.getValue(); if (data.m_128471_("Settled")) continue; ServerLevel level = null; for (ServerLevel candidate : server.m_129785_()) if (candidate.m_46472_().m_135782_().toString().equals(data.m_128461_("Dimension"))) { level = candidate; break; }
            if (level == null) continue; boolean seated = data.m_128471_("SeatedFinale");
            // LastPosition is rewritten only when it changes, and it is what reset uses to load
            // the actor's chunk.
            for (Tag raw : data.m_128437_("Actors", 10)) { CompoundTag row = (CompoundTag) raw; Entity entity = level.m_8791_(row.m_128342_("UUID")); if (entity == null) continue; if (row.m_128454_("LastPosition") != entity.m_20183_().m_121878_()) { row.m_128356_("LastPosition", entity.m_20183_().m_121878_()); world.m_77762_(); } if (entity instanceof OrionEntity orion && orion.finale.seated()) seated = true; }
            // A seated finale skips the interruption checks, and the flag is stored only once.
            if (seated) { if (!data.m_128471_("SeatedFinale")) { data.m_128379_("SeatedFinale", true); world.m_77762_(); } continue; }
            if (data.m_128471_("Resetting") || interrupted(level, data)) reset(level, entry.getKey(), data);
        }
    }
    private DivineTrialLifecycle() {}
}
