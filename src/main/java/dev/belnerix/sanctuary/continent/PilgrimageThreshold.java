/*
 * Builds two fixed stone structures, a columned terrace near x 45..115, z 692..732 and a platform
 * near x -38..38, z -56..-20. It writes only blocks inside the 16x16 chunk column whose corner is
 * x0, z0, so each structure is complete only once every chunk covering it has passed through
 * place. place rejects corners outside both windows. build works in absolute coordinates, and at,
 * box and cell drop anything outside the chunk.
 */
package dev.belnerix.sanctuary.continent;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public final class PilgrimageThreshold {
    private final WorldGenLevel world;
    private final int x0;
    private final int z0;
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    private final BlockState marble = state("olympus_white_marble");
    private final BlockState aged = state("oracle_weathered_marble");
    private final BlockState tile = state("olympus_white_tile");
    private final BlockState carved = state("olympus_light_carved_marble");
    private final BlockState bronze = state("underworld_bronze_inlay");
    private final BlockState gray = state("underworld_ash_marble");

    private static BlockState state(String id) {
        return ForgeRegistries.BLOCKS.getValue(new ResourceLocation("belnerix", id)).m_49966_();
    }

    private PilgrimageThreshold(WorldGenLevel w, int x, int z) {
        world = w;
        x0 = x;
        z0 = z;
    }

    // Places only inside the current 16x16 chunk column.
    private void at(int x, int y, int z, BlockState b) {
        if (x >= x0 && x < x0 + 16 && z >= z0 && z < z0 + 16) world.m_7731_(pos.m_122178_(x, y, z), b, 2);
    }

    /**
     * Corners are inclusive. The x and z loops are clipped to the chunk, but y is not.
     */
    private void box(int a, int b, int c, int d, int e, int f, BlockState s) {
        for (int x = Math.max(a, x0); x <= Math.min(d, x0 + 15); x++)
            for (int z = Math.max(c, z0); z <= Math.min(f, z0 + 15); z++)
                for (int y = b; y <= e; y++) at(x, y, z, s);
    }

    /**
     * Stamps one layer of a 7x7 GiantColumnBlock footprint centred on x, z, skipping cells it
     * reports as unoccupied.
     */
    private void cell(int x, int y, int z, GiantColumnBlock b) {
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -3; dz <= 3; dz++)
                if (b.occupied(dx, dz)) at(x + dx, y, z + dz, b.cell(dx, dz));
    }

    public static void place(WorldGenLevel world, int x0, int z0) {
        // Accepts corners with x0 in 32..112 and z0 in 688..736, or x0 in -48..32 and z0 in
        // -64..-16.
        if ((x0 < 32 || x0 > 112 || z0 < 688 || z0 > 736)
                && (x0 < -48 || x0 > 32 || z0 < -64 || z0 > -16)) return;
        new PilgrimageThreshold(world, x0, z0).build();
    }

    private void build() {
        for (int x = Math.max(45, x0); x <= Math.min(115, x0 + 15); x++)
            for (int z = Math.max(692, z0); z <= Math.min(732, z0 + 15); z++) {
                // Floor height holds at 139 up to z 715, drops 0.5 per block, and stays at 136
                // from z 721. z 716 gives 138.5 and y 138.
                double half = z <= 715 ? 139 : z >= 721 ? 136 : 139 - (z - 715) * 0.5;
                int y = (int) Math.ceil(half) - 1;
                int width = z > 719 ? 18 : 35;
                if (Math.abs(x - 80) > width) continue;
                box(x, y - 7, z, x, y - 1, z, aged);
                box(x, y, z, x, 175, z, Blocks.f_50016_.m_49966_());
                // A fractional part above 0.1, as at z 716, uses Blocks.f_50650_. Otherwise the
                // last three blocks on each side are carved and the rest are tile.
                at(x, y, z, half - Math.floor(half) > 0.1 ? Blocks.f_50650_.m_49966_()
                        : Math.abs(x - 80) >= width - 2 ? carved : tile);
                if (z == 732 || Math.abs(x - 80) == width) at(x, y + 1, z, Blocks.f_50650_.m_49966_());
            }

        // Eight columns stand on the floor at 139, with shafts up to 158 and a capital at 159.
        for (int x : new int[]{52, 66, 94, 108})
            for (int z : new int[]{700, 712}) {
                cell(x, 139, z, ContinentModule.FOOT);
                for (int y = 140; y <= 158; y++) cell(x, y, z, ContinentModule.SHAFT);
                cell(x, 159, z, ContinentModule.CAPITAL);
            }
        box(48, 160, 696, 112, 161, 716, marble);
        // Hollows the centre of the entablature, leaving a frame.
        box(56, 160, 704, 104, 161, 708, Blocks.f_50016_.m_49966_());

        for (int z : new int[]{696, 714}) {
            box(47, 162, z, 113, 163, z + 2, carved);
            box(46, 164, z - 1, 114, 164, z + 3, marble);
            for (int x = 49; x <= 111; x += 7) box(x, 162, z, x + 1, 163, z + 2, bronze);
            for (int x = 47; x <= 113; x++) {
                // The pediment rises by up to 9: x 80 reaches 174, while x 47 and 113 stay at 165.
                int roof = 165 + (int) Math.floor((1 - Math.abs(x - 80) / 34.0) * 9);
                box(x, 165, z, x, roof, z + 2, aged);
                at(x, roof + 1, z, Blocks.f_50650_.m_49966_());
                at(x, roof + 1, z + 2, Blocks.f_50650_.m_49966_());
            }
        }

        for (int x = Math.max(-38, x0); x <= Math.min(38, x0 + 15); x++)
            for (int z = Math.max(-56, z0); z <= Math.min(-20, z0 + 15); z++) {
                // Width grows from 20 at z -20 to 38 at z -56; z -38 gives 29.
                int width = 20 + (int) (18 * (-20 - z) / 36.0);
                if (Math.abs(x) > width) continue;
                box(x, 306, z, x, 318, z, gray);
                box(x, 319, z, x, 321, z, aged);
                at(x, 322, z, Math.abs(x) > width - 3 ? carved : tile);
                box(x, 323, z, x, 328, z, Blocks.f_50016_.m_49966_());
                // Rim blocks stand only on the side edges, and only where z is below -28.
                if (Math.abs(x) == width && z < -28) at(x, 323, z, Blocks.f_50650_.m_49966_());
            }
    }
}
