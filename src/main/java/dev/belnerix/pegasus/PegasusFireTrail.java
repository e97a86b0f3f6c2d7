/*
 * Leaves a short-lived burning trail under a pegasus of titan 2 or higher and flames hostile
 * creatures standing in it. walk records floor cells per owner into a per-level, insertion-ordered
 * map, each expiring 100 ticks ahead. The END-phase server tick prunes expired cells, draws
 * particles every 5 ticks and deals damage every 10. The level keys are held weakly, and the whole
 * map is cleared when the server stops.
 */
package dev.belnerix.pegasus;

import dev.belnerix.brazen.BrazenCoreSystem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class PegasusFireTrail {
   private record Cell(UUID owner, BlockPos pos) {}
   private record Patch(double y, long until) {}
   private static final Map<ServerLevel, LinkedHashMap<Cell, Patch>> PATCHES = new WeakHashMap<>();
   private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1f, .72f, .13f), 1.1f);

   public static void walk(PegasusEntity pegasus, ServerPlayer owner, Vec3 from, Vec3 to) {
      // The trail only works outside trials, on the ground and off liquid surfaces, and a step
      // whose m_165925_ is under .0025 adds nothing.
      if (pegasus.titan() < 2 || pegasus.isTrial() || !pegasus.m_20096_() || pegasus.onLiquidSurface() || to.m_82546_(from).m_165925_() < .0025) return;
      LinkedHashMap<Cell, Patch> map = PATCHES.computeIfAbsent(owner.m_284548_(), level -> new LinkedHashMap<>());
      // One interval per half block, clamped to 1..8. A 1.3 block move gives ceil(2.6) = 3
      // intervals, and because i runs up to steps, that makes 4 samples at 0, 1/3, 2/3 and 1.
      int steps = Math.min(8, Math.max(1, (int) Math.ceil(to.m_82554_(from) / .5)));
      for (int i = 0; i <= steps; i++) {
         Vec3 q = from.m_165921_(to, i / (double) steps);
         BlockPos floor = BlockPos.m_274446_(q.m_82520_(0, -.12, 0));
         // Re-putting a cell only refreshes its Patch and keeps its old insertion position, so the
         // cap of 1024 evicts the earliest-inserted cells even if they were refreshed recently.
         if (!owner.m_9236_().m_8055_(floor).m_60812_(owner.m_9236_(), floor).m_83281_()) map.put(new Cell(owner.m_20148_(), floor), new Patch(q.f_82480_, owner.f_8924_.m_129783_().m_46467_() + 100));
      }
      while (map.size() > 1024) map.remove(map.keySet().iterator().next());
   }

   @SubscribeEvent
   public static void tick(TickEvent.ServerTickEvent event) {
      if (event.phase != TickEvent.Phase.END) return;
      long now = event.getServer().m_129783_().m_46467_();
      for (Map.Entry<ServerLevel, LinkedHashMap<Cell, Patch>> world : List.copyOf(PATCHES.entrySet())) {
         ServerLevel level = world.getKey();
         LinkedHashMap<Cell, Patch> map = world.getValue();
         map.entrySet().removeIf(v -> v.getValue().until() <= now);
         // Per-owner set of targets already flamed in this pass, so a creature over several of one
         // owner's cells is damaged once per 10-tick pulse.
         Map<UUID, Set<UUID>> paid = new HashMap<>();
         for (Map.Entry<Cell, Patch> item : map.entrySet()) {
            Cell cell = item.getKey();
            Patch patch = item.getValue();
            if (!level.m_46805_(cell.pos())) continue;
            if (now % 5L == 0L) {
               level.m_8767_(GOLD, cell.pos().m_123341_() + .5, patch.y() + .08, cell.pos().m_123343_() + .5, 2, .30, .12, .30, .015);
               level.m_8767_(ParticleTypes.f_175834_, cell.pos().m_123341_() + .5, patch.y() + .08, cell.pos().m_123343_() + .5, 1, .2, .06, .2, .005);
            }
            if (now % 10L != 0) continue;
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(cell.owner());
            // Damage needs the owner online, with m_6084_ true and in this same level.
            if (owner == null || !owner.m_6084_() || owner.m_9236_() != level) continue;
            Set<UUID> hits = paid.computeIfAbsent(cell.owner(), ignored -> new HashSet<>());
            // The box is one block square and runs from .15 below the stored height to .8 above
            // it.
            AABB box = new AABB(cell.pos().m_123341_(), patch.y() - .15, cell.pos().m_123343_(), cell.pos().m_123341_() + 1, patch.y() + .8, cell.pos().m_123343_() + 1);
            for (LivingEntity target : level.m_6443_(LivingEntity.class, box, t -> BrazenCoreSystem.hostile(owner, t))) if (hits.add(target.m_20148_())) PegasusDamage.flame(owner, target);
         }
      }
   }

   /**
    * A level with no trail counts as 0.
    */
   public static int count(ServerLevel level) { return PATCHES.getOrDefault(level, new LinkedHashMap<>()).size(); }
   @SubscribeEvent public static void stop(ServerStoppedEvent event) { PATCHES.clear(); }
   private PegasusFireTrail() {}
}
