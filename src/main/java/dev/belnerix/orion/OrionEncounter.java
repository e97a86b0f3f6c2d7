/*
 * Runs a seated boss's encounter before its fight, from a nearby player waking it, through a
 * spoken intro and a clickable accept or decline offer, to a jump into the arena and the handover
 * to orion.combat. Every state change goes through enter, which publishes the state and dialogue
 * on the entity and checkpoints the save() tag through SleepingWoodEncounters; load rebuilds from
 * that tag. tick, choose and interact all call refreshDayRest first, which by day forces a bound
 * boss back to a clean seated rest outside arena entry and combat. bind or a successful load must
 * come first, because pin, nearby and landingSafe read the anchors.
 */
package dev.belnerix.orion;

import dev.belnerix.dialogue.InventoryDialogue;
import dev.belnerix.forge.growth.ForgeBossGrowth;
import dev.belnerix.sleepingwood.SleepingWoodAnchors;
import dev.belnerix.sleepingwood.SleepingWoodConfig;
import dev.belnerix.sleepingwood.SleepingWoodEncounters;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

public final class OrionEncounter {
   public static final String STAND = "Orion_Neutral_Hold";
   public static final String RISE = "Sit_to_standTransition_Female_2";
   /**
    * The rise animation's length in seconds at 20 ticks per second, rounded up: 2.1 s gives 42
    * ticks. It keeps AWAKENING going that long and makes choose refuse until that many ticks after
    * begin.
    */
   public static final int RISE_TICKS = (int)Math.ceil(OrionAnimations.find("Sit_to_standTransition_Female_2").seconds() * 20.0);
   private final OrionEntity orion;
   /**
    * Stays UNBOUND until bind or load; bound() tests anchors, not this field.
    */
   private OrionEncounter.State state = OrionEncounter.State.UNBOUND;
   private SleepingWoodAnchors anchors;
   private UUID siteId;
   private UUID challenger;
   /**
    * A new random value for each offer, written into the clickable commands; cleared on cancel,
    * accept, combat and defeat, so an old click fails the match in choose.
    */
   private UUID token;
   /**
    * The tick the current offer began; speak comes 12 ticks after it and the choices 132 or 172
    * ticks after it.
    */
   private long begin;
   private long choiceAt;
   private long cooldownUntil;
   /**
    * Reset on each relaunch, so the entry timeouts count from the latest jump.
    */
   private long entryAt;
   private int branch;
   private int entryAttempts;
   private boolean awakened;
   private boolean spoken;
   private boolean cancelled;
   /**
    * Set only in PRE_COMBAT_EXIT once no legal player is within the widened radius; the automatic
    * re-offer waits for it, so a declining player must step away first.
    */
   private boolean clearForReentry;
   private Vec3 entryStart;

   public OrionEncounter(OrionEntity orion) {
      this.orion = orion;
   }

   public OrionEncounter.State state() {
      return this.state;
   }

   public boolean bound() {
      return this.anchors != null;
   }

   /**
    * floorMod keeps negative counters in range: a reading of 37000 maps to 13000, which counts as
    * night.
    */
   public boolean night() {
      // Night spans day-time ticks 13000 to 23000
      long time = Math.floorMod(this.orion.m_9236_().m_46468_(), 24000L);
      return time >= 13000L && time < 23000L;
   }

   /**
    * Arena entry and both combat states keep running through the day; every other bound state has
    * to rest.
    */
   public boolean dayRestRequired() {
      return this.bound()
         && !this.night()
         && this.state != OrionEncounter.State.ENTERING_ARENA
         && this.state != OrionEncounter.State.COMBAT_ACTIVE
         && this.state != OrionEncounter.State.COMBAT_FINISHED;
   }

   /**
    * True in every bound state outside combat, ENTERING_ARENA included.
    */
   public boolean protectedNow() {
      return this.bound()
         && this.state != OrionEncounter.State.COMBAT_ACTIVE
         && this.state != OrionEncounter.State.COMBAT_FINISHED;
   }

   public boolean finished() {
      return this.state == OrionEncounter.State.COMBAT_FINISHED;
   }

   public SleepingWoodAnchors anchors() {
      return this.anchors;
   }

   public UUID challenger() {
      return this.challenger;
   }

   public UUID token() {
      return this.token;
   }

   public int branch() {
      return this.branch;
   }

   public boolean awakened() {
      return this.awakened;
   }

   private ServerLevel level() {
      return (ServerLevel)this.orion.m_9236_();
   }

   private long now() {
      return this.orion.m_9236_().m_46467_();
   }

   /**
    * Clears the offer, restores full health and seats the boss. enter runs before pin because pin
    * picks its position from the state. Cooldown and entry timers are left as they are; restart
    * clears them.
    */
   public void bind(SleepingWoodAnchors newAnchors, UUID site) {
      this.anchors = newAnchors;
      this.siteId = site;
      this.awakened = false;
      this.spoken = false;
      this.cancelled = false;
      this.challenger = null;
      this.token = null;
      this.orion.combat.suspend();
      this.orion.combat.state = OrionCombat.State.DORMANT;
      this.orion.combat.introCompleted = false;
      this.orion.m_21153_(this.orion.m_21233_());
      this.enter(OrionEncounter.State.SEATED_IDLE);
      this.pin();
      this.orion.animate("Orion_Rest_Hold", true);
      this.refreshDayRest();
   }

   /**
    * A fresh attempt: a bound boss is bound to its seat again with the cooldown and entry
    * forgotten; an unbound one only has its combat reset.
    */
   public void restart() {
      if (!this.bound()) {
         this.orion.combat.reset();
         return;
      }
      this.clearForReentry = false;
      this.cooldownUntil = 0L;
      this.entryAt = 0L;
      this.choiceAt = 0L;
      this.begin = 0L;
      this.entryAttempts = 0;
      this.entryStart = null;
      this.bind(this.anchors, this.siteId);
   }

   /**
    * Returns true while the boss must rest, and callers then stop. The reset runs only when
    * something differs from a clean seated rest, so repeated daytime ticks don't re-enter and
    * checkpoint each time; hiding, pinning and the rest pose still run on every call.
    */
   private boolean refreshDayRest() {
      boolean resting = this.dayRestRequired();
      this.orion.publishDayRest(resting);
      if (!resting) {
         return false;
      } else {
         if (this.state != OrionEncounter.State.SEATED_IDLE
            || this.awakened
            || this.spoken
            || this.challenger != null
            || this.token != null) {
            this.orion.combat.suspend();
            this.orion.combat.state = OrionCombat.State.DORMANT;
            this.orion.combat.introCompleted = false;
            this.awakened = false;
            this.spoken = false;
            this.cancelled = false;
            this.clearForReentry = false;
            this.challenger = null;
            this.token = null;
            this.cooldownUntil = 0L;
            this.entryAt = 0L;
            this.choiceAt = 0L;
            this.begin = 0L;
            this.entryAttempts = 0;
            this.entryStart = null;
            this.enter(OrionEncounter.State.SEATED_IDLE);
         }

         this.orion.bossVisible(false);
         this.pin();
         this.orion.animateIfChanged("Orion_Rest_Hold", true);
         return true;
      }
   }

   /**
    * Publishes the enum ordinal, so reordering State changes the published values, and the branch
    * only once spoken, else -1. Each transition also checkpoints.
    */
   private void enter(OrionEncounter.State next) {
      this.state = next;
      this.orion.publishEncounter(next.ordinal());
      this.orion.publishDialogue(this.spoken ? this.branch : -1, this.challenger, this.token);
      this.checkpoint();
   }

   private void checkpoint() {
      if (this.orion.m_9236_() instanceof ServerLevel) {
         SleepingWoodEncounters.checkpoint(this.orion, this.save());
      }
   }

   /**
    * Refuses null and requires the player to pass the listed checks and share the boss's level
    * object, so passing a null participant simply returns false.
    */
   public boolean legal(ServerPlayer p) {
      return p != null
         && p.m_6084_()
         && !p.m_213877_()
         && !p.m_7500_()
         && !p.m_5833_()
         && p.m_9236_() == this.orion.m_9236_();
   }

   /**
    * Compares squared distance from the seat anchor, not from the boss, against the squared
    * radius: a radius of 8 admits a squared distance up to 64.
    */
   private boolean nearby(ServerPlayer p, double radius) {
      return this.legal(p) && p.m_20182_().m_82557_(this.anchors.seat()) <= radius * radius;
   }

   /**
    * Null when there is no challenger or the lookup finds no server player; callers feed that null
    * to nearby, which then marks the offer cancelled.
    */
   private ServerPlayer participant() {
      Player p = this.challenger == null ? null : this.level().m_46003_(this.challenger);
      return p instanceof ServerPlayer sp ? sp : null;
   }

   /**
    * Picks the legal player nearest the boss among those within the trigger radius of the seat;
    * equal distances fall back to the UUID string, so the same player wins each time.
    */
   private ServerPlayer candidate() {
      double radius = SleepingWoodConfig.TRIGGER_RADIUS.get();
      return this.level()
         .m_6907_()
         .stream()
         .filter(p -> this.nearby(p, radius))
         .min(Comparator.comparingDouble((ServerPlayer p) -> p.m_20280_(this.orion)).thenComparing(p -> p.m_20148_().toString()))
         .orElse(null);
   }

   /**
    * A fresh token makes any earlier chat buttons useless. The first offer plays the rise
    * animation; later offers skip rising and go straight to DIALOGUE_PENDING. spoken is cleared
    * before enter, so -1 is published as the branch.
    */
   private void begin(ServerPlayer p) {
      this.challenger = p.m_20148_();
      this.token = UUID.randomUUID();
      this.begin = this.now();
      this.spoken = false;
      this.cancelled = false;
      this.branch = 0;
      this.orion.combat.suspend();
      this.orion.m_6842_(false);
      if (!this.awakened) {
         this.awakened = true;
         this.enter(OrionEncounter.State.AWAKENING);
         this.orion.animate("Sit_to_standTransition_Female_2", false);
         this.orion.m_5496_(SoundEvents.f_12638_, 0.5F, 0.6F);
      } else {
         this.enter(OrionEncounter.State.DIALOGUE_PENDING);
         this.orion.animate("Orion_Neutral_Hold", true);
      }
   }

   /**
    * The branch picks the intro translation key intro.N; branch 2 also gets the longer 160-tick
    * wait before choices in tick.
    */
   private void speak(ServerPlayer p) {
      this.branch = InventoryDialogue.branch(p, "belnerix:artemis_bow", "belnerix:artemis_bow_false", false);
      this.spoken = true;
      this.orion.publishDialogue(this.branch, this.challenger, this.token);
      p.m_213846_(
         Component.m_237115_("entity.belnerix.orion").m_130946_("：").m_7220_(Component.m_237115_("dialogue.belnerix.orion.intro." + this.branch))
      );
      this.checkpoint();
   }

   /**
    * Both buttons run a command holding the boss UUID and the current token; choose only accepts a
    * supplied token equal to that token.
    */
   private void choices(ServerPlayer p) {
      this.choiceAt = this.now();
      this.enter(OrionEncounter.State.AWAITING_CHOICE);
      String base = "/belnerix encounter " + this.orion.m_20148_() + " " + this.token + " ";
      Component accept = Component.m_237115_("dialogue.belnerix.orion.accept")
         .m_130938_(
            s -> s.m_131140_(ChatFormatting.AQUA)
               .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, base + "accept"))
               .m_131144_(new HoverEvent(net.minecraft.network.chat.HoverEvent.Action.f_130831_, Component.m_237115_("dialogue.belnerix.orion.accept_hint")))
         );
      Component decline = Component.m_237115_("dialogue.belnerix.orion.decline")
         .m_130938_(
            s -> s.m_131140_(ChatFormatting.GRAY).m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, base + "decline"))
         );
      p.m_213846_(Component.m_237119_().m_130946_("[").m_7220_(accept).m_130946_("]  [").m_7220_(decline).m_130946_("]"));
   }

   /**
    * Returns true when the request was handled, whether declined, blocked or accepted, and false
    * when it is ignored. Every guard must pass: right state, challenger in interaction range,
    * matching token, intro spoken, rise finished, and still inside the timeout counted from
    * choiceAt; a 30-second timeout allows 600 ticks.
    */
   public boolean choose(ServerPlayer p, UUID supplied, boolean accept) {
      if (this.refreshDayRest()) {
         return false;
      } else if (!this.state.equals(OrionEncounter.State.AWAITING_CHOICE)
         || !this.nearby(p, SleepingWoodConfig.INTERACTION_RADIUS.get())
         || !p.m_20148_().equals(this.challenger)
         || this.token == null
         || !this.token.equals(supplied)
         || !this.spoken
         || this.now() - this.begin < RISE_TICKS
         || this.now() - this.choiceAt > (long)SleepingWoodConfig.CHOICE_TIMEOUT.get().intValue() * 20L) {
         return false;
      } else if (!accept) {
         this.cancel(true);
         return true;
      } else if (!this.landingSafe()) {
         InventoryDialogue.send(p, "dialogue.belnerix.orion.blocked");
         this.cancel(false);
         return true;
      } else {
         // Clearing the token first means a second click on accept can't launch again.
         this.token = null;
         this.entryAt = this.now();
         this.entryAttempts = 0;
         this.entryStart = this.orion.m_20182_();
         this.enter(OrionEncounter.State.ENTERING_ARENA);
         this.launch();
         return true;
      }
   }

   /**
    * Any nearby interaction in a protected state is consumed even when nothing starts. Only
    * PRE_COMBAT_EXIT past its cooldown restarts an offer, and this path does not wait for
    * clearForReentry.
    */
   public boolean interact(ServerPlayer p) {
      if (this.refreshDayRest()) {
         return false;
      } else if (!this.protectedNow() || !this.nearby(p, SleepingWoodConfig.INTERACTION_RADIUS.get())) {
         return false;
      } else {
         if (this.state == OrionEncounter.State.PRE_COMBAT_EXIT && this.now() >= this.cooldownUntil) {
            this.begin(p);
         }

         return true;
      }
   }

   /**
    * explicit is true only for a player decline. The cooldown is REOFFER_COOLDOWN seconds times
    * 20: 60 gives 1200 ticks. The boss stays awakened, so the next offer skips the rise.
    */
   private void cancel(boolean explicit) {
      ServerPlayer p = this.participant();
      if (explicit && this.legal(p)) {
         InventoryDialogue.send(p, "dialogue.belnerix.orion.declined");
      }

      this.challenger = null;
      this.token = null;
      this.cancelled = true;
      this.clearForReentry = false;
      this.cooldownUntil = this.now() + (long)SleepingWoodConfig.REOFFER_COOLDOWN.get().intValue() * 20L;
      this.enter(OrionEncounter.State.PRE_COMBAT_EXIT);
      this.orion.animate("Orion_Neutral_Hold", true);
      this.orion.m_6710_(null);
      this.orion.bossVisible(false);
      this.pin();
   }

   /**
    * The position comes from the state: the seat while seated, a point on the rise path taken from
    * animation progress while awakening, and the standing spot otherwise. Motion is zeroed and yaw
    * reset to the anchors; tick calls this on every non-entry tick, so the boss can't drift.
    */
   private void pin() {
      Vec3 p = this.state == OrionEncounter.State.SEATED_IDLE
         ? this.anchors.seat()
         : (
            this.state == OrionEncounter.State.AWAKENING
               ? this.anchors.rising(OrionRiseMotion.advance(this.orion.animationSeconds()))
               : this.anchors.standing()
         );
      this.orion.m_21573_().m_26573_();
      this.orion.m_20256_(Vec3.f_82478_);
      this.orion.m_6034_(p.f_82479_, p.f_82480_, p.f_82481_);
      this.orion.m_6853_(true);
      this.orion.f_19789_ = 0.0F;
      this.orion.m_20095_();
      this.orion.m_146922_(this.anchors.yaw());
      this.orion.f_20883_ = this.anchors.yaw();
      this.orion.f_20885_ = this.anchors.yaw();
      this.orion.m_6710_(null);
   }

   /**
    * The block just below the landing point is read, 0.01 lower so a point resting on a block's
    * top face maps to that block. The first check failing returns false before the rest are tried.
    */
   private boolean landingSafe() {
      Vec3 dest = this.anchors.landing();
      BlockPos foot = BlockPos.m_274446_(dest.m_82520_(0.0, -0.01, 0.0));
      return !this.level().m_46805_(foot)
         ? false
         : this.level().m_8055_(foot).m_280296_()
            && this.level().m_6857_().m_61937_(BlockPos.m_274446_(dest))
            && this.level().m_45756_(this.orion, this.orion.m_20191_().m_82383_(dest.m_82546_(this.orion.m_20182_())));
   }

   /**
    * Horizontal speed is the offset over 26 ticks: 13 blocks becomes 0.5 per tick. Vertically, a
    * drop of 10 gives (-10 + 0.04 × 26 × 25) / 26, about 0.615. Combat is shown as JUMPING_DOWN
    * through publishCombat only; the combat object's own state is left alone.
    */
   private void launch() {
      Vec3 delta = this.anchors.landing().m_82546_(this.orion.m_20182_());
      double flight = 26.0;
      this.orion.m_21573_().m_26573_();
      this.orion.m_6853_(false);
      // Initial velocity that reaches the landing point after `flight` ticks under 0.04 gravity per tick
      this.orion
         .m_20256_(
            new Vec3(
               delta.f_82479_ / flight,
               (delta.f_82480_ + 0.04 * flight * (flight - 1.0)) / flight,
               delta.f_82481_ / flight
            )
         );
      this.orion.f_19812_ = true;
      this.orion.animate("Jump_Down_from_Wall", false);
      this.orion.publishCombat(0, false, this.now(), OrionCombat.State.JUMPING_DOWN.ordinal());
   }

   /**
    * Losing the challenger marks the entry cancelled, but the jump carries on until landing or the
    * 80-tick limit.
    */
   private void entryTick() {
      long age = this.now() - this.entryAt;
      ServerPlayer p = this.participant();
      if (!this.nearby(p, SleepingWoodConfig.INTERACTION_RADIUS.get())) {
         this.cancelled = true;
      }

      // Ground contact only counts after 2 ticks, so the launch tick can't register as a landing.
      if (age > 2L && this.orion.m_20096_()) {
         // A landing counts within 3 blocks (squared distance 9). The boss then holds position
         // until the jump animation's ticks plus 6 have passed, 36 for a 1.5 s animation, before
         // combat starts.
         if (!this.cancelled && this.orion.m_20182_().m_82557_(this.anchors.landing()) < 9.0 && this.landingSafe()) {
            this.orion.m_20256_(Vec3.f_82478_);
            this.orion.animate("Orion_Neutral_Hold", true);
            if (age < (long)Math.ceil(OrionAnimations.find("Jump_Down_from_Wall").seconds() * 20.0) + 6L) {
               return;
            }

            this.beginCombat(p);
         } else if (!this.cancelled && this.entryAttempts++ < 1 && this.landingSafe()) {
            this.entryAt = this.now();
            this.launch();
         } else {
            this.cancel(false);
         }
      } else if (age > 80L) {
         this.cancel(false);
      } else if (age > 2L) {
         // Steer horizontally toward the landing point while airborne
         Vec3 rem = this.anchors.landing().m_82546_(this.orion.m_20182_());
         Vec3 v = this.orion.m_20184_();
         // Remaining distance is spread over the ticks left until about tick 29, never fewer than
         // 5: at age 10 with 6 blocks left that is 6 / 19, about 0.32 per tick, capped at 0.85.
         // Vertical speed is kept.
         double ticks = Math.max(5L, 29L - age);
         double limit = 0.85;
         this.orion
            .m_20256_(
               new Vec3(
                  Mth.m_14008_(rem.f_82479_ / ticks, -limit, limit),
                  v.f_82480_,
                  Mth.m_14008_(rem.f_82481_ / ticks, -limit, limit)
               )
            );
      }
   }

   /**
    * The challenger must still be legal. The boss is locked for growth at a site made from the
    * origin, then the arena is set to a 48-block radius around the court. Combat is suspended
    * before it is configured, the player is forced as target, and only then is COMBAT set with its
    * start tick. The challenger is cleared before enter, so a null challenger is published.
    */
   private void beginCombat(ServerPlayer p) {
      if (!this.legal(p)) {
         this.cancel(false);
      } else {
         ForgeBossGrowth.lock(
            this.orion,
            ForgeBossGrowth.site(this.orion, "orion", this.anchors.origin().m_121878_()),
            "orion",
            this.anchors.court(),
            64.0,
            ForgeBossGrowth.nearby(this.level(), this.anchors.court(), 48.0)
         );
         this.orion.combat.suspend();
         this.orion.combat.arena.configured = false;
         this.orion.combat.arena.origin = this.anchors.court();
         this.orion.combat.arena.radius = 48.0;
         this.orion.combat.introCompleted = true;
         this.orion.automatic();
         this.orion.combat.forceTarget(p);
         this.orion.combat.state = OrionCombat.State.COMBAT;
         this.orion.combat.stateStart = this.now();
         this.challenger = null;
         this.token = null;
         this.enter(OrionEncounter.State.COMBAT_ACTIVE);
      }
   }

   /**
    * Returns false only when unbound or in either combat state; otherwise this tick is fully
    * handled here and the boss is kept hidden and without a target.
    */
   public boolean tick() {
      if (this.refreshDayRest()) {
         return true;
      } else if (this.bound()
         && this.state != OrionEncounter.State.COMBAT_ACTIVE
         && this.state != OrionEncounter.State.COMBAT_FINISHED) {
         this.orion.bossVisible(false);
         this.orion.m_6842_(false);
         this.orion.m_20095_();
         this.orion.m_6710_(null);
         if (this.state == OrionEncounter.State.ENTERING_ARENA) {
            this.entryTick();
            return true;
         } else {
            this.pin();
            if (this.state == OrionEncounter.State.SEATED_IDLE) {
               // Nearby players are scanned only every fifth tick.
               if (this.now() % 5L == 0L) {
                  ServerPlayer p = this.candidate();
                  if (p != null) {
                     this.begin(p);
                  }
               }

               return true;
            } else if (this.state == OrionEncounter.State.PRE_COMBAT_EXIT) {
               // Leaving needs more distance than triggering: a trigger radius of 10 means no
               // legal player within 16.
               double leave = SleepingWoodConfig.TRIGGER_RADIUS.get() + 6.0;
               if (this.level().m_6907_().stream().noneMatch(p -> this.nearby(p, leave))) {
                  this.clearForReentry = true;
               }

               if (this.clearForReentry && this.now() >= this.cooldownUntil && this.now() % 5L == 0L) {
                  ServerPlayer p = this.candidate();
                  if (p != null) {
                     this.begin(p);
                  }
               }

               return true;
            } else {
               // Covers AWAKENING, DIALOGUE_PENDING and AWAITING_CHOICE, which advance in that
               // order within one pass.
               ServerPlayer p = this.participant();
               long age = this.now() - this.begin;
               if (!this.nearby(p, SleepingWoodConfig.INTERACTION_RADIUS.get())) {
                  this.cancelled = true;
               }

               // The intro is spoken 12 ticks in, even while the boss is still rising; a cancelled
               // offer never speaks.
               if (!this.spoken && !this.cancelled && age >= 12L) {
                  this.speak(p);
               }

               if (this.state == OrionEncounter.State.AWAKENING && age >= RISE_TICKS) {
                  this.orion.animate("Orion_Neutral_Hold", true);
                  if (this.cancelled) {
                     this.cancel(false);
                     return true;
                  }

                  this.enter(OrionEncounter.State.DIALOGUE_PENDING);
               }

               if (this.state == OrionEncounter.State.DIALOGUE_PENDING) {
                  if (this.cancelled) {
                     this.cancel(false);
                     return true;
                  }

                  // Branch 2 shows the choices 172 ticks after begin; the other branches after
                  // 132.
                  if (this.spoken && age >= 12L + (this.branch == 2 ? 160L : 120L)) {
                     this.choices(p);
                  }
               }

               if (this.state == OrionEncounter.State.AWAITING_CHOICE
                  && (this.cancelled || this.now() - this.choiceAt >= (long)SleepingWoodConfig.CHOICE_TIMEOUT.get().intValue() * 20L)) {
                  this.cancel(false);
               }

               return true;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * enter has already saved the old challenger, so a second checkpoint stores the cleared one.
    */
   public void defeated() {
      if (this.bound()) {
         this.enter(OrionEncounter.State.COMBAT_FINISHED);
         this.challenger = null;
         this.token = null;
         this.checkpoint();
      }
   }

   /**
    * An unbound boss saves an empty tag. Token and timers aren't written, so an open offer does
    * not survive a reload.
    */
   public CompoundTag save() {
      CompoundTag t = new CompoundTag();
      if (!this.bound()) {
         return t;
      } else {
         t.m_128356_("Origin", this.anchors.origin().m_121878_());
         t.m_128359_("Rotation", this.anchors.rotation().name());
         t.m_128359_("State", this.state.name());
         t.m_128379_("Awakened", this.awakened);
         t.m_128379_("Spoken", this.spoken);
         t.m_128405_("Branch", this.branch);
         t.m_128362_("Site", this.siteId);
         if (this.challenger != null) {
            t.m_128362_("Challenger", this.challenger);
         }

         t.m_128359_("Dimension", this.orion.m_9236_().m_46472_().m_135782_().toString());
         return t;
      }
   }

   /**
    * Does nothing unless the tag has Origin and Site entries and a Dimension equal to the boss's
    * current one. Bad Rotation or State names throw IllegalArgumentException and leave the boss
    * unbound. The saved Spoken flag is read back as false.
    */
   public void load(CompoundTag t) {
      if (t.m_128441_("Origin")
         && t.m_128403_("Site")
         && t.m_128461_("Dimension").equals(this.orion.m_9236_().m_46472_().m_135782_().toString())) {
         try {
            this.anchors = new SleepingWoodAnchors(BlockPos.m_122022_(t.m_128454_("Origin")), Rotation.valueOf(t.m_128461_("Rotation")));
            this.siteId = t.m_128342_("Site");
            OrionEncounter.State saved = OrionEncounter.State.valueOf(t.m_128461_("State"));
            this.awakened = t.m_128471_("Awakened");
            this.spoken = false;
            this.branch = t.m_128451_("Branch");
            this.challenger = null;
            this.token = null;
            // Combat states are restored as they stand, with no pinning, healing or dialogue
            // reset, and day rest is switched off.
            if (saved == OrionEncounter.State.COMBAT_ACTIVE || saved == OrionEncounter.State.COMBAT_FINISHED) {
               this.state = saved;
               this.orion.publishEncounter(saved.ordinal());
               this.orion.publishDialogue(-1, null, null);
               this.orion.publishDayRest(false);
               return;
            }

            this.orion.combat.suspend();
            this.orion.combat.state = OrionCombat.State.DORMANT;
            // The state is set directly rather than through enter, so loading doesn't checkpoint.
            // An awakened boss returns already standing, with a fresh full cooldown before any
            // re-offer.
            this.state = this.awakened ? OrionEncounter.State.PRE_COMBAT_EXIT : OrionEncounter.State.SEATED_IDLE;
            this.cooldownUntil = this.now() + (long)SleepingWoodConfig.REOFFER_COOLDOWN.get().intValue() * 20L;
            this.clearForReentry = false;
            this.orion.m_21153_(this.orion.m_21233_());
            this.orion.publishEncounter(this.state.ordinal());
            this.orion.publishDialogue(-1, null, null);
            this.pin();
            this.orion.animate(this.awakened ? "Orion_Neutral_Hold" : "Orion_Rest_Hold", true);
            this.refreshDayRest();
         } catch (IllegalArgumentException invalid) {
            this.anchors = null;
            this.state = OrionEncounter.State.UNBOUND;
            this.orion.publishEncounter(0);
         }
      }
   }

   /**
    * Ordinals are what enter publishes and names are what save stores, so reordering or renaming
    * changes both; UNBOUND sits at 0, the value load publishes on failure.
    */
   public static enum State {
      UNBOUND,
      SEATED_IDLE,
      AWAKENING,
      DIALOGUE_PENDING,
      AWAITING_CHOICE,
      PRE_COMBAT_EXIT,
      ENTERING_ARENA,
      COMBAT_ACTIVE,
      COMBAT_FINISHED;
   }
}
