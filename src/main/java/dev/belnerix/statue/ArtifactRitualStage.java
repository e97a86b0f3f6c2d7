/*
 * Start ages for each ritual stage, from -1 (IDLE) to 164 (COMPLETE), used as thresholds by
 * ArtifactItemEntity.
 */
package dev.belnerix.statue;

public enum ArtifactRitualStage
{
    IDLE(-1), OFFERING_ACCEPTED(0), DIVINE_RESPONSE(8),
    ENERGY_GATHERING(20), DIVINE_CONVERGENCE(40), ENERGY_FADE(80),
    ARTIFACT_MANIFEST(104), ARTIFACT_DISPLAY(112), DIVINE_RELEASE(144),
    PICKUP_READY(152), COMPLETE(164);

    public static final int PARTICLES_END = 100;
    public final int startTick;

    ArtifactRitualStage(int tick)
    {
        startTick = tick;
    }

    /**
     * Keeps the last stage whose start is at or below age, which relies on the constants being in
     * ascending order; 120 gives ARTIFACT_DISPLAY and anything below -1 gives IDLE.
     */
    public static ArtifactRitualStage stageAt(int age)
    {
        ArtifactRitualStage result = IDLE;
        for (ArtifactRitualStage stage : values())
        {
            if (age >= stage.startTick)
            {
                result = stage;
            }
        }
        return result;
    }

    /**
     * Ages of 40 and above move 64 later, so 40 becomes 104, the ARTIFACT_MANIFEST start; lower
     * ages stay the same.
     */
    public static int migrateAge(int oldAge)
    {
        return oldAge >= 40 ? oldAge + 64 : oldAge;
    }
}
