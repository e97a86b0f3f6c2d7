/*
 * Backs a debug command that prints combat counters for Kyknos bosses, and a plain-text form of
 * the same counters. The command resolves its entity selector, keeps only `KyknosFighter`
 * instances, and sends each one a chat report built by `report`. `report` and `snapshot` read the
 * same fields from the boss's `TideSlash`, `TidalRage` and stage tracker. `report` gives a
 * translatable message; `snapshot` gives a labelled string.
 */
package dev.belnerix.kyknoscombat;

import dev.belnerix.commands.CommandPolicy;

import java.util.Arrays;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class TideCombatDebug {
    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // The command is gated by the level-2 check on its source, and it takes one
        // entity-selector argument named "targets".
        CommandPolicy.register(event, Commands.m_82127_("kyknoscombatstats").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("targets", EntityArgument.m_91460_()).executes(context -> {
                    // Selected entities that are not Kyknos bosses are skipped silently, so a
                    // selector that matches no boss sends nothing and the command result is 0.
                    int count = 0;
                    for (Entity entity : EntityArgument.m_91461_(context, "targets")) {
                        if (entity instanceof KyknosFighter boss) {
                            // The message is passed as a supplier, so `report` is only built when
                            // the source asks for it.
                            context.getSource().m_288197_(() -> report(boss), false);
                            count++;
                        }
                    }
                    return count;
                })));
    }

    /**
     * The argument order must match the placeholders of the translation key: UUID, nine slash
     * counters, bolt count, the two rage source arrays, total releases, then the half-stage and
     * phase flags.
     */
    public static Component report(KyknosFighter boss) {
        TideSlash slash = boss.slash;
        TidalRage rage = boss.rage;
        return Component.m_237110_("command.belnerix.kyknos.combat_stats", boss.m_20148_().toString(),
                slash.starts, slash.launches, slash.contacts, slash.failedTarget,
                slash.failedRange, slash.failedBlocked, slash.failedPhase, slash.releaseRolls, slash.conversions,
                slash.projectiles(), Arrays.toString(rage.sourceStarts), Arrays.toString(rage.sourceReleases),
                rage.releases, boss.stages.halfPending(), boss.phaseProtected());
    }

    /**
     * The bracketed labels give the order of the array and failure entries, e.g.
     * "failed[target/range/wall/phase]=1/0/2/0".
     */
    public static String snapshot(KyknosFighter boss) {
        TideSlash slash = boss.slash;
        TidalRage rage = boss.rage;
        return "Kyknos " + boss.m_20148_() + " slash starts=" + slash.starts + " fired=" + slash.launches
                + " contacts=" + slash.contacts + " failed[target/range/wall/phase]=" + slash.failedTarget + "/"
                + slash.failedRange + "/" + slash.failedBlocked + "/" + slash.failedPhase
                + " rolls=" + slash.releaseRolls + " converted=" + slash.conversions + " bolts=" + slash.projectiles()
                + " rage starts[100tick/10%/half]=" + Arrays.toString(rage.sourceStarts)
                + " releases=" + Arrays.toString(rage.sourceReleases) + " total=" + rage.releases
                + " halfPending=" + boss.stages.halfPending() + " phase20=" + boss.phaseProtected();
    }
}
