/*
 * Shows the boss's dialogue line with accept and decline buttons, and answers the invitation by
 * sending a chat command carrying the boss's UUID and the invitation token. The submitted flag
 * allows at most one command per screen. Every path that closes the screen without a choice sends
 * decline while the invitation is still valid. The screen closes itself once the boss's visual
 * data stops naming this player and token.
 */
package dev.belnerix.coeus.client;

import dev.belnerix.coeus.CoeusEntity;
import dev.belnerix.dialogue.client.DialoguePanel;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public final class CoeusChoiceScreen extends Screen {
    private final CoeusEntity boss; private final UUID invitation; private boolean submitted;
    public CoeusChoiceScreen(CoeusEntity boss, UUID invitation) { super(Component.m_237115_("entity.belnerix.coeus_true_incarnation")); this.boss=boss; this.invitation=invitation; }
    public static Component line() { return Component.m_237115_("dialogue.belnerix.coeus.intro"); }
    /**
     * The invitation is live only if the player exists and is in the boss's level, the boss is not
     * removed, and the boss's visual tag carries this exact token and the local player's UUID.
     */
    private boolean valid() { CompoundTag n=boss.visual(); return f_96541_.f_91074_!=null && f_96541_.f_91073_==boss.m_9236_() && !boss.m_213877_() && n.m_128403_("DialogueToken") && invitation.equals(n.m_128342_("DialogueToken")) && n.m_128403_("DialoguePlayer") && f_96541_.f_91074_.m_20148_().equals(n.m_128342_("DialoguePlayer")); }
    @Override protected void m_7856_() { DialoguePanel.Layout p=DialoguePanel.layout(f_96543_,f_96544_,line(),42); m_142416_(DialoguePanel.choice(p, DialoguePanel.Theme.COEUS,0,Component.m_237115_("dialogue.belnerix.coeus.accept"),b->choose(true))); m_142416_(DialoguePanel.choice(p, DialoguePanel.Theme.COEUS,1,Component.m_237115_("dialogue.belnerix.coeus.decline"),b->choose(false))); }
    /**
     * The command is sent only on the first valid choice, but the screen closes either way.
     */
    private void choose(boolean accept) { if (!submitted && valid()) { submitted=true; f_96541_.f_91074_.f_108617_.m_246623_("belnerix encounter "+boss.m_20148_()+" "+invitation+" "+(accept?"accept":"decline")); } f_96541_.m_91152_(null); }
    /**
     * Setting submitted here stops the removal hook from sending a decline for an invitation that
     * has already lapsed.
     */
    @Override public void m_86600_() { if (!valid()) { submitted=true; f_96541_.m_91152_(null); } }
    /**
     * Closing the screen counts as declining.
     */
    @Override public void m_7379_() { choose(false); }
    /**
     * This covers the screen being replaced by another one before any choice was sent.
     */
    @Override public void m_7861_() { if (!submitted && valid()) { submitted=true; f_96541_.f_91074_.f_108617_.m_246623_("belnerix encounter "+boss.m_20148_()+" "+invitation+" decline"); } }
    /**
     * Returning false keeps the game running while the choice is open.
     */
    @Override public boolean m_7043_() { return false; }
    @Override public void m_88315_(GuiGraphics g,int mx,int my,float a) { DialoguePanel.draw(g, DialoguePanel.Theme.COEUS,f_96539_,line(),42); super.m_88315_(g,mx,my,a); }
}
