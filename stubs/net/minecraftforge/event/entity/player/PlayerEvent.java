// Stand-in for Forge's net.minecraftforge.event.entity.player.PlayerEvent: base of player events, and the player lifecycle events.
package net.minecraftforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.Cancelable;

public class PlayerEvent extends LivingEvent {
    private final Player player;

    public PlayerEvent(Player player) {
        super(player);
        this.player = player;
    }

    @Override public Player getEntity() { return player; }

    /** The mining speed of a block for this player (editable, cancelable). */
    @Cancelable
    public static class BreakSpeed extends PlayerEvent {
        private final BlockState state;
        private float newSpeed;

        /**
         * The original speed and pos are dropped and there is no getNewSpeed, unlike Forge's
         * getOriginalSpeed, getNewSpeed and getPosition.
         */
        public BreakSpeed(Player player, BlockState state, float original, BlockPos pos) {
            super(player);
            this.state = state;
            this.newSpeed = original;
        }

        public BlockState getState() { return state; }

        public void setNewSpeed(float newSpeed) { this.newSpeed = newSpeed; }
    }

    /** A new player object replaces the old one (respawn or return from the End). */
    public static class Clone extends PlayerEvent {
        private final Player original;
        private final boolean wasDeath;

        public Clone(Player newPlayer, Player oldPlayer, boolean wasDeath) {
            super(newPlayer);
            this.original = oldPlayer;
            this.wasDeath = wasDeath;
        }

        public Player getOriginal() { return original; }

        public boolean isWasDeath() { return wasDeath; }
    }

    /** A player took a crafting result. */
    public static class ItemCraftedEvent extends PlayerEvent {
        private final ItemStack crafting;

        /**
         * craftMatrix is dropped, though Forge returns it from getInventory.
         */
        public ItemCraftedEvent(Player player, ItemStack crafting, Container craftMatrix) {
            super(player);
            this.crafting = crafting;
        }

        public ItemStack getCrafting() { return crafting; }
    }

    /** A player picked up (part of) an item entity. */
    public static class ItemPickupEvent extends PlayerEvent {
        private final ItemEntity originalEntity;
        private final ItemStack stack;

        public ItemPickupEvent(Player player, ItemEntity entPickedUp, ItemStack stack) {
            super(player);
            this.originalEntity = entPickedUp;
            this.stack = stack;
        }

        public ItemEntity getOriginalEntity() { return originalEntity; }

        public ItemStack getStack() { return stack; }
    }

    public static class PlayerChangedDimensionEvent extends PlayerEvent {
        /**
         * from and to are dropped, though Forge keeps them for getFrom and getTo.
         */
        public PlayerChangedDimensionEvent(Player player, ResourceKey<Level> from, ResourceKey<Level> to) {
            super(player);
        }
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) { super(player); }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) { super(player); }
    }

    public static class PlayerRespawnEvent extends PlayerEvent {
        /**
         * endConquered is dropped, though Forge keeps it for isEndConquered.
         */
        public PlayerRespawnEvent(Player player, boolean endConquered) {
            super(player);
        }
    }

    /** A player starts tracking (receiving updates about) an entity. */
    public static class StartTracking extends PlayerEvent {
        private final Entity target;

        public StartTracking(Player player, Entity target) {
            super(player);
            this.target = target;
        }

        public Entity getTarget() { return target; }
    }
}
