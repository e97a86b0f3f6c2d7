/*
 * An entity that freezes an AloEntity's state at one moment: initialize copies its encounter id,
 * its m_20148_ value as brother, its Ade flag, a clip name, a time and its position. The flag,
 * clip, time and return value live in synced entity data; encounter, brother and cleanupAt are
 * plain fields. All seven values are saved to and restored from a tag under named keys. Each tick
 * the entity removes itself once cleanupAt is reached.
 */
package dev.belnerix.twins;

import dev.belnerix.alo.AloEntity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

public final class TwinsCorpse extends Entity {
    private static final EntityDataAccessor<Boolean> ADE=SynchedEntityData.m_135353_(TwinsCorpse.class,EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<String> CLIP=SynchedEntityData.m_135353_(TwinsCorpse.class,EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Float> TIME=SynchedEntityData.m_135353_(TwinsCorpse.class,EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Long> RETURN=SynchedEntityData.m_135353_(TwinsCorpse.class,EntityDataSerializers.f_244073_);
    /**
     * A negative cleanupAt disables the tick-time removal. The two UUIDs stay null until
     * initialize or a loaded tag sets them.
     */
    public UUID encounter,brother; public long cleanupAt=-1;
    public TwinsCorpse(EntityType<? extends TwinsCorpse> t,Level l){super((EntityType)t,l);f_19794_=true;}
    /**
     * Until initialize runs, the defaults are clip "Alo_Guard_Hold", time 0 and a return value of
     * -1.
     */
    protected void m_8097_(){f_19804_.m_135372_(ADE,false);f_19804_.m_135372_(CLIP,"Alo_Guard_Hold");f_19804_.m_135372_(TIME,0F);f_19804_.m_135372_(RETURN,-1L);}
    public boolean isAde(){return f_19804_.m_135370_(ADE);}public String clip(){return f_19804_.m_135370_(CLIP);}public float time(){return f_19804_.m_135370_(TIME);}public long returnAt(){return f_19804_.m_135370_(RETURN);} public void returnAt(long t){f_19804_.m_135381_(RETURN,t);}
    /**
     * The time is narrowed from double to float, and the pitch is set to 0 rather than copied from
     * the source.
     */
    public void initialize(AloEntity source,String clip,double time){encounter=source.encounterId;brother=source.m_20148_();f_19804_.m_135381_(ADE,source.isAde());f_19804_.m_135381_(CLIP,clip);f_19804_.m_135381_(TIME,(float)time);m_7678_(source.m_20185_(),source.m_20186_(),source.m_20189_(),source.m_146908_(),0);}
    /**
     * The UUID keys are written only when set, so loading checks that each key exists and keeps
     * null otherwise.
     */
    protected void m_7380_(CompoundTag t){if(encounter!=null)t.m_128362_("Encounter",encounter);if(brother!=null)t.m_128362_("Brother",brother);t.m_128379_("Ade",isAde());t.m_128359_("Clip",clip());t.m_128350_("Time",time());t.m_128356_("ReturnAt",returnAt());t.m_128356_("CleanupAt",cleanupAt);}
    protected void m_7378_(CompoundTag t){encounter=t.m_128403_("Encounter")?t.m_128342_("Encounter"):null;brother=t.m_128403_("Brother")?t.m_128342_("Brother"):null;f_19804_.m_135381_(ADE,t.m_128471_("Ade"));f_19804_.m_135381_(CLIP,t.m_128461_("Clip"));f_19804_.m_135381_(TIME,t.m_128457_("Time"));returnAt(t.m_128454_("ReturnAt"));cleanupAt=t.m_128454_("CleanupAt");}
    /**
     * For example, with cleanupAt 1200, removal happens once m_46467_ reaches 1200, and only when
     * f_46443_ is false.
     */
    @Override
    public void m_8119_(){super.m_8119_();if(!m_9236_().f_46443_&&cleanupAt>=0&&m_9236_().m_46467_()>=cleanupAt)m_146870_();}
    /**
     * Builds this entity's spawn packet through Forge's NetworkHooks helper.
     */
    public Packet<ClientGamePacketListener> m_5654_(){return NetworkHooks.getEntitySpawningPacket(this);}
}
