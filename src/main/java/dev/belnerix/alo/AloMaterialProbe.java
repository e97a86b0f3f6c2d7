/*
 * Adds a test-only command tree that spawns an ALO-type AloEntity with the material probe on, or
 * toggles the probe on an existing one. Probed entities are marked by giving them LABEL as their
 * name. Nothing is registered unless the launch property is set.
 */
package dev.belnerix.alo;

import com.mojang.brigadier.arguments.BoolArgumentType;

import dev.belnerix.commands.CommandPolicy;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;

public final class AloMaterialProbe {
    /**
     * Boolean.getBoolean is true only when the system property's value is "true", ignoring case.
     * It is read once, and AloProbeMaterials sizes its material indices by the same flag.
     */
    public static final boolean ENABLED = Boolean.getBoolean("belnerix.materialProbe");
    public static final String LABEL = "AdeMaterialProbe [TEST ONLY]";

    public static void registerCommands(RegisterCommandsEvent event) {
        if (!ENABLED) return; var root=Commands.m_82127_("alo_material_probe").requires(s->s.m_6761_(2));
        root.then(Commands.m_82127_("spawn").then(Commands.m_82129_("position", Vec3Argument.m_120841_()).executes(c->{ ServerLevel l=c.getSource().m_81372_(); Vec3 p=Vec3Argument.m_120844_(c,"position"); AloEntity e=AloModule.ALO.get().m_20615_(l); if(e==null)return 0; e.m_7678_(p.f_82479_,p.f_82480_,p.f_82481_,0,0); e.materialProbe(true); e.m_6593_(Component.m_237113_(LABEL)); l.m_7967_(e); c.getSource().m_288197_(()->Component.m_237113_("Material probe (existing alo ID): "+e.m_20148_()),false); return 1; })));
        // Disabling clears the name only when its text equals LABEL, so a name set by other means
        // is kept; a target that isn't an AloEntity returns 0.
        root.then(Commands.m_82127_("set").then(Commands.m_82129_("target", EntityArgument.m_91449_()).then(Commands.m_82129_("enabled", BoolArgumentType.bool()).executes(c->{ Entity e=EntityArgument.m_91452_(c,"target"); if(e instanceof AloEntity alo){boolean v=BoolArgumentType.getBool(c,"enabled"); alo.materialProbe(v); if(v)alo.m_6593_(Component.m_237113_(LABEL)); else if(alo.m_8077_()&&LABEL.equals(alo.m_7770_().getString()))alo.m_6593_(null); return 1;} return 0; }))));
        CommandPolicy.register(event,Commands.m_82127_("belnerix").then(root));
    }
    private AloMaterialProbe(){}
}
