// Stand-in for Minecraft's net.minecraft.server.commands.SetBlockCommand: /setblock <pos> <block> [destroy|keep|replace].
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.blocks.BlockInput;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public class SetBlockCommand {
    private static final SimpleCommandExceptionType FAILED = new SimpleCommandExceptionType(Component.m_237115_("commands.setblock.failed"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context) {
        var block = Commands.m_82129_("block", BlockStateArgument.m_234650_(context))
                .executes(c -> set(c.getSource(), BlockPosArgument.m_118242_(c, "pos"), BlockStateArgument.m_116123_(c, "block"), "replace"));
        for (String mode : new String[] {"destroy", "keep", "replace"})
            block.then(Commands.m_82127_(mode).executes(c -> set(c.getSource(), BlockPosArgument.m_118242_(c, "pos"), BlockStateArgument.m_116123_(c, "block"), mode)));
        dispatcher.register(Commands.m_82127_("setblock").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("pos", BlockPosArgument.m_118239_()).then(block)));
    }

    private static int set(CommandSourceStack source, BlockPos pos, BlockInput input, String mode) throws CommandSyntaxException {
        ServerLevel level = source.m_81372_();
        boolean placed;
        if (mode.equals("keep") && !level.m_46859_(pos)) placed = false;
        else {
            // In destroy mode this stub always places afterwards, so setting air where the spot is
            // air after breaking fails; Minecraft skips the placement in that case and reports
            // success.
            if (mode.equals("destroy")) level.m_46961_(pos, true);
            else if (level.m_7702_(pos) instanceof net.minecraft.world.Clearable clearable) clearable.m_6211_();
            placed = input.m_114670_(level, pos, 2);
        }
        if (!placed) throw FAILED.create();
        level.m_46672_(pos, input.m_114669_().m_60734_());
        source.m_288197_(() -> Component.m_237110_("commands.setblock.success", pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), true);
        return 1;
    }
}
