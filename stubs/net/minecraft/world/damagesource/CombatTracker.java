// Stand-in for Minecraft's net.minecraft.world.damagesource.CombatTracker: recent damage record of a living entity (combat start/end, death message).
package net.minecraft.world.damagesource;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class CombatTracker {
    /** One recorded hit. */
    public record CombatEntry(DamageSource source, float damage, int time) {
    }

    private final List<CombatEntry> entries = new ArrayList<>();
    private final LivingEntity f_19277_;   // mob
    private int lastDamageTime;
    private int combatStartTime;
    private int combatEndTime;
    private boolean inCombat;

    public CombatTracker(LivingEntity mob) {
        this.f_19277_ = mob;
    }

    public void m_289194_(DamageSource source, float damage) {
        this.m_19296_();
        this.entries.add(new CombatEntry(source, damage, this.f_19277_.f_19797_));
        this.lastDamageTime = this.f_19277_.f_19797_;
        if (!this.inCombat && this.f_19277_.m_6084_() && source.m_7639_() instanceof LivingEntity) {
            this.inCombat = true;
            this.combatStartTime = this.f_19277_.f_19797_;
            this.combatEndTime = this.combatStartTime;
        }
    }

    public Component m_19293_() {
        if (this.entries.isEmpty()) return Component.m_237110_("death.attack.generic", this.f_19277_.m_5446_());
        return this.entries.get(this.entries.size() - 1).source().m_6157_(this.f_19277_);
    }


    /** Ends the fight (and forgets the hits) once the entity is dead or 100-300 ticks passed since the last hit. */
    public void m_19296_() {
        int timeout = this.inCombat ? 300 : 100;
        if (!this.entries.isEmpty() && (!this.f_19277_.m_6084_() || this.f_19277_.f_19797_ - this.lastDamageTime > timeout)) {
            this.inCombat = false;
            this.combatEndTime = this.f_19277_.f_19797_;
            this.entries.clear();
        }
    }
}
