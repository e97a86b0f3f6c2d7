/*
 * Registers an operator command tree for Orpheus passages and holds the placement logic behind it.
 * The place and register branches both call install. install validates the safe anchor through
 * safe and checks the new footprint against registered instances and the level height. It then
 * optionally places the template, confirms that the lamp, inlay and altar blocks sit where
 * PassageGeometry expects them, and stores a new PassageInstance in OrpheusWorldData. The status,
 * pending, reset and generation_stats subcommands read or change that same shared data, and debug
 * flips a static flag on PassageController.
 */
package dev.belnerix.orpheus;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.belnerix.orpheus.worldgen.PassageSite;
import dev.belnerix.orpheus.worldgen.PassageWorldgen;

import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class PassageCommands {
    @SubscribeEvent
    public static void commands(RegisterCommandsEvent e) {
        // The requirement is set on the root, so it guards every subcommand attached below it
        // through group.
        var root = Commands.m_82127_("belnerix").requires(s -> s.m_6761_(2));
        var group = Commands.m_82127_("orpheus");
        // The loop builds two branches with identical arguments that differ only in the place flag
        // passed to install. Rotation and mirror are free words with suggestions, so a misspelled
        // name is only rejected in install, where valueOf throws and the message is reported.
        for (boolean place : new boolean[]{true, false})
            group.then(Commands.m_82127_(place ? "place" : "register").then(Commands.m_82129_("origin", BlockPosArgument.m_118239_()).then(Commands.m_82129_("rotation", StringArgumentType.word()).suggests((c, b) -> SharedSuggestionProvider.m_82967_(new String[]{"NONE", "CLOCKWISE_90", "CLOCKWISE_180", "COUNTERCLOCKWISE_90"}, b)).then(Commands.m_82129_("mirror", StringArgumentType.word()).suggests((c, b) -> SharedSuggestionProvider.m_82967_(new String[]{"NONE", "LEFT_RIGHT", "FRONT_BACK"}, b)).then(Commands.m_82129_("safe_anchor", BlockPosArgument.m_118239_()).then(Commands.m_82129_("safe_mode", BoolArgumentType.bool()).executes(c -> install(c.getSource(), BlockPosArgument.m_264582_(c, "origin"), StringArgumentType.getString(c, "rotation"), StringArgumentType.getString(c, "mirror"), BlockPosArgument.m_264582_(c, "safe_anchor"), BoolArgumentType.getBool(c, "safe_mode"), place))))))));
        group.then(Commands.m_82127_("status").executes(c -> {
            var d = OrpheusWorldData.get(c.getSource().m_81377_());
            // One line per instance; state shows the running attempt's stage if there is one,
            // otherwise RESET_PENDING when resetPending is set, else IDLE.
            d.instances.values().forEach(i -> c.getSource().m_288197_(() -> Component.m_237113_(i.id + " " + i.dimension.m_135782_() + " origin=" + i.origin + " rotation=" + i.rotation + " anchor=" + i.safeAnchor + " natural=" + !i.naturalMetadata.m_128456_() + " initialized=true safe=" + i.safeMode + " state=" + (i.attempt == null ? (i.resetPending ? "RESET_PENDING" : "IDLE") : i.attempt.stage)), false));
            // The command result is the instance count, so zero means nothing is registered.
            return d.instances.size();
        }));
        group.then(Commands.m_82127_("generation_stats").executes(c -> {
            var d = OrpheusWorldData.get(c.getSource().m_81377_());
            c.getSource().m_288197_(() -> Component.m_237113_("Since server start: " + PassageWorldgen.statistics() + " pending_initialization=" + d.pendingNatural.size()), false);
            return 1;
        }));
        group.then(Commands.m_82127_("pending").executes(c -> {
            var data = OrpheusWorldData.get(c.getSource().m_81377_());
            for (var entry : data.pendingNatural.entrySet()) {
                // Each pending tag is parsed again through PassageSite.load just to print its
                // origin and rotation; last_check echoes the tag's initialization_error string.
                var site = PassageSite.load(entry.getValue());
                c.getSource().m_288197_(() -> Component.m_237113_(entry.getKey() + " origin=" + site.origin() + " rotation=" + site.rotation() + " last_check=" + entry.getValue().m_128461_("initialization_error")), false);
            }
            return data.pendingNatural.size();
        }));
        group.then(Commands.m_82127_("reset").then(Commands.m_82129_("id", StringArgumentType.word()).executes(c -> {
            try {
                var d = OrpheusWorldData.get(c.getSource().m_81377_());
                // A malformed id makes UUID.fromString throw IllegalArgumentException, caught
                // below; an unknown but well-formed id simply returns 0 with no message.
                var i = d.instances.get(UUID.fromString(StringArgumentType.getString(c, "id")));
                if (i == null) return 0;
                var l = c.getSource().m_81377_().m_129880_(i.dimension);
                // canReset refuses while a player stands in a controlled region or any snapshot
                // position is unloaded.
                if (l == null || !i.canReset(l)) {
                    c.getSource().m_81352_(Component.m_237113_("Reset refused: occupied or unloaded controlled region."));
                    return 0;
                }
                // The clear message goes out before reset, because reset sets attempt to null and
                // the player id would be lost; an offline player is skipped.
                if (i.attempt != null) {
                    var p = c.getSource().m_81377_().m_6846_().m_11259_(i.attempt.player);
                    if (p != null) OrpheusNetwork.send(p, "clear", 0, p.m_20182_(), 0.0F);
                }
                i.reset(l);
                d.m_77762_();
                return 1;
            } catch (IllegalArgumentException ignored) {
                return 0;
            }
        })));
        group.then(Commands.m_82127_("debug").then(Commands.m_82129_("enabled", BoolArgumentType.bool()).executes(c -> {
            PassageController.debug = BoolArgumentType.getBool(c, "enabled");
            return 1;
        })));
        e.getDispatcher().register(root.then(group));
    }

    /**
     * Accepts p only if the anchor's column lies inside the same two height bounds install checks,
     * is loaded and passes the border test. The block below must be a valid floor, and the space
     * at p must be clear and fluid-free.
     */
    public static boolean safe(net.minecraft.server.level.ServerLevel l, BlockPos p) {
        if (p.m_123342_() <= l.m_141937_() || p.m_123342_() + 2 >= l.m_151558_() || !l.m_46805_(p) || !l.m_6857_().m_61937_(p)) {
            return false;
        }
        // The floor is the block directly below p; it must pass a face check on its upward side.
        var floor = l.m_8055_(p.m_7495_());
        if (!floor.m_60783_(l, p.m_7495_(), net.minecraft.core.Direction.UP) || !l.m_6425_(p).m_76178_() || !l.m_6425_(p.m_7495_()).m_76178_()) {
            return false;
        }
        // Five specific floor blocks are rejected outright, the hazards named in install's error
        // message.
        if (floor.m_60713_(Blocks.f_50450_) || floor.m_60713_(Blocks.f_50683_) || floor.m_60713_(Blocks.f_50684_) || floor.m_60713_(Blocks.f_50128_) || floor.m_60713_(Blocks.f_152499_)) {
            return false;
        }
        // The collision box spans x and z from 0.19 to 0.81 inside the block and 1.81 upward from
        // p's base, a 0.62 by 1.81 column; the block above p must also pass the fluid test.
        return l.m_45772_(new net.minecraft.world.phys.AABB(p.m_123341_() + 0.19, p.m_123342_(), p.m_123343_() + 0.19, p.m_123341_() + 0.81, p.m_123342_() + 1.81, p.m_123343_() + 0.81)) && l.m_6425_(p.m_7494_()).m_76178_();
    }

    /**
     * Every failure is reported as an error and returns 0, including valueOf on a bad rotation or
     * mirror, a missing template from orElseThrow, and the IllegalStateException from reading
     * bridge geometry.
     */
    public static int install(net.minecraft.commands.CommandSourceStack src, BlockPos origin, String rot, String mir, BlockPos anchor, boolean safeMode, boolean place) {
        try {
            var l = src.m_81372_();
            var r = Rotation.valueOf(rot);
            var m = Mirror.valueOf(mir);
            var t = l.m_215082_().m_230407_(new net.minecraft.resources.ResourceLocation("belnerix", "underworld/orpheus_passage")).orElseThrow();
            var settings = new net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings().m_74379_(r).m_74377_(m).m_74392_(true);
            // The bounding box is computed with the same settings used for placement, so
            // validation and placement agree on the footprint.
            var box = t.m_74633_(settings, origin);
            if (box.m_71051_(anchor) || !safe(l, anchor))
                throw new IllegalArgumentException("Safe anchor must be outside the structure, supported, unobstructed and free of hazards.");
            var d = OrpheusWorldData.get(src.m_81377_());
            // Only instances in the current dimension are compared; each old footprint is rebuilt
            // from its stored rotation, mirror and origin with the same template.
            for (var i : d.instances.values())
                if (i.dimension.equals(l.m_46472_())) {
                    var old = t.m_74633_(new net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings().m_74379_(i.rotation).m_74377_(i.mirror), i.origin);
                    if (box.m_71049_(old)) throw new IllegalArgumentException("Overlapping registered instance.");
                }
            if (box.m_162396_() < l.m_141937_() || box.m_162400_() >= l.m_151558_())
                throw new IllegalArgumentException("Structure exceeds world height.");
            // Load every chunk the structure's footprint touches.
            for (int x = box.m_162395_(); x <= box.m_162399_(); x += 8)
                for (int z = box.m_162398_(); z <= box.m_162401_(); z += 8) l.m_46745_(new BlockPos(x, origin.m_123342_(), z));
            l.m_46745_(new BlockPos(box.m_162399_(), origin.m_123342_(), box.m_162401_()));
            if (place) {
                // Only the place branch writes blocks; register expects the structure to already
                // stand at origin.
                if (!t.m_230328_(l, origin, origin, settings, l.f_46441_, 3))
                    throw new IllegalStateException("Template placement failed.");
            }
            // The constructor snapshots the current block states, so it must run after placement
            // for reset to restore the placed structure.
            var i = new PassageInstance(l, origin, r, m);
            i.safeAnchor = anchor.m_7949_();
            i.safeMode = safeMode;
            // Checks run after the instance exists, because world maps template-local positions
            // through its origin, rotation and mirror; any mismatch aborts before anything is
            // stored.
            for (var p : PassageGeometry.LAMPS)
                if (!(l.m_8055_(i.world(p)).m_60734_() instanceof dev.belnerix.underworld.UnderworldLampBlock))
                    throw new IllegalArgumentException("Lamp mismatch at " + p);
            for (var p : PassageGeometry.INLAYS)
                if (!(l.m_8055_(i.world(p)).m_60734_() instanceof dev.belnerix.underworld.UnderworldInlayBlock))
                    throw new IllegalArgumentException("Inlay mismatch at " + p);
            if (!(l.m_8055_(i.world(PassageGeometry.ALTAR)).m_60734_() instanceof dev.belnerix.underworld.UnderworldAltarBlock))
                throw new IllegalArgumentException("Altar mismatch");
            d.instances.put(i.id, i);
            d.m_77762_();
            src.m_81377_().m_129783_().m_8895_().m_78151_();
            src.m_288197_(() -> Component.m_237113_("Registered Orpheus passage " + i.id + "; safe_mode=" + safeMode + "; anchor=" + anchor), true);
            return 1;
        } catch (Exception ex) {
            src.m_81352_(Component.m_237113_("Orpheus: " + ex.getMessage()));
            return 0;
        }
    }

    private PassageCommands() {
    }
}
