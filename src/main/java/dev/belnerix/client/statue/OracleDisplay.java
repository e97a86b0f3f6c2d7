/*
 * Places a pedestal's displayed oracle item and adds light effects around it on the client. Each
 * render call works out an oracle type, treating a reclamation page with no type as a fragment. It
 * then poses and draws the item, and for an active, unread pedestal within 32 blocks of the camera
 * either queues it in VISIBLE (fragments) or hands it to OracleIdleController. At the
 * AFTER_PARTICLES stage, world renders the idle controller's work, draws rising stars and faint
 * arcs above each queued fragment, flushes the SHADE and GLOW buffers and empties the queue. Only
 * pedestals reached by render earlier in the same frame get these effects.
 */
package dev.belnerix.client.statue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.belnerix.client.FxGeometry;
import dev.belnerix.client.FxRenderTypes;
import dev.belnerix.client.oracle.OracleReadingPresentation;
import dev.belnerix.oracle.OracleReclamation;
import dev.belnerix.sacred.OracleType;
import dev.belnerix.sacred.PedestalBlock;
import dev.belnerix.sacred.PedestalBlockEntity;
import dev.belnerix.sacred.SacredRegistry;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;

/**
 * VISIBLE keeps insertion order and is capped at 32 pedestals per frame. worldDraws only grows:
 * each pass adds the idle controller's count plus one per queued pedestal that passes the checks.
 * MASKS is indexed by OracleType ordinal, and the sine and cosine tables sample steps of π/32
 * around the circle. displayY bobs an active item by up to 0.022 around a height of 0.80; for
 * example, a phase where sin(phase·0.032) is 1 gives 0.822, while an inactive item stays at 0.80.
 */
@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT) public final class OracleDisplay { private static final Map<BlockPos, PedestalBlockEntity> VISIBLE = new LinkedHashMap<>(); private static int worldDraws; public static int worldDraws(){return worldDraws;} private static final ResourceLocation[] MASKS = new ResourceLocation[3]; private static final Map<ResourceLocation, ResourceLocation> CHAPTER_SURFACES = Map.of( SacredRegistry.id("oracle_fragment_stone_oath"), SacredRegistry.id("textures/item/oracle_fragment_stone_oath.png"), SacredRegistry.id("oracle_fragment_mortal_shadow"), SacredRegistry.id("textures/item/oracle_fragment_mortal_shadow.png"), SacredRegistry.id("oracle_fragment_unquenched_flame"), SacredRegistry.id("textures/item/oracle_fragment_unquenched_flame.png")); /* 64-segment unit circle lookup, with the closing point repeated */ private static final double[] COS = new double[65]; private static final double[] SIN = new double[65]; static { for(OracleType t:OracleType.values())MASKS[t.ordinal()]=SacredRegistry.id("textures/effect/oracle/"+t.id+".png"); for(int i=0;i<=64;i++){COS[i]=Math.cos(i*Math.PI/32);SIN[i]=Math.sin(i*Math.PI/32);} } private static final double DISPLAY_Z = -0.015; private static double displayY(double phase, boolean active) { return 0.80 + (active ? Math.sin(phase * 0.032) * 0.022 : 0.0); }
 /**
  * The floorMod of the packed position adds a per-pedestal offset from 0 to 159 to the phase, so
  * neighbouring pedestals do not bob or sway in step. Idle non-fragment items take their pose from
  * OracleIdlePose and have block light raised to at least 10, with sky light kept. Otherwise the
  * item is lifted by the reading or by displayY, tipped about X by -102 degrees (swaying up to 1.5
  * degrees only while active and unread), flipped about Z and scaled by displayWidth. A
  * BufferSource is flushed before the emissive surface so the item's pending geometry is submitted
  * first.
  */
 static void render(PedestalBlockEntity entity, PoseStack pose, MultiBufferSource buffers, int light, int overlay, double time) { var stack = entity.getDisplayedOracle(); var type = OracleType.of(stack); boolean material = OracleReclamation.page(stack) != null; if (type == null && material) type = OracleType.FRAGMENT; if (type == null) return; boolean active = entity.m_58900_().m_61143_(PedestalBlock.ACTIVE); var reading = OracleReadingPresentation.at(entity.m_58899_()); double phase = time + Math.floorMod(entity.m_58899_().m_121878_(), 160); boolean idle = active && reading == null && type != OracleType.FRAGMENT; pose.m_85836_(); if (idle) { OracleIdlePose.applyItem(pose, type, OracleIdleController.phase(entity.m_58899_(), (float) (time - Math.floor(time)))); light = LightTexture.m_109885_(Math.max(10, LightTexture.m_109883_(light)), LightTexture.m_109894_(light)); } else { pose.m_85837_(0.0, reading != null ? 0.80 + reading.lift((float)(time-Math.floor(time))) : displayY(phase, active), DISPLAY_Z); pose.m_252781_(Axis.f_252529_.m_252977_(-102f + (active && reading == null ? (float) Math.sin(phase * 0.018) * 1.5f : 0f))); pose.m_252781_(Axis.f_252403_.m_252977_(180f)); pose.m_85841_(type.displayWidth, type.displayWidth, type.displayWidth); } Minecraft.m_91087_().m_91291_().m_269128_(stack, ItemDisplayContext.FIXED, light, overlay, pose, buffers, entity.m_58904_(), 0); if (active && !material && type == OracleType.FRAGMENT && reading == null) { if (buffers instanceof MultiBufferSource.BufferSource source) source.m_109911_(); surface(pose, buffers, type, stack); } pose.m_85849_(); if (active) { var camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_(); if (camera.m_82557_(entity.m_58899_().m_252807_()) <= 1024 && reading == null && !material) if (type == OracleType.FRAGMENT) { if (VISIBLE.size() < 32) VISIBLE.put(entity.m_58899_(), entity); } else OracleIdleController.observe(entity); } }
 /**
  * Entries are re-checked because the queue was filled earlier in the frame: removed pedestals,
  * ones from another level, inactive ones, and ones now showing a reading or holding no typed
  * oracle are skipped. Effects are drawn in a frame at the block's bottom centre relative to the
  * camera, turned by 180 minus the facing's yaw, with the same per-position phase offset as
  * render. The finally empties the queue after every AFTER_PARTICLES pass, even if drawing throws.
  * surface picks a chapter texture keyed by item id at alpha 76, or else the type's mask at full
  * alpha, as a full-bright unit quad at z 0.033.
  */
 @SubscribeEvent public static void world(RenderLevelStageEvent event) { if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return; var mc = Minecraft.m_91087_(); var pose = event.getPoseStack(); var camera = event.getCamera().m_90583_(); var buffers = mc.m_91269_().m_110104_(); try { OracleIdleController.render(event); worldDraws += OracleIdleController.renderedCount(); for (var entity : VISIBLE.values()) { if (entity.m_58901_() || entity.m_58904_() != mc.f_91073_ || !entity.m_58900_().m_61143_(PedestalBlock.ACTIVE) || OracleReadingPresentation.at(entity.m_58899_()) != null) continue; var type = OracleType.of(entity.getDisplayedOracle()); if (type == null) continue; var pos = entity.m_58899_(); double phase = (double) mc.f_91073_.m_46467_() + event.getPartialTick() + Math.floorMod(pos.m_121878_(), 160); pose.m_85836_(); try { pose.m_85837_(pos.m_123341_() + 0.5 - camera.f_82479_, pos.m_123342_() - camera.f_82480_, pos.m_123343_() + 0.5 - camera.f_82481_); pose.m_252781_(Axis.f_252436_.m_252977_(180f - entity.m_58900_().m_61143_(PedestalBlock.FACING).m_122435_())); var matrix = pose.m_85850_().m_252922_(); if (type == OracleType.FRAGMENT) fragment(buffers.m_6299_(FxRenderTypes.GLOW), matrix, phase); worldDraws++; } finally { pose.m_85849_(); } } buffers.m_109912_(FxRenderTypes.SHADE); buffers.m_109912_(FxRenderTypes.GLOW); } finally { VISIBLE.clear(); } } private static void surface(PoseStack pose, MultiBufferSource buffers, OracleType type, ItemStack stack) { var chapter = CHAPTER_SURFACES.get(ForgeRegistries.ITEMS.getKey(stack.m_41720_())); int alpha = chapter == null ? 255 : 76; var v = buffers.m_6299_(StatueMaterialRenderTypes.emissive(chapter == null ? MASKS[type.ordinal()] : chapter)); PoseStack.Pose p = pose.m_85850_(); vertex(v,p,-0.5f,0.5f,0,0,alpha); vertex(v,p,-0.5f,-0.5f,0,1,alpha); vertex(v,p,0.5f,-0.5f,1,1,alpha); vertex(v,p,0.5f,0.5f,1,0,alpha); } private static void vertex(VertexConsumer v, PoseStack.Pose p, float x, float y, float u, float w, int alpha) { v.m_252986_(p.m_252922_(),x,y,0.033f).m_6122_(255,255,255,alpha).m_7421_(u,w).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(p.m_252943_(),0,0,1).m_5752_(); } 
 /**
  * The short ring overload uses a half-width of 0.0028. Each step i draws one quad spanning table
  * points i and i+1, taken modulo 64 so arcs can wrap past the start, from radius-half to
  * radius+half, with the circle turned by angle around Y at height y. For example, from 3 with
  * count 5 draws segments 3 to 7, about 28 degrees of arc. point unpacks a 0xRRGGBB colour and
  * clamps alpha to 0..1 before scaling it to 0..255.
  */
 private static void ring(VertexConsumer out, Matrix4f m, double radius, double angle, double y, int from, int count, int rgb, float alpha) { ring(out,m,radius,angle,y,from,count,rgb,alpha,0.0028); } private static void ring(VertexConsumer out, Matrix4f m, double radius, double angle, double y, int from, int count, int rgb, float alpha, double half) { double ca=Math.cos(angle), sa=Math.sin(angle); for(int i=from;i<from+count;i++){ int a=i%64,b=(i+1)%64; double ax=COS[a]*ca-SIN[a]*sa, az=SIN[a]*ca+COS[a]*sa, bx=COS[b]*ca-SIN[b]*sa, bz=SIN[b]*ca+COS[b]*sa; point(out,m,ax*(radius-half),y,az*(radius-half),rgb,alpha); point(out,m,ax*(radius+half),y,az*(radius+half),rgb,alpha); point(out,m,bx*(radius+half),y,bz*(radius+half),rgb,alpha); point(out,m,bx*(radius-half),y,bz*(radius-half),rgb,alpha); } } private static void point(VertexConsumer out, Matrix4f m, double x, double y, double z, int rgb, float alpha) { out.m_252986_(m,(float)x,(float)y,(float)z).m_6122_(rgb>>16&255,rgb>>8&255,rgb&255,(int)(255*Math.max(0,Math.min(1,alpha)))).m_5752_(); } 
 /**
  * envelope is sin²(πt): 0 at both ends of a cycle and 1 at its middle. fragment runs three stars
  * on 48-tick cycles staggered by 8 ticks; each rises from height 0.80 to 0.97 on an ellipse with
  * radii 0.24 by 0.22. Each star's start angle advances 0.73 radians per finished cycle, so it
  * reappears elsewhere. For example, at t 24 star 0 has age 0.5, height 0.885 and alpha 0.48. Two
  * thin arcs at height 0.76, covering segments 3 to 7 and 35 to 37, fade in and out together over
  * 140 ticks, up to alpha 0.24.
  */
 private static void star(VertexConsumer out, Matrix4f m, double x, double y, double z, double size, int color, float alpha) { FxGeometry.star(out,m,new Vec3(x,y,z),new Vec3(1,0,0),new Vec3(0,0.85,0.40),size,color,alpha); } private static float envelope(double t){return (float)(Math.sin(t*Math.PI)*Math.sin(t*Math.PI));} private static void fragment(VertexConsumer out, Matrix4f m, double t) { for(int i=0;i<3;i++){ double age=(t+i*8)%48/48, angle=i*2.4+Math.floor((t+i*8)/48)*0.73; star(out,m,Math.cos(angle)*0.24, 0.80+age*0.17, Math.sin(angle)*0.22, 0.008, 0xFFD894, envelope(age)*0.48f); } float fade=envelope((t%140)/140)*0.24f; ring(out,m,0.27,0.18,0.76,3,5,0xF6C879,fade,0.0015); ring(out,m,0.29,0.18,0.76,35,3,0xF6C879,fade,0.0015); } private OracleDisplay() { } }
