/*
 * Keeps client-side copies of the local player's mount timers and, on each client tick, turns key
 * state into an input packet for the pegasus being ridden. status() takes server updates and turns
 * each relative count into an absolute deadline by adding the level's m_46467_ reading. It also
 * records the level and owner those deadlines belong to. remaining() reads the cooldown only while
 * that level and owner still match, and hud() draws the expiry, heroic and charge displays. tick()
 * runs once per tick, resets the shared sprint gesture whenever the mount or level changes, and
 * then sends one Input.
 */
package dev.belnerix.pegasus.client;

import dev.belnerix.pegasus.PegasusEntity;
import dev.belnerix.pegasus.PegasusNetwork;
import dev.belnerix.pegasus.PegasusState;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class PegasusClient {
    /**
     * Shared across ticks, so tick() resets it whenever the rider leaves their own pegasus or the
     * level or mount changes.
     */
    private static final PegasusSprintGesture SPRINT = new PegasusSprintGesture();
    /**
     * Together with inputMount, identifies the level and mount SPRINT's state was built for;
     * tick() compares the level by reference and the mount by UUID.
     */
    private static Object inputLevel;
    private static UUID inputMount;
    /**
     * Together with owner, identifies the level and player the deadlines were computed for;
     * remaining() returns 0 when either no longer matches.
     */
    private static Object level;
    private static UUID owner;
    /**
     * Absolute deadlines on the level's m_46467_ clock; until becomes Long.MAX_VALUE for a mount
     * that never expires.
     */
    private static long cooldownUntil;
    private static long until;
    private static long heroicUntil;

    public static void status(PegasusNetwork.Status status) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Packets for any other player are ignored, so the stored timers only ever describe the
        // local player.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null
                || !minecraft.f_91074_.m_20148_().equals(status.owner())) {
            return;
        }
        level = minecraft.f_91073_;
        owner = status.owner();
        // A negative cooldown is clamped to 0, so at clock 1000 a cooldown of 60 gives 1060.
        // heroic is not clamped, so a negative value puts heroicUntil in the past and the heroic
        // line stays hidden.
        cooldownUntil = minecraft.f_91073_.m_46467_() + Math.max(0, status.cooldown());
        heroicUntil = minecraft.f_91073_.m_46467_() + status.heroic();
        // A negative remaining time means the mount never expires.
        until = status.remaining() < 0
                ? Long.MAX_VALUE
                : minecraft.f_91073_.m_46467_() + Math.max(0, status.remaining());
    }

    public static int remaining() {
        Minecraft minecraft = Minecraft.m_91087_();
        // The level is compared by reference, so after a level change this reads 0 until a new
        // status arrives.
        return minecraft.f_91073_ == level && minecraft.f_91074_ != null
                && minecraft.f_91074_.m_20148_().equals(owner)
                ? (int) Math.max(0, cooldownUntil - minecraft.f_91073_.m_46467_())
                : 0;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Acting only in the END phase builds the input exactly once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Riding anything else, or a pegasus owned by someone else, clears the gesture and mount
        // tracking and sends nothing.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null
                || !(minecraft.f_91074_.m_20202_() instanceof PegasusEntity entity)
                || !minecraft.f_91074_.m_20148_().equals(entity.m_21805_())) {
            SPRINT.reset();
            inputMount = null;
            inputLevel = null;
            return;
        }
        // Start a fresh sprint gesture when the level or the mount changes.
        if (inputLevel != minecraft.f_91073_ || !entity.m_20148_().equals(inputMount)) {
            SPRINT.reset();
            inputLevel = minecraft.f_91073_;
            inputMount = entity.m_20148_();
        }

        // While any screen is open, movement, jump and run are zeroed, but yaw and pitch are still
        // sent.
        boolean gameplay = minecraft.f_91080_ == null;
        boolean movement = minecraft.f_91066_.f_92085_.m_90857_() && minecraft.f_91074_.f_108618_.f_108567_ > 0.0F;
        // The gesture may only start running outside flight, dash charge, heroic dash and fading
        // states.
        boolean run = SPRINT.update(movement,
                gameplay && !entity.state().flying() && entity.state() != PegasusState.DASH_CHARGE
                        && entity.state() != PegasusState.HEROIC_DASH && !entity.state().fading());
        // m_6858_(false) is applied to the player every tick, and the run decision travels in the
        // packet instead.
        minecraft.f_91074_.m_6858_(false);
        PegasusNetwork.input(new PegasusNetwork.Input(entity.m_19879_(),
                gameplay ? minecraft.f_91074_.f_108618_.f_108567_ : 0.0F,
                gameplay ? minecraft.f_91074_.f_108618_.f_108566_ : 0.0F,
                minecraft.f_91074_.m_146908_(), minecraft.f_91074_.m_146909_(),
                gameplay && minecraft.f_91066_.f_92089_.m_90857_(), run));
    }

    @SubscribeEvent
    public static void hud(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_
                || !(minecraft.f_91074_.m_20202_() instanceof PegasusEntity entity) || entity.isTrial()) {
            return;
        }
        // Clamped at 0, so an overdue deadline shows 0:00. For example, 2450 ticks gives 2450/1200
        // = 2 minutes and 2450/20 = 122, and 122 % 60 = 2 seconds, so the display reads 2:02.
        int ticks = (int) Math.max(0, until - minecraft.f_91073_.m_46467_());
        String time = until == Long.MAX_VALUE ? "∞" : String.format(Locale.ROOT, "%d:%02d",
                ticks / 1200, ticks / 20 % 60);
        MutableComponent text = Component.m_237110_("hud.belnerix.pegasus",
                Component.m_237115_("state.belnerix.pegasus." + entity.state().name().toLowerCase(Locale.ROOT)),
                time);
        int centerX = event.getWindow().m_85445_() / 2;
        int y = event.getWindow().m_85446_() - 62;
        event.getGuiGraphics().m_280653_(minecraft.f_91062_, text, centerX, y, 0xF4DCA7);
        // Seconds round up, so 21 ticks left gives (21 + 19) / 20 = 2.
        if (entity.titan() >= 2 && heroicUntil > minecraft.f_91073_.m_46467_()) {
            event.getGuiGraphics().m_280653_(minecraft.f_91062_,
                    Component.m_237110_("hud.belnerix.pegasus.heroic",
                            (heroicUntil - minecraft.f_91073_.m_46467_() + 19L) / 20L), centerX, y - 12, 0xFFD896);
        }
        // The bar is 96 pixels wide and fills fully when charge() reaches 40; a charge of 20 fills
        // 96 * 20 / 40 = 48.
        if (entity.state() == PegasusState.DASH_CHARGE) {
            event.getGuiGraphics().m_280509_(centerX - 48, y - 7, centerX + 48, y - 4, 0xB0393441);
            event.getGuiGraphics().m_280509_(centerX - 48, y - 7,
                    centerX - 48 + 96 * entity.charge() / 40, y - 4, 0xFFFFD780);
        }
    }

    private PegasusClient() {
    }
}
