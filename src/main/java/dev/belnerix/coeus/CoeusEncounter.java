/*
 * Runs the invitation step that comes before a bound boss's fight: a nearby survival player is
 * offered a random token, and the fight starts only if that player answers with the same token in
 * time. CoeusEntity calls tick and interact, a client answer comes in through choose, and permits
 * lets combat admit only the accepted challenger. Every change calls boss.publish, which copies
 * the pending token and player into the boss's synced tag through visual. Only the re-offer
 * cooldown is saved; a pending offer is dropped on load.
 */
package dev.belnerix.coeus;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class CoeusEncounter {
    /**
     * Delays are measured in the units returned by now(): REOFFER is the wait after a cancel or
     * failed start, and TIMEOUT is how long an offer stays answerable.
     */
    public static final int REOFFER = 100;
    public static final int TIMEOUT = 1200;
    private final CoeusEntity boss;
    private UUID challenger;
    private UUID token;
    private long offered;
    private long cooldown;
    /**
     * True only while combat.begin runs inside choose, so permits admits the challenger just for
     * that call.
     */
    private boolean authorized;
    /**
     * Set after any cancel or accept; it blocks automatic offers until no eligible player is
     * within 14, so a player who stays nearby is not asked again.
     */
    private boolean declined;

    public CoeusEncounter(CoeusEntity boss) {
        this.boss = boss;
    }

    public boolean bound() {
        return boss.getPersistentData().m_128471_("CoeusSanctumResident");
    }

    /**
     * Offers are only made to a resident boss that is neither fighting nor dying.
     */
    public boolean protectedNow() {
        return bound() && !boss.combat.active() && !boss.combat.dying();
    }

    public boolean permits(LivingEntity p) {
        // Unbound bosses admit anyone; a bound one admits only the challenger, and only during the
        // authorized window.
        return !bound() || authorized && p instanceof ServerPlayer && p.m_20148_().equals(challenger);
    }

    private long now() {
        return boss.m_9236_().m_46467_();
    }

    /**
     * The range test compares m_20280_ with range * range, alongside survival, liveness,
     * same-level and boss-side checks on p.
     */
    private boolean near(ServerPlayer p, double range) {
        return p != null && CoeusHistory.survival(p) && p.m_6084_()
                && !p.m_213877_() && p.m_9236_() == boss.m_9236_()
                && p.m_20280_(boss) <= range * range && boss.m_142582_(p);
    }

    public UUID invitation() {
        return token;
    }

    /**
     * Returns true if the click belongs to the encounter: a new offer was made, or p is the player
     * of the pending offer. While an offer is pending, other players get false and cannot take it
     * over.
     */
    public boolean interact(ServerPlayer p) {
        if (!protectedNow() || !near(p, 16.0) || now() < cooldown) {
            return false;
        }
        if (token != null) {
            return p.m_20148_().equals(challenger);
        }
        offer(p);
        return true;
    }

    private void offer(ServerPlayer p) {
        challenger = p.m_20148_();
        token = UUID.randomUUID();
        offered = now();
        // Whether the ambient clip was interrupted decides the clip: a rise plays once, otherwise
        // the reading clip loops.
        boolean rise = boss.ambient.interrupt();
        boss.animate(rise ? "ambient_rise" : "ambient_read", !rise);
        boss.m_21573_().m_26573_();
        boss.m_6710_(null);
        boss.publish();
    }

    /**
     * The token must match, the sender must be the challenger within 20, and the offer must be
     * younger than TIMEOUT; for example, an offer made at 1000 is accepted through 2199 and
     * refused from 2200 on.
     */
    public boolean choose(ServerPlayer p, UUID supplied, boolean accept) {
        if (!protectedNow() || token == null || !token.equals(supplied)
                || !p.m_20148_().equals(challenger)
                || !near(p, 20.0)
                || now() - offered >= TIMEOUT) {
            return false;
        }
        if (!accept) {
            cancel();
            return true;
        }

        // The token is cleared before begin so the same answer cannot start a second fight. The
        // challenger stays set until after begin, because permits needs it.
        token = null;
        authorized = true;
        try {
            boss.combat.begin(p);
        } finally {
            authorized = false;
        }

        boolean started = boss.combat.active();
        challenger = null;
        declined = true;
        // If combat did not start, the next offer waits REOFFER.
        if (!started) {
            cooldown = now() + REOFFER;
        }
        boss.publish();
        return started;
    }

    private void cancel() {
        token = null;
        challenger = null;
        cooldown = now() + REOFFER;
        declined = true;
        boss.publish();
    }

    /**
     * Returns true while an offer is pending or one was made this call.
     */
    public boolean tick() {
        if (!protectedNow()) {
            // Publishes only when there was an offer to drop, to avoid syncing on every tick.
            if (token != null || challenger != null) {
                token = null;
                challenger = null;
                boss.publish();
            }

            return false;
        }

        ServerLevel level = (ServerLevel) boss.m_9236_();
        if (token != null) {
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(challenger);
            // The 20 range is wider than the 16 used to ask, so small movements do not cancel the
            // offer.
            if (!near(p, 20.0) || now() - offered >= TIMEOUT) {
                cancel();
                return false;
            }

            boss.m_21573_().m_26573_();
            boss.m_6710_(null);
            boss.face(p.m_20182_(), 1.2F);
            // After 20 units the reading loop replaces the rise clip; animate ignores repeats of
            // the same clip.
            if (now() - offered >= 20L) {
                boss.animate("ambient_read", true);
            }

            return true;
        }

        // A declined offer is only re-armed once every player has left the wider radius.
        boolean close = level.m_6907_().stream().anyMatch(p -> near(p, 14.0));
        if (!close) {
            declined = false;
        }

        // Automatic offers are checked every fifth tick count and go to the nearest eligible
        // player within 12.
        if (!declined && now() >= cooldown && boss.f_19797_ % 5 == 0) {
            ServerPlayer p = level.m_6907_().stream()
                    .filter(x -> near(x, 12.0))
                    .min(Comparator.comparingDouble(boss::m_20280_))
                    .orElse(null);
            if (p != null) {
                offer(p);
                return true;
            }
        }

        return false;
    }

    public void visual(CompoundTag tag) {
        tag.m_128379_("SanctumResident", bound());
        // The dialogue keys appear only while an offer is pending, so clients see no token
        // otherwise.
        if (token != null && challenger != null) {
            tag.m_128362_("DialogueToken", token);
            tag.m_128362_("DialoguePlayer", challenger);
        }
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("OfferReadyAt", cooldown);
        return tag;
    }

    /**
     * Offer state is never restored; the encounter starts with no offer pending and automatic
     * offers allowed.
     */
    public void load(CompoundTag tag) {
        token = null;
        challenger = null;
        authorized = false;
        declined = false;
        // Saved cooldown is clamped so it never lies in the past or beyond one re-offer delay.
        cooldown = Math.max(now(), Math.min(now() + REOFFER, tag.m_128454_("OfferReadyAt")));
    }
}
