/*
 * Damage source of type belnerix:orion_last_whisper, looked up in the level's damage-type
 * registry, that names the boss as both of its entities and returns true from m_269014_.
 */
package dev.belnerix.orion;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

public final class OrionLastWhisperSource extends DamageSource {
    public static final ResourceKey<DamageType> TYPE = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("belnerix", "orion_last_whisper"));

    public OrionLastWhisperSource(OrionEntity boss) {
        super(boss.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(TYPE), boss, boss);
    }

    @Override public boolean m_269014_() { return true; }
}
