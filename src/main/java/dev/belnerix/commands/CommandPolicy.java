/*
 * Decides which parts of a belnerix command tree get registered. With the
 * belnerix.developmentCommands system property true, the tree goes in as built. Otherwise it is
 * pruned to the PUBLIC paths and rebuilt under a fresh belnerix literal, whose branches keep the
 * requirements of both the original root and their own top node.
 */
package dev.belnerix.commands;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraftforge.event.RegisterCommandsEvent;

public final class CommandPolicy {
    /**
     * Space-joined paths below the belnerix root. A match keeps its whole subtree, so "bulls
     * start" also keeps every argument below it.
     */
    private static final Set<String> PUBLIC = Set.of(
            "encounter", "knowledge", "dimension enter", "dimension return", "fortress place",
            "fortress status", "sleeping_wood place", "colchis field", "colchis court",
            "colchis court_admin reset_nearest", "delphi sanctuary", "delphi bind", "delphi inspect",
            "orpheus place", "orpheus register", "orpheus status", "orpheus reset", "kyknos spawn",
            "kyknos remove", "hydra spawn", "talos spawn", "talos activate", "bulls start",
            "bulls reset", "orion reset");

    public static boolean development() {
        // Boolean.getBoolean is true only when the system property holds "true", ignoring case; an
        // unset property or any other text gives false.
        return Boolean.getBoolean("belnerix.developmentCommands");
    }

    public static void register(RegisterCommandsEvent event, LiteralArgumentBuilder<CommandSourceStack> builder) {
        if (development()) {
            event.getDispatcher().register(builder);
            return;
        }
        LiteralCommandNode<CommandSourceStack> root = builder.build();
        // Outside development mode, trees under any other root are dropped, not registered
        // unfiltered.
        if (!root.getName().equals("belnerix")) return;
        var out = Commands.m_82127_("belnerix");
        for (var child : root.getChildren()) {
            var filtered = filter(child, child.getName());
            if (filtered == null) continue;
            ArgumentBuilder<CommandSourceStack, ?> branch = filtered.createBuilder()
                    .requires(s -> root.canUse(s) && child.canUse(s));
            // createBuilder copies a node's requirement and command but not its children, so the
            // kept children are attached again here.
            for (var descendant : filtered.getChildren()) branch.then(descendant);
            out.then(branch);
        }
        // If no branch survived, nothing is registered.
        if (!out.getArguments().isEmpty()) event.getDispatcher().register(out);
    }

    // Keeps only the public paths below a node, rebuilding branches that are partly public.
    private static CommandNode<CommandSourceStack> filter(CommandNode<CommandSourceStack> node, String path) {
        // The space matters: path "colchis court" matches, but "colchis court_admin" does not
        // match "colchis court", so only whole listed names count.
        if (PUBLIC.stream().anyMatch(p -> path.equals(p) || path.startsWith(p + " "))) return node;
        if (PUBLIC.stream().noneMatch(p -> p.startsWith(path + " "))) return null;
        // A PUBLIC entry with no matching node in the tree leaves its ancestor rebuilt with no
        // children.
        var builder = node.createBuilder();
        for (var child : node.getChildren()) {
            var keep = filter(child, path + " " + child.getName());
            if (keep != null) builder.then(keep);
        }
        return builder.build();
    }

    private CommandPolicy() {}
}
