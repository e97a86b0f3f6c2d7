/*
 * Handles two message kinds on the client: a result message opens a 50-tick title window, and an
 * effect message queues a ripple at a computed center when its dimension string matches the
 * current one. A per-tick listener prunes old ripples and spawns dust rings and rising sparks
 * around each one that is close enough. A GUI listener draws a fading title and subtitle during
 * the window. All three share the static ripple list, the title times and the remembered world,
 * which are reset when f_91073_ changes or on logout.
 */
package dev.belnerix.apollo;

import dev.belnerix.castalia.CastalianSpringDetector;
import dev.belnerix.castalia.CastalianSpringNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class SolarLaurelClient {
	/**
	 * The start is the m_46467_ value when the ripple arrived; its age sets ring size and spawn
	 * timing in tick.
	 */
	private record Ripple(Vec3 center, long start) {}
	private static final List<Ripple> ripples = new ArrayList<>();
	/**
	 * Kept only for identity comparison with f_91073_; a mismatch means the queued ripples belong
	 * to another world and are dropped.
	 */
	private static Object world;
	private static long titleStart;
	private static long titleEnd;

	/**
	 * Returns true for both handled kinds, even when the message is ignored because there is no
	 * world or the dimension differs; returns false only for other kinds.
	 */
	public static boolean receive(CastalianSpringNetwork.Message message) {
		if (message.kind() == SolarLaurel.RESULT) {
			Minecraft client = Minecraft.m_91087_();
			if (client.f_91073_ != null) {
				if (world != client.f_91073_) {
					ripples.clear();
					world = client.f_91073_;
				}
				titleStart = client.f_91073_.m_46467_();
				titleEnd = titleStart + 50;
			}
			return true;
		}
		if (message.kind() != SolarLaurel.EFFECT) return false;
		Minecraft client = Minecraft.m_91087_();
		CompoundTag data = message.data();
		if (client.f_91073_ == null || !client.f_91073_.m_46472_().m_135782_().toString().equals(data.m_128461_("dimension")))
			return true;
		if (world != client.f_91073_) {
			ripples.clear();
			titleEnd = 0;
			world = client.f_91073_;
		}
		// Caps the queue at 12 by evicting the oldest, so a burst of effects cannot grow the list.
		if (ripples.size() >= 12) ripples.remove(0);
		ripples.add(new Ripple(CastalianSpringDetector.center(BlockPos.m_122022_(data.m_128454_("anchor")), data.m_128451_("rotation")), client.f_91073_.m_46467_()));
		return true;
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft client = Minecraft.m_91087_();
		if (world != client.f_91073_) {
			ripples.clear();
			titleEnd = 0;
			world = client.f_91073_;
		}
		if (client.f_91073_ == null || client.f_91074_ == null || client.m_91104_()) return;
		long now = client.f_91073_.m_46467_();
		// A ripple at age 45 stays and one at age 46 is removed, giving 46 ticks of life.
		ripples.removeIf(r -> now - r.start() > 45);
		for (Ripple ripple : ripples) {
			long age = now - ripple.start();
			Vec3 p = ripple.center();
			// Ripples whose m_82557_ value exceeds 3136 (56 squared) spawn nothing this tick but
			// still age out.
			if (client.f_91074_.m_20182_().m_82557_(p) > 3136) continue;
			// Every fifth tick, 20 points at 18-degree steps form a ring whose radius grows 0.028
			// per tick, e.g. age 45 gives 0.2 + 1.26 = 1.46, stretched 1.35 times on the third
			// axis.
			if (age % 5 == 0) for (int i = 0; i < 20; i++) {
				double a = i * Math.PI / 10, radius = .2 + age * .028;
				client.f_91073_.m_7106_(new DustParticleOptions(new Vector3f(1.0F, .78F, .32F), .42F),
					p.f_82479_ + Math.cos(a) * radius, p.f_82480_ + .035, p.f_82481_ + Math.sin(a) * radius * 1.35, 0, 0, 0);
			}
			// Sparks appear only at ages 0, 8, 16 and 24, as three points 120 degrees apart that
			// turn 0.17 radians and rise 0.018 per tick.
			if (age % 8 == 0 && age < 32) for (int i = 0; i < 3; i++) {
				double a = i * Math.PI * 2 / 3 + age * .17;
				client.f_91073_.m_7106_(new DustParticleOptions(new Vector3f(1.0F, .91F, .62F), .45F),
					p.f_82479_ + Math.cos(a) * .7, p.f_82480_ + .1 + age * .018, p.f_82481_ + Math.sin(a) * .7, 0, .006, 0);
			}
		}
	}

	@SubscribeEvent
	public static void title(RenderGuiEvent.Post event) {
		Minecraft client = Minecraft.m_91087_();
		if (client.f_91073_ == null || client.f_91074_ == null || !client.f_91074_.m_6084_() || client.f_91073_.m_46467_() >= titleEnd) return;
		double now = (double) client.f_91073_.m_46467_() + client.m_91296_();
		double age = now - titleStart;
		// Alpha ramps over the first and last 8 ticks, e.g. 4 ticks in gives 0.5, and it holds at
		// 1 from tick 8 to tick 42.
		float alpha = (float) Math.max(0, Math.min(1, Math.min(age / 8, (titleEnd - now) / 8)));
		if (alpha < .02) return;
		GuiGraphics g = event.getGuiGraphics();
		int w = client.m_91268_().m_85445_(), h = client.m_91268_().m_85446_();
		MutableComponent title = Component.m_237115_("title.belnerix.apollo_solar_laurel.success");
		MutableComponent sub = Component.m_237115_("subtitle.belnerix.apollo_solar_laurel.success");
		// Fits the title into 84% of the screen width, capped at 1.7; max(1, ...) avoids dividing
		// by zero.
		float scale = Math.min(1.7F, w * .84F / Math.max(1, client.f_91062_.m_92852_(title)));
		g.m_280168_().m_85836_();
		g.m_280168_().m_252880_(w * .5F, h * .35F, 350);
		g.m_280168_().m_85841_(scale, scale, 1);
		// Alpha fills the top byte of the color, e.g. 0.5 gives 127.
		g.m_280614_(client.f_91062_, title, -client.f_91062_.m_92852_(title) / 2, 0, ((int) (alpha * 255) << 24) | 0xf7da83, true);
		g.m_280168_().m_85849_();
		float subscale = Math.min(.85F, w * .8F / Math.max(1, client.f_91062_.m_92852_(sub)));
		g.m_280168_().m_85836_();
		// Places the subtitle 16 scaled units below the title, so it moves down as the title
		// grows.
		g.m_280168_().m_252880_(w * .5F, h * .35F + 16 * scale, 350);
		g.m_280168_().m_85841_(subscale, subscale, 1);
		g.m_280614_(client.f_91062_, sub, -client.f_91062_.m_92852_(sub) / 2, 0, ((int) (alpha * 255) << 24) | 0xeee5cc, true);
		g.m_280168_().m_85849_();
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		ripples.clear();
		titleEnd = 0;
		// With world set to null, the next non-null f_91073_ counts as a new world.
		world = null;
	}

	private SolarLaurelClient() {}
}
