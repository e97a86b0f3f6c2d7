/*
 * Marks hostile mobs near a player who is at full bow draw and carries the moon eye, storing a
 * per-player expiry tick on each mob. At eye level 2, damage to a marked target is echoed at half
 * strength onto other marked hostiles nearby. suppress applies the SUPPRESSION effect registered
 * in TitanRelicEffects.
 */
package dev.belnerix.titan;

import dev.belnerix.ArtemisBowItem;
import dev.belnerix.ModItems;
import dev.belnerix.combat.ModDamageSources;
import dev.belnerix.combat.OwnedAfflictions;
import dev.belnerix.heracles.HeraclesWoundSource;
import dev.belnerix.relics.RelicSecondarySource;
import dev.belnerix.twins.TwinsRelicDamage;

import java.util.ArrayList;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid="belnerix")
public final class TitanMoon {
    public static final String MARK="belnerix:titan_moon_marks";
    public static final double RADIUS=32;

    /**
     * Expired entries from any player are pruned first, iterating over a copy of the key set so
     * the tag can be edited. Then this player's expiry is set to now+40, which matches the 40-tick
     * effect.
     */
    public static void mark(ServerPlayer p,Mob m){CompoundTag t=m.getPersistentData();CompoundTag marks=t.m_128469_(MARK);long n=p.f_8924_.m_129783_().m_46467_();for(String key:new ArrayList<>(marks.m_128431_()))if(marks.m_128454_(key)<=n)marks.m_128473_(key);marks.m_128356_(p.m_20148_().toString(),n+40);t.m_128365_(MARK,marks);m.m_7292_(new MobEffectInstance(MobEffects.f_19619_,40,0,false,false));}
    /**
     * A mark needs both the effect and an unexpired stored tick, so losing either ends it.
     */
    public static boolean marked(ServerPlayer p,LivingEntity e){return e.m_21023_(MobEffects.f_19619_)&&e.getPersistentData().m_128469_(MARK).m_128454_(p.m_20148_().toString())>p.f_8924_.m_129783_().m_46467_();}

    /**
     * Runs every 10 ticks in the END phase. Draw progress is m_41779_ minus m_21212_, compared
     * against chargeTicks for ArtemisBowItem or 20 for other bows. The value 1024 is RADIUS
     * squared, which trims the box query to a sphere.
     */
    @SubscribeEvent
    public static void tick(final TickEvent.PlayerTickEvent e){if(e.phase!=TickEvent.Phase.END||!(e.player instanceof ServerPlayer p)||p.f_19797_%10!=0||!p.m_6084_()||p.m_5833_()||TitanRelics.level(p,ModItems.MOON_CHASING_EYE.get())==0||!p.m_6117_()||!(p.m_21211_().m_41720_() instanceof BowItem))return;int used=p.m_21211_().m_41779_()-p.m_21212_();int max=p.m_21211_().m_41720_() instanceof ArtemisBowItem b?b.chargeTicks():20;if(used<max)return;for(Mob m:p.m_284548_().m_6443_(Mob.class,p.m_20191_().m_82400_(RADIUS),q->p.m_20280_(q)<=1024&&TwinsRelicDamage.hostile(p,q)))mark(p,m);}

    /**
     * Carries the moon_echo damage type, with the player as both source entities, and reports kind
     * MOON_ECHO.
     */
    public static final class Echo extends DamageSource implements RelicSecondarySource{public final float fixed;public Echo(ServerPlayer p,float a){super(ModDamageSources.holder(p.m_9236_(),ResourceKey.m_135785_(Registries.f_268580_,new ResourceLocation("belnerix","moon_echo"))),p,p);fixed=a;}public Kind relicKind(){return Kind.MOON_ECHO;}}
    /**
     * Secondary relic sources, HeraclesWoundSource and TitanRepaymentSource are skipped, so an
     * Echo's own damage starts no new echo. A 10-point loss deals 5 to every other marked hostile
     * within 32 blocks of the target.
     */
    public static void echo(LivingEntity t,DamageSource s,float loss,float fixedFraction){if(!(s.m_7639_() instanceof ServerPlayer q)||RelicSecondarySource.is(s)||s instanceof HeraclesWoundSource||s instanceof TitanRepaymentSource||loss<=0||!Float.isFinite(loss)||TitanRelics.level(q,ModItems.MOON_CHASING_EYE.get())!=2||!marked(q,t))return;float amount=loss*.5f;for(Mob m:q.m_284548_().m_6443_(Mob.class,t.m_20191_().m_82400_(RADIUS),e->e!=t&&t.m_20280_(e)<=1024&&marked(q,e)&&TwinsRelicDamage.hostile(q,e)))m.m_6469_(new Echo(q,0),amount);}
    /**
     * Amplifier is min(2,t)−1, so t=1 gives 0 and any t of 2 or more gives 1; the duration is 100
     * ticks.
     */
    public static void suppress(LivingEntity e,int t){if(t<=0||!e.m_6084_())return;OwnedAfflictions.apply(e,new MobEffectInstance(TitanRelicEffects.SUPPRESSION,100,Math.min(2,t)-1,false,true));}
    private TitanMoon(){}
}
