/*
 * Adds to the persistent entity section manager a way to check and restore an entity's
 * registration in three shadowed structures: a UUID set, an entity lookup and the section storage.
 * oe$visibility derives a Visibility from the entity's section. oe$consistent tests all three
 * memberships by instance identity, and oe$repair re-adds what is missing in the same order as the
 * check. Both check and repair require lookup membership only when the computed visibility passes
 * m_157694_.
 */
package dev.belnerix.protection.mixin;

import dev.belnerix.protection.GuardManagerAccess;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.EntityLookup;
import net.minecraft.world.level.entity.EntitySection;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.entity.Visibility;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Exposes manager maps and provides residency verification and repair. */
@Mixin(PersistentEntitySectionManager.class)
public abstract class GuardManagerAccessMixin<T extends EntityAccess> implements GuardManagerAccess {
    @Shadow @Final private Set<UUID> f_157491_;
    @Shadow @Final private EntityLookup<T> f_157494_;
    @Shadow @Final private EntitySectionStorage<T> f_157495_;
    /**
     * An entity whose m_142389_ is true counts as TICKING whatever its section says; otherwise a
     * missing section yields HIDDEN and an existing one yields that section's m_156848_ status.
     */
    @Override public Visibility oe$visibility(Entity entity) {
        EntitySection<T> s=f_157495_.m_156895_(SectionPos.m_175568_(entity.m_20183_()));
        return entity.m_142389_()?Visibility.TICKING:s==null?Visibility.HIDDEN:s.m_156848_();
    }
    /** Section residency is mandatory; lookup residency is required only at tracking visibility. */
    @Override public boolean oe$consistent(Entity entity) {
        // Short-circuits in order: UUID set, section presence, identity match among the section's
        // entities, and only then visibility. The lookup is probed both by m_19879_ and by UUID,
        // and each probe must return this very instance, so an equal but different object fails.
        EntitySection<T> s=f_157495_.m_156895_(SectionPos.m_175568_(entity.m_20183_()));return f_157491_.contains(entity.m_20148_())&&s!=null&&s.m_156845_().anyMatch(candidate->candidate==entity)&&(!oe$visibility(entity).m_157694_()||f_157494_.m_156812_(entity.m_19879_())==entity&&f_157494_.m_156819_(entity.m_20148_())==entity);
    }
    @Override public void oe$repair(Entity entity) {
        // Adding to the set does nothing if the UUID is already there. The section comes from
        // m_156893_ rather than m_156895_ and is used directly, and the entity is added only when
        // no identical instance is already present, so it never gains a duplicate entry.
        f_157491_.add(entity.m_20148_());EntitySection<T> s=f_157495_.m_156893_(SectionPos.m_175568_(entity.m_20183_()));if(s.m_156845_().noneMatch(candidate->candidate==entity))s.m_188346_((T)entity);
        // Visibility is read after the section step. The lookup gets m_156814_ only when m_157694_
        // holds and either keyed probe returns something other than this instance.
        if(oe$visibility(entity).m_157694_()&&(f_157494_.m_156812_(entity.m_19879_())!=entity||f_157494_.m_156819_(entity.m_20148_())!=entity))f_157494_.m_156814_((T)entity);
    }
}
