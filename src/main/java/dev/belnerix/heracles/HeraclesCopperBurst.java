/*
 * When an unstoppable arrow kills directly, damages eligible living entities within 5 blocks of
 * the victim's position by a share of the settled damage, once per arrow. The share is 30%, 50% at
 * titan level 1 and 80% at level 2. Eligibility excludes dead, removed and spectating entities,
 * the owner, allies, owned pets, horses for which that flag is set, creative players, players when
 * the server's check is false, and players the owner cannot harm. The damage source carries a
 * titan flag that uncapped reports.
 */
package dev.belnerix.heracles;

import dev.belnerix.ModItems;
import dev.belnerix.relics.RelicSecondarySource;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class HeraclesCopperBurst {
    public static final double RADIUS=5;
    public static final float FRACTION=0.30f;
    public static final ResourceKey<DamageType> DAMAGE=ResourceKey.m_135785_(Registries.f_268580_,new ResourceLocation("belnerix","heracles_copper_burst"));

    public static final class Source extends DamageSource implements RelicSecondarySource {
        public final boolean titan;
        /**
         * The titan flag is set when the arrow's titan level is above 0.
         */
        public Source(ServerLevel level,Entity owner,Vec3 origin){this(level,owner,origin,false);}    public Source(ServerLevel level,Entity owner,Vec3 origin,boolean titan){super(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(DAMAGE),null,owner,origin);this.titan=titan;}
        @Override public Kind relicKind() { return Kind.HERACLES_COPPER_BURST; }
    }

    private static boolean eligible(LivingEntity target,Entity owner,UUID ownerId){
        // Comparing UUIDs excludes the owner even when the owner entity is not loaded.
        if(!target.m_6084_()||target.m_213877_()||target.m_5833_()||target.m_20148_().equals(ownerId))return false;
        if(owner!=null&&(owner.m_7307_(target)||target.m_7307_(owner)))return false;
        if(target instanceof OwnableEntity pet&&pet.m_21805_()!=null)return false;
        if(target instanceof AbstractHorse horse&&horse.m_30614_())return false;
        // Player targets need the server check to pass and, for a player owner, the owner's check
        // against them to pass.
        if(target instanceof ServerPlayer other){if(other.m_7500_()||!other.f_8924_.m_129799_())return false;if(owner instanceof Player p&&!p.m_7099_(other))return false;}
        return true;
    }
    public static void directKill(AbstractArrow arrow,LivingEntity victim,float settledDamage){
        if(!(arrow.m_9236_() instanceof ServerLevel level)||!HeraclesAmmo.unstoppable(arrow)||!Float.isFinite(settledDamage)||settledDamage<=0)return;
        if(!HeraclesAmmo.enabled(arrow,"heracles.burst"))return;
        // The CopperBurst bit in the arrow tag makes this fire once per arrow even if several
        // kills are reported.
        CompoundTag tag=arrow.getPersistentData().m_128469_(HeraclesAmmo.ARROW);if(tag.m_128471_("CopperBurst"))return;tag.m_128379_("CopperBurst",true);
        // Settled damage 20 at titan level 1 gives 10 to each target. The stored Owner UUID is
        // preferred over the live owner, so the owner stays excluded after logging out.
        int titan=HeraclesAmmo.titan(arrow);float amount=settledDamage*(titan==2?.80f:titan==1?.50f:.30f);var origin=victim.m_20182_();Entity owner=arrow.m_19749_();UUID ownerId=tag.m_128403_("Owner")?tag.m_128342_("Owner"):owner==null?null:owner.m_20148_();var source=new Source(level,owner,origin,titan>0);
        // The box reaches corners about 8.66 blocks away, so the squared-distance test trims it to
        // a true 5-block sphere (25); the victim is excluded.
        for(var target:level.m_6443_(LivingEntity.class,new AABB(origin,origin).m_82400_(RADIUS),e->e!=victim&&e.m_20238_(origin)<=RADIUS*RADIUS&&eligible(e,owner,ownerId)))target.m_6469_(source,amount);
        // Particles centre on the victim's bounding box rather than on the feet position used for
        // damage.
        var visual=victim.m_20191_().m_82399_();
        level.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_,new ItemStack(ModItems.STYMPHALIAN_FEATHER.get())),visual.f_82479_,visual.f_82480_,visual.f_82481_,18,0.25,0.30,0.25,0.22);
        level.m_8767_(new DustParticleOptions(new Vector3f(0.62f,0.32f,0.11f),0.9f),visual.f_82479_,visual.f_82480_,visual.f_82481_,14,0.65,0.45,0.65,0.08);
        level.m_8767_(new DustParticleOptions(new Vector3f(0.23f,0.60f,0.08f),0.7f),visual.f_82479_,visual.f_82480_,visual.f_82481_,8,0.55,0.40,0.55,0.04);
    }
    /**
     * Only bursts from arrows above titan level 0 report true.
     */
    public static boolean uncapped(DamageSource source){return source instanceof Source s&&s.titan;}
    private HeraclesCopperBurst(){}
}
