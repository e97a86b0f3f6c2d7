/*
 * Builds a large marble temple in one dimension during world generation, one chunk per call. The
 * place method checks the level key and a module flag and limits work to a fixed block of chunks.
 * It then runs a Painter over that chunk's 16x16 column. Each Painter stage loops over
 * whole-temple world coordinates, but every write is clipped to the current chunk, so the temple
 * is assembled piece by piece. Stages run in a fixed order and later ones overwrite earlier ones
 * where they overlap; all of them share one mutable cursor and the block states resolved at
 * construction.
 */
package dev.belnerix.sanctuary.continent;

import dev.belnerix.sanctuary.SanctuaryKeys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Temple built from plain block writes, painted one chunk at a time.
 */
public final class TempleFeature extends Feature<NoneFeatureConfiguration> {
    public TempleFeature() { super(NoneFeatureConfiguration.f_67815_); }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        // Nothing is written and false is returned unless the level key matches
        // SanctuaryKeys.LEVEL and ContinentModule.active accepts the context.
        if (!context.m_159774_().m_6018_().m_46472_().equals(SanctuaryKeys.LEVEL)
                || !ContinentModule.active(context.m_159775_())) return false;
        // The arithmetic shift floor-divides by 16, so block x -1 maps to chunk -1, not 0.
        int chunkX = context.m_159777_().m_123341_() >> 4;
        int chunkZ = context.m_159777_().m_123343_() >> 4;
        // Chunks -6..7 by -22..-2 span blocks -96..127 by -352..-17, enough to hold every stage's
        // footprint, rubble included.
        if (chunkX < -6 || chunkX > 7 || chunkZ < -22 || chunkZ > -2) return false;
        new Painter(context.m_159774_(), chunkX * 16, chunkZ * 16).build();
        return true;
    }

    private static final class Painter {
        final WorldGenLevel world;
        final int x0, z0, x1, z1;
        /**
         * Reused for every write, so writes in one Painter must stay sequential.
         */
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        /**
         * Each lookup throws at construction, so a missing material aborts this chunk's placement
         * instead of leaving gaps.
         */
        final BlockState marble = state("olympus_white_marble");
        final BlockState carved = state("olympus_light_carved_marble");
        final BlockState frieze = state("olympus_carved_marble");
        final BlockState tile = state("olympus_white_tile");
        final BlockState border = state("olympus_light_pattern_tile");
        final BlockState weathered = state("oracle_weathered_marble");
        final BlockState bronze = state("underworld_bronze_inlay");
        final BlockState air = Blocks.f_50016_.m_49966_();
        final BlockState stone = Blocks.f_50069_.m_49966_();
        final BlockState beam = Blocks.f_50009_.m_49966_().m_61124_(BlockStateProperties.f_61365_, Direction.Axis.Z);

        Painter(WorldGenLevel world, int x0, int z0) {
            this.world = world;
            this.x0 = x0;
            this.z0 = z0;
            x1 = x0 + 15;
            z1 = z0 + 15;
        }

        static BlockState state(String id) {
            Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("belnerix", id));
            // A null result, or the same block used for the air state, is treated as a missing
            // registration.
            if (block == null || block == Blocks.f_50016_) throw new IllegalStateException("Missing temple material " + id);
            return block.m_49966_();
        }

        /** Writes a block only if it lies inside the chunk being painted. */
        void at(int x, int y, int z, BlockState state) {
            if (x < x0 || x > x1 || z < z0 || z > z1) return;
            world.m_7731_(cursor.m_122178_(x, y, z), state, 2);
        }

        /**
         * Only x and z are clamped to the chunk; a box wholly outside it yields empty loops and
         * writes nothing.
         */
        void box(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, BlockState state) {
            minX = Math.max(minX, x0); maxX = Math.min(maxX, x1);
            minZ = Math.max(minZ, z0); maxZ = Math.min(maxZ, z1);
            for (int x = minX; x <= maxX; x++)
                for (int z = minZ; z <= maxZ; z++)
                    for (int y = minY; y <= maxY; y++) at(x, y, z, state);
        }

        /** Ray-casting point-in-polygon test for the damaged corner of the temple. */
        boolean damage(int x, int z) {
            int[][] polygon = {{16, -302}, {61, -302}, {61, -214}, {38, -201}, {15, -228}};
            boolean inside = false;
            // j trails i and starts at the last vertex, so the closing edge is tested too; each
            // edge the horizontal line at z crosses right of x flips the result. For (40,-250),
            // only edge (61,-302)-(61,-214) crosses at x=61, so the point is inside.
            for (int i = 0, j = polygon.length - 1; i < polygon.length; j = i++)
                if ((polygon[j][1] > z) != (polygon[i][1] > z)
                        && x < (double) ((polygon[i][0] - polygon[j][0]) * (z - polygon[j][1])) / (polygon[i][1] - polygon[j][1]) + polygon[j][0]) inside = !inside;
            return inside;
        }

        boolean crack(int x, int z) {
            if (z < -278 || z > -235) return false;
            // The centreline runs from x=72 at z=-278 to 50 at z=-257, then to 40 at z=-235; the
            // 1.5 tolerance makes the crack about three blocks wide.
            double center = z < -257
                    ? 72.0 - (z + 278.0) * 22.0 / 21.0
                    : 50.0 - (z + 257.0) * 10.0 / 22.0;
            return Math.abs(x - center) < 1.5;
        }

        void build() {
            foundation();
            columns();
            walls();
            entablature();
            roof();
            rubble();
            landing();
        }

        /**
         * The main platform covers x -76..75, z -332..-109: a weathered base down to 318 or to
         * terrain if lower, air cleared above, then four tiers.
         */
        void foundation() {
            for (int x = Math.max(-76, x0); x <= Math.min(75, x1); x++)
                for (int z = Math.max(-332, z0); z <= Math.min(-109, z1); z++) {
                    int ground = world.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z);
                    box(x, Math.min(318, ground - 1), z, x, 323, z, weathered);
                    box(x, 324, z, x, Math.max(336, ground + 1), z, air);
                    for (int tier = 0; tier < 4; tier++) {
                        // Each tier is inset 4 more blocks with its floor 4 higher (323, 327, 331,
                        // 335); its outer ring uses weathered stone and border tile.
                        int inset = tier * 4;
                        if (x < -76 + inset || x >= 76 - inset || z < -332 + inset || z >= -108 - inset) continue;
                        int floor = 323 + tier * 4;
                        boolean edge = x == -76 + inset || x == 75 - inset || z == -332 + inset || z == -109 - inset;
                        box(x, floor - 3, z, x, floor, z, edge ? weathered : marble);
                        at(x, floor, z, edge ? border : tile);
                    }
                    // The crack cuts through the surfaces of the top two tiers.
                    if (crack(x, z)) box(x, 331, z, x, 335, z, air);
                }

            // The entrance ramp spans z -120..-57, x -30..29. Height is rounded down to half
            // steps, and whole heights get the Blocks.f_50650_ state instead of marble. At z=-120,
            // rise is 12, so plane is 335; at z=-57, rise is about 0.19, so plane is 323.
            for (int z = Math.max(-120, z0); z <= Math.min(-57, z1); z++) {
                double rise = 12 * (-56 - z) / 64.0;
                double plane = 323 + Math.floor(rise * 2) / 2.0;
                int base = (int) plane;
                for (int x = Math.max(-30, x0); x <= Math.min(29, x1); x++) {
                    int ground = world.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z);
                    box(x, Math.min(320, ground - 1), z, x, base - 1, z, weathered);
                    box(x, base, z, x, Math.max(ground + 1, 338), z, air);
                    at(x, base, z, plane - base < .1 ? Blocks.f_50650_.m_49966_() : marble);
                }
            }
        }

        /**
         * Stamps one layer of the column's 7x7 pattern, writing only the offsets the block reports
         * as occupied.
         */
        void cell(int cx, int y, int cz, GiantColumnBlock block) {
            for (int dx = -3; dx <= 3; dx++)
                for (int dz = -3; dz <= 3; dz++)
                    if (block.occupied(dx, dz)) at(cx + dx, y, cz + dz, block.cell(dx, dz));
        }

        void column(int x, int z, boolean inner) {
            // Three positions on the x=54 row are left empty, and the next two are stubs ending at
            // 349 and 347 with no capital.
            if (x == 54 && (z == -286 || z == -274 || z == -262)) return;
            boolean broken = x == 54 && (z == -250 || z == -238);
            cell(x, 336, z, ContinentModule.FOOT);
            int top = broken ? (z == -250 ? 349 : 347) : 362;
            for (int y = 337; y <= top; y++) cell(x, y, z, ContinentModule.SHAFT);
            if (!broken) {
                cell(x, 363, z, ContinentModule.CAPITAL);
                box(x - 3, 364, z - 3, x + 3, 365, z + 3, marble);
            }
        }

        /**
         * Ten columns stand at each end, fourteen on each side, and ten in each inner row at
         * x=±18, all on a 12-block pitch.
         */
        void columns() {
            for (int x = -54; x <= 54; x += 12) {
                column(x, -310, false);
                column(x, -130, false);
            }
            for (int z = -298; z <= -142; z += 12) {
                column(-54, z, false);
                column(54, z, false);
            }
            for (int x : new int[]{-18, 18})
                for (int z = -274; z <= -166; z += 12) column(x, z, true);
        }

        void walls() {
            for (int x = Math.max(-36, x0); x <= Math.min(35, x1); x++)
                for (int z = Math.max(-286, z0); z <= Math.min(-155, z1); z++) {
                    // The cella wall is three blocks thick around x -36..35, z -286..-155, from
                    // 336 to 373.
                    boolean wall = x < -33 || x >= 33 || z < -283 || z >= -158;
                    if (!wall) continue;
                    for (int y = 336; y <= 373; y++) {
                        // Leaves a doorway 17 blocks wide and 20 high in the front wall.
                        if (z >= -158 && Math.abs(x) < 9 && y < 356) continue;
                        // Inside the damage polygon the wall breaks off at a jagged 354 to 357;
                        // floorMod keeps the step in 0..3 for negative sums.
                        if (damage(x, z) && y > 353 + Math.floorMod(x + z + 1000, 4)) continue;
                        at(x, y, z, y == 338 || y >= 366 ? carved : marble);
                    }
                    // Two-block pilasters on the outer side faces line up with the inner columns'
                    // z pitch.
                    if ((x == -36 || x == 35) && Math.floorMod(z + 274, 12) < 2) box(x, 339, z, x, 362, z, weathered);
                }
            // Two carved door jambs, with a frieze lintel laid across them at 356..359.
            box(-12, 336, -158, -10, 357, -153, carved);
            box(9, 336, -158, 11, 357, -153, carved);
            box(-12, 356, -158, 11, 359, -153, frieze);
        }

        void entablature() {
            for (int x = Math.max(-59, x0); x <= Math.min(59, x1); x++)
                for (int z = Math.max(-315, z0); z <= Math.min(-125, z1); z++) {
                    // Only the outer rim band is filled, except the broken stretch on the +x side.
                    boolean rim = Math.abs(x) >= 50 || z <= -307 || z >= -133;
                    if (!rim || (x >= 49 && z >= -302 && z <= -227)) continue;
                    for (int y = 366; y <= 373; y++) {
                        BlockState s = y >= 372 ? marble : (y >= 369 ? carved : marble);
                        // Frieze panels cover 2 of every 12 blocks on the outer faces at y 370.
                        if (y == 370 && (Math.abs(x) == 59 || z == -315 || z == -125) && Math.floorMod((Math.abs(x) == 59 ? z : x) + 310, 12) < 2) s = frieze;
                        // Bronze studs go on the side faces and the z=-125 face wherever x+z is a
                        // multiple of 12.
                        if (y == 371 && (Math.abs(x) == 59 || z == -125) && Math.floorMod(x + z, 12) == 0) s = bronze;
                        at(x, y, z, s);
                    }
                }
            for (int x : new int[]{-18, 18})
                for (int z = Math.max(-286, z0); z <= Math.min(-154, z1); z++) if (!damage(x, z)) box(x - 2, 366, z, x + 2, 373, z, beam);
        }

        void roof() {
            for (int x = Math.max(-62, x0); x <= Math.min(62, x1); x++)
                for (int z = Math.max(-320, z0); z <= Math.min(-121, z1); z++) {
                    if (damage(x, z)) continue;
                    // The gable peaks at 389.5 at x=0 and falls to 373.5 at |x|=62. Whole-block
                    // heights get the Blocks.f_50650_ state and half heights get marble: x=1 gives
                    // h≈389.24, a whole step at 389.
                    double h = 373.5 + 16.0 * (1 - Math.abs(x) / 62.0);
                    double plane = Math.floor(h * 2) / 2.0;
                    int y = (int) plane;
                    at(x, y - 1, z, marble);
                    at(x, y, z, plane - y < .1 ? Blocks.f_50650_.m_49966_() : marble);
                    if (Math.floorMod(z + 320, 12) == 0) at(x, y - 1, z, carved);
                    // Only the three end rows at each gable fill the pediment below the roof
                    // surface.
                    if (z > -318 && z < -123) continue;
                    for (int yy = 374; yy < y; yy++) at(x, yy, z, yy == 374 ? carved : weathered);
                    // The pediment loop overwrote y-1 with weathered stone, so the outermost rows
                    // restore marble there.
                    if (z == -121 || z == -320) at(x, y - 1, z, marble);
                }
            // Roof trusses every 12 blocks along z.
            for (int x = Math.max(-62, x0); x <= Math.min(62, x1); x++)
                for (int z = Math.max(-320, z0); z <= Math.min(-121, z1); z++) {
                    // Trusses follow the column pitch: (z+310) mod 12 is 0 at z -310, -298 and so
                    // on.
                    if (damage(x, z) || Math.floorMod(z + 310, 12) != 0) continue;
                    box(x, 373, z, x, 373, z, beam.m_61124_(BlockStateProperties.f_61365_, Direction.Axis.X));
                    at(x, (int) (373.5 + 16 * (1 - Math.abs(x) / 62.0)) - 2, z, beam.m_61124_(BlockStateProperties.f_61365_, Direction.Axis.X));
                    if (x == 0 || Math.abs(x) == 18 || Math.abs(x) == 36) box(x, 374, z, x, (int) (373.5 + 16 * (1 - Math.abs(x) / 62.0)) - 2, z, beam.m_61124_(BlockStateProperties.f_61365_, Direction.Axis.Y));
                    // Struts run up toward the centre-side post of each 18-wide panel. The bracket
                    // is integer math: for x=-27, t=0.5, dest=-18 and 14-288/62=10, so rise is 5
                    // and the strut block sits at 379.
                    int panel = (int) Math.floor((x + 36) / 18.0);
                    if (x < -36 || x > 36) continue;
                    double t = (x + 36 - panel * 18) / 18.0;
                    int baseX = -36 + panel * 18;
                    int dest = baseX < 0 ? baseX + 18 : baseX;
                    int rise = (int) ((baseX < 0 ? t : 1 - t) * (14 - 16 * Math.abs(dest) / 62.0));
                    at(x, 374 + rise, z, beam);
                }
            box(-1, 389, -320, 1, 389, -121, marble);
        }

        void rubble() {
            // Each entry holds start x, start z, length, half-width and height; z drifts by one
            // for every three steps along x.
            int[][] blocks = {{66, -282, 14, 4, 4}, {72, -263, 18, 5, 3}, {62, -247, 12, 4, 5}, {80, -233, 10, 3, 3}, {49, -271, 7, 4, 3}};
            for (int[] b : blocks)
                for (int dx = 0; dx < b[2]; dx++)
                    for (int dz = -b[3]; dz <= b[3]; dz++) {
                        int x = b[0] + dx;
                        int z = b[1] + dz + dx / 3;
                        if (x < x0 || x > x1 || z < z0 || z > z1) continue;
                        // Inside the platform footprint rubble lies on the highest tier beneath it,
                        // elsewhere on the terrain.
                        int base = x <= 75 && z <= -109 ? 324 + 4 * Math.min(3, Math.min(Math.min(x + 76, 75 - x), Math.min(z + 332, -109 - z)) / 4) : world.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, x, z);
                        for (int dy = 0; dy < b[4]; dy++)
                            if ((dz * dz) / (double) (b[3] * b[3] + 1) + (dy * dy) / (double) (b[4] * b[4]) < 1)
                                at(x, base + dy, z, dx % 6 == 0 ? carved : marble);
                    }
            for (int x = Math.max(21, x0); x <= Math.min(31, x1); x++)
                for (int z = Math.max(-278, z0); z <= Math.min(-244, z1); z++)
                    if (Math.abs(x - 26) + (z + 278) / 8 < 7) at(x, 336, z, weathered);
        }

        void landing() {
            // A 17x17 landing pad of weathered stone topped with tile at 322, with five blocks of
            // air above.
            for (int x = Math.max(-8, x0); x <= Math.min(8, x1); x++)
                for (int z = Math.max(-44, z0); z <= Math.min(-28, z1); z++) {
                    box(x, 320, z, x, 322, z, weathered);
                    at(x, 322, z, tile);
                    box(x, 323, z, x, 327, z, air);
                }
        }
    }
}
