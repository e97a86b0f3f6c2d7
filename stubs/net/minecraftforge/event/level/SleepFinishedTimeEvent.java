// Stand-in for Forge's net.minecraftforge.event.level.SleepFinishedTimeEvent: everyone slept; the new day time is editable.
package net.minecraftforge.event.level;

import net.minecraft.server.level.ServerLevel;

public class SleepFinishedTimeEvent extends LevelEvent {
    private final long newTime;

    public SleepFinishedTimeEvent(ServerLevel level, long newTime, long minTime) {
        super(level);
        this.newTime = newTime;
    }

    public long getNewTime() { return newTime; }
}
