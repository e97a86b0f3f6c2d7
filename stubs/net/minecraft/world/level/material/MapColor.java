// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor: the map colour of a block.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor f_283808_ = new MapColor(0, 0);          // NONE
    public static final MapColor f_283947_ = new MapColor(11, 7368816);   // STONE
    public static final MapColor f_283942_ = new MapColor(14, 16777215);  // SNOW? pale
    public static final MapColor f_283906_ = new MapColor(30, 16445005);  // GOLD
    public final int f_283871_;
    public final int f_283805_;
    private MapColor(int id, int color) { this.f_283805_ = id; this.f_283871_ = color; }
}
