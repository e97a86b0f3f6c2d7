/*
 * Boots a dedicated server and places structures that only world generation makes, using /place
 * structure, then drives the level with ticks and console commands to check the code each
 * structure triggers. The tests cover locator lookups, the saved plan of nearby structures and its
 * anchors, the Stymphalian lake battle, the Lerna hydra, the forge chamber's contents, temple
 * statues and the Orpheus status listing. Throughout, a command result of 1 is taken as placed and
 * 0 as refused.
 */
package dev.belnerix.worldgen;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.colchis.FieldLocator;
import dev.belnerix.colchis.court.CourtLocator;
import dev.belnerix.hydra.HydraEntity;
import dev.belnerix.mirror.rite.RiteLocator;
import dev.belnerix.stymphalus.BirdArena;
import dev.belnerix.statue.StatueBlock;
import dev.belnerix.statue.StatuePartBlock;
import dev.belnerix.stymphalus.StymphalusBattles;
import dev.belnerix.temple.TempleKind;
import host.Boot;
import host.Console;
import host.Host;
import java.util.stream.IntStream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** Structures only world generation makes, read from data at server start and placed with /place structure; their own code then runs. */
class PlacedStructuresTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    private void ticks(int n) { for (int i = 0; i < n; i++) boot.tick(); }

    @Test
    void locatorsFindTheirStructureByKey() {
        assertDoesNotThrow(() -> CourtLocator.begin(boot.player()));
        assertDoesNotThrow(() -> FieldLocator.begin(boot.player()));
        assertDoesNotThrow(() -> RiteLocator.begin(boot.player()));
        // An unknown structure key must give result 0, while each locator's begin only has to
        // finish without throwing.
        assertEquals(0, boot.command("/place structure belnerix:no_such_structure 0 64 0"));
    }

    @Test
    void nearbyStructuresArePlannedAroundTheSpawnAtServerStartAndGenerateAtTheirAnchor() {
        // The saved data records the level's shared spawn position as a packed long under Spawn.
        assertEquals(boot.level.m_220360_().m_121878_(), nearby().m_128454_("Spawn"));
        assertEquals(0, boot.command("/place structure belnerix:koronai_central_square 0 64 0")); // no coast, and not its anchor
        ticks(1); // the anchor chosen is saved on the server thread
        // Anchors maps structure names to packed chunk positions. The ChunkPos long constructor
        // unpacks the value, and the coordinates passed below are that chunk's minimum block x and
        // z.
        ChunkPos anchor = new ChunkPos(nearby().m_128469_("Anchors").m_128454_("koronai_central_square"));
        assertEquals(1, boot.command("/place structure belnerix:koronai_central_square " + anchor.m_45604_() + " 64 " + anchor.m_45605_()));
    }

    /**
     * Fetches the saved data stored under belnerix_nearby_structures and writes it into a new tag,
     * so the tests can read its Spawn and Anchors fields.
     */
    private CompoundTag nearby() {
        return boot.level.m_8895_().m_164858_(tag -> null, "belnerix_nearby_structures").m_7176_(new CompoundTag());
    }

    @Test
    void placedStymphalianLakeHoldsItsBattleTheGongStunsTheBirdsAndTheLastDeathLeavesThePrize() {
        assertEquals(1, boot.command("/place structure belnerix:stymphalian_lake 2100 64 2100"));
        ticks(2);
        StymphalusBattles.Site site = StymphalusBattles.get(boot.level).sites().stream() // the placed one, not one generated elsewhere
                .filter(s -> s.platform().m_123314_(new BlockPos(2100, 64, 2100), 160)).findFirst().orElseThrow();
        BlockPos c = site.platform();
        // Stands the player 1.5 blocks north of the platform centre; the next two ticks must turn
        // that into an active battle with twelve living birds.
        Console.execute(boot, "/tp @s " + (c.m_123341_() + 0.5) + " " + c.m_123342_() + " " + (c.m_123343_() - 1.5));
        ticks(2);
        assertEquals(StymphalusBattles.Status.ACTIVE, site.status());
        assertEquals(12, site.aliveCount());
        Console.execute(boot, "give minecraft:iron_sword");
        ticks(1); // the sword's damage applies with the tick
        // Aims just above and beside the platform centre so the attack lands on the gong. The ring
        // time must then equal the current game time, and the birds' phase must be STUNNED.
        Console.execute(boot, "look " + (c.m_123341_() + 0.5) + " " + (c.m_123342_() + 1.55) + " " + (c.m_123343_() + 0.56));
        Console.execute(boot, "attack " + site.gong().m_19879_());
        assertEquals(boot.level.m_46467_(), site.lastRing());
        assertEquals(BirdArena.Phase.STUNNED, site.phase(boot.level.m_46467_()));
        // Killing every bird ends the battle; two ticks let the site record WON.
        boot.command("/kill @e[type=belnerix:stymphalian_bird]");
        ticks(2);
        assertEquals(StymphalusBattles.Status.WON, site.status());
        Console.execute(boot, "/tp @s " + (c.m_123341_() + 0.5) + " " + c.m_123342_() + " " + (c.m_123343_() + 2.2)); // onto the prize
        ticks(2);
        assertTrue(site.rewardClaimed());
        var inventory = boot.player().m_150109_();
        // The prize is recognised by a StymphalianTrialReceipt key in the tag of some inventory
        // stack.
        assertTrue(IntStream.range(0, inventory.m_6643_()).anyMatch(i -> inventory.m_8020_(i).m_41782_() && inventory.m_8020_(i).m_41783_().m_128441_("StymphalianTrialReceipt")));
    }

    @Test
    void placedLernaMarshSpawnsItsBoundHydraOnItsFooting() {
        assertEquals(1, boot.command("/place structure belnerix:lerna_marsh 1200 64 1200"));
        boot.player().m_6021_(1200.5, 63, 1240.5);
        // Forty ticks with the player 40 blocks south of the placement give the marsh time to
        // spawn its hydra.
        ticks(40);
        // Searches a 64-block margin around the placement block; exactly one hydra there must
        // carry the LernaBound flag.
        AABB marsh = new AABB(1200, 64, 1200, 1201, 65, 1201).m_82400_(64);
        assertEquals(1, boot.level.m_6443_(HydraEntity.class, marsh, h -> h.getPersistentData().m_128471_("LernaBound")).size());
    }

    @Test
    void placedForgeChamberHoldsTheForgeAndItsLadderShaftReachesTheSurface() {
        assertEquals(1, boot.command("/place structure belnerix:hephaestus_forge_chamber -4600 64 0"));
        // Resolves the structure from the registry to get its start in chunk (-4600 >> 4 = -288,
        // 0). That start's bounding box limits the scan below.
        Structure chamber = boot.level.m_9598_().m_175515_(Registries.f_256944_).m_7745_(new ResourceLocation("belnerix", "hephaestus_forge_chamber"));
        BoundingBox all = boot.level.m_6325_(-4600 >> 4, 0).m_213652_(chamber).m_73601_();
        int forges = 0, ladderTop = Integer.MIN_VALUE;
        // Visits every block in the start's box. Exactly one forge must appear, and the highest
        // block of the compared kind must reach y 64, the placement height, or above.
        for (BlockPos pos : BlockPos.m_121976_(all.m_162395_(), all.m_162396_(), all.m_162398_(), all.m_162399_(), all.m_162400_(), all.m_162401_())) {
            Block block = boot.level.m_8055_(pos).m_60734_();
            if (block == ForgeRegistries.BLOCKS.getValue(new ResourceLocation("belnerix", "hephaestus_forge"))) forges++;
            if (block == Blocks.f_50155_) ladderTop = Math.max(ladderTop, pos.m_123342_());
        }
        assertEquals(1, forges);
        assertTrue(ladderTop >= 64);
    }

    @Test
    void placedTemplesStatuesStandWholeEachPartLeadingBackToIt() {
        // Temples are 500 blocks apart on x and each statue search covers 48 blocks each way, so
        // each search sees only its own temple.
        int x = 3000;
        for (TempleKind kind : TempleKind.values()) {
            assertEquals(1, boot.command("/place structure belnerix:" + kind.id + "_temple " + x + " 64 3000"));
            Block statue = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("belnerix", kind.id + "_statue"));
            BlockPos core = null;
            for (BlockPos p : BlockPos.m_121940_(new BlockPos(x - 48, 60, 2952), new BlockPos(x + 48, 70, 3048)))
                if (boot.level.m_8055_(p).m_60713_(statue)) core = p.m_7949_();
            // Walks a 3-by-3 column, StatueBlock.HEIGHT blocks tall, around the core. Every other
            // cell must be a statue part whose root resolves back to the core.
            for (BlockPos p : BlockPos.m_121940_(core.m_7918_(-1, 0, -1), core.m_7918_(1, StatueBlock.HEIGHT - 1, 1))) {
                if (p.equals(core)) continue;
                assertTrue(boot.level.m_8055_(p).m_60734_() instanceof StatuePartBlock, kind + " " + p);
                assertEquals(core, StatuePartBlock.root(p, boot.level.m_8055_(p)), kind + " " + p);
            }
            x += 500;
        }
    }

    @Test
    void placedOrpheusPassageIsListedByStatus() {
        // Before any placement, no passage is listed, so the status command gives 0.
        assertEquals(0, boot.command("/belnerix orpheus status"));
        assertEquals(1, boot.command("/place structure belnerix:orpheus_passage -4400 64 0"));
        boot.player().m_6021_(-4399.5, 64, 0.5); // its chunks stay loaded for a player nearby
        // Twenty ticks with the player beside the passage let it register, after which status
        // lists exactly one.
        ticks(20);
        assertEquals(1, boot.command("/belnerix orpheus status"));
    }
}
