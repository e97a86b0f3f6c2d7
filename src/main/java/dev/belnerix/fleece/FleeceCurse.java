/*
 * Turns eligible mobs near a player against that player and later releases them. provoke marks
 * each mob with a tag under KEY holding "Owner", a "HurtAt" snapshot and a "Natural" flag. tick
 * has marked mobs rechecked by releaseIfExpired. fought sets "Natural" once a player's damage
 * lands on a marked mob, so that mob keeps its aggression when the mark is dropped.
 */
package dev.belnerix.fleece;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class FleeceCurse {
    public static final String KEY = "belnerix:fleece_curse";
    public static final TagKey<EntityType<?>> SUSCEPTIBLE = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("belnerix", "fleece_curse_susceptible"));
    private FleeceCurse() {}

    public static boolean eligible(ServerPlayer player, Mob mob) {
        return mob.m_6084_() && !(mob instanceof EnderMan) && mob.m_6095_().m_204039_(SUSCEPTIBLE)
                && (!(mob instanceof OwnableEntity ownable) || ownable.m_21805_() == null)
                && (!(mob instanceof AbstractHorse horse) || !horse.m_30614_())
                && (!(mob instanceof IronGolem golem) || !golem.m_28876_())
                && !mob.m_7307_(player) && !player.m_7307_(mob);
    }

    public static void provoke(ServerPlayer player) {
        if (player.m_7500_() || player.m_5833_()) return;
        // The box is grown by 24.0 and 576.0 is 24 squared, so the filter trims the box's corners
        // before eligibility is tested.
        for (Mob mob : player.m_284548_().m_6443_(Mob.class,
                player.m_20191_().m_82400_(24.0D),
                candidate -> candidate.m_20280_(player) <= 576.0D && eligible(player, candidate))) {
            CompoundTag data = mob.getPersistentData().m_128469_(KEY);
            boolean active = data.m_128403_("Owner");
            // Mobs already fighting on their own are left alone.
            if (!active && (mob.m_5448_() != null || mob instanceof NeutralMob angry && angry.m_6120_() != null)) continue;
            if (active) {
                ServerPlayer old = player.f_8924_.m_6846_().m_11259_(data.m_128342_("Owner"));
                // A repeat by the same owner refreshes nothing stored; it only re-aims a mob that
                // has lost its target.
                if (old == player) {
                    if (mob.m_5448_() == null) mob.m_6710_(player);
                    continue;
                }
                // The old owner keeps the mob while online in the same level with an active fleece
                // and no farther by m_20280_ than the new player; ties favour the old owner, so
                // values of 100 against 144 or 100 against 100 both skip the takeover.
                if (old != null && old.m_9236_() == mob.m_9236_() && FleeceInventory.active(old) != null
                        && old.m_20280_(mob) <= player.m_20280_(mob)) continue;
            }
            // HurtAt and Natural are set only on first marking, so a takeover keeps the earlier
            // snapshot and any Natural flag already earned.
            if (!active) {
                data.m_128405_("HurtAt", mob.m_21213_());
                data.m_128379_("Natural", false);
            }
            data.m_128362_("Owner", player.m_20148_());
            // Written back because the tag read at the top of the loop may be a new one not yet
            // attached to the mob.
            mob.getPersistentData().m_128365_(KEY, data);
            if (mob.m_5448_() != player) mob.m_6710_(player);
            // The anger count of 100 is what releaseIfExpired later refills or zeroes.
            if (mob instanceof NeutralMob neutral) {
                neutral.m_6925_(player.m_20148_());
                neutral.m_7870_(100);
            }
            if (mob instanceof Piglin) {
                mob.m_6274_().m_21882_(MemoryModuleType.f_26334_, player.m_20148_(), 100L);
                mob.m_6274_().m_21879_(MemoryModuleType.f_26372_, player);
            }
        }
    }

    public static void releaseIfExpired(Mob mob) {
        CompoundTag data = mob.getPersistentData().m_128469_(KEY);
        if (!data.m_128403_("Owner")) return;
        ServerPlayer owner = mob.m_9236_().m_7654_().m_6846_().m_11259_(data.m_128342_("Owner"));
        // A mob that has since been hurt for real keeps its own grudge; only the mark is dropped.
        boolean natural = data.m_128471_("Natural") || mob.m_21213_() != data.m_128451_("HurtAt");
        // The mark holds only if the mob is not natural and the owner is online, in the same
        // level, passes the three state checks, is within the same 576.0 limit and has an active
        // fleece; a neutral mob's count is refilled to 100 once it falls below 60, so the anger
        // does not lapse while held.
        if (!natural && owner != null && owner.m_9236_() == mob.m_9236_()
                && owner.m_6084_() && !owner.m_7500_() && !owner.m_5833_()
                && owner.m_20280_(mob) <= 576.0D
                && FleeceInventory.active(owner) != null) {
            if (mob instanceof NeutralMob neutral && neutral.m_6784_() < 60) neutral.m_7870_(100);
            return;
        }
        // Each reset applies only if it still points at the owner, so a target or memory the mob
        // gained on its own survives.
        if (!natural) {
            if (mob.m_5448_() != null && mob.m_5448_().m_20148_().equals(data.m_128342_("Owner"))) mob.m_6710_(null);
            if (mob instanceof NeutralMob neutral && data.m_128342_("Owner").equals(neutral.m_6120_())) {
                neutral.m_6925_(null);
                neutral.m_7870_(0);
            }
            if (mob instanceof Piglin) {
                if (mob.m_6274_().m_21952_(MemoryModuleType.f_26334_).filter(data.m_128342_("Owner")::equals).isPresent())
                    mob.m_6274_().m_21936_(MemoryModuleType.f_26334_);
                if (mob.m_6274_().m_21952_(MemoryModuleType.f_26372_).filter(target -> target.m_20148_().equals(data.m_128342_("Owner"))).isPresent())
                    mob.m_6274_().m_21936_(MemoryModuleType.f_26372_);
            }
        }
        // Reached on every path that does not keep the mark, natural or not.
        mob.getPersistentData().m_128473_(KEY);
    }

    @SubscribeEvent public static void tick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity() instanceof Mob mob && !mob.m_9236_().f_46443_ && mob.f_19797_ % 20 == 0
                && mob.getPersistentData().m_128441_(KEY)) releaseIfExpired(mob);
    }

    /**
     * LOWEST priority runs this after other handlers, so damage they cancel or reduce to zero is
     * not counted; the KEY check comes first so the fetched tag is the stored one and the flag
     * persists.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST) public static void fought(LivingDamageEvent event) {
        if (event.getAmount() > 0.0F && !event.isCanceled() && event.getEntity() instanceof Mob mob
                && event.getSource().m_7639_() instanceof ServerPlayer
                && mob.getPersistentData().m_128441_(KEY))
            mob.getPersistentData().m_128469_(KEY).m_128379_("Natural", true);
    }
}
