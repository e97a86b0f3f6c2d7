/*
 * Tracks, in a hydra's persistent data under KEY, which players take part in its fight and how
 * long they carry HEBE_CHALICE_FAKE, so that qualified can judge each player. engaged creates the
 * state once, with Start and Last times, an arena centre X/Y/Z and an empty Players map. tick must
 * then run on every game tick, enrolling players in range and adding carried time, and leave voids
 * a player's entry on every loaded hydra. Each player entry is keyed by a UUID string and holds
 * Invalid, Held and Carried.
 */
package dev.belnerix.hydra;

import dev.belnerix.ModItems;
import dev.belnerix.forge.growth.ForgeBossGrowth;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class HydraParticipation {
    public static final String KEY = "belnerix:hydra_participation";
    private HydraParticipation() {}

    /**
     * Null or dead targets and non-server levels are ignored. Only the first engagement creates
     * state, and the closing tick runs with zero elapsed, so it only enrols players who are
     * already in range.
     */
    public static void engaged(HydraEntity boss, LivingEntity target) {
        if (target == null || !target.m_6084_() || !(boss.m_9236_() instanceof ServerLevel level)) return;
        if (boss.getPersistentData().m_128441_(KEY)) return;
        CompoundTag state = new CompoundTag();
        state.m_128356_("Start", level.m_46467_());
        state.m_128356_("Last", level.m_46467_());
        // The arena centre is the centre of the LernaOrigin block when LernaBound is set,
        // otherwise the boss's current position.
        Vec3 center = boss.getPersistentData().m_128471_("LernaBound") ? Vec3.m_82512_(BlockPos.m_122022_(boss.getPersistentData().m_128454_("LernaOrigin"))) : boss.m_20182_();
        state.m_128347_("X", center.f_82479_); state.m_128347_("Y", center.f_82480_); state.m_128347_("Z", center.f_82481_);
        state.m_128365_("Players", new CompoundTag());
        boss.getPersistentData().m_128365_(KEY, state); tick(boss);
    }

    /**
     * Marking Invalid and zeroing Held blocks the player from qualifying for those fights even
     * after returning, because tick adds entries only for absent keys and nothing here sets
     * Invalid back to false.
     */
    public static void leave(ServerPlayer player) {
        for (ServerLevel level : player.f_8924_.m_129785_()) for (Entity e : level.m_8583_()) if (e instanceof HydraEntity boss) {
            CompoundTag players = boss.getPersistentData().m_128469_(KEY).m_128469_("Players");
            if (players.m_128441_(player.m_20149_())) { CompoundTag entry = players.m_128469_(player.m_20149_()); entry.m_128379_("Invalid", true); entry.m_128356_("Held", 0); }
        }
    }
    /**
     * Requires ForgeBossGrowth.legal and an m_82557_ value of at most 16384, which is 128 squared,
     * from the stored centre.
     */
    public static boolean within(ServerPlayer player, ServerLevel level, CompoundTag state) { return ForgeBossGrowth.legal(player, level) && player.m_20182_().m_82557_(new Vec3(state.m_128459_("X"), state.m_128459_("Y"), state.m_128459_("Z"))) <= 128 * 128; }

    public static void tick(HydraEntity boss) {
        if (!(boss.m_9236_() instanceof ServerLevel level) || !boss.getPersistentData().m_128441_(KEY)) return;
        // elapsed is clamped at 0, so a Last value in the future cannot subtract time.
        CompoundTag state = boss.getPersistentData().m_128469_(KEY); long time = level.m_46467_(); long elapsed = Math.max(0, time - state.m_128454_("Last")); CompoundTag players = state.m_128469_("Players");
        for (String key : players.m_128431_()) {
            CompoundTag entry = players.m_128469_(key); ServerPlayer p = null;
            // Keys that are not UUID strings are skipped and left untouched.
            try { p = level.m_7654_().m_6846_().m_11259_(UUID.fromString(key)); } catch (IllegalArgumentException ignored) { continue; }
            // a skipped tick or leaving the arena voids the participation
            if (p == null || !within(p, level, state)) entry.m_128379_("Invalid", true); if (elapsed > 1) entry.m_128379_("Invalid", true);
            // Held uses the Carried flag stored on the previous tick, because Carried is refreshed
            // only on the next line, so a player's first carried tick adds nothing.
            if (!entry.m_128471_("Invalid") && entry.m_128471_("Carried")) entry.m_128356_("Held", entry.m_128454_("Held") + elapsed);
            entry.m_128379_("Carried", p != null && HydraRewards.carries(p, ModItems.HEBE_CHALICE_FAKE.get()));
        }
        // New players in range are enrolled with their current Carried flag and no Held, so a late
        // joiner must carry for more than half the time since Start, not since joining.
        for (ServerPlayer p : level.m_6907_()) if (within(p, level, state) && !players.m_128441_(p.m_20149_())) {
            CompoundTag entry = new CompoundTag(); entry.m_128379_("Carried", HydraRewards.carries(p, ModItems.HEBE_CHALICE_FAKE.get())); players.m_128365_(p.m_20149_(), entry);
        }
        // Last is written after both loops so the next call measures its gap from this one;
        // calling less often than every tick makes elapsed exceed 1 and voids every entry.
        state.m_128356_("Last", time);
    }

    /**
     * Ticks first so the entry is current, then requires Held above half the time since Start.
     * With Start 1000 and time 1600, elapsed is 600 and Held must exceed 300. Without state, Start
     * is absent and the result is false.
     */
    public static boolean qualified(HydraEntity boss, ServerPlayer player) {
        tick(boss); CompoundTag state = boss.getPersistentData().m_128469_(KEY); CompoundTag entry = state.m_128469_("Players").m_128469_(player.m_20149_());
        long elapsed = Math.max(0, boss.m_9236_().m_46467_() - state.m_128454_("Start"));
        return state.m_128441_("Start") && elapsed > 0 && !entry.m_128471_("Invalid") && entry.m_128454_("Held") > elapsed * 0.5D;
    }
}
