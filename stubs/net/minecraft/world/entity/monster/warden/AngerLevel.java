// Stand-in for Minecraft's net.minecraft.world.entity.monster.warden.AngerLevel: warden anger bands.
package net.minecraft.world.entity.monster.warden;

public enum AngerLevel {
    CALM(0), AGITATED(40), ANGRY(80);

    private final int minimumAnger;

    AngerLevel(int minimumAnger) { this.minimumAnger = minimumAnger; }

    public int m_219229_() { return minimumAnger; }

    public static AngerLevel m_219232_(int anger) {
        AngerLevel result = CALM;
        for (AngerLevel level : values()) if (anger >= level.minimumAnger) result = level;
        return result;
    }
}
