/*
 * Places the Argo wreck by command at a fixed western coordinate and checks its clue chest. The
 * test finds the wreck's first structure piece in the chunk holding x -4200. It stands the player
 * on the chest that piece names and opens it with useon. Then it scans every slot for the voyage
 * clue and at least one of four cargo items.
 */
package dev.belnerix.argo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.sacred.SacredRegistry;
import host.Boot;
import host.Console;
import host.Host;
import java.util.List;
import java.util.stream.IntStream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** `/place structure` seats the Argo wreck in the western shallows, by the wreck's own site search: its chart chest,
 *  opened, holds the voyage clue among its cargo. */
class ArgoWreckSiteTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void placedWreckChartChestGivesTheClueWhenUnpacked() {
        Structure wreck = boot.level.m_9598_().m_175515_(Registries.f_256944_).m_7745_(ArgoWorldgen.ID);
        assertEquals(1, boot.command("/place structure belnerix:argo_shipwreck -4200 64 0"));
        // The arithmetic shift floors toward negative infinity: -4200 >> 4 is -263, the chunk
        // column holding x -4200.
        ArgoPiece piece = (ArgoPiece) boot.level.m_6325_(-4200 >> 4, 0).m_213652_(wreck).m_73602_().get(0);
        BlockPos at = piece.cluePosition();
        // Standing one block above the chest's centre keeps it within reach for useon.
        boot.player().m_6021_(at.m_123341_() + 0.5, at.m_123342_() + 1, at.m_123343_() + 0.5);
        // Opening it as a player would unpacks the chest's loot, so its slots are read only after
        // this.
        assertTrue(Console.execute(boot, "useon " + at.m_123341_() + " " + at.m_123342_() + " " + at.m_123343_()).contains("menu ChestMenu"));
        RandomizableContainerBlockEntity chest = (RandomizableContainerBlockEntity) boot.level.m_7702_(at);
        List<Item> held = IntStream.range(0, chest.m_6643_()).mapToObj(i -> chest.m_8020_(i).m_41720_()).toList();
        assertTrue(held.contains(SacredRegistry.UNFINISHED_VOYAGE)); // the clue
        assertTrue(held.stream().anyMatch(i -> i == Items.f_42616_ || i == Items.f_42405_ || i == Items.f_42412_ || i == Items.f_42787_)); // the cargo
    }
}
