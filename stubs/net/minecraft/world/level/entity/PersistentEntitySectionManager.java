// Stand-in for Minecraft's net.minecraft.world.level.entity.PersistentEntitySectionManager: the server's entity storage (known UUIDs, visible lookup, sections, ticking).
package net.minecraft.world.level.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.Entity;

public class PersistentEntitySectionManager<T extends EntityAccess> {
    private final Set<UUID> f_157491_ = new HashSet<>();
    private final LevelCallback<T> callbacks;
    private final EntityLookup<T> f_157494_ = new EntityLookup<>();
    private final EntitySectionStorage<T> f_157495_;

    public PersistentEntitySectionManager(Class<T> type, LevelCallback<T> callbacks) {
        this.callbacks = callbacks;
        this.f_157495_ = new EntitySectionStorage<>(type);
    }

    /** Adds an entity that was just created; false if its UUID is already present. */
    public boolean m_157533_(T entity) { return addEntity(entity); }

    /**
     * No creation callback is sent here, and a duplicate UUID is refused without a logged warning,
     * unlike Minecraft.
     */
    private boolean addEntity(T entity) {
        if (!f_157491_.add(entity.m_20148_())) return false;
        long key = SectionPos.m_175568_(entity.m_20183_());
        EntitySection<T> section = f_157495_.m_156893_(key);
        section.m_188346_(entity);
        entity.m_141960_(new Callback(entity, key, section));
        Visibility v = entity.m_142389_() ? Visibility.TICKING : section.m_156848_();
        if (v.m_157694_()) startTracking(entity);
        if (v.m_157691_()) startTicking(entity);
        return true;
    }
    private void startTracking(T entity) { f_157494_.m_156814_(entity); callbacks.onTrackingStart(entity); }
    private void stopTracking(T entity) { callbacks.onTrackingEnd(entity); f_157494_.remove(entity); }
    private void startTicking(T entity) { callbacks.onTickingStart(entity); }
    private void stopTicking(T entity) { callbacks.onTickingEnd(entity); }
    private void unloadEntity(EntityAccess entity) { entity.m_141960_(EntityInLevelCallback.f_156799_); }

    public LevelEntityGetter<T> m_157567_() { return f_157494_; }

    /** The game's level-side callbacks the manager notifies. */
    public interface LevelCallback<T> {
        void onTickingStart(T entity);
        void onTickingEnd(T entity);
        void onTrackingStart(T entity);
        void onTrackingEnd(T entity);
    }

    class Callback implements EntityInLevelCallback {
        private final T f_157609_;
        private long currentSectionKey;
        private EntitySection<T> currentSection;

        Callback(T entity, long key, EntitySection<T> section) { this.f_157609_ = entity; this.currentSectionKey = key; this.currentSection = section; }

        /**
         * Moving between sections never starts or stops tracking or ticking here; Minecraft does
         * when the new section's visibility differs.
         */
        public void m_142044_() {
            long key = SectionPos.m_175568_(f_157609_.m_20183_());
            if (key == currentSectionKey) return;
            currentSection.remove(f_157609_);
            f_157495_.m_156897_(currentSectionKey);
            EntitySection<T> next = f_157495_.m_156893_(key);
            next.m_188346_(f_157609_);
            currentSection = next;
            currentSectionKey = key;
        }

        /**
         * No destroy callback is sent here for any reason; Minecraft sends one when the reason
         * destroys the entity.
         */
        public void m_142472_(Entity.RemovalReason reason) {
            currentSection.remove(f_157609_);
            f_157495_.m_156897_(currentSectionKey);
            Visibility v = f_157609_.m_142389_() ? Visibility.TICKING : currentSection.m_156848_();
            if (v.m_157691_()) stopTicking(f_157609_);
            if (v.m_157694_()) stopTracking(f_157609_);
            f_157491_.remove(f_157609_.m_20148_());
            unloadEntity(f_157609_);
        }
    }
}
