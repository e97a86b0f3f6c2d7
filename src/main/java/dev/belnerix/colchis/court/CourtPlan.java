/*
 * Lays out the court as fixed data in one local frame. MODULES is a list of named template boxes,
 * each with an offset from the site origin and a footprint size. MARKERS is a map of named points
 * that gameplay code looks up. Neither collection can be changed after class initialisation.
 * CourtStructure walks MODULES in list order and turns every entry into a CourtPiece that shares
 * the site's origin and rotation, while at maps a marker into world space using an origin and
 * rotation. Offsets and coordinates are in blocks, and a negative y reaches below the origin.
 */
package dev.belnerix.colchis.court;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.Rotation;

/** Canonical local dimensions. Direction -X is west; -Z is the grove/north; +X is east; +Z is south. */
public final class CourtPlan {
    /** A named template placed at an offset from the site origin, with its footprint size. */
    public record Module(String name, BlockPos offset, Vec3i size) {}

    /**
     * Sixteen terrain tiles form a 4 by 4 grid: the first digit picks x -88, -44, 0 or 44 with
     * width 44, and the second picks z -80, -40, 0 or 40 with depth 40, so together they cover x
     * -88 to 87 and z -80 to 79 from y -8 up. Heights fall from 37 in the northmost row to 15 to
     * 19 in the southmost. In every name with a double underscore, the first and last digits match
     * that grid; for example, route_clearance__0_0_2 at x -50, z 30 lies in column 0, row 2. Boxes
     * may overlap, as royal_polychrome lies wholly inside royal_court.
     */
    public static final List<Module> MODULES = List.of(
            new Module("terrain_0_0", new BlockPos(-88, -8, -80), new Vec3i(44, 37, 40)),
            new Module("terrain_0_1", new BlockPos(-88, -8, -40), new Vec3i(44, 36, 40)),
            new Module("terrain_0_2", new BlockPos(-88, -8, 0), new Vec3i(44, 16, 40)),
            new Module("terrain_0_3", new BlockPos(-88, -8, 40), new Vec3i(44, 15, 40)),
            new Module("terrain_1_0", new BlockPos(-44, -8, -80), new Vec3i(44, 37, 40)),
            new Module("terrain_1_1", new BlockPos(-44, -8, -40), new Vec3i(44, 34, 40)),
            new Module("terrain_1_2", new BlockPos(-44, -8, 0), new Vec3i(44, 22, 40)),
            new Module("terrain_1_3", new BlockPos(-44, -8, 40), new Vec3i(44, 15, 40)),
            new Module("terrain_2_0", new BlockPos(0, -8, -80), new Vec3i(44, 37, 40)),
            new Module("terrain_2_1", new BlockPos(0, -8, -40), new Vec3i(44, 37, 40)),
            new Module("terrain_2_2", new BlockPos(0, -8, 0), new Vec3i(44, 22, 40)),
            new Module("terrain_2_3", new BlockPos(0, -8, 40), new Vec3i(44, 19, 40)),
            new Module("terrain_3_0", new BlockPos(44, -8, -80), new Vec3i(44, 37, 40)),
            new Module("terrain_3_1", new BlockPos(44, -8, -40), new Vec3i(44, 35, 40)),
            new Module("terrain_3_2", new BlockPos(44, -8, 0), new Vec3i(44, 21, 40)),
            new Module("terrain_3_3", new BlockPos(44, -8, 40), new Vec3i(44, 19, 40)),
            new Module("western_rampart__0_0_3", new BlockPos(-79, 1, 40), new Vec3i(5, 6, 16)),
            new Module("western_rampart__0_0_2", new BlockPos(-76, 2, 0), new Vec3i(3, 10, 40)),
            new Module("western_rampart__0_0_1", new BlockPos(-75, 8, -40), new Vec3i(6, 24, 40)),
            new Module("western_rampart__0_0_0", new BlockPos(-71, 25, -54), new Vec3i(4, 7, 14)),
            new Module("eastern_rampart__3_0_3", new BlockPos(75, 4, 40), new Vec3i(3, 4, 18)),
            new Module("eastern_rampart__3_0_2", new BlockPos(75, 4, 0), new Vec3i(4, 11, 40)),
            new Module("eastern_rampart__3_0_1", new BlockPos(67, 13, -40), new Vec3i(10, 17, 40)),
            new Module("eastern_rampart__3_0_0", new BlockPos(65, 23, -46), new Vec3i(4, 6, 6)),
            new Module("royal_court", new BlockPos(-19, 1, 31), new Vec3i(38, 21, 32)),
            new Module("bronze_hoof_court", new BlockPos(-72, 3, -11), new Vec3i(44, 13, 42)),
            new Module("dragon_teeth_court", new BlockPos(26, 9, -11), new Vec3i(46, 14, 42)),
            new Module("grove_gate", new BlockPos(-11, 16, -23), new Vec3i(22, 17, 14)),
            new Module("medea_chamber", new BlockPos(-62, 7, -46), new Vec3i(18, 14, 16)),
            new Module("grove_ground_0_0", new BlockPos(-32, 23, -79), new Vec3i(32, 12, 29)),
            new Module("grove_ground_0_1", new BlockPos(-32, 23, -50), new Vec3i(32, 12, 29)),
            new Module("grove_ground_1_0", new BlockPos(0, 23, -79), new Vec3i(32, 12, 29)),
            new Module("grove_ground_1_1", new BlockPos(0, 23, -50), new Vec3i(32, 12, 29)),
            new Module("grove_rim_0", new BlockPos(-33, 25, -73), new Vec3i(14, 15, 11)),
            new Module("grove_rim_1", new BlockPos(-23, 25, -80), new Vec3i(12, 18, 12)),
            new Module("grove_rim_2", new BlockPos(-11, 25, -80), new Vec3i(14, 15, 11)),
            new Module("grove_rim_3", new BlockPos(6, 25, -79), new Vec3i(12, 17, 12)),
            new Module("grove_rim_4", new BlockPos(20, 25, -73), new Vec3i(12, 18, 12)),
            new Module("grove_rim_5", new BlockPos(23, 25, -57), new Vec3i(12, 16, 12)),
            new Module("grove_rim_6", new BlockPos(20, 25, -40), new Vec3i(14, 14, 11)),
            new Module("grove_rim_7", new BlockPos(12, 25, -32), new Vec3i(12, 14, 12)),
            new Module("grove_rim_8", new BlockPos(-32, 25, -37), new Vec3i(12, 15, 12)),
            new Module("grove_rim_9", new BlockPos(-35, 25, -54), new Vec3i(14, 17, 11)),
            new Module("grove_rim_10", new BlockPos(-27, 25, -63), new Vec3i(14, 13, 11)),
            new Module("incense_hearth", new BlockPos(-24, 25, -43), new Vec3i(5, 3, 5)),
            new Module("grove_relic_0", new BlockPos(-17, 26, -64), new Vec3i(4, 4, 2)),
            new Module("grove_relic_1", new BlockPos(16, 26, -64), new Vec3i(4, 3, 2)),
            new Module("grove_relic_2", new BlockPos(-19, 26, -50), new Vec3i(4, 4, 2)),
            new Module("grove_relic_3", new BlockPos(18, 26, -48), new Vec3i(4, 3, 2)),
            new Module("grove_relic_4", new BlockPos(-12, 26, -29), new Vec3i(4, 4, 2)),
            new Module("grove_relic_5", new BlockPos(12, 26, -30), new Vec3i(4, 3, 2)),
            new Module("sacred_oak_trunk", new BlockPos(-14, 23, -66), new Vec3i(30, 35, 28)),
            new Module("sacred_oak_crown", new BlockPos(-14, 45, -66), new Vec3i(28, 13, 28)),
            new Module("royal_polychrome", new BlockPos(-17, 3, 32), new Vec3i(35, 16, 30)),
            new Module("bull_foundry_ornament", new BlockPos(-71, 6, -10), new Vec3i(43, 8, 41)),
            new Module("dragon_field_ornament", new BlockPos(27, 11, -7), new Vec3i(45, 7, 35)),
            new Module("medea_ornament", new BlockPos(-62, 9, -46), new Vec3i(17, 11, 15)),
            new Module("gate_polychrome", new BlockPos(-11, 19, -14), new Vec3i(21, 18, 5)),
            new Module("grove_sanctuary_ornament", new BlockPos(-22, 25, -70), new Vec3i(45, 6, 39)),
            new Module("oak_votives", new BlockPos(-9, 31, -59), new Vec3i(20, 25, 16)),
            new Module("terrace_articulation__1_0_2", new BlockPos(-25, -1, 0), new Vec3i(7, 14, 40)),
            new Module("terrace_articulation__1_0_1", new BlockPos(-24, 6, -2), new Vec3i(1, 6, 2)),
            new Module("terrace_articulation__1_0_3", new BlockPos(-26, -1, 40), new Vec3i(2, 6, 13)),
            new Module("terrace_articulation__2_0_2", new BlockPos(19, -1, 0), new Vec3i(7, 14, 40)),
            new Module("terrace_articulation__2_0_1", new BlockPos(24, 7, -2), new Vec3i(1, 6, 2)),
            new Module("terrace_articulation__2_0_3", new BlockPos(25, 0, 40), new Vec3i(2, 7, 13)),
            new Module("medea_cliff_revetment", new BlockPos(-63, 10, -53), new Vec3i(20, 18, 7)),
            new Module("south_procession", new BlockPos(-3, -1, 56), new Vec3i(7, 10, 23)),
            new Module("court_to_bulls", new BlockPos(-52, 3, 30), new Vec3i(40, 9, 32)),
            new Module("bulls_to_gallery__0_0_1", new BlockPos(-52, 6, -19), new Vec3i(8, 7, 11)),
            new Module("bulls_to_gallery__1_0_1", new BlockPos(-44, 7, -19), new Vec3i(44, 10, 17)),
            new Module("bulls_to_gallery__2_0_1", new BlockPos(0, 11, -14), new Vec3i(44, 6, 12)),
            new Module("bulls_to_gallery__3_0_1", new BlockPos(44, 11, -15), new Vec3i(8, 6, 6)),
            new Module("court_to_field", new BlockPos(13, 3, 30), new Vec3i(39, 14, 32)),
            new Module("field_to_gate__3_0_1", new BlockPos(44, 11, -19), new Vec3i(8, 7, 10)),
            new Module("field_to_gate__2_0_1", new BlockPos(1, 12, -21), new Vec3i(43, 12, 14)),
            new Module("gate_to_grove", new BlockPos(-2, 18, -28), new Vec3i(5, 12, 19)),
            new Module("medea_path", new BlockPos(-66, 6, -33), new Vec3i(17, 9, 18)),
            new Module("axial_ascent", new BlockPos(-3, 3, -9), new Vec3i(7, 20, 41)),
            new Module("grove_procession", new BlockPos(-21, 25, -42), new Vec3i(24, 6, 14)),
            new Module("fleece_ascent", new BlockPos(-18, 25, -65), new Vec3i(32, 16, 26)),
            new Module("gallery_supports__1_0_1", new BlockPos(-44, 1, -23), new Vec3i(29, 12, 23)),
            new Module("gallery_supports__2_0_1", new BlockPos(16, 4, -19), new Vec3i(27, 8, 19)),
            new Module("south_gate", new BlockPos(-16, -1, 68), new Vec3i(34, 14, 7)),
            new Module("vegetation__0_0_1", new BlockPos(-83, 3, -36), new Vec3i(17, 21, 35)),
            new Module("vegetation__3_0_2", new BlockPos(66, 4, 5), new Vec3i(15, 9, 28)),
            new Module("vegetation__3_0_1", new BlockPos(69, 6, -38), new Vec3i(13, 21, 38)),
            new Module("vegetation__0_0_0", new BlockPos(-83, 8, -71), new Vec3i(16, 15, 26)),
            new Module("vegetation__0_0_2", new BlockPos(-83, 1, 4), new Vec3i(17, 7, 26)),
            new Module("vegetation__0_0_3", new BlockPos(-81, 0, 45), new Vec3i(15, 7, 17)),
            new Module("vegetation__3_0_0", new BlockPos(65, 9, -70), new Vec3i(18, 17, 27)),
            new Module("vegetation__3_0_3", new BlockPos(66, 2, 42), new Vec3i(17, 4, 14)),
            new Module("outer_tree_0", new BlockPos(-82, 1, 37), new Vec3i(6, 11, 6)),
            new Module("outer_tree_1", new BlockPos(-73, 2, 57), new Vec3i(7, 10, 5)),
            new Module("outer_tree_2", new BlockPos(71, 3, 46), new Vec3i(7, 12, 5)),
            new Module("outer_tree_3", new BlockPos(78, 2, 17), new Vec3i(6, 10, 6)),
            new Module("outer_tree_4", new BlockPos(-76, 10, -9), new Vec3i(6, 11, 6)),
            new Module("outer_tree_5", new BlockPos(-74, 22, -60), new Vec3i(7, 12, 5)),
            new Module("outer_tree_6", new BlockPos(68, 23, -54), new Vec3i(6, 11, 6)),
            new Module("rock_shoulder_0", new BlockPos(-83, -5, 11), new Vec3i(11, 13, 19)),
            new Module("rock_shoulder_1", new BlockPos(-82, 3, -20), new Vec3i(11, 17, 15)),
            new Module("rock_shoulder_2", new BlockPos(73, -3, -1), new Vec3i(11, 15, 19)),
            new Module("rock_shoulder_3", new BlockPos(69, 13, -42), new Vec3i(13, 19, 17)),
            new Module("rock_shoulder_4", new BlockPos(-77, 13, -73), new Vec3i(15, 17, 15)),
            new Module("rock_shoulder_5", new BlockPos(52, 16, -76), new Vec3i(15, 15, 17)),
            new Module("rock_shoulder_6", new BlockPos(-33, -2, 33), new Vec3i(9, 7, 13)),
            new Module("rock_shoulder_7", new BlockPos(25, 1, 38), new Vec3i(9, 8, 11)),
            new Module("sheltered_garden_0", new BlockPos(-15, 4, 21), new Vec3i(7, 4, 9)),
            new Module("sheltered_garden_1", new BlockPos(9, 4, 21), new Vec3i(7, 4, 9)),
            new Module("sheltered_garden_2", new BlockPos(-19, 6, 5), new Vec3i(5, 4, 7)),
            new Module("sheltered_garden_3", new BlockPos(15, 11, 5), new Vec3i(5, 4, 7)),
            new Module("sheltered_garden_4", new BlockPos(-32, 25, -48), new Vec3i(5, 4, 7)),
            new Module("sheltered_garden_5", new BlockPos(30, 25, -54), new Vec3i(5, 4, 7)),
            new Module("route_clearance__2_0_3", new BlockPos(0, 1, 42), new Vec3i(44, 13, 37)),
            new Module("route_clearance__1_0_3", new BlockPos(-44, 5, 41), new Vec3i(32, 6, 19)),
            new Module("route_clearance__0_0_3", new BlockPos(-45, 8, 40), new Vec3i(1, 3, 1)),
            new Module("route_clearance__0_0_2", new BlockPos(-50, 8, 30), new Vec3i(5, 3, 10)),
            new Module("route_clearance__0_0_1", new BlockPos(-65, 8, -32), new Vec3i(21, 6, 24)),
            new Module("route_clearance__1_0_1", new BlockPos(-44, 9, -40), new Vec3i(44, 21, 36)),
            new Module("route_clearance__2_0_1", new BlockPos(0, 13, -35), new Vec3i(44, 17, 35)),
            new Module("route_clearance__3_0_1", new BlockPos(44, 13, -17), new Vec3i(6, 4, 8)),
            new Module("route_clearance__3_0_3", new BlockPos(44, 11, 40), new Vec3i(2, 4, 2)),
            new Module("route_clearance__3_0_2", new BlockPos(46, 12, 30), new Vec3i(4, 4, 10)),
            new Module("route_clearance__2_0_2", new BlockPos(0, 5, 0), new Vec3i(1, 13, 32)),
            new Module("route_clearance__1_0_0", new BlockPos(-17, 27, -64), new Vec3i(16, 5, 24)),
            new Module("route_clearance__1_1_0", new BlockPos(-5, 32, -64), new Vec3i(5, 3, 2)),
            new Module("route_clearance__2_1_0", new BlockPos(0, 32, -63), new Vec3i(13, 8, 8)),
            new Module("physical_grove_seal", new BlockPos(-3, 19, -16), new Vec3i(7, 7, 2)));

    /**
     * Points in the same local frame as the module offsets, read through at. Map.ofEntries keeps
     * no iteration order and fails at class load on a duplicate name. Stations are laid out around
     * centres: dragon_tooth_altar at (49, 12, 10), which sowing_region shares, has spear and sword
     * posts at x 42, 37 and 32 and archer and shield posts at 56, 61 and 66, so 7 to 17 blocks out
     * in steps of 5, on rows z 0 and 20, ten blocks either side. Likewise the chain anchors sit
     * one block, and the bull spawns 13 blocks, either side of bull_arena_center, and both exits
     * lie 20 blocks north of their centres.
     */
    public static final Map<String, BlockPos> MARKERS = Map.ofEntries(
            Map.entry("trial_record_1", new BlockPos(-12, 6, 39)),
            Map.entry("trial_record_2", new BlockPos(12, 6, 39)),
            Map.entry("court_controller", new BlockPos(0, 4, 41)),
            Map.entry("royal_court_center", new BlockPos(0, 4, 47)),
            Map.entry("entry_trigger", new BlockPos(0, 0, 70)),
            Map.entry("chain_anchor_0", new BlockPos(-51, 7, 10)),
            Map.entry("chain_anchor_1", new BlockPos(-49, 7, 10)),
            Map.entry("bull_arena_center", new BlockPos(-50, 7, 10)),
            Map.entry("bull_spawn_0", new BlockPos(-63, 7, 10)),
            Map.entry("bull_spawn_1", new BlockPos(-37, 7, 10)),
            Map.entry("bull_exit", new BlockPos(-50, 7, -10)),
            Map.entry("dragon_tooth_altar", new BlockPos(49, 12, 10)),
            Map.entry("sowing_region", new BlockPos(49, 12, 10)),
            Map.entry("teeth_spear_0", new BlockPos(42, 12, 0)),
            Map.entry("teeth_spear_1", new BlockPos(37, 12, 0)),
            Map.entry("teeth_spear_2", new BlockPos(32, 12, 0)),
            Map.entry("teeth_archer_0", new BlockPos(56, 13, 0)),
            Map.entry("teeth_archer_1", new BlockPos(61, 13, 0)),
            Map.entry("teeth_archer_2", new BlockPos(66, 13, 0)),
            Map.entry("teeth_sword_0", new BlockPos(42, 12, 20)),
            Map.entry("teeth_sword_1", new BlockPos(37, 12, 20)),
            Map.entry("teeth_sword_2", new BlockPos(32, 12, 20)),
            Map.entry("teeth_shield_0", new BlockPos(56, 12, 20)),
            Map.entry("teeth_shield_1", new BlockPos(61, 12, 20)),
            Map.entry("teeth_shield_2", new BlockPos(66, 12, 20)),
            Map.entry("field_exit", new BlockPos(49, 12, -10)),
            Map.entry("sacred_gate", new BlockPos(0, 19, -15)),
            Map.entry("medea_alchemy", new BlockPos(-53, 11, -44)),
            Map.entry("medea_incense_notes", new BlockPos(-50, 10, -35)),
            Map.entry("medea_loot", new BlockPos(-47, 10, -35)),
            Map.entry("sleep_incense_altar", new BlockPos(-22, 27, -41)),
            Map.entry("oak_center", new BlockPos(0, 26, -52)),
            Map.entry("sleepless_dragon", new BlockPos(6, 26, -43)),
            Map.entry("golden_fleece_anchor", new BlockPos(9, 36, -57)));

    /**
     * Turns a named marker into a world position for one placed court: the local offset is run
     * through the rotation first and only then combined with origin. Callers should pass the
     * origin and rotation the site was built with, as CourtStructure gives each CourtPiece. An
     * unknown name makes MARKERS.get return null, and the chained call then throws
     * NullPointerException. A null name also throws, since the immutable map rejects null keys.
     */
    public static BlockPos at(BlockPos origin, Rotation r, String marker) { return origin.m_121955_(
            MARKERS.get(marker).m_7954_(r)); }

    /**
     * Holds only static data and the at helper, so no instance is ever created.
     */
    private CourtPlan() {}
}
