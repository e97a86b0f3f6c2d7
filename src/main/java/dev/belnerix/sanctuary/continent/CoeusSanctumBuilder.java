/*
 * Builds the sanctum landmark one 16×16 chunk at a time: each builder covers only the chunk
 * x0..x1, z0..z1, and every write goes through at, which drops anything outside that chunk, so the
 * full structure appears as each overlapping chunk runs build. build runs rock, terrace, bridge,
 * temple, observatory, garden and then lighting, in that order; later passes overwrite earlier
 * ones, and lighting reads back what is already placed. Most coordinates are local: x = center -
 * u, so u grows toward smaller x, and v is the offset from CoeusSanctumPlan.Z along z. template
 * replays the same build against a recording proxy to collect one chunk's blocks into a map.
 */
package dev.belnerix.sanctuary.continent;

import dev.belnerix.olympus.ColumnModule;
import dev.belnerix.olympus.OlympusColumnBlock;
import dev.belnerix.olympus.OlympusColumnRegistry;

import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Writes the landmark into whatever {@link LevelAccessor} it is handed —
 * the living world during generation, or a recording proxy when the
 * structure template is built. The template is therefore transcribed
 * from the builder itself.
 */
public final class CoeusSanctumBuilder {
    private final LevelAccessor level;
    /**
     * World x of the sanctum's middle, from which local u is measured as x = center - u.
     */
    private final int center;
    /**
     * Inclusive chunk bounds in block coordinates: chunk cx spans cx*16 to cx*16+15, so cx = -31
     * gives x0 = -496 and x1 = -481.
     */
    private final int x0;
    private final int z0;
    private final int x1;
    private final int z1;
    /**
     * One mutable position shared by at and lamp; each call re-sets it, so it must not be held
     * across calls.
     */
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    /**
     * These resolve through state() as fields initialise, so constructing a builder throws if any
     * of these materials is not registered.
     */
    private final BlockState marble = state("olympus_white_marble");
    private final BlockState aged = state("oracle_weathered_marble");
    private final BlockState carved = state("olympus_light_carved_marble");
    private final BlockState frieze = state("olympus_carved_marble");
    private final BlockState tile = state("olympus_white_tile");
    private final BlockState pattern = state("olympus_light_pattern_tile");
    private final BlockState sacred = state("olympus_sacred_tile");
    private final BlockState bronze = state("underworld_bronze_inlay");
    /**
     * lamp counts night, glass and gold among the blocks it may replace.
     */
    private final BlockState blue = Blocks.f_50298_.m_49966_();
    private final BlockState night = Blocks.f_50501_.m_49966_();
    private final BlockState gold = Blocks.f_50074_.m_49966_();
    private final BlockState glass = Blocks.f_50211_.m_49966_();
    private final BlockState air = Blocks.f_50016_.m_49966_();
    private final BlockState slab = Blocks.f_50650_.m_49966_();
    private final BlockState light = Blocks.f_50386_.m_49966_();

    /**
     * Uses -492 as the sanctum's center x.
     */
    public CoeusSanctumBuilder(LevelAccessor level, int cx, int cz) {
        this(level, cx, cz, -492);
    }

    public CoeusSanctumBuilder(LevelAccessor level, int cx, int cz, int center) {
        this.level = level; this.center = center; x0 = cx * 16; z0 = cz * 16; x1 = x0 + 15; z1 = z0 + 15;
    }

    /**
     * Collects every write of a full build for chunk cx, cz, keyed by the position packed to a
     * long. A second write to the same position replaces the state but keeps its first slot in the
     * LinkedHashMap's order.
     */
    public static Map<Long, BlockState> template(int cx, int cz, int center) {
        Map<Long, BlockState> blocks = new LinkedHashMap<>();
        LevelAccessor recorder = (LevelAccessor) Proxy.newProxyInstance(
                CoeusSanctumBuilder.class.getClassLoader(),
                new Class<?>[]{LevelAccessor.class},
                (proxy, method, args) -> {
                    // Both the readable and the mapped method name are matched so block writes are
                    // caught under either name; every write reports success.
                    if (method.getName().equals("setBlock") || method.getName().equals("m_7731_")) {
                        blocks.put(((BlockPos) args[0]).m_121878_(), (BlockState) args[1]);
                        return true;
                    }
                    // Reads return what has been written so far, or the air state, so lamp's
                    // replacement checks see the same blocks they would in the world.
                    if (method.getName().equals("getBlockState") || method.getName().equals("m_8055_"))
                        return blocks.getOrDefault(((BlockPos) args[0]).m_121878_(), Blocks.f_50016_.m_49966_());
                    // Any other call on the level fails, so the builder must reach the level only
                    // through its block read and block write.
                    throw new UnsupportedOperationException("Unexpected template access: " + method.getName());
                });
        // Only chunk cx, cz is recorded, because at clips every write to that chunk.
        new CoeusSanctumBuilder(recorder, cx, cz, center).build();
        return blocks;
    }

    private static BlockState state(String id) {
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("belnerix", id));
        // An id that resolves to the same block as the air state is treated as missing too.
        if (block == null || block == Blocks.f_50016_) throw new IllegalStateException("Missing sanctum material " + id);
        return block.m_49966_();
    }

    private void at(int x, int y, int z, BlockState state) {
        // Writes are clipped to this chunk's columns only; y is never checked.
        if (x >= x0 && x <= x1 && z >= z0 && z <= z1) level.m_7731_(pos.m_122178_(x, y, z), state, 2);
    }

    private void box(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, BlockState state) {
        // The x and z ranges are clamped to the chunk before looping, so a large box only iterates
        // its overlap; y is not clamped.
        for (int x = Math.max(minX, x0); x <= Math.min(maxX, x1); x++)
            for (int z = Math.max(minZ, z0); z <= Math.min(maxZ, z1); z++)
                for (int y = minY; y <= maxY; y++) at(x, y, z, state);
    }

    /**
     * Example: u = 3, v = -2 lands at x = center - 3, z = Z - 2.
     */
    private void local(int u, int y, int v, BlockState state) {
        at(center - u, y, CoeusSanctumPlan.Z + v, state);
    }

    /**
     * Since x = center - u runs backwards, u1 gives the smaller x and u0 the larger, so callers
     * still pass u0 <= u1.
     */
    private void room(int u0, int y0, int v0, int u1, int y1, int v1, BlockState state) {
        box(center - u1, y0, CoeusSanctumPlan.Z + v0, center - u0, y1, CoeusSanctumPlan.Z + v1, state);
    }

    /**
     * Takes world x and z. With height 18 at y = 259: BASE at 259, BOTTOM at 261, shafts 262..273,
     * TOP at 274, CAPITAL at 275.
     */
    private void column(int x, int y, int z, int height) {
        module(x, y, z, ColumnModule.BASE);
        module(x, y + 2, z, ColumnModule.BOTTOM);
        for (int yy = y + 3; yy < y + height - 3; yy++) {
            module(x, yy, z, ColumnModule.SHAFT);
        }
        module(x, y + height - 3, z, ColumnModule.TOP);
        module(x, y + height - 2, z, ColumnModule.CAPITAL);
    }

    /**
     * Fills a 3×3 footprint centred on x, z, kind.height layers tall, taking each cell's state
     * from the column block by its offset.
     */
    private void module(int x, int y, int z, ColumnModule kind) {
        OlympusColumnBlock block = OlympusColumnRegistry.block(kind);
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                for (int dy = 0; dy < kind.height; dy++) at(x + dx, y + dy, z + dz, block.cell(dx, dy, dz));
    }

    /**
     * Order matters: each pass overwrites the last, and lighting must run last because lamp
     * inspects blocks already placed.
     */
    public void build() {
        rock(); terrace(); bridge(); temple(); observatory(); garden(); lighting();
    }

    /** Illumination pass over the already built sanctum. */
    public void lighting() {
        // Hanging lanterns along the inside of the temple's long walls.
        for (int u : new int[]{-10, 0, 10, 20}) {
            // Each fixture is mirrored to both sides of the axis, at v = ±18 for the bracket and
            // ±17 below it.
            for (int sign : new int[]{-1, 1}) {
                // Wall sconce: bronze bracket, chain and hanging lantern.
                lamp(u, 265, sign * 18, bronze);
                lamp(u, 265, sign * 17, bronze);
                lamp(u, 264, sign * 17, Blocks.f_50184_.m_49966_());
                lamp(u, 263, sign * 17, Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
            }
        }
        // Long chains with paired hanging lanterns along both colonnades.
        for (int u : new int[]{-20, -8, 4, 16, 28}) {
            for (int sign : new int[]{-1, 1}) {
                lamp(u, 277, sign * 24, bronze);
                // The chain hangs from y 269 to 276 under the bracket at 277; a three-wide bronze
                // bar at 268 then carries the two lanterns at u ± 1, y 267.
                for (int y = 269; y <= 276; y++) lamp(u, y, sign * 24, Blocks.f_50184_.m_49966_());
                for (int d = -1; d <= 1; d++) lamp(u + d, 268, sign * 24, bronze);
                for (int d : new int[]{-1, 1}) lamp(u + d, 267, sign * 24,
                        Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
            }
        }
        // Floor lights in the cella.
        for (int u : new int[]{-16, -4, 8, 20}) {
            // Eight floor stars: v = ±12 at each of four u positions.
            for (int v : new int[]{-12, 12}) floorStar(u, v);
        }
        // Floor lights on and around the two terrace mosaics.
        for (int[] p : new int[][]{{-25, 0}, {-13, 0}, {5, 0}, {-3, 0}, {13, 0}, {5, -8}, {5, 8}, {-40, -6}, {-40, 6}}) {
            // Each pair is local (u, v); the first five lie on the v = 0 axis across both mosaics.
            floorStar(p[0], p[1]);
        }
        for (int v : new int[]{-14, -7, 7, 14}) {
            // Lantern hung from a bronze bracket above each rear niche.
            lamp(24, 269, v, bronze);
            lamp(23, 269, v, bronze);
            lamp(23, 268, v, Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true));
        }
        // Bronze cross with a light at its center on the rear wall.
        for (int d = -3; d <= 3; d++) {
            // Both arms of a seven-block cross centred at y 272, v 0 on the u = 26 rear wall; the
            // centre is written twice, both times as light.
            lamp(26, 272 + d, 0, d == 0 ? light : bronze);
            lamp(26, 272, d, d == 0 ? light : bronze);
        }
        // These land at the centre of the bronze gable stars that temple draws around y 285.
        for (int u : new int[]{-35, 39}) lamp(u, 285, 0, light);
        // These points lie on the observatory's outer gold ring (u 5 ± 9 at y 285, and y 276
        // below), and y 294 is the base of its gold spire; lamp may turn them to light because
        // gold is replaceable.
        for (int d : new int[]{-9, 9}) lamp(5 + d, 285, 0, light);
        lamp(5, 276, 0, light); lamp(5, 294, 0, light);
    }

    /**
     * Light at 257, a different block above it at 258, and bronze on its four orthogonal
     * neighbours at 258, all through lamp so block entities are left in place.
     */
    private void floorStar(int u, int v) {
        lamp(u, 257, v, light); lamp(u, 258, v, Blocks.f_50203_.m_49966_());
        for (int[] d : new int[][]{{-1,0},{1,0},{0,-1},{0,1}}) lamp(u + d[0], 258, v + d[1], bronze);
    }

    /**
     * Same mapping and chunk clip as local, but reads the block first so placement is conditional.
     */
    private void lamp(int u, int y, int v, BlockState next) {
        int x = center - u, z = CoeusSanctumPlan.Z + v;
        if (x < x0 || x > x1 || z < z0 || z > z1) return;
        BlockState current = level.m_8055_(pos.m_122178_(x, y, z));
        // Never replace block entities; only air or the sanctum's own materials are replaced.
        if (current.m_155947_()) return;
        // Only air or one of these eight materials may be replaced, so lights never overwrite
        // aged, pattern, frieze, blue, slab or the rock's stones.
        if (!current.m_60795_()
                && !current.m_60713_(marble.m_60734_()) && !current.m_60713_(carved.m_60734_())
                && !current.m_60713_(bronze.m_60734_()) && !current.m_60713_(tile.m_60734_())
                && !current.m_60713_(sacred.m_60734_()) && !current.m_60713_(night.m_60734_())
                && !current.m_60713_(glass.m_60734_()) && !current.m_60713_(gold.m_60734_())) return;
        at(x, y, z, next);
    }

    /**
     * Fills the rock mass column by column where the plan's radius is at most 1, from rockBottom
     * to rockTop.
     */
    private void rock() {
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            double r = CoeusSanctumPlan.radius(x, z, center);
            if (r > 1.0) continue;
            int top = CoeusSanctumPlan.rockTop(x, z, center), bottom = CoeusSanctumPlan.rockBottom(x, z, center);
            for (int y = bottom; y <= top; y++) {
                // Bands repeat every 29 along x + 2z and shift one step every three y; floorMod
                // keeps it in 0..28 for negatives. Example x = -490, z = 10, y = 100: -490 + 20 +
                // 33 = -437, floorMod 29 gives 27.
                int vein = Math.floorMod(x + z * 2 + y / 3, 29);
                // Priority: the top three layers are always aged, then vein 0..1, then the lowest
                // seven layers, then vein 2..8, else the last state.
                BlockState s = y > top - 3 ? aged : vein < 2 ? Blocks.f_152497_.m_49966_()
                        : y < bottom + 7 ? Blocks.f_152550_.m_49966_()
                        : vein < 9 ? Blocks.f_50334_.m_49966_()
                        : Blocks.f_50069_.m_49966_();
                at(x, y, z, s);
            }
        }
    }

    /**
     * Only x from center + 54 to MAX_X and within 11 of the axis, which is the side of smaller u.
     */
    private void bridge() {
        // Paved walkway from the sanctum out to the plan's edge, with parapets and a side arcade.
        for (int x = Math.max(center + 54, x0); x <= Math.min(CoeusSanctumPlan.MAX_X, x1); x++) {
            for (int z = Math.max(CoeusSanctumPlan.Z - 11, z0); z <= Math.min(CoeusSanctumPlan.Z + 11, z1); z++) {
                double h = CoeusSanctumPlan.walk(x, z);
                // y is the block under walking height h: h = 100.0 gives y 99 and tile; h = 100.5
                // gives y 100, whose fraction 0.5 makes it a slab.
                int y = (int) Math.ceil(h) - 1;
                int d = Math.abs(z - CoeusSanctumPlan.Z);
                // Position within a 16-block cycle with bay 0 at BRANCH_X - 40 and every 16 toward
                // smaller x, matching the column loop below; bay 8 is midway.
                int bay = Math.floorMod(CoeusSanctumPlan.BRANCH_X - 40 - x, 16);
                // The paved strip is 15 wide: tile inside, bronze at d = 6, carved at d = 7.
                if (d <= 7) {
                    box(x, y - 3, z, x, y - 1, z, aged);
                    at(x, y, z, h - Math.floor(h) > .1 ? slab : d == 6 ? bronze : d == 7 ? carved : tile);
                    // Clears 17 blocks of headroom so rock or terrace beneath the path does not
                    // block it.
                    box(x, y + 1, z, x, y + 17, z, air);
                    if (d == 7 && x < CoeusSanctumPlan.BRANCH_X - 24) { at(x, y + 1, z, carved); at(x, y + 2, z, slab); }
                    // Midway between columns on the axis, a light sits under glass in the path.
                    if (d == 0 && bay == 8) { at(x, y - 1, z, light); at(x, y, z, glass); }
                } else if (x < CoeusSanctumPlan.BRANCH_X - 38) {
                    box(x, y - 3, z, x, y - 1, z, carved); at(x, y, z, marble);
                }
                // Cornice and arches of the arcade beside the path.
                if (x < CoeusSanctumPlan.BRANCH_X - 38 && d >= 8 && d <= 10) {
                    at(x, y + 13, z, marble); at(x, y + 14, z, carved); at(x, y + 15, z, slab);
                    // A half-ellipse across each bay: bay 8 gives y + 12, bay 0 gives y + 8; bay 4
                    // gives sqrt(0.75) × 4 = 3.46, floor 3, so y + 11.
                    int arch = y + 8 + (int) Math.floor(4 * Math.sqrt(Math.max(0, 1 - Math.pow((bay - 8) / 8.0, 2))));
                    at(x, arch, z, marble); at(x, arch + 1, z, marble);
                }
                // At bays 0 and 1 a marble beam crosses the path at y + 13 over each column pair.
                if (x < CoeusSanctumPlan.BRANCH_X - 38 && bay <= 1 && d < 8) {
                    at(x, y + 13, z, marble); if (d == 0) at(x, y + 12, z, bronze);
                }
            }
        }
        // Columns flanking the walkway every 16 blocks.
        for (int x = CoeusSanctumPlan.BRANCH_X - 40; x >= center + 56; x -= 16) {
            // Column bases sit at the walk height on the axis, truncated to an int.
            int y = (int) CoeusSanctumPlan.walk(x, CoeusSanctumPlan.Z);
            for (int dz : new int[]{-9, 9}) { column(x, y, CoeusSanctumPlan.Z + dz, 13);  }
        }
        // Gate: two columns carrying a lintel across the walkway.
        int q = CoeusSanctumPlan.BRANCH_X - 34; int y = (int) CoeusSanctumPlan.walk(q, CoeusSanctumPlan.Z);
        for (int dz : new int[]{-9, 9}) {
            column(q, y, CoeusSanctumPlan.Z + dz, 13);
        }
        // Two-thick lintel spanning z ± 11, capped at y + 15 by marble one block wider on every
        // side.
        box(q - 2, y + 13, CoeusSanctumPlan.Z - 11, q + 2, y + 14, CoeusSanctumPlan.Z + 11, carved);
        box(q - 3, y + 15, CoeusSanctumPlan.Z - 12, q + 3, y + 15, CoeusSanctumPlan.Z + 12, marble);
    }

    /**
     * Elliptical terrace with semi-axes 57 in u and 46 in v: solid 252..257, floor at 258 with a
     * bronze rim past r 0.95 and a pattern band past 0.89, air cleared up to 296.
     */
    private void terrace() {
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            int u = center - x, v = z - CoeusSanctumPlan.Z;
            double r = Math.hypot(u / 57.0, v / 46.0);
            if (r > 1) continue;
            box(x, 252, z, x, 256, z, aged); at(x, 257, z, carved);
            at(x, 258, z, r > .95 ? bronze : r > .89 ? pattern : tile);
            box(x, 259, z, x, 296, z, air);
            // Low rim wall on the outer edge except where u <= -49, where the landing joins.
            if (r > .97 && u > -49) { at(x, 259, z, carved); at(x, 260, z, slab); }
            // The loop variable shadows the field, so center here is a mosaic's u: radius 10 at u
            // = -40, radius 16 at u = 5.
            for (int center : new int[]{-40, 5}) {
                double rr = Math.hypot(u - center, v); int radius = center == -40 ? 10 : 16;
                if (rr <= radius) {
                    BlockState s = night;
                    // Bronze marks the outer ring, an inner ring at 0.63 of the radius, the axis
                    // lines beyond 3 from the centre and the diagonals inside 8; within 1.5 of the
                    // centre the block is sacred instead.
                    if (Math.abs(rr - radius) < .65 || Math.abs(rr - radius * .63) < .45
                            || (u - center == 0 || v == 0) && rr > 3 || Math.abs(u - center) == Math.abs(v) && rr < 8) s = bronze;
                    if (rr < 1.5) s = sacred;
                    at(x, 258, z, s);
                    // On the axis lines near 0.8 of the radius (8 for the small mosaic, 12.8 for
                    // the large) a light goes under glass.
                    if ((u - center == 0 || v == 0) && Math.abs(rr - radius * .8) < .6) {
                        at(x, 257, z, light); at(x, 258, z, glass);
                    }
                }
            }
        }
        // Landing platform off the terrace edge.
        room(-65, 255, -7, -45, 257, 7, aged); room(-65, 258, -7, -45, 258, 7, tile);
    }

    private void temple() {
        // column takes world x, so temple passes center - u; center + 26 below is u = -26.
        room(-33, 257, -28, 35, 257, 28, carved);
        for (int u : new int[]{-26, -14, -2, 10, 22, 34}) for (int v : new int[]{-24, 24}) column(center - u, 259, CoeusSanctumPlan.Z + v, 18);
        for (int v : new int[]{-10, 0, 10}) column(center - 34, 259, CoeusSanctumPlan.Z + v, 18);
        for (int v : new int[]{-10, 10}) column(center + 26, 259, CoeusSanctumPlan.Z + v, 18);
        // Entablature ring on y 277..279 above the 18-high columns, whose capitals end at 276.
        room(-31, 277, -27, 35, 279, -21, marble); room(-31, 277, 21, 35, 279, 27, marble);
        room(-31, 277, -27, -25, 279, 27, marble); room(29, 277, -27, 35, 279, 27, marble);
        for (int u = -31; u <= 35; u++) for (int v : new int[]{-28, 28}) {
            local(u, 278, v, Math.floorMod(u, 8) < 2 ? bronze : frieze); local(u, 280, v, slab);
        }
        for (int u = -13; u <= 27; u++) for (int v : new int[]{-19, 19}) for (int y = 259; y <= 276; y++) {
            // Windows are 5 wide in every 10 (u -10..-6, 0..4, 10..14, 20..24) between y 264 and
            // 273.
            boolean window = Math.floorMod(u + 13, 10) >= 3 && Math.floorMod(u + 13, 10) <= 7 && y >= 264 && y <= 273;
            local(u, y, v, window ? glass : y == 261 || y == 275 ? carved : marble);
        }
        room(27, 259, -19, 29, 276, 19, marble);
        for (int v : new int[]{-14, -7, 7, 14}) {
            // Framed niches along the rear wall.
            room(25, 260, v - 2, 26, 267, v + 2, Blocks.f_50078_.m_49966_());
            room(24, 259, v - 3, 26, 259, v + 3, carved);
            for (int side : new int[]{v - 3, v + 3}) room(24, 260, side, 26, 268, side, carved);
            room(24, 268, v - 3, 26, 268, v + 3, bronze);
        }
        for (int u = -34; u <= 38; u++) for (int v = -29; v <= 29; v++) {
            // Roof height falls from 291 on the axis to 280 at |v| = 29; v = 10 gives 280 +
            // floor(11 × 19 / 29) = 287.
            int y = 280 + (int) Math.floor(11 * (1 - Math.abs(v) / 29.0));
            // Leaves an open disc of radius 14 over u = 5, where the observatory hangs.
            boolean oculus = Math.hypot(u - 5, v) < 14;
            if (!oculus) { local(u, y - 1, v, marble); local(u, y, v, Math.floorMod(u + 34, 8) == 0 ? bronze : blue);
                // At the end gables the roof column is filled down to 280 and capped with a slab.
                if (u <= -32 || u >= 36) { for (int yy = 280; yy < y; yy++) local(u, yy, v, yy == 281 ? carved : marble); local(u, y + 1, v, slab); }
                if (Math.abs(Math.hypot(u - 5, v) - 14) < .9) local(u, y, v, bronze);
            }
        }
        for (int u : new int[]{-35, 39}) for (int v = -6; v <= 6; v++) for (int y = 282; y <= 288; y++) {
            // Bronze vertical, horizontal and both diagonals through (y 285, v 0) form a star on
            // each gable.
            if (v == 0 || y == 285 || Math.abs(v) == Math.abs(y - 285)) local(u, y, v, bronze);
        }
        room(19, 259, -3, 23, 259, 3, carved); room(21, 260, -1, 22, 261, 1, sacred);
        local(20, 260, 0, Blocks.f_50624_.m_49966_().m_61124_(LecternBlock.f_54465_, Direction.EAST));
    }

    private void observatory() {
        // 720 steps of π/360 make one full turn; the first ring lies in the u-y plane with radius
        // 9, the other two are tilted by mixing a and b into v.
        for (int i = 0; i < 720; i++) {
            double t = i * Math.PI / 360;
            double a = 9 * Math.cos(t), b = 9 * Math.sin(t);
            // Three intersecting gold rings around the central light.
            local(5 + (int) Math.round(a), 285 + (int) Math.round(b), 0, gold);
            local(5 + (int) Math.round(a * .75), 285 + (int) Math.round(b * .7), (int) Math.round(a * .66 + b * .3), gold);
            local(5 + (int) Math.round(a * .35), 285 + (int) Math.round(b * .8), (int) Math.round(a * .94 - b * .25), gold);
        }
        room(4, 284, -1, 6, 286, 1, Blocks.f_152490_.m_49966_()); local(5, 285, 0, light);
        // The glass arms overwrite the centre too, so the light is set again on the next line.
        for (int d = -2; d <= 2; d++) { local(5 + d, 285, 0, glass); local(5, 285, d, glass); local(5, 285 + d, 0, glass); }
        local(5, 285, 0, light); room(5, 294, 0, 5, 298, 0, gold); local(5, 299, 0, Blocks.f_50489_.m_49966_());
    }

    private void garden() {
        // Six planters at u -23, 0, 23 and v ± 38, each a carved base with a block of leaves and a
        // single leaf on top.
        for (int u : new int[]{-23, 0, 23}) for (int v : new int[]{-38, 38}) {
            room(u - 2, 259, v - 2, u + 2, 259, v + 2, carved);
            room(u - 1, 260, v - 1, u + 1, 261, v + 1, Blocks.f_152470_.m_49966_().m_61124_(LeavesBlock.f_54419_, true));
            local(u, 262, v, Blocks.f_152470_.m_49966_().m_61124_(LeavesBlock.f_54419_, true));
        }
        // Four light posts on a carved base at u -49 and 43, v ± 18.
        for (int u : new int[]{-49, 43}) for (int v : new int[]{-18, 18}) {
            room(u - 1, 259, v - 1, u + 1, 260, v + 1, carved);
            local(u, 261, v, bronze); local(u, 262, v, light); local(u, 263, v, slab);
        }
    }
}
