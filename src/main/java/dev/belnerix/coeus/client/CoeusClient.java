/*
 * Keeps the client's copy of boss-domain status and short-lived effect cues received from the
 * network, and draws the domain HUD from that status. Cues are accepted only for the current
 * dimension and for sane durations and positions. Some cue kinds also play a sound when the player
 * is close enough. Statuses are keyed by owner and dropped when marked inactive or left
 * un-refreshed. Both collections are cleared whenever the client level object changes, which also
 * resets the spatial phase and seal views.
 */
package dev.belnerix.coeus.client;

import dev.belnerix.coeus.CoeusNetwork;
import dev.belnerix.coeus.CoeusSealView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class CoeusClient {
    /**
     * LinkedHashMap keeps owners in arrival order, which is the order the HUD stacks them.
     */
    public static final Map<UUID, CoeusNetwork.Status> STATUS = new LinkedHashMap<>(); public static final List<CoeusNetwork.Cue> CUES = new ArrayList<>(); private static Object world;
    /**
     * At most 512 cues are kept, with the oldest dropped first. Sound plays only within 96 blocks
     * (9216 = 96²) of the cue's origin, and kind 9 is louder, at volume 1.3 against 0.65.
     */
    public static void cue(CoeusNetwork.Cue cue) { Minecraft mc = Minecraft.m_91087_(); if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().m_135782_().equals(cue.dimension()) || cue.duration() < 1 || cue.duration() > 200 || !Double.isFinite(cue.from().m_82556_()) || !Double.isFinite(cue.to().m_82556_())) return; CUES.add(cue); if (CUES.size() > 512) CUES.remove(0); if (mc.f_91074_ != null && mc.f_91074_.m_20182_().m_82557_(cue.from()) < 9216.0D) { SoundEvent sound = switch (cue.kind()) { case 3, 11 -> SoundEvents.f_144053_; case 6 -> SoundEvents.f_11736_; case 8 -> SoundEvents.f_12288_; case 9 -> SoundEvents.f_215771_; case 10 -> SoundEvents.f_11738_; default -> null; }; if (sound != null) mc.f_91073_.m_7785_(cue.from().f_82479_, cue.from().f_82480_, cue.from().f_82481_, sound, SoundSource.HOSTILE, cue.kind() == 9 ? 1.3F : 0.65F, 0.65F, false); } }
    /**
     * An inactive status removes the owner and every cue of that encounter. The domain message
     * shows only when an owner first appears.
     */
    public static void status(CoeusNetwork.Status status) { if (status.data() == null) return; CoeusSealView.accept(status); if (!status.data().m_128471_("Active")) { STATUS.remove(status.owner()); CUES.removeIf(c -> c.encounter().equals(status.encounter())); return; } boolean enter=!STATUS.containsKey(status.owner()); STATUS.put(status.owner(), status); if (enter && Minecraft.m_91087_().f_91074_ != null) Minecraft.m_91087_().f_91074_.m_5661_(Component.m_237115_("message.belnerix.coeus.domain"), true); }
    public static void clear() { STATUS.clear(); CUES.clear(); CoeusSpatialPhase.clear(); CoeusSealView.clear(); }
    /**
     * A cue lives until two ticks past its duration. A status whose Tick is more than 40 ticks old
     * is dropped, so the server must keep resending it.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent e) { if (e.phase != TickEvent.Phase.END) return; Minecraft mc=Minecraft.m_91087_(); if (mc.f_91073_ != world) { clear(); world = mc.f_91073_; } if (mc.f_91073_ == null) return; long tick = mc.f_91073_.m_46467_(); CUES.removeIf(c -> tick - c.born() > c.duration() + 2); STATUS.values().removeIf(s -> tick - s.data().m_128454_("Tick") > 40); }
    /**
     * Each seal is shown only while Remaining exceeds the ticks elapsed since the status was
     * stamped. Icons wrap ten per row at 20 px apart with 22 px rows: icon 13 lands at x+60, y+22.
     * After 13 icons, y advances by 2·22+4=48.
     */
    @SubscribeEvent public static void hud(RenderGuiEvent.Post event) { Minecraft mc=Minecraft.m_91087_(); if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || STATUS.isEmpty()) return; GuiGraphics g=event.getGuiGraphics(); int x=12,y=54; for (CoeusNetwork.Status s : STATUS.values()) { CompoundTag n=s.data(); g.m_280430_(mc.f_91062_, Component.m_237110_("hud.belnerix.coeus.domain", n.m_128451_("Temporary"), n.m_128451_("Stored"), n.m_128451_("Marks")), x,y,0xD6B9FF); y+=12; if (n.m_128471_("Silence")) { g.m_280430_(mc.f_91062_, Component.m_237115_("hud.belnerix.coeus.silence"), x,y,0xD6B9FF); y+=12; } if (n.m_128471_("Caged")) { g.m_280509_(x,y,x+120,y+5,0x993D3455); g.m_280509_(x,y,x+(int)(120*Math.max(0, Math.min(1,n.m_128457_("CageProgress")))),y+5,0xFFD6B9FF); y+=8; } int icon=0; for (Tag tag : n.m_128437_("Seals", 10)) { CompoundTag seal=(CompoundTag)tag; if (seal.m_128451_("Remaining") <= mc.f_91073_.m_46467_() - n.m_128454_("Tick")) continue; ResourceLocation id=ResourceLocation.m_135820_(seal.m_128461_("Item")); Item item=id == null ? null : ForgeRegistries.ITEMS.getValue(id); if (item == null) continue; int ix=x+(icon%10)*20, iy=y+(icon/10)*22; g.m_280480_(new ItemStack(item), ix,iy); g.m_280509_(ix,iy,ix+16,iy+16,0x885C328D); g.m_280509_(ix+1,iy+15,ix+15,iy+16,0xFFD6B9FF); icon++; } y += ((icon + 9) / 10) * 22 + 4; } }
    private CoeusClient() {}
}
