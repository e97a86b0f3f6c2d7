// Stand-in for Minecraft's net.minecraft.world.entity.ai.memory.MemoryModuleType: key of a Brain memory.
package net.minecraft.world.entity.ai.memory;

import java.util.UUID;
import net.minecraft.world.entity.LivingEntity;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<Object> f_26370_ = new MemoryModuleType<>("walk_target");      // WALK_TARGET (WalkTarget)
    public static final MemoryModuleType<Object> f_26371_ = new MemoryModuleType<>("look_target");      // LOOK_TARGET (PositionTracker)
    public static final MemoryModuleType<LivingEntity> f_26372_ = new MemoryModuleType<>("attack_target"); // ATTACK_TARGET
    public static final MemoryModuleType<LivingEntity> f_26382_ = new MemoryModuleType<>("nearest_attackable"); // NEAREST_ATTACKABLE
    public static final MemoryModuleType<UUID> f_26334_ = new MemoryModuleType<>("angry_at");           // ANGRY_AT
    public static final MemoryModuleType<LivingEntity> f_217782_ = new MemoryModuleType<>("roar_target"); // ROAR_TARGET

    private final String name;

    public MemoryModuleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return "minecraft:" + name; }
}
