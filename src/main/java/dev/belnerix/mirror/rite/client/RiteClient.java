/*
 * Keeps, per player UUID, the latest non-empty state tag sent by the server, and applies the locks
 * in its "Locked" compound to the matching player entity. A client tick keeps that in step as
 * players leave, reappear or the level unloads. Holding a tag marks a player as fractured, which
 * drives a HUD panel for the local player and a tinted crack layer redrawn over each affected
 * player model. The nested class registers renderers for the block entity and the two entity
 * types.
 */
package dev.belnerix.mirror.rite.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.belnerix.mirror.rite.RiteLocks;
import dev.belnerix.mirror.rite.RiteModule;
import dev.belnerix.mirror.rite.RiteNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid="belnerix",value=Dist.CLIENT)
public final class RiteClient{
    /**
     * VIEWS holds the stored tag per player; ATTACHED holds the exact entity carrying the applied
     * locks, so they can later be cleared from that same object.
     */
    private static final Map<UUID,CompoundTag> VIEWS=new HashMap<>();
    private static final Map<UUID,LivingEntity> ATTACHED=new HashMap<>();

    @Mod.EventBusSubscriber(modid="belnerix",value=Dist.CLIENT,bus=Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration{
        @SubscribeEvent public static void renderers(EntityRenderersEvent.RegisterRenderers event){
            event.registerBlockEntityRenderer((BlockEntityType)RiteModule.ENTITY.get(),RiteRenderer::new);
            event.registerEntityRenderer((EntityType)RiteModule.SELF.get(),UnbrokenRenderer::new);
            event.registerEntityRenderer((EntityType)RiteModule.BOLT.get(),BoltRenderer::new);
        }
    }
    /**
     * Locks are cleared from the previously attached entity before anything else, so a repeated
     * message never stacks them; a null or empty tag only drops the view, which also makes
     * fractured() false.
     */
    public static void accept(RiteNetwork.State message){
        CompoundTag tag=message.data();
        LivingEntity old=ATTACHED.remove(message.owner());
        if(old!=null) RiteLocks.clear(old);
        if(tag==null||tag.m_128456_()){VIEWS.remove(message.owner());return;}
        VIEWS.put(message.owner(),tag.m_6426_());attach(message.owner());}
    /**
     * Does nothing with no level, with no player of that UUID, or when that same entity is already
     * attached; otherwise it clears any old entity, such as an earlier object for the same UUID,
     * and applies locks afresh. VIEWS must hold id here, since its tag is read without a check.
     */
    private static void attach(UUID id){Minecraft mc=Minecraft.m_91087_();Player player=mc.f_91073_==null?null:mc.f_91073_.m_46003_(id);
        if(player==null||player==ATTACHED.get(id))return;LivingEntity old=ATTACHED.put(id,player);if(old!=null)RiteLocks.clear(old);
        RiteLocks.apply(player,VIEWS.get(id).m_128469_("Locked"));}
    public static boolean fractured(UUID player){return VIEWS.containsKey(player);}
    // Drops players that left the level and re-applies locks to players that (re)appeared.
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event){if(event.phase!=TickEvent.Phase.END)return;Minecraft mc=Minecraft.m_91087_();
        // Without a level every lock is cleared and both maps are emptied.
        if(mc.f_91073_==null){for(LivingEntity entity:ATTACHED.values())RiteLocks.clear(entity);ATTACHED.clear();VIEWS.clear();return;}
        // Iterates a copy because the loop removes from VIEWS. An absent player is dropped only
        // once attached; a view whose player was never found stays stored, and attach returns
        // early until that player appears.
        for(UUID id:new ArrayList<>(VIEWS.keySet())){if(mc.f_91073_.m_46003_(id)==null&&ATTACHED.containsKey(id)){RiteLocks.clear(ATTACHED.remove(id));VIEWS.remove(id);}else attach(id);}}
    /**
     * Dark translucent panel from (7,7) to (155,35) with a 2-pixel accent strip at x 7 to 9; the
     * Chinese labels are chosen when the selected language string starts with "zh".
     */
    @SubscribeEvent public static void hud(RenderGuiEvent.Post event){Minecraft mc=Minecraft.m_91087_();if(mc.f_91074_==null||!fractured(mc.f_91074_.m_20148_())||mc.f_91066_.f_92062_)return;
        GuiGraphics graphics=event.getGuiGraphics();graphics.m_280509_(7,7,155,35,0xB4141024);graphics.m_280509_(7,7,9,35,0xFFB99BD9);
        graphics.m_280614_(mc.f_91062_,Component.m_237113_(mc.m_91102_().m_264236_().startsWith("zh")?"四肢破碎":"Shattered Limbs"),15,11,0xFFD9C1EF,false);
        graphics.m_280614_(mc.f_91062_,Component.m_237113_(mc.m_91102_().m_264236_().startsWith("zh")?"战斗属性 · 50%":"Combat attributes · 50%"),15,23,0xFFB3A0C3,false);}
    // Redraws the player model with the crack texture, using the player renderer's body transform.
    @SubscribeEvent public static void cracks(RenderPlayerEvent.Post event){Player player=event.getEntity();if(!fractured(player.m_20148_()))return;
        PlayerModel<AbstractClientPlayer> model=event.getRenderer().m_7200_();PoseStack pose=event.getPoseStack();pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(180F-Mth.m_14189_(event.getPartialTick(),player.f_20884_,player.f_20883_)));pose.m_85841_(-1,-1,1);pose.m_85837_(0,-1.501D,0);
        model.m_7695_(pose,event.getMultiBufferSource().m_6299_(RenderType.m_234338_(RiteGeometry.CRACKS)),15728880,OverlayTexture.f_118083_,.72F,.45F,1,.45F);pose.m_85849_();}
    private RiteClient(){}
}
