/*
 * Per-kind presentation settings: duration, the display height used by
 * ArtifactItemEntity.applyRitualAge, an RGB colour with each component between 0.12 and 1.0, three
 * sounds and a pitch. All four profiles share DURATION, the 0.85 height and the response and
 * release sounds. They differ in colour, manifest sound from SanctuarySounds, and pitch.
 */
package dev.belnerix.statue;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public record ArtifactRitualProfile(StatueKind kind, int duration,
    double manifestHeight, float red, float green, float blue,
    SoundEvent responseSound, SoundEvent manifestSound, SoundEvent releaseSound,
    float pitch)
{
    private static final ArtifactRitualProfile ARTEMIS =
        new ArtifactRitualProfile(StatueKind.ARTEMIS,
            StatueRitualData.DURATION, 0.85D, 0.78F, 0.88F, 1.0F,
            SoundEvents.f_11737_,
            SanctuarySounds.ARTEMIS_MANIFEST, SoundEvents.f_11700_,
            1.5F);
    private static final ArtifactRitualProfile ACHILLES =
        new ArtifactRitualProfile(StatueKind.ACHILLES,
            StatueRitualData.DURATION, 0.850, 1.0F, 0.86F, 0.63F,
            SoundEvents.f_11737_,
            SanctuarySounds.ACHILLES_MANIFEST, SoundEvents.f_11700_,
            0.9F);
    private static final ArtifactRitualProfile ARES =
        new ArtifactRitualProfile(StatueKind.ARES,
            StatueRitualData.DURATION, 0.850, 1.0F, 0.30F, 0.12F,
            SoundEvents.f_11737_, SanctuarySounds.ARES_MANIFEST,
            SoundEvents.f_11700_, 0.8F);
    private static final ArtifactRitualProfile HEBE =
        new ArtifactRitualProfile(StatueKind.HEBE,
            StatueRitualData.DURATION, 0.85D, 0.71F, 0.90F, 0.50F,
            SoundEvents.f_11737_, SanctuarySounds.HEBE_MANIFEST,
            SoundEvents.f_11700_, 1.25F);

    /**
     * Returns one shared instance per kind. The switch has no default, so a new StatueKind
     * constant will not compile until it gets a case here.
     */
    public static ArtifactRitualProfile of(StatueKind kind)
    {
        return switch (kind)
        {
            case ARTEMIS -> ARTEMIS;
            case ACHILLES -> ACHILLES;
            case ARES -> ARES;
            case HEBE -> HEBE;
        };
    }
}
