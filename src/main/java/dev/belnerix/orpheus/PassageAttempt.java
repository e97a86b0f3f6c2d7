/*
 * Mutable progress record for one player's passage attempt: the current Stage, timestamps that
 * start at -1, step flags, counters, the player's previous position and a saved block-state array.
 */
package dev.belnerix.orpheus;

import java.util.UUID;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class PassageAttempt {
public final UUID player;
public enum Stage{IDLE,LAMP_ACTIVE,LAMP_GAZE,LAMP_SOLVED,BRIDGE_ACTIVE,BRIDGE_SOLVED,RETURN_ACTIVE,RETURN_PASSED,RITUAL_PENDING,COMPLETED,FAILED}
public Stage stage=Stage.IDLE; public long first=-1,gazeRestore=-1,ritualStart=-1,nextClaim=-1,lastActivity; public boolean lamp,bridge,returned,lookViolated,bridgeCollapsed,bottomClaimed,breathPlayed; public int lookTicks,correct; public Vec3 previous; public BlockState[] gaze;
public PassageAttempt(UUID player,Vec3 start,long now){this.player=player;previous=start;lastActivity=now;}
/**
 * Only the FAILED stage counts; COMPLETED and every other stage return false.
 */
public boolean failed(){return stage==Stage.FAILED;}
}
