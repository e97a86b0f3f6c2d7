package dev.belnerix.talos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.brazen.BrazenModule;
import host.Boot;
import host.Host;
import java.util.stream.IntStream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The Talos control seal (G5): a right-click starts a group; its completion rewards and frees the seal. */
class TalosSealTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    private boolean activated(BlockPos seal) { // the seal's right-click (its use-on-block path); the console has no word for it yet
        BlockState state = boot.level.m_8055_(seal);
        int before = TalosEncounters.get(boot.level).encounters.size();
        assertEquals(InteractionResult.CONSUME, state.m_60664_(boot.level, boot.player(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(seal), Direction.UP, seal, false)));
        return TalosEncounters.get(boot.level).encounters.size() == before + 1;
    }

    @Test
    void completedSealGroupRewardsItsParticipantAndFreesTheSeal() {
        for (int i = 0; i < 20; i++) boot.tick();
        BlockPos seal = new BlockPos(0, 62, 0);
        boot.level.m_7731_(seal, TalosModule.CONTROL.get().m_49966_(), 3);
        assertTrue(activated(seal));
        assertTrue(!activated(seal), "a running group keeps its seal");
        assertEquals(4, boot.command("/kill @e[type=belnerix:talos]"));
        for (int i = 0; i < 5; i++) boot.tick();
        ServerPlayer player = boot.player();
        assertTrue(IntStream.range(0, player.m_150109_().m_6643_()).anyMatch(k -> player.m_150109_().m_8020_(k).m_150930_(BrazenModule.CORE.get())), "a first clear gives the level-one core");
        assertTrue(activated(seal), "the completed group frees its seal");
    }
}
