// Stand-in for Minecraft's net.minecraft.world.entity.monster.warden.Warden: warden with per-suspect anger, raised by being hurt (no sensors or sonic boom); it hits the one it is angriest at in reach.
package net.minecraft.world.entity.monster.warden;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Warden extends Monster {
    private final Map<Entity, Integer> anger = new LinkedHashMap<>();

    public Warden(EntityType<? extends Warden> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8099_() { this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.0D, true)); }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hurt = super.m_6469_(source, amount);
        if (hurt && !this.m_9236_().f_46443_ && source.m_7639_() != null) this.increaseAngerAt(source.m_7639_(), AngerLevel.ANGRY.m_219229_() + 20, false);
        return hurt;
    }

    public boolean canTargetEntity(Entity entity) {
        return entity instanceof LivingEntity living && this.m_9236_() == entity.m_9236_() && !entity.m_213877_() && living.m_6084_()
                && !(entity instanceof Warden) && !(entity instanceof Player player && (player.m_5833_() || player.m_7500_()));
    }

    public void increaseAngerAt(Entity entity, int amount, boolean listeningSound) {
        if (!this.m_21525_() && this.canTargetEntity(entity)) anger.merge(entity, amount, (a, b) -> Math.min(150, a + b));
    }

    public void m_219428_(Entity entity) { anger.remove(entity); }

    public Optional<LivingEntity> getEntityAngryAt() {
        return anger.entrySet().stream().filter(e -> e.getValue() >= AngerLevel.ANGRY.m_219229_() && e.getKey() instanceof LivingEntity)
                .max(Map.Entry.comparingByValue()).map(e -> (LivingEntity) e.getKey());
    }

    public AngerLevel getAngerLevel() {
        return AngerLevel.m_219232_(anger.values().stream().mapToInt(Integer::intValue).max().orElse(0));
    }

    @Override
    public void m_8024_() {
        anger.entrySet().removeIf(e -> !this.canTargetEntity(e.getKey()) || e.setValue(e.getValue() - 1) <= 1);
        this.getEntityAngryAt().ifPresent(this::m_6710_);
    }
}
