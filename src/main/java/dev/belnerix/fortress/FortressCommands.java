/*
 * Adds a belnerix fortress command, gated at permission level 2, with place to build a fortress
 * around a center and status to print a site's id, phase, rank, attempts and reset reason.
 */
package dev.belnerix.fortress;

import dev.belnerix.commands.CommandPolicy;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid="belnerix")
public final class FortressCommands {
    /**
     * Returns false when the FortressWorldgen.ID template is absent. Before placing, it visits a
     * 5x5 grid spaced 11 apart across ±22 around center, and the template origin sits at center
     * offset (−22,−6,−22). Only a successful placement registers the site through ensure with the
     * block now at center.
     */
    public static boolean place(ServerLevel l,BlockPos center){var t=l.m_215082_().m_230407_(FortressWorldgen.ID);if(t.isEmpty())return false;BlockPos origin=center.m_7918_(-22,-6,-22);for(int x=-22;x<=22;x+=11)for(int z=-22;z<=22;z+=11)l.m_46745_(center.m_7918_(x,0,z));boolean ok=t.get().m_230328_(l,origin,origin,FortressPiece.settings(Rotation.NONE),l.f_46441_,2);if(ok)FortressData.get(l).ensure(center,l.m_8055_(center));return ok;}
    /**
     * place reports 1 on success and 0 otherwise; status reports 0 when no site matches the
     * position.
     */
    @SubscribeEvent public static void commands(RegisterCommandsEvent e){var root=Commands.m_82127_("fortress").requires(s->s.m_6761_(2));root.then(Commands.m_82127_("place").then(Commands.m_82129_("center",BlockPosArgument.m_118239_()).executes(c->place(c.getSource().m_81372_(),BlockPosArgument.m_118242_(c,"center"))?1:0)));root.then(Commands.m_82127_("status").then(Commands.m_82129_("center",BlockPosArgument.m_118239_()).executes(c->{var s=FortressData.get(c.getSource().m_81372_()).at(BlockPosArgument.m_264582_(c,"center"));if(s==null)return 0;c.getSource().m_288197_(()->Component.m_237113_(s.id+" | "+s.phase+" | rank="+s.rank+" | attempts="+s.attempts+" | "+s.resetReason),false);return 1;})));CommandPolicy.register(e,Commands.m_82127_("belnerix").then(root));}
}
