/*
 * Builds the Sanctuary set piece during world generation, one chunk at a time. Each call makes a
 * Painter for the chunk at the feature origin. The Painter maps plan coordinates to world
 * coordinates by the plan's quarter turns and drops every write outside its own chunk. Near chunk
 * 0 it draws the terrace, road, temple, colossus and approach path in that order, so later pieces
 * overwrite earlier ones in shared cells. Away from the plan it scatters single trees or plants.
 * Random details come from position hashes, so neighbouring chunks draw matching parts of the same
 * shapes.
 */
package dev.belnerix.sanctuary.scenery;

import dev.belnerix.olympus.ColumnModule;
import dev.belnerix.olympus.OlympusColumnBlock;
import dev.belnerix.olympus.OlympusColumnRegistry;
import dev.belnerix.sanctuary.SanctuaryKeys;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Takes no configuration; all layout comes from SanctuaryScenePlan and the level.
 */
public final class SanctuarySceneryFeature extends Feature<NoneFeatureConfiguration> {
    public SanctuarySceneryFeature() {super(NoneFeatureConfiguration.f_67815_);}

    /**
     * Returns false only when the level's key is not SanctuaryKeys.LEVEL, and true otherwise even
     * if nothing was placed. Shifting the origin's block x and z right by 4 floors them to chunk
     * coordinates: x -1 gives chunk -1 and x 37 gives 2. The plan is fetched only when
     * SanctuaryScenery.enabled allows it, and a null plan gives turn 0.
     */
    @Override public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        if (!context.m_159774_().m_6018_().m_46472_().equals(SanctuaryKeys.LEVEL)) return false;
        int cx = context.m_159777_().m_123341_() >> 4;
        int cz = context.m_159777_().m_123343_() >> 4;
        SanctuaryScenePlan plan = SanctuaryScenery.enabled(context.m_159774_().m_6018_().m_7726_().m_214994_())
            ? SanctuaryScenePlan.get(context.m_159774_().m_6018_(), context.m_159775_()) : null;
        Painter p = new Painter(context, cx, cz, plan == null ? 0 : plan.turn());
        // Scene pieces are drawn only for chunks within 9 of chunk 0 on both axes, a 19 by 19
        // chunk square.
        if (SanctuaryScenery.enabled(context.m_159774_().m_6018_().m_7726_().m_214994_()) && Math.abs(cx) <= 9 && Math.abs(cz) <= 9) p.scene(plan);
        // Ecology runs everywhere when there is no plan. Otherwise it runs only when the chunk's
        // plan-space corner is more than 110 blocks in x or 130 in z from the plan centre, which
        // keeps scatter off the set piece.
        if (plan == null || Math.abs(p.x0 - plan.x()) > 110 || Math.abs(p.z0 - plan.z()) > 130) p.ecology();
        return true;
    }

    /**
     * Holds one chunk's bounds and rotation and offers drawing primitives in plan coordinates;
     * every shape ends in at, which rotates and clips.
     */
    private static final class Painter {
        /**
         * x0 to x1 and z0 to z1 are the chunk's inclusive bounds in plan space; turn counts
         * quarter turns.
         */
        final FeaturePlaceContext<NoneFeatureConfiguration> context; final WorldGenLevel world; final int x0, z0, x1, z1, turn;
        /**
         * Looked up once per Painter; an id with no registered block, or one that resolves to the
         * fallback block, throws.
         */
        final BlockState marble = state("olympus_white_marble"), tile = state("olympus_white_tile"), light = state("olympus_light_pattern_tile"), carved = state("olympus_light_carved_marble"),
            sacred = state("olympus_sacred_tile"), bronze = state("underworld_bronze_inlay"), weathered = state("oracle_weathered_marble");
        // Bounds of this chunk expressed in the plan's unrotated coordinates.
        Painter(FeaturePlaceContext<NoneFeatureConfiguration> c, int cx, int cz, int turn) {context = c; world = c.m_159774_(); this.turn = turn;
            // Two opposite corners are rotated by 4 - turn and sorted with min and max, which
            // gives an axis-aligned 16 by 16 box because quarter turns map a square onto a square.
            int ax = SanctuaryScenePlan.rotateX(cx * 16, cz * 16, 4 - turn), az = SanctuaryScenePlan.rotateZ(cx * 16, cz * 16, 4 - turn),
                bx = SanctuaryScenePlan.rotateX(cx * 16 + 15, cz * 16 + 15, 4 - turn), bz = SanctuaryScenePlan.rotateZ(cx * 16 + 15, cz * 16 + 15, 4 - turn);
            x0 = Math.min(ax, bx); z0 = Math.min(az, bz); x1 = Math.max(ax, bx); z1 = Math.max(az, bz);}
        /**
         * wx and wz apply the plan's turn, the reverse of the 4 - turn used for the bounds.
         */
        int wx(int x, int z) {return SanctuaryScenePlan.rotateX(x, z, turn);}
        int wz(int x, int z) {return SanctuaryScenePlan.rotateZ(x, z, turn);}
        BlockPos pos(int x, int y, int z) {return new BlockPos(wx(x, z), y, wz(x, z));}
        static BlockState state(String id) {Block b = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("belnerix", id)); if (b == null || b == Blocks.f_50016_) throw new IllegalStateException("Missing reused Sanctuary material " + id); return b.m_49966_();}
        boolean owns(int x, int z) {return x >= x0 && x <= x1 && z >= z0 && z <= z1;}
        // Places a block only inside this chunk, rotating its state to match the plan's turn.
        void at(int x, int y, int z, BlockState s) {if (!owns(x, z) || y < world.m_141937_() || y >= world.m_151558_()) return;
            // The state is rotated by the same quarter turns as its position, so directional
            // blocks keep their facing. Cells below m_141937_ or at or above m_151558_ are
            // rejected.
            world.m_7731_(pos(x, y, z), s.m_60717_(switch (turn) {case 1 -> Rotation.CLOCKWISE_90; case 2 -> Rotation.CLOCKWISE_180; case 3 -> Rotation.COUNTERCLOCKWISE_90; default -> Rotation.NONE;}), 2);}
        /**
         * Corners are inclusive. A box wholly outside the chunk returns at once; otherwise the
         * loops are clamped, so the 39-wide terrace box visits at most 16 columns here.
         */
        void box(int mx, int my, int mz, int Mx, int My, int Mz, BlockState s) {if (Mx < x0 || mx > x1 || Mz < z0 || mz > z1) return;
            for (int x = Math.max(mx, x0); x <= Math.min(Mx, x1); x++) for (int z = Math.max(mz, z0); z <= Math.min(Mz, z1); z++)
                for (int y = Math.max(my, world.m_141937_()); y <= Math.min(My, world.m_151558_() - 1); y++) at(x, y, z, s);}
        /**
         * The same seed and plan-space x and z always give the same value, so chunks agree on
         * random details along their borders.
         */
        long hash(long seed, int x, int z) {return SanctuaryScenePlan.mix(seed ^ (x * 341873128712L) ^ (z * 132897987541L));}
        /**
         * Asks context.m_159775_() for the WORLD_SURFACE_WG height at the rotated world position.
         */
        int ground(int x, int z) {return context.m_159775_().m_214096_(wx(x, z), wz(x, z), Heightmap.Types.WORLD_SURFACE_WG, world, world.m_6018_().m_7726_().m_214994_());}
        /**
         * Fills each owned column from one below ground up to top: top 60 over ground 55 fills 54
         * to 60. Where ground is already above top, only the single block at top is placed.
         */
        void support(int x, int z, int top, int radius, BlockState s) {for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++)
            if (owns(x + dx, z + dz)) box(x + dx, Math.min(top, ground(x + dx, z + dz) - 1), z + dz, x + dx, top, z + dz, s);}
        /**
         * Stamps a 3 by 3 footprint centred on x and z, module.height layers tall, with each cell
         * taken from the registered block's cell state.
         */
        void module(int x, int y, int z, ColumnModule module) {OlympusColumnBlock b = OlympusColumnRegistry.block(module);
            for (int dx = -1; dx <= 1; dx++) for (int dy = 0; dy < module.height; dy++) for (int dz = -1; dz <= 1; dz++) at(x + dx, y + dy, z + dz, b.cell(dx, dy, dz));}
        /**
         * BASE sits at y, BOTTOM at y + 2 and shafts from y + 3, so 6 shafts put TOP at y + 9 and
         * CAPITAL at y + 10. Passing top false leaves a stump ending at the last shaft.
         */
        void column(int x, int y, int z, int shafts, boolean top) {module(x, y, z, ColumnModule.BASE); module(x, y + 2, z, ColumnModule.BOTTOM);
            for (int i = 0; i < shafts; i++) module(x, y + 3 + i, z, ColumnModule.SHAFT); if (top) {module(x, y + 3 + shafts, z, ColumnModule.TOP); module(x, y + 4 + shafts, z, ColumnModule.CAPITAL);}}
        /**
         * Order matters because shared cells keep the last write: the road's first rows cross the
         * terrace edge, and the approach path comes last but skips road cells.
         */
        void scene(SanctuaryScenePlan plan) {terrace(plan); road(plan); temple(plan); colossus(plan); statueApproach(plan);}
        
        /**
         * The footing is 39 by 31 blocks around the plan point: stone pillars up to y - 5, three
         * weathered layers, a marble bed, then 17 cleared layers above.
         */
        void terrace(SanctuaryScenePlan plan) {int x = plan.x(), z = plan.z(), y = plan.terraceY();
            for (int tx = Math.max(x - 19, x0); tx <= Math.min(x + 19, x1); tx++) for (int tz = Math.max(z - 15, z0); tz <= Math.min(z + 15, z1); tz++)
                support(tx, tz, y - 5, 0, Blocks.f_50069_.m_49966_());
            box(x - 19, y - 4, z - 15, x + 19, y - 2, z + 15, weathered); box(x - 18, y - 1, z - 14, x + 18, y, z + 14, marble); box(x - 19, y + 1, z - 15, x + 19, y + 17, z + 15, Blocks.f_50016_.m_49966_());
            for (int tx = Math.max(x - 19, x0); tx <= Math.min(x + 19, x1); tx++) for (int tz = Math.max(z - 15, z0); tz <= Math.min(z + 15, z1); tz++) {
                // Corners with |dx| > 15 and |dz| > 11 always get f_50409_. Along both side edges
                // past dz 8, one cell in four does too, picked by the low two hash bits. The rim
                // alternates sacred tile every fifth cell, and the central five-wide strip is
                // plain tile.
                int dx = tx - x, dz = tz - z; long h = hash(plan.seed(), tx, tz); boolean cut = Math.abs(dx) > 15 && Math.abs(dz) > 11;
                if (cut || Math.abs(dx) > 17 && dz > 8 && (h & 3L) == 0) at(tx, y, tz, Blocks.f_50409_.m_49966_());
                else {boolean rim = Math.abs(dx) == 17 || Math.abs(dz) == 13; at(tx, y, tz, rim ? (Math.floorMod(dx + dz, 5) == 0 ? sacred : light) : Math.abs(dx) <= 2 ? tile : ((h & 31L) == 0 ? weathered : tile));}}
            // Six columns stand at x ± 14. The one at dz 2 on the positive side gets 2 shafts and
            // no top, and each full column carries a 3 by 7 carved lintel at y + 13.
            for (int side : new int[]{-1, 1}) for (int dz : new int[]{-9, 2, 12}) {int shafts = dz == 2 && side > 0 ? 2 : 6; column(x + side * 14, y + 1, z + dz, shafts, shafts == 6);
                if (shafts == 6) box(x + side * 14 - 1, y + 13, z + dz - 3, x + side * 14 + 1, y + 13, z + dz + 3, carved);}
            // Cells with |dx| ≤ 7 stay open for the road, and every fifth is skipped. Java's %
            // keeps this symmetric: -10 % 5 is 0, like 10 % 5.
            for (int dx = -17; dx <= 17; dx++) if (Math.abs(dx) > 7 && dx % 5 != 0) at(x + dx, y + 1, z + 14, Blocks.f_50413_.m_49966_());
            // A marble dais with a carved step, crowned by a sacred tile between two bronze
            // inlays.
            box(x - 3, y + 1, z - 14, x + 3, y + 1, z - 10, marble); box(x - 2, y + 2, z - 13, x + 2, y + 2, z - 11, carved);
            at(x, y + 3, z - 12, sacred); at(x - 1, y + 3, z - 12, bronze); at(x + 1, y + 3, z - 12, bronze); at(x, y + 2, z - 10, Blocks.f_50386_.m_49966_());
            // A 4 by 8 rim whose 2 by 6 middle gets a f_50129_ layer below and f_49990_ at floor
            // level.
            box(x + 9, y, z - 4, x + 12, y, z + 3, Blocks.f_50650_.m_49966_()); box(x + 10, y - 1, z - 3, x + 11, y - 1, z + 2, Blocks.f_50129_.m_49966_());
            box(x + 10, y, z - 3, x + 11, y, z + 2, Blocks.f_49990_.m_49966_());
            // The channel runs to z + 11, with f_49994_ at dz 6 and 9, the multiples of 3.
            for (int dz = 4; dz <= 11; dz++) at(x + 10, y, z + dz, dz % 3 == 0 ? Blocks.f_49994_.m_49966_() : Blocks.f_50650_.m_49966_());
            // Raised 3 by 3 beds flank the dais at dx ± 9, each holding a broadleaf tree.
            for (int dx : new int[]{-9, 9}) {box(x + dx - 1, y + 1, z - 12, x + dx + 1, y + 1, z - 10, Blocks.f_152544_.m_49966_()); tree(x + dx, y + 2, z - 11, false);}
            box(x + 12, y + 1, z + 5, x + 17, y + 2, z + 6, marble); at(x + 17, y + 3, z + 6, carved);}

        /**
         * Sways up to 4 blocks either side of plan x: dz 14 gives 0, and dz 43 gives sin(1.595) ≈
         * 1, so +4.
         */
        int roadX(SanctuaryScenePlan plan, int dz) {return plan.x() + (int)Math.round(Math.sin((dz - 14) * .055) * 4);}
        /**
         * Climbs linearly from terraceY at dz 14 to templeY at dz 76, then holds. With terraceY
         * 100 and templeY 131, dz 45 gives floor(31 × 0.5) = 115.
         */
        int roadY(SanctuaryScenePlan plan, int dz) {return plan.terraceY() + (int)Math.floor((plan.templeY() - plan.terraceY()) * Math.max(0, Math.min(1, (dz - 14) / 62.0)));}
        void road(SanctuaryScenePlan plan) {for (int dz = 14; dz <= 80; dz++) {int z = plan.z() + dz, x = roadX(plan, dz), y = roadY(plan, dz);
                // Rows outside the chunk's z range are skipped whole; x is left to at's clipping.
                // In rows 36 to 40 only dx 3 and 4 are paved, and supports go under every 11th row
                // and rows 35 and 41.
                if (z < z0 || z > z1) continue; boolean gap = dz >= 36 && dz <= 40;
                for (int dx = -4; dx <= 4; dx++) {if (gap && dx < 3) continue; at(x + dx, y - 1, z, weathered); at(x + dx, y, z, Math.abs(dx) == 4 ? light : tile);
                    // Clears up to whichever is higher, 8 above the deck or 2 above terrain, so
                    // cuts through slopes stay open.
                    box(x + dx, y + 1, z, x + dx, Math.max(y + 8, ground(x + dx, z) + 2), z, Blocks.f_50016_.m_49966_());
                    if (dz % 11 == 0 || dz == 35 || dz == 41) support(x + dx, z, y - 2, 0, Math.abs(dx) == 4 ? weathered : Blocks.f_50069_.m_49966_());}
                // Rows 32 to 45 get a five-wide strip from dx 3 to 7 that overlaps the paved cells
                // and spans the break.
                if (dz >= 32 && dz <= 45) for (int dx = 3; dx <= 7; dx++) {at(x + dx, y - 1, z, weathered); at(x + dx, y, z, Blocks.f_50650_.m_49966_()); box(x + dx, y + 1, z, x + dx, y + 3, z, Blocks.f_50016_.m_49966_());}
                // Rows 16, 32, 48, 64 and 80 each get a lone column base on the left over a
                // weathered pad.
                if (dz % 16 == 0) {module(x - 6, y + 1, z, ColumnModule.BASE); box(x - 7, y, z - 1, x - 5, y, z + 1, weathered);}
                // These trees stand on terrain height beside the road, not at deck height.
                if (dz == 28 || dz == 62) {int root = ground(x + 8, z); at(x + 8, root - 1, z, Blocks.f_152544_.m_49966_()); tree(x + 8, root, z, false);}}}

        /**
         * The platform spans 47 by 25 blocks; cells exactly 22 from centre in x get light tile,
         * while the outer ring at 23 stays plain.
         */
        void temple(SanctuaryScenePlan plan) {int x = plan.templeX(), z = plan.templeZ(), y = plan.templeY();
            for (int tx = Math.max(x - 23, x0); tx <= Math.min(x + 23, x1); tx++) for (int tz = Math.max(z - 12, z0); tz <= Math.min(z + 12, z1); tz++)
                {support(tx, tz, y - 3, 0, weathered); at(tx, y - 2, tz, marble); at(tx, y - 1, tz, marble); at(tx, y, tz, Math.abs(tx - x) == 22 ? light : tile);}
            box(x - 23, y + 1, z - 12, x + 23, y + 32, z + 12, Blocks.f_50016_.m_49966_());
            // Seven front columns stand at dx -18 to 18 in steps of 6. The one at dx 12 is a
            // 3-shaft stump, and the end columns gain back columns at z and z + 8, the latter
            // 4-shaft stumps.
            for (int dx = -18; dx <= 18; dx += 6) {boolean gap = dx == 12; column(x + dx, y + 1, z - 8, gap ? 3 : 9, !gap); if (dx == -18 || dx == 18) for (int dz : new int[]{0, 8}) column(x + dx, y + 1, z + dz, dz == 8 ? 4 : 9, dz == 0);}
            // The entablature leaves dx 5 to 9 open. In the pediment after it, row i has
            // half-width 22 - 2i, so row 3 keeps only dx ±14 to ±16, and dx 14 then drops out
            // because rows below 5 skip dx 6 to 14.
            box(x - 21, y + 16, z - 10, x + 4, y + 17, z - 6, carved); box(x + 10, y + 16, z - 10, x + 21, y + 17, z - 6, carved);
            // Pediment outline, broken above the collapsed column on its lower rows.
            for (int i = 0; i <= 9; i++) {int r = 22 - i * 2; if (r < 0) break; for (int dx = -r; dx <= r; dx++) if (Math.abs(dx) >= r - 2 || i == 0 || i == 9) if (dx <= 5 || dx >= 15 || i >= 5)
                box(x + dx, y + 18 + i, z - 9, x + dx, y + 18 + i, z - 7, i == 0 ? light : marble);}
            // Fallen blocks rest on the floor between x + 7 and x + 15.
            box(x + 7, y + 1, z + 2, x + 15, y + 3, z + 4, carved); box(x + 10, y + 4, z + 2, x + 13, y + 5, z + 4, marble);}

        /**
         * Clears a 33 by 35 box above the statue base.
         */
        void colossus(SanctuaryScenePlan plan) {int x = plan.statueX(), z = plan.statueZ(), y = plan.statueY();
            box(x - 8, y + 1, z - 8, x + 24, y + 13, z + 26, Blocks.f_50016_.m_49966_());
            // The floor at y - 1 covers the union of a radius-9 disc, an ellipse with semi-axes 9
            // in x and 12 in z centred at dz 17, and a strip from dx 8 to 24, dz 10 to 18; one
            // cell in four is f_49994_.
            for (int dx = -9; dx <= 24; dx++) for (int dz = -9; dz <= 27; dz++) {boolean shelf = dx * dx + dz * dz < 81 || (double)dx * dx / 81 + (dz - 17) * (dz - 17) / 144.0 < 1 || (dx >= 8 && dz >= 10 && dz <= 18);
                if (!shelf) continue; support(x + dx, z + dz, y - 1, 0, Blocks.f_50069_.m_49966_()); at(x + dx, y - 1, z + dz, (hash(plan.seed(), x + dx, z + dz) & 3L) == 0 ? Blocks.f_49994_.m_49966_() : Blocks.f_50334_.m_49966_());}
            for (int tx = Math.max(x - 6, x0); tx <= Math.min(x + 6, x1); tx++) for (int tz = Math.max(z - 6, z0); tz <= Math.min(z + 6, z1); tz++) for (int t = 0; t <= 10; t++) {
                // The ellipsoid has semi-axes 6.2, 6.0 and 5.4 around t 5, with carved layers
                // above t 8; loops stop at ±6, so the 6.2 only rounds the x ends.
                double u = (tx - x) / 6.2, v = (tz - z) / 6.0, w = (t - 5.0) / 5.4;
                if (u * u + v * v + w * w <= 1.0) at(tx, y + t, tz, t > 8 ? carved : marble);}
            // Two openings at y + 7 and added marble and weathered boxes shape the low-z face.
            box(x - 4, y + 7, z - 6, x - 2, y + 7, z - 4, Blocks.f_50016_.m_49966_()); box(x + 2, y + 7, z - 6, x + 4, y + 7, z - 4, Blocks.f_50016_.m_49966_());
            box(x - 1, y + 4, z - 7, x + 1, y + 7, z - 5, marble); box(x - 2, y + 2, z - 6, x + 2, y + 2, z - 5, weathered);
            // A half-ellipse section passes tx -6 to 6 and ty 0 to 5 for dz 9 to 25; from dz 15 to
            // 17 only tx ≤ 0 is filled, leaving a notch.
            for (int tz = 9; tz <= 25; tz++) for (int tx = -7; tx <= 7; tx++) for (int ty = 0; ty <= 5; ty++) if ((double)tx * tx / 49 + (double)ty * ty / 36 < 1 && (tz < 15 || tz > 17 || tx <= 0))
                at(x + tx, y + ty, z + tz, ty == 5 ? carved : marble);
            box(x + 10, y, z + 12, x + 20, y + 3, z + 16, marble);
            // Four stepped rows at dz 12 to 15 each end one cell shorter: x + 23 first, x + 20
            // last.
            for (int i = 0; i < 4; i++) box(x + 18, y + 1, z + 12 + i, x + 23 - i, y + 2, z + 12 + i, marble);}

        /**
         * Runs from the road at dz 52 to a point 12 past the statue in x and 12 before it in z,
         * one below statueY. n is the larger axis distance, so each rounded step moves at most one
         * block per axis and the 5 by 5 brush leaves no holes.
         */
        void statueApproach(SanctuaryScenePlan plan) {int sx = roadX(plan, 52), sz = plan.z() + 52, sy = roadY(plan, 52),
                tx = plan.statueX() + 12, tz = plan.statueZ() - 12, ty = plan.statueY() - 1, n = Math.max(Math.abs(tx - sx), Math.abs(tz - sz));
            for (int i = 0; i <= n; i++) {double t = i / (double)n; int x = (int)Math.round(sx + (tx - sx) * t), z = (int)Math.round(sz + (tz - sz) * t), y = (int)Math.round(sy + (ty - sy) * t);
                for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                    // Cells within 4 of the road centre line, and the side strip, are skipped, so
                    // the path never overwrites the road.
                    int along = z + dz - plan.z(), off = x + dx - roadX(plan, along); if (along >= 14 && along <= 80 && off >= -4 && off <= (along >= 32 && along <= 45 ? 7 : 4)) continue;
                    // Supports go under every sixth step and the last one; the brush's outer cells
                    // in x get weathered marble.
                    if (i % 6 == 0 || i == n) support(x + dx, z + dz, y - 1, 0, Blocks.f_50069_.m_49966_()); at(x + dx, y, z + dz, Math.abs(dx) == 2 ? weathered : tile);
                    // Clears to at least 4 above the path or 1 above terrain.
                    box(x + dx, y + 1, z + dz, x + dx, Math.max(y + 4, ground(x + dx, z + dz) + 1), z + dz, Blocks.f_50016_.m_49966_());}}}

        /**
         * The trunk covers y to y + h inclusive: 6 blocks for the broad tree, 9 for cypress.
         * Leaves have f_61447_ set true.
         */
        void tree(int x, int y, int z, boolean cypress) {int h = cypress ? 8 : 5; box(x, y, z, x, y + h, z, Blocks.f_50010_.m_49966_());
            var leaves = (cypress ? Blocks.f_50051_ : Blocks.f_50050_).m_49966_().m_61124_(BlockStateProperties.f_61447_, true);
            // Layers run from dy 2 to h + 1. The |dx| + |dz| ≤ r + 1 test trims radius-2 corners,
            // and the trunk cell stays free except in the top layer above it.
            for (int dy = 2; dy <= h + 1; dy++) {int r = cypress ? 1 : dy == h + 1 ? 1 : 2; for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++)
                if (Math.abs(dx) + Math.abs(dz) <= r + 1 && (dx != 0 || dz != 0 || dy > h)) at(x + dx, y + dy, z + dz, leaves);}}

        /**
         * Picks one spot per chunk, 5 to 10 blocks in from the plan-space corner, from a hash of
         * m_7328_ and that corner, so reruns choose the same spot.
         */
        void ecology() {long h = hash(world.m_7328_(), x0, z0); int x = x0 + 5 + Math.floorMod(h, 6), z = z0 + 5 + Math.floorMod(h >>> 8, 6),
                y = world.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, wx(x, z), wz(x, z));
            // Skipped below 105, above 310, or where the surface cell fails m_60795_.
            if (y < 105 || y > 310 || !world.m_8055_(pos(x, y, z)).m_60795_()) return;
            // Low four hash bits all zero (1 in 16) gives a tree, cypress when bit 5 is set.
            // Otherwise, low two bits zero (3 in 16 overall) gives one plant chosen by bit 3, each
            // on a f_152544_ base.
            if ((h & 15L) == 0) {at(x, y - 1, z, Blocks.f_152544_.m_49966_()); tree(x, y, z, (h & 32L) != 0);}
            else if ((h & 3L) == 0) {at(x, y - 1, z, Blocks.f_152544_.m_49966_()); at(x, y, z, (h & 8L) == 0 ? Blocks.f_152541_.m_49966_() : Blocks.f_50120_.m_49966_());}}
    }
}
