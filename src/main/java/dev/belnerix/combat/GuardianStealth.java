/*
 * Strips hostility aimed at players who are hidden, either by a guard through BowCombatEvents or
 * by HermesPowers. ACTIVE tracks players who turned a power on. While ACTIVE is empty, clear
 * returns at once; otherwise tick checks every server-side mob on each tick. Activation also
 * clears mobs right away, either those nearby or every mob in the level.
 */
package dev.belnerix.combat;

import dev.belnerix.hermes.HermesPowers;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Drops mob targets, memories and anger aimed at hidden players. */
@Mod.EventBusSubscriber(modid="belnerix")
public final class GuardianStealth {
    /**
     * Weak keys let a player drop out of the set once nothing else holds a reference to them.
     */
    private static final Set<Player> ACTIVE = Collections.newSetFromMap(new WeakHashMap<>());
    private GuardianStealth() {}

    public static void deactivated(Player player) {
        // Each deactivation keeps the player listed while the other power still hides them.
        if (!HermesPowers.hidden(player)) ACTIVE.remove(player);
    }

    public static void hermesDeactivated(Player player) {
        if (!BowCombatEvents.isGuarded(player)) ACTIVE.remove(player);
    }

    public static boolean hidden(Entity entity) { return entity instanceof Player p && p.m_6084_() && !p.m_5833_() && (BowCombatEvents.isGuarded(p) || HermesPowers.hidden(p)); }

    public static void activatedNearby(ServerPlayer player) {
        ACTIVE.add(player);
        // Clears every mob inside the player's m_20191_ box, grown by 96 in each direction.
        for (Mob mob : player.m_284548_().m_45976_(Mob.class, player.m_20191_().m_82400_(96))) clear(mob);
    }

    public static void activated(Player player) {
        if (!(player instanceof ServerPlayer sp)) return;
        ACTIVE.add(player);
        for (Entity entity : sp.m_284548_().m_8583_()) if (entity instanceof Mob mob) clear(mob);
    }

    private static boolean clearMemory(Brain<?> brain, MemoryModuleType<? extends LivingEntity> memory) {
        if (brain.m_21874_(memory) && hidden(brain.m_21952_(memory).orElse(null))) { brain.m_21936_(memory); return true; }
        return false;
    }

    public static void clear(Mob mob) {
        if (mob.m_9236_().f_46443_ || ACTIVE.isEmpty()) return;
        boolean lost = false;
        // Losing the target or either of the next two brain memories sets lost; m_21188_ and
        // f_26382_ are cleared without setting it.
        if (hidden(mob.m_5448_())) { mob.m_6710_(null); lost = true; }
        if (hidden(mob.m_21188_())) mob.m_6703_(null);
        Brain<?> brain = mob.m_6274_();
        lost |= clearMemory(brain, MemoryModuleType.f_26372_);
        lost |= clearMemory(brain, MemoryModuleType.f_217782_);
        clearMemory(brain, MemoryModuleType.f_26382_);
        // The f_26334_ memory holds a UUID that is resolved through m_46003_; orElseThrow cannot
        // fail because presence is checked first.
        if (brain.m_21874_(MemoryModuleType.f_26334_)
                && hidden(mob.m_9236_().m_46003_(brain.m_21952_(MemoryModuleType.f_26334_).orElseThrow()))) brain.m_21936_(MemoryModuleType.f_26334_);
        if (mob instanceof NeutralMob neutral && neutral.m_6120_() != null
                && hidden(mob.m_9236_().m_46003_(neutral.m_6120_()))) neutral.m_21662_();
        // Each Warden is handed every still-hidden ACTIVE player in its own level through
        // m_219428_.
        if (mob instanceof Warden warden) for (Player player : ACTIVE) if (player.m_9236_() == mob.m_9236_() && hidden(player)) warden.m_219428_(player);
        // Only when a target was lost are two more memories erased and m_21573_().m_26573_()
        // called.
        if (lost) {
            brain.m_21936_(MemoryModuleType.f_26370_); brain.m_21936_(MemoryModuleType.f_26371_);
            mob.m_21573_().m_26573_();
        }
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) { if (event.getEntity() instanceof Mob mob && !mob.m_9236_().f_46443_) clear(mob); }
}
