/*
 * Tracks two one-time 80-tick bursts, one when health first reaches half of max and one when it
 * reaches a fifth. observe returns true when a burst starts, advance counts down, restore reloads
 * saved state.
 */
package dev.belnerix.hydra;

/** Strict event and tick ordering for the 50% and low-health burst. */
public final class HydraBurstTimeline {
   private boolean halfTriggered;
   private boolean lowTriggered;
   private boolean lowPending;
   private int remaining;

   public boolean halfTriggered() {
      return this.halfTriggered;
   }

   public boolean lowTriggered() {
      return this.lowTriggered;
   }

   public boolean lowPending() {
      return this.lowPending;
   }

   public int remaining() {
      return this.remaining;
   }

   public boolean active() {
      return this.remaining > 0;
   }

   public boolean observe(float health, float max) {
      if (!Float.isFinite(health) || !Float.isFinite(max) || health <= 0.0F || max <= 0.0F) {
         return false;
      }
      // Recorded even mid-burst: at max 100, health 15 during the half burst leaves lowPending set
      // until remaining reaches 0.
      if (!this.lowTriggered && health <= max * 0.2F) {
         this.lowTriggered = true;
         this.lowPending = true;
      }
      if (this.active()) {
         return false;
      }
      // Half is checked first, so a drop from 100 straight to 15 fires half now and low afterward.
      if (!this.halfTriggered && health <= max * 0.5F) {
         this.halfTriggered = true;
         this.remaining = 80;
         return true;
      }
      if (this.lowPending) {
         this.lowPending = false;
         this.remaining = 80;
         return true;
      }
      return false;
   }

   /**
    * True 48 advances after a burst starts.
    */
   public boolean releaseDue() {
      return this.remaining == 32;
   }

   public boolean advance() {
      return this.remaining > 0 && --this.remaining == 0;
   }

   public void restore(boolean half, boolean low, boolean pending, int ticks) {
      this.halfTriggered = half;
      this.lowTriggered = low;
      this.lowPending = low && pending;
      this.remaining = Math.max(0, Math.min(80, ticks));
   }
}
