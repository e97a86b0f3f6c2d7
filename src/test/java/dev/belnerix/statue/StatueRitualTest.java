package dev.belnerix.statue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.faith.trial.TrialDefinition;
import dev.belnerix.sacred.SacredRegistry;
import host.Boot;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** The statue artifact ritual: an offering pedestal before a statue takes the patron's proof and the ritual runs. */
class StatueRitualTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void theProofOfferedAtAPedestalBeforeTheStatueStartsTheRitual() { // D18
        ServerPlayer player = boot.player();
        StatueKind kind = StatueKind.ARTEMIS;
        BlockPos statue = new BlockPos(0, 64, 10), pedestal = new BlockPos(0, 64, 12);
        boot.level.m_46597_(statue, kind.block().m_49966_().m_61124_(StatueBlock.FACING, Direction.SOUTH));
        boot.level.m_46597_(pedestal, SacredRegistry.OFFERING_PEDESTAL.m_49966_());
        player.getPersistentData().m_128469_("belnerix:oracle_progress").m_128379_("firstOracleDecoded", true);
        for (TrialDefinition trial : kind.patron.trialDefinitions()) trial.complete(player);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(kind.proof()));
        // the player's right-click on the pedestal
        InteractionResult used = boot.level.m_8055_(pedestal).m_60664_(boot.level, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pedestal), Direction.UP, pedestal, false));
        assertEquals(InteractionResult.CONSUME, used);
        assertTrue(player.m_21120_(InteractionHand.MAIN_HAND).m_41619_()); // the proof is taken
        StatueRitualData rituals = StatueRitualData.get(boot.server);
        assertEquals(1, rituals.pending().size());
        for (int i = 0; i < 20; i++) boot.tick();
        assertEquals(20, rituals.pending().iterator().next().age()); // the server ticks it on
        for (int i = 20; i < StatueRitualData.DURATION + 5; i++) boot.tick(); // the artifact waits for its donor
        ArtifactItemEntity artifact = boot.level.m_6443_(ArtifactItemEntity.class, new AABB(pedestal).m_82400_(4), e -> true).get(0);
        player.m_6021_(artifact.m_20185_(), artifact.m_20186_(), artifact.m_20189_()); // the donor steps up and takes it
        for (int i = 0; i < 3; i++) boot.tick();
        assertTrue(player.m_150109_().f_35974_.stream().anyMatch(stack -> stack.m_150930_(kind.reward())));
        assertTrue(rituals.pending().isEmpty());
    }
}
