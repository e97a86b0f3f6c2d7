/*
 * Turns four oracle milestones into a completed stage from 0 to 4, and checks a lesson's required
 * stage against that stage.
 */
package dev.belnerix.castalia.knowledge;

/** Inclusive, linear unlock policy. */
public final class KnowledgeStagePolicy {
    private KnowledgeStagePolicy() {}

    public static int completed(
            boolean decodedFirstOracle,
            boolean stoneOath,
            boolean mortalShadow,
            boolean unquenchedFlame
    ) {
        // Milestones count strictly in order: a later flag without the earlier ones adds nothing,
        // so stoneOath alone yields 0.
        if (!decodedFirstOracle) return 0;
        if (!stoneOath) return 1;
        if (!mortalShadow) return 2;
        return unquenchedFlame ? 4 : 3;
    }

    /** Rejects negative (hidden) stages and any value outside 0–4. */
    public static boolean allows(int requiredStage, int completedStage) {
        return requiredStage >= 0 && requiredStage <= 4
                && completedStage >= 0 && completedStage <= 4
                && requiredStage <= completedStage;
    }
}
