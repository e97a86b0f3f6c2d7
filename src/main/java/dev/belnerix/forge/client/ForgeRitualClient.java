/*
 * Mirrors forge rituals on the client from cues. receive turns each valid cue into a Rite stored
 * by block position. tick prunes expired or orphaned rites and spawns particles. render draws the
 * input item above the forge, plus an orbiting material item when one is present. receive and tick
 * first check whether the client level has changed and clear all rites when it has. Timing uses
 * the level's game time, and the public counters tally cues received, completions, cancels and
 * input-item draws.
 */
package dev.belnerix.forge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.belnerix.forge.ForgeRitual;
import dev.belnerix.forge.HephaestusBlock;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/** Client-side display of forge rituals: floating items and particles above Hephaestus forges. */
@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class ForgeRitualClient {
  /**
   * born is the game tick at which progress would have been zero, so a rite's age equals the cue's
   * progress when it arrives.
   */
  private record Rite(Vec3 point, long born, int duration, ItemStack input, ItemStack material,
      boolean complete) {}

  /**
   * Insertion order lets the size cap evict the earliest-added rite. Replacing an existing
   * position keeps its original place in that order.
   */
  private static final Map<BlockPos, Rite> RITES = new LinkedHashMap<>();
  /**
   * Used only for identity comparison with the current client level.
   */
  private static Object world;
  public static long received, drawn, completed, canceled;

  private ForgeRitualClient() {}

  private static void context() {
    ClientLevel next = Minecraft.m_91087_().f_91073_;
    if (world != next) {
      world = next;
      RITES.clear();
    }
  }

  /** Applies a ritual cue to the rites shown in the current level. */
  public static void receive(ForgeRitual.Cue cue) {
    context();
    Minecraft client = Minecraft.m_91087_();
    // Cues for another dimension are dropped before they are counted.
    if (client.f_91073_ == null || !client.f_91073_.m_46472_().m_135782_().equals(cue.dimension())) {
      return;
    }
    received++;
    // Phase 2 cancels the rite at that position, skipping all the checks below.
    if (cue.phase() == 2) {
      RITES.remove(cue.pos());
      canceled++;
      return;
    }
    // Rejects an empty input, a duration outside 1 to 12,000 ticks, or progress that is negative
    // or beyond the duration.
    if (cue.input().m_41619_() || cue.duration() < 1 || cue.duration() > 12_000
        || cue.progress() < 0 || cue.progress() > cue.duration()) {
      return;
    }
    BlockState state = client.f_91073_.m_8055_(cue.pos());
    if (!(state.m_60734_() instanceof HephaestusBlock)) {
      return;
    }
    Direction axis = HephaestusBlock.axis(state);
    // Starts at the block centre, shifts half a block along the forge's axis and rises 0.95. For
    // example, pos (10, 64, -3) facing east gives (11.0, 65.45, -2.5).
    Vec3 point = Vec3.m_82512_(cue.pos())
        .m_82520_(axis.m_122429_() * 0.5, 0.95, axis.m_122431_() * 0.5);
    boolean complete = cue.phase() == 1;
    if (complete) {
      completed++;
    }
    // Backdating birth by the progress resumes a rite part-way through. For example, game time
    // 1000 with progress 40 gives born 960.
    RITES.put(
        cue.pos(),
        new Rite(
            point,
            client.f_91073_.m_46467_() - cue.progress(),
            cue.duration(),
            cue.input(),
            cue.material(),
            complete));
    // Caps the map at 32 rites by dropping the earliest inserted.
    while (RITES.size() > 32) {
      RITES.remove(RITES.keySet().iterator().next());
    }
    // A completion cue also spawns one particle of that type at the point.
    if (complete) {
      client.f_91073_.m_7106_(
          ParticleTypes.f_123747_, point.f_82479_, point.f_82480_, point.f_82481_, 0, 0, 0);
    }
  }

  @SubscribeEvent
  public static void tick(TickEvent.ClientTickEvent event) {
    if (event.phase != TickEvent.Phase.END) {
      return;
    }
    context();
    Minecraft client = Minecraft.m_91087_();
    if (client.f_91073_ == null) {
      return;
    }
    long now = client.f_91073_.m_46467_();
    // Drops a rite two ticks after its duration runs out, or once its block is no longer a forge.
    // For example, a rite born at 960 with duration 100 is removed from tick 1063.
    RITES.entrySet()
        .removeIf(
            entry ->
                now - entry.getValue().born() > entry.getValue().duration() + 2
                    || !(client.f_91073_.m_8055_(entry.getKey()).m_60734_()
                        instanceof HephaestusBlock));
    for (Rite rite : RITES.values()) {
      // Particles spawn only on every third game tick, for all rites at once.
      if (now % 3 != 0) {
        continue;
      }
      double age = now - rite.born();
      double angle = age * 0.30;
      // Complete rites circle at a fixed 0.35. Otherwise the spiral shrinks from 0.60 to 0 over
      // the duration, giving 0.30 at the halfway point. The angle advances 0.30 radians per tick.
      double radius = rite.complete() ? 0.35 : 0.60 * (1.0 - Math.min(1.0, age / rite.duration()));
      Vec3 p = rite.point();
      client.f_91073_.m_7106_(
          ParticleTypes.f_123809_,
          p.f_82479_ + Math.cos(angle) * radius,
          p.f_82480_ + 0.10,
          p.f_82481_ + Math.sin(angle) * radius,
          0,
          0.02,
          0);
      // An orange dust mote rises slowly from a quarter block below the point.
      client.f_91073_.m_7106_(
          new DustParticleOptions(new Vector3f(1.0F, 0.63F, 0.18F), 0.75F),
          p.f_82479_, p.f_82480_ - 0.25, p.f_82481_, 0, 0.015, 0);
    }
  }

  @SubscribeEvent
  public static void render(RenderLevelStageEvent event) {
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || RITES.isEmpty()) {
      return;
    }
    Minecraft client = Minecraft.m_91087_();
    if (client.f_91073_ == null) {
      return;
    }
    PoseStack pose = event.getPoseStack();
    MultiBufferSource.BufferSource buffers = client.m_91269_().m_110104_();
    Vec3 camera = event.getCamera().m_90583_();
    for (Rite rite : RITES.values()) {
      // The partial tick makes age continuous between game ticks, and t is the fraction of the
      // duration elapsed, clamped to 0..1.
      double age = (double) client.f_91073_.m_46467_() + event.getPartialTick() - rite.born();
      double t = Math.max(0.0, Math.min(1.0, age / rite.duration()));
      double theta = age * 0.19;
      // Positions are made relative to the camera because this stage's pose stack is camera-based.
      Vec3 at = rite.point().m_82546_(camera);
      pose.m_85836_();
      // The input bobs by up to 0.05 and, once complete, rises by up to 0.22 as t reaches 1.
      pose.m_85837_(
          at.f_82479_,
          at.f_82480_ + Math.sin(age * 0.13) * 0.05 + (rite.complete() ? t * 0.22 : 0.0),
          at.f_82481_);
      pose.m_252781_(Axis.f_252436_.m_252977_((float) (age * 3.0)));
      // A completed rite shrinks the input from 0.65 to 0.4875 by the end of the duration.
      float size = rite.complete() ? 0.65F * (1.0F - (float) t * 0.25F) : 0.65F;
      pose.m_85841_(size, size, size);
      // 15728880 is full-bright packed light, so the items show at full brightness whatever the
      // surroundings.
      client.m_91291_()
          .m_269128_(
              rite.input(),
              ItemDisplayContext.FIXED,
              15728880,
              OverlayTexture.f_118083_,
              pose,
              buffers,
              client.f_91073_,
              117);
      pose.m_85849_();
      // Counts one draw per input item per frame.
      drawn++;

      if (!rite.material().m_41619_()) {
        pose.m_85836_();
        // The material orbits inward as t cubed grows. The radius is 0.63 at t 0.5 and reaches the
        // centre when t is 1.
        double radius = 0.72 * (1.0 - Math.pow(t, 3.0));
        pose.m_85837_(
            at.f_82479_ + Math.cos(theta) * radius,
            at.f_82480_ + 0.16 * Math.sin(theta),
            at.f_82481_ + Math.sin(theta) * radius);
        // Spins opposite to the input at twice its rate, tilted 25 degrees.
        pose.m_252781_(Axis.f_252436_.m_252977_((float) (-age * 6.0)));
        pose.m_252781_(Axis.f_252529_.m_252977_(25.0F));
        pose.m_85841_(0.42F, 0.42F, 0.42F);
        client.m_91291_()
            .m_269128_(
                rite.material(),
                ItemDisplayContext.FIXED,
                15728880,
                OverlayTexture.f_118083_,
                pose,
                buffers,
                client.f_91073_,
                118);
        pose.m_85849_();
      }
    }
    // Flushes the batched item geometry drawn above.
    buffers.m_109911_();
  }
}
