// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType: data of a damage type (message id, food exhaustion).
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
