/*
 * Client screen that lets the challenged player accept or decline Orion's invitation by sending a
 * chat command. The submitted flag ensures at most one command per screen, whether it comes from a
 * button, Escape or removal. valid is checked before every send and on each tick, closing the
 * screen once the invitation no longer matches the boss.
 */
package dev.belnerix.orion.client;

import dev.belnerix.dialogue.client.DialoguePanel;
import dev.belnerix.orion.OrionEncounter;
import dev.belnerix.orion.OrionEntity;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Two-button screen for accepting or declining Orion's challenge. */
public final class OrionChoiceScreen extends Screen {
	private final OrionEntity boss;
	private final UUID invitation;
	private boolean submitted;

	public OrionChoiceScreen(OrionEntity bossIn, UUID invitationIn) {
		super(Component.m_237115_("entity.belnerix.orion"));
		boss = bossIn;
		invitation = invitationIn;
	}

	/**
	 * The invitation stays valid only while the local player exists and shares the boss's level,
	 * and m_213877_() is false. The boss must still be in AWAITING_CHOICE with this same
	 * invitation UUID, and the local player must be the recorded challenger.
	 */
	private boolean valid() {
		return f_96541_.f_91074_ != null && f_96541_.f_91073_ == boss.m_9236_() && !boss.m_213877_()
				&& boss.encounterPhase() == OrionEncounter.State.AWAITING_CHOICE.ordinal()
				&& invitation.equals(boss.dialogueInvitation())
				&& f_96541_.f_91074_.m_20148_().equals(boss.dialogueChallenger());
	}

	@Override protected void m_7856_() {
		DialoguePanel.Layout layout = DialoguePanel.layout(f_96543_, f_96544_,
				OrionPresentation.line(boss), 42);
		m_142416_(DialoguePanel.choice(layout, DialoguePanel.Theme.ORION, 0,
				Component.m_237115_("dialogue.belnerix.orion.accept"), b -> choose(true)));
		m_142416_(DialoguePanel.choice(layout, DialoguePanel.Theme.ORION, 1,
				Component.m_237115_("dialogue.belnerix.orion.decline"), b -> choose(false)));
	}

	/**
	 * submitted is set before the screen closes, so the m_7861_ that runs on removal sends no
	 * second decline. The screen closes even when nothing is sent.
	 */
	private void choose(boolean accept) {
		if (!submitted && valid()) {
			submitted = true;
			// Command format: "belnerix encounter <boss uuid> <invitation> accept|decline".
			f_96541_.f_91074_.f_108617_.m_246623_("belnerix encounter " + boss.m_20148_()
					+ " " + invitation + " " + (accept ? "accept" : "decline"));
		}
		f_96541_.m_91152_(null);
	}

	/**
	 * Marking submitted here stops a stale invitation from being declined when the screen is then
	 * removed.
	 */
	@Override public void m_86600_() { if (!valid()) { submitted = true; f_96541_.m_91152_(null); } }

	/** Escape is intentionally equivalent to the declined choice. */
	@Override public void m_7379_() { choose(false); }

	/** A screen removed without a choice still declines the invitation. */
	@Override public void m_7861_() {
		if (!submitted && valid()) {
			submitted = true;
			f_96541_.f_91074_.f_108617_.m_246623_("belnerix encounter " + boss.m_20148_()
					+ " " + invitation + " decline");
		}
	}

	@Override public boolean m_7043_() { return false; }

	@Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		// The panel is drawn first, so that super draws the two choice buttons over it.
		DialoguePanel.draw(graphics, f_96539_, OrionPresentation.line(boss), 34);
		super.m_88315_(graphics, mouseX, mouseY, partialTick);
	}
}
