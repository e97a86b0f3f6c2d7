/*
 * Each client tick, after the world updates, this picks the nearest Orion that is within the
 * dialogue phases as the focus. When that focus is waiting on this player's choice, it opens the
 * choice screen once for each invitation. The overlay pass then draws the focus's intro line in a
 * dialogue panel, unless the choice screen is showing. The focus, the last opened invitation and
 * the last seen world are static state shared by both handlers.
 */
package dev.belnerix.orion.client;

import dev.belnerix.dialogue.client.DialoguePanel;
import dev.belnerix.orion.OrionEncounter;
import dev.belnerix.orion.OrionEntity;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Shows Orion's dialogue for the nearest active encounter and opens the choice screen. */
@Mod.EventBusSubscriber(modid = "belnerix", value = Dist.CLIENT)
public final class OrionPresentation {
    private static OrionEntity focus;
    /**
     * Invitation whose screen was already opened, so closing the screen does not cause the same
     * invitation to open it again.
     */
    private static UUID opened;
    private static Object world;

    public static Component line(final OrionEntity boss) {
        // Branch 2, for example, yields the key dialogue.belnerix.orion.intro.2.
        return Component.m_237115_("dialogue.belnerix.orion.intro."
                + boss.dialogueBranch());
    }

    @SubscribeEvent
    public static void tick(final TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // A world change clears the focus and the remembered invitation, so nothing from the
        // previous world carries over.
        if (minecraft.f_91073_ != world) {
            world = minecraft.f_91073_;
            focus = null;
            opened = null;
        }
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;
        focus = null;
        // Starts at 48 squared; a boss becomes the focus only when its distance is strictly lower,
        // so the closest wins.
        double best = 48D * 48D;
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (!(entity instanceof OrionEntity boss) || boss.dialogueBranch() < 0) continue;
            int phase = boss.encounterPhase();
            double distance = minecraft.f_91074_.m_20280_(boss);
            // The check depends on the enum order, taking every state from AWAKENING through
            // AWAITING_CHOICE inclusive.
            if (phase >= OrionEncounter.State.AWAKENING.ordinal()
                    && phase <= OrionEncounter.State.AWAITING_CHOICE.ordinal()
                    && distance < best) {
                best = distance;
                focus = boss;
            }
        }
        // Opens only for the challenger, only for a new invitation and only when no screen is up;
        // a blocked tick retries on the next tick.
        if (focus != null && focus.encounterPhase() == OrionEncounter.State.AWAITING_CHOICE.ordinal()
                && minecraft.f_91074_.m_20148_().equals(focus.dialogueChallenger())
                && focus.dialogueInvitation() != null
                && !focus.dialogueInvitation().equals(opened)
                && minecraft.f_91080_ == null) {
            opened = focus.dialogueInvitation();
            minecraft.m_91152_(new OrionChoiceScreen(focus, opened));
        }
    }

    @SubscribeEvent
    public static void draw(final RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (focus == null || minecraft.f_91066_.f_92062_
                || minecraft.f_91080_ instanceof OrionChoiceScreen) return;
        DialoguePanel.draw(event.getGuiGraphics(),
                Component.m_237115_("entity.belnerix.orion"), line(focus), 0);
    }

    private OrionPresentation() {}
}
