// Stand-in for Forge's net.minecraftforge.event.entity.player.CriticalHitEvent: decides whether a player's attack is critical and its multiplier (ALLOW forces, DENY refuses).
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class CriticalHitEvent extends PlayerEvent {
    private final Entity target;
    private final boolean vanillaCritical;
    private float damageModifier;

    public CriticalHitEvent(Player player, Entity target, float damageModifier, boolean vanillaCritical) {
        super(player);
        this.target = target;
        this.damageModifier = damageModifier;
        this.vanillaCritical = vanillaCritical;
    }

    public Entity getTarget() { return target; }

    public float getDamageModifier() { return damageModifier; }

    public void setDamageModifier(float mod) { damageModifier = mod; }

    public boolean isVanillaCritical() { return vanillaCritical; }
}
