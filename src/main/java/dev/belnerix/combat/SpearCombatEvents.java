/*
 * Tracks spear attacks per player and combo chains per weapon, and applies the spear's damage
 * rules at several stages of a hit. beginAttack or beginBetterCombatAttack pushes a frame holding
 * an AttackContext snapshot. createDamageSource wraps the top frame's context in a
 * SpearDamageSource, confirmDamage marks that context when a hit lands, and endAttack pops the
 * frame and may advance the chain. onOffensiveDamage scales the hurt amount, and finalizeDamage
 * applies sweep floors and the heel effect. captureFinalDamage and afterDamageEvents bracket
 * damage events so the heel cap still holds after later handlers run.
 */
package dev.belnerix.combat;

import dev.belnerix.AchillesSpearItem;
import dev.belnerix.ares.AresDamageHooks;
import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;
import dev.belnerix.brazen.BrazenTransactions;
import dev.belnerix.core.ModIds;
import dev.belnerix.effects.SpearSync;
import dev.belnerix.forge.DivineForgeProgress;
import dev.belnerix.forge.ForgeTierBalance;
import dev.belnerix.mirror.rite.RiteRules;
import dev.belnerix.titan.TitanForgeLevel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class SpearCombatEvents {
    public static final ResourceKey<DamageType> SPEAR_STRIKE=
            ResourceKey.m_135785_(Registries.f_268580_, ModIds.id("spear_strike"));
    public static final ResourceKey<DamageType> SPEAR_ABSOLUTE_STRIKE=
            ResourceKey.m_135785_(Registries.f_268580_,
                    ModIds.id("spear_absolute_strike"));

    private static final String COMBO_KEY="belnerix:SpearCombo";
    private static final Map<Player, ChainState> CHAINS = new WeakHashMap<>();
    private static final Map<Player, Deque<AttackFrame>> ATTACKS = new WeakHashMap<>();
    /**
     * Holds one stack per thread, so frames pushed by captureFinalDamage are popped by
     * afterDamageEvents on that same thread; the ThreadLocal is removed once its stack empties.
     */
    private static final ThreadLocal<Deque<FinalDamageFrame>> FINAL_DAMAGE = new ThreadLocal<>();

    private static final class FinalDamageFrame {
        final LivingDamageEvent event;
        boolean heelTriggered;
        FinalDamageFrame(LivingDamageEvent event) {
            this.event=event;
        }
    }

    private SpearCombatEvents() {}
    /**
     * A chain is bound at creation to one weapon identity, to the slot read from f_35977_, and to
     * one sweep mode. refresh swaps it for a fresh zero-step chain when any of these stops
     * matching, and steps is capped by TitanForgeLevel.comboCap.
     */
    private static final class ChainState {
        ItemStack stack;
        final UUID weaponId; final int slot; final boolean sweep; int steps;
        ChainState(Player p, ItemStack s) {
            stack=s; slot=p.m_150109_().f_35977_; weaponId=SpearSync.ensureIdentity(s);
            sweep=AchillesSpearItem.isSweep(s);
        }
    }
    private enum AttackBoundary { PLAYER_ATTACK, BETTER_COMBAT }
    /**
     * ownsContext marks the frame that took the snapshot, which is the only kind that may advance
     * the chain in endAttack. sharesNestedAttacks lets later beginAttack calls reuse this context
     * instead of taking a new one.
     */
    private record AttackFrame(AttackContext context, AttackBoundary boundary,
            boolean ownsContext, boolean sharesNestedAttacks) {}
    static final class AttackContext {
        final ItemStack stack;
        final boolean sweep, awakened;
        final boolean forged;
        final int forgeLevel;
        final int titanLevel;
        final boolean absoluteStrike;
        final float panelDamage;
        final float multiplier; final ChainState chain; boolean confirmedDamage;

        AttackContext(Player player, ItemStack stack, ChainState chain, boolean attackStarted) {
            this.stack=stack;
            sweep=AchillesSpearItem.isSweep(stack);
            awakened=((AchillesSpearItem)stack.m_41720_()).isAwakened();
            forgeLevel=DivineForgeProgress.level(stack);
            forged=forgeLevel > 0;
            titanLevel=TitanForgeLevel.level(stack);
            // When spear.chain is not allowed the chain is null. The multiplier then gets no step
            // bonus, and endAttack never advances a chain for this context.
            this.chain=ArtifactAbilityRegistry.allowed(player, stack, "spear.chain")
                    ? chain : null;
            // An absolute strike needs a started, non-sweep attack with an awakened spear and a
            // roll below the threshold from TitanForgeLevel.value.
            absoluteStrike=attackStarted && awakened && !sweep
                    && player.m_217043_().m_188501_() < TitanForgeLevel.value(titanLevel, 0.50D, 0.75D, 0.85D);
            // The critical factor stays 1 unless the attack started, is not a sweep and
            // spear.critical is allowed. RiteRules.critical then takes its chance and multiplier
            // from the titan level when awakened, or from the forge tier otherwise.
            float critical=attackStarted && !sweep
                    && ArtifactAbilityRegistry.allowed(player, stack, "spear.critical")
                    ? RiteRules.critical(player, "spear",
                    awakened ? (float)TitanForgeLevel.value(titanLevel, 0.60D, 0.80D, 0.90D)
                            : ForgeTierBalance.spearChance(forgeLevel),
                    awakened ? (float)TitanForgeLevel.value(titanLevel, 2.0D, 2.4D, 2.5D)
                            : ForgeTierBalance.spearCritical(forgeLevel),
                        player.m_217043_().m_188501_()) : 1F;
            // Each chain step adds 10 percent on top of the critical factor, and only for awakened
            // spears with a chain. For example, a factor of 2 with 3 steps gives 2 * 1.3 = 2.6.
            multiplier=critical*(1F+(awakened&&this.chain!=null ? this.chain.steps*0.10F : 0F));
            panelDamage=Math.max(0F,(float)player.m_21133_(Attributes.f_22281_)
                    +EnchantmentHelper.m_44833_(stack, MobType.f_21640_));
        }}
    private static boolean canChain(ItemStack s) {
        return s.m_41720_() instanceof AchillesSpearItem a && a.isAwakened();}

    /**
     * Clamps the stored value to the range 0 through comboCap. With a cap of 5, a stored 9 returns
     * 5, a stored -2 returns 0, and a stack without a tag returns 0.
     */
    public static int combo(ItemStack s) {
        return s.m_41782_() ? Math.max(0,Math.min(TitanForgeLevel.comboCap(s),s.m_41783_().m_128451_(COMBO_KEY))) : 0;}

    /**
     * Outside the f_46443_ branch the result is 10 percent per step, so 4 steps show 40. It
     * applies only while the stack's identity and the current f_35977_ slot match the live chain.
     */
    public static int tooltipBonusPercent(Player player, ItemStack s) {
        if (player==null || !canChain(s)) return 0;
        if (player.m_9236_().f_46443_) return SpearSync.clientBonus(player, s);
        ChainState c=CHAINS.get(player);
        return c!=null && SpearSync.identity(s).equals(c.weaponId)
                && player.m_150109_().f_35977_==c.slot ? c.steps*10 : 0;}

    private static void mirror(ItemStack s, int v) { if(s.m_41782_()) s.m_41783_().m_128473_(COMBO_KEY); }

    public static void clearCombo(Player p) {
        if (p.m_9236_().f_46443_) return; ChainState old=CHAINS.remove(p);
        if(old!=null){mirror(old.stack,0); SpearSync.sync(p,old.weaponId,old.slot,old.sweep,0);}
        if(AchillesSpearItem.isSpear(p.m_21205_())) mirror(p.m_21205_(),0);}

    /**
     * clearCombo runs before the new chain is stored, so the old weapon is synced back to 0. When
     * the chain still matches, only its stack reference is updated.
     */
    public static void refresh(Player p) {
        if (p.m_9236_().f_46443_) return;
        SpearArmorEvents.refreshNativeShred(p);
        ItemStack s=p.m_21205_(); ChainState c=CHAINS.get(p);
        if(!canChain(s)) clearCombo(p);
        else if(c==null || c.slot!=p.m_150109_().f_35977_ || !c.weaponId.equals(SpearSync.identity(s))
                || c.sweep!=AchillesSpearItem.isSweep(s)) {
            clearCombo(p); ChainState n=new ChainState(p,s); CHAINS.put(p,n);
            SpearSync.sync(p,n.weaponId,n.slot,n.sweep,0);
        } else { c.stack=s; mirror(s,c.steps); }
    }

    /**
     * A nested call borrows the parent's context without owning it when the parent shares nested
     * attacks or holds an awakened context. The inner endAttack then pops without advancing
     * anything, so the outer frame alone counts the attack.
     */
    public static void beginAttack(Player player) {
        if (player.m_9236_().f_46443_) return;
        Deque<AttackFrame> stack = ATTACKS.computeIfAbsent(player, ignored -> new ArrayDeque<>());
        AttackFrame parent = stack.peek();
        if (parent != null && (parent.sharesNestedAttacks()
                || (parent.context() != null && parent.context().awakened))) {
            stack.push(new AttackFrame(parent.context(), AttackBoundary.PLAYER_ATTACK,
                    false, true));
            return;
        }
        stack.push(new AttackFrame(snapshot(player, true), AttackBoundary.PLAYER_ATTACK,
                true, false));
    }

    /**
     * Unlike in beginAttack, a fresh frame here both owns its context and shares it, so player
     * attacks started inside it reuse its snapshot.
     */
    public static void beginBetterCombatAttack(Player player) {
        if (player.m_9236_().f_46443_) return;
        Deque<AttackFrame> stack = ATTACKS.computeIfAbsent(player, ignored -> new ArrayDeque<>());
        AttackFrame parent = stack.peek();
        if (parent != null && parent.context() != null && parent.context().awakened) {
            stack.push(new AttackFrame(parent.context(), AttackBoundary.BETTER_COMBAT,
                    false, true));
            return;
        }
        stack.push(new AttackFrame(snapshot(player, true), AttackBoundary.BETTER_COMBAT,
                true, true));
    }

    /**
     * refresh runs first so the snapshot captures the chain that matches the current stack. A
     * non-spear stack gives a null context, which later calls treat as no spear attack.
     */
    private static AttackContext snapshot(Player player, boolean attackStarted) {
        refresh(player);
        ItemStack stack = player.m_21205_();
        return AchillesSpearItem.isSpear(stack)
                ? new AttackContext(player, stack, CHAINS.get(player), attackStarted)
                : null;
    }

    public static void endAttack(Player player) {
        endAttack(player, AttackBoundary.PLAYER_ATTACK);
    }

    public static void endBetterCombatAttack(Player player) {
        endAttack(player, AttackBoundary.BETTER_COMBAT);
    }

    /**
     * A frame is popped only when the top frame's boundary matches, so an end call from the other
     * path leaves the stack untouched.
     */
    private static void endAttack(Player player, AttackBoundary boundary) {
        if(player.m_9236_().f_46443_) return;
        Deque<AttackFrame> stack=ATTACKS.get(player); if(stack==null||stack.isEmpty()
                || stack.peek().boundary()!=boundary) return;
        AttackFrame frame=stack.pop();
        if(stack.isEmpty()) ATTACKS.remove(player);
        if(!frame.ownsContext()) return;
        AttackContext context=frame.context();
        refresh(player);
        // The step is skipped if m_21205_ now returns a different stack object or CHAINS holds a
        // different chain after refresh. It is also skipped if the stack cannot chain or no hit
        // was confirmed, so a swap during the attack cancels the step.
        if(context==null||!context.awakened||context.chain==null||player.m_21205_()!=
                context.stack||CHAINS.get(player)!=context.chain||!canChain(context.stack)
                || !context.confirmedDamage) return;
        context.chain.steps=Math.min(TitanForgeLevel.comboCap(context.stack),context.chain.steps+1);
        mirror(context.stack,context.chain.steps);
        SpearSync.sync(player,context.chain.weaponId,context.chain.slot,context.chain.sweep,
                context.chain.steps);
    }

    /**
     * Only a positive, finite amount from a SpearDamageSource whose m_7639_ is a Player sets
     * confirmedDamage. Zero or NaN leaves it false, which blocks the chain step.
     */
    public static void confirmDamage(LivingEntity target,DamageSource source,float final_) {
        if(final_>0F&&Float.isFinite(final_)
                &&source instanceof SpearDamageSource spear
                && spear.m_7639_() instanceof Player player&&!player.m_9236_().f_46443_) {
            spear.context.confirmedDamage=true;
            SpearSync.impact(player,target,spear); }
    }

    /**
     * Takes the innermost frame's context, which for nested attacks is the borrowed parent
     * context. It returns null when no attack is open or the context is not a spear.
     */
    public static SpearDamageSource createDamageSource(Player player) {
        if(player.m_9236_().f_46443_) return null; Deque<AttackFrame> stack=ATTACKS.get(player);
        if(stack==null||stack.isEmpty()) return null;
        AttackContext c=stack.peek().context();
        return c!=null&&AchillesSpearItem.isSpear(c.stack)
                ? ModDamageSources.spear(player,c) : null; }

    /**
     * For forged or awakened sweeps the amount is first raised to sweepBase and then scaled by the
     * attack multiplier. For example, 6 raised to a sweepBase of 10, times 1.2, gives 12.
     */
    @SubscribeEvent
    public static void onOffensiveDamage(LivingHurtEvent event) {
        if(event.getEntity().m_9236_().f_46443_|| !(event.getAmount()>0F)||!(event.getSource()
                instanceof SpearDamageSource spear)) return;
        TrueDamageSettlement.spearOffense(event.getEntity(),spear);
        float base=event.getAmount();
        if((spear.isForged()||spear.isAwakened())&&spear.isSweep())
            base=Math.max(base,spear.sweepBase(event.getEntity()));
        event.setAmount(base*spear.damageMultiplier());
    }

    /**
     * Only rolls from 0 inclusive up to 0.001 exclusive trigger, so 0.0005 triggers while 0.001
     * and negative values do not.
     */
    public static boolean heelTriggers(float chance) {
        return chance>=0F&&chance<0.001F; }

    public static float finalizeDamage(LivingEntity target,DamageSource source,float final_) {
        if(target.m_9236_().f_46443_) return final_;
        // The sweep floor from minimumDamage passes through BrazenTransactions.withBonusFloor and
        // is reported to AresDamageHooks before it raises final_.
        if(source instanceof SpearDamageSource spear&&spear.isSweep()) {
            float minimum=BrazenTransactions.withBonusFloor(target, source,
                    spear.minimumDamage(target));
            AresDamageHooks.minimumDamage(target, source, minimum);
            final_=Math.max(final_,minimum);
        }
        // For a Player target holding an awakened spear, the damage is replaced by the nonlethal
        // amount when the source is not of type DamageTypes.f_286979_ and the roll passes
        // heelTriggers.
        if(target instanceof Player p&&p.m_21205_().m_41720_()
                instanceof AchillesSpearItem a&&a.isAwakened()
                &&!source.m_276093_(DamageTypes.f_286979_)&&heelTriggers(p.m_217043_().m_188501_())) {
            final_ = nonlethalHeelDamage(p);
            // The top captured frame is marked only when it belongs to this same target and source
            // object, so afterDamageEvents re-caps the right event.
            Deque<FinalDamageFrame> stack=FINAL_DAMAGE.get();
            if(stack!=null&&!stack.isEmpty()&&stack.peek().event.getEntity()==target
                    &&stack.peek().event.getSource()==source) stack.peek().heelTriggered=true;
            BowCombatEvents.markDefensiveReplacement(target,source);
            p.m_5661_(Component.m_237115_("message.belnerix.spear.heel"),true);
            if(p.m_9236_() instanceof ServerLevel server) server.m_8767_(ParticleTypes.f_123797_,
                    p.m_20185_(),p.m_20186_()+0.15D,p.m_20189_(),6,0.18D,0.10D,0.18D,0.03D); }
        return final_; }

    /**
     * Takes the smaller of 99 percent of m_21233_ and m_21223_ minus 1, floored at 0. With 20 and
     * 15 this gives min(19.8, 14) = 14; with m_21223_ at 0.5 it gives 0.
     */
    private static float nonlethalHeelDamage(Player player) {
        return Math.min(player.m_21233_() * 0.99F,
                Math.max(0F, player.m_21223_() - 1F));
    }

    /**
     * Runs first and also sees canceled events, so each relevant event has a frame for
     * afterDamageEvents to pop. A relevant event has a forged or awakened sweep source, or a
     * Player target holding an awakened spear.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST, receiveCanceled=true)
    public static void captureFinalDamage(LivingDamageEvent event) {
        if(event.getEntity().m_9236_().f_46443_) return;
        Deque<FinalDamageFrame> stack=FINAL_DAMAGE.get();
        boolean spear=event.getSource() instanceof SpearDamageSource source
                &&(source.isAwakened()||source.isForged())&&source.isSweep()
                || event.getEntity() instanceof Player player
                &&player.m_21205_().m_41720_() instanceof AchillesSpearItem item
                &&item.isAwakened();
        // Once a stack exists, every event is pushed, even unrelated ones, so nested events stay
        // paired with their own pops.
        if(!spear&&stack==null) return;
        if(stack==null) FINAL_DAMAGE.set(stack=new ArrayDeque<>());
        stack.push(new FinalDamageFrame(event));
    }

    public static float afterDamageEvents(LivingEntity target,DamageSource source,float amount) {
        Deque<FinalDamageFrame> stack=FINAL_DAMAGE.get();
        if(stack==null||stack.isEmpty()) return amount;
        // Only the frame for this same target and source object is consumed; on a mismatch the
        // stack is left as is.
        FinalDamageFrame frame=stack.peek(); if(frame.event.getEntity()!=target
                ||frame.event.getSource()!=source) return amount;
        stack.pop(); if(stack.isEmpty()) FINAL_DAMAGE.remove();
        if(frame.event.isCanceled()) return amount;
        // If m_21223_ lies between 0 and 1 it is set to 1. The amount is then capped again by
        // nonlethalHeelDamage in case later handlers raised it.
        if(frame.heelTriggered&&target instanceof Player player) {
            if(player.m_21223_()>0F&&player.m_21223_()<1F) player.m_21153_(1F);
            return Math.min(amount, nonlethalHeelDamage(player)); }
        return amount; }

    /**
     * Clearing ATTACKS at tick start drops frames left open by begin calls that had no matching
     * end, and refresh then re-checks the chain.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if(event.phase==TickEvent.Phase.START&&!event.player.m_9236_().f_46443_) {
            ATTACKS.remove(event.player); refresh(event.player);}}

    @SubscribeEvent
    public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        Player player=event.getEntity(); refresh(player);ChainState c=CHAINS.get(player);
        if(c!=null) SpearSync.sync(player,c.weaponId,c.slot,c.sweep,c.steps);}

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clearCombo(event.getEntity()); ATTACKS.remove(event.getEntity());}
}
