// Stand-in for Forge's net.minecraftforge.event.entity.living.MobSpawnEvent: mob spawning checks and finalization.
package net.minecraftforge.event.entity.living;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class MobSpawnEvent extends EntityEvent {
    private final ServerLevelAccessor level;

    /**
     * Unlike Forge, no spawn coordinates are taken, so getX, getY and getZ are absent.
     */
    protected MobSpawnEvent(Mob mob, ServerLevelAccessor level) {
        super(mob);
        this.level = level;
    }

    @Override public Mob getEntity() { return (Mob) super.getEntity(); }

    public ServerLevelAccessor getLevel() { return level; }

    /** Before a spawned mob's finalizeSpawn runs; cancel or setSpawnCancelled to stop the spawn. */
    @Cancelable
    public static class FinalizeSpawn extends MobSpawnEvent {
        private final MobSpawnType spawnType;
        private boolean spawnCancelled;

        /**
         * Forge's FinalizeSpawn also carries difficulty, spawn data, tag and spawner; this stub
         * keeps only the spawn type.
         */
        public FinalizeSpawn(Mob mob, ServerLevelAccessor level, MobSpawnType spawnType) {
            super(mob, level);
            this.spawnType = spawnType;
        }

        public MobSpawnType getSpawnType() { return spawnType; }

        public void setSpawnCancelled(boolean cancel) { spawnCancelled = cancel; }

        public boolean isSpawnCancelled() { return spawnCancelled; }
    }

    /** Whether a natural/spawner mob may spawn where it stands: ALLOW/DENY override the mob's own checks. */
    public static class PositionCheck extends MobSpawnEvent {
        private final MobSpawnType spawnType;

        public PositionCheck(Mob mob, ServerLevelAccessor level, MobSpawnType spawnType) {
            super(mob, level);
            this.spawnType = spawnType;
        }

        public MobSpawnType getSpawnType() { return spawnType; }
    }

    /** The spawn-placement rule for a type at a position: ALLOW/DENY override the default result. */
    public static class SpawnPlacementCheck extends Event {
        private final EntityType<?> entityType;
        private final ServerLevelAccessor level;
        private final MobSpawnType spawnType;
        private final BlockPos pos;

        /**
         * Forge also takes a random source and the default result, with getters; this stub has
         * neither.
         */
        public SpawnPlacementCheck(EntityType<?> entityType, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos) {
            this.entityType = entityType;
            this.level = level;
            this.spawnType = spawnType;
            this.pos = pos;
        }

        public EntityType<?> getEntityType() { return entityType; }

        public ServerLevelAccessor getLevel() { return level; }

        public MobSpawnType getSpawnType() { return spawnType; }

        public BlockPos getPos() { return pos; }
    }
}
