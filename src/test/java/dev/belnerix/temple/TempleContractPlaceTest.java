/*
 * Tests temple blueprints end to end. One test uses each TempleKind's blueprint item directly on a
 * block top, then looks for that kind's statue block in a box around the click. The other places
 * the Ares temple twice through console commands, with the player looking in different directions,
 * and compares the two statues' horizontal facing. Sites are 100 or 200 blocks apart on x, so each
 * search box cannot reach another temple's statue.
 */
package dev.belnerix.temple;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Boot;
import host.Console;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

/** Temple blueprints used on the top of a block place their temple, statue included, from the shipped templates. */
class TempleContractPlaceTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void everyBlueprintPlacesItsTempleWithItsStatue() {
        // Each kind gets a site 100 blocks further east, and the 45-block search radius keeps
        // neighbours apart: x = -800 searches -845..-755, and the next kind searches -745..-655.
        int x = -800;
        for (TempleKind kind : TempleKind.values()) {
            BlockPos clicked = new BlockPos(x, 62, 550);
            ItemStack blueprint = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("belnerix", kind.itemId())));
            // The player stands on the clicked column, 39.5 blocks north of it (z 510.5 against
            // 550).
            boot.player().m_6021_(x + 0.5, 63, 510.5);
            boot.player().m_21008_(InteractionHand.MAIN_HAND, blueprint);
            UseOnContext use = new UseOnContext(boot.player(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(clicked), Direction.UP, clicked, false));
            // The test takes CONSUME as a successful placement; the kind's name labels any
            // failure.
            assertEquals(InteractionResult.CONSUME, blueprint.m_41720_().m_6225_(use), kind.name());
            Block statue = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("belnerix", kind.id + "_statue"));
            boolean found = false;
            for (BlockPos p : BlockPos.m_121940_(clicked.m_7918_(-45, 0, -45), clicked.m_7918_(45, 3, 45)))
                if (boot.level.m_8055_(p).m_60713_(statue)) found = true;
            assertTrue(found, kind.name());
            x += 100;
        }
    }

    /** The Ares temple's statue facing, placed from the console by a player teleported beside the site who looks at a point. */
    private Direction statueFacing(int x, String lookAt) {
        Console.execute(boot, "tick 40"); // the blueprint's cooldown from an earlier placement lapses
        Console.execute(boot, "/tp @s " + x + ".5 63 1097.5");
        Console.execute(boot, "look " + lookAt);
        Console.execute(boot, "give belnerix:ares_temple_blueprint");
        Console.execute(boot, "useon " + x + " 62 1100 up");
        Block statue = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("belnerix", "ares_statue"));
        // The box spans 45 blocks each way from the clicked block at (x, 62, 1100) and heights 62
        // to 65. The first statue block found gives the facing; if there is none, the result is
        // null.
        for (BlockPos p : BlockPos.m_121940_(new BlockPos(x - 45, 62, 1055), new BlockPos(x + 45, 65, 1145)))
            if (boot.level.m_8055_(p).m_60713_(statue)) return boot.level.m_8055_(p).m_61143_(BlockStateProperties.f_61374_);
        return null;
    }

    @Test
    void aBlueprintTurnsTheTempleTheWayTheTeleportedPlayerFaces() {
        // From z 1097.5, the first look point lies south (z 1140), and the second lies west (x
        // 1100 from x 1200.5). Only a difference between the two facings is asserted, not which
        // direction each one is.
        Direction south = statueFacing(1000, "1000.5 64 1140");
        Direction west = statueFacing(1200, "1100 64 1097.5");
        assertNotEquals(null, south);
        assertNotEquals(south, west);
    }
}
