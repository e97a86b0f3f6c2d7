// Stand-in for Minecraft's net.minecraft.server.commands.EffectCommands: /effect give <targets> <effect> [seconds] [amplifier] [hideParticles], /effect clear [targets] [effect].
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

public class EffectCommands {
    private static final SimpleCommandExceptionType GIVE_FAILED = new SimpleCommandExceptionType(Component.m_237115_("commands.effect.give.failed"));
    private static final SimpleCommandExceptionType CLEAR_EVERYTHING_FAILED = new SimpleCommandExceptionType(Component.m_237115_("commands.effect.clear.everything.failed"));
    private static final SimpleCommandExceptionType CLEAR_SPECIFIC_FAILED = new SimpleCommandExceptionType(Component.m_237115_("commands.effect.clear.specific.failed"));
    private static final SimpleCommandExceptionType UNKNOWN = new SimpleCommandExceptionType(Component.m_237115_("effect.effectNotFound"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("effect").requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("clear")
                        .executes(c -> clear(c.getSource(), java.util.List.of(c.getSource().m_81374_()), null))
                        .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                                .executes(c -> clear(c.getSource(), EntityArgument.m_91461_(c, "targets"), null))
                                .then(Commands.m_82129_("effect", ResourceLocationArgument.m_106984_())
                                        .executes(c -> clear(c.getSource(), EntityArgument.m_91461_(c, "targets"), ResourceLocationArgument.m_107011_(c, "effect"))))))
                .then(Commands.m_82127_("give").then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                        .then(Commands.m_82129_("effect", ResourceLocationArgument.m_106984_())
                                .executes(c -> give(c.getSource(), EntityArgument.m_91461_(c, "targets"), ResourceLocationArgument.m_107011_(c, "effect"), null, 0, true))
                                .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(1, 1000000))
                                        .executes(c -> give(c.getSource(), EntityArgument.m_91461_(c, "targets"), ResourceLocationArgument.m_107011_(c, "effect"), IntegerArgumentType.getInteger(c, "seconds"), 0, true))
                                        .then(Commands.m_82129_("amplifier", IntegerArgumentType.integer(0, 255))
                                                .executes(c -> give(c.getSource(), EntityArgument.m_91461_(c, "targets"), ResourceLocationArgument.m_107011_(c, "effect"), IntegerArgumentType.getInteger(c, "seconds"), IntegerArgumentType.getInteger(c, "amplifier"), true))
                                                .then(Commands.m_82129_("hideParticles", BoolArgumentType.bool())
                                                        .executes(c -> give(c.getSource(), EntityArgument.m_91461_(c, "targets"), ResourceLocationArgument.m_107011_(c, "effect"), IntegerArgumentType.getInteger(c, "seconds"), IntegerArgumentType.getInteger(c, "amplifier"), !BoolArgumentType.getBool(c, "hideParticles"))))))))));
    }

    /** Removes every effect (or the one named) from each living target; fails when nothing was removed. */
    private static int clear(CommandSourceStack source, Collection<? extends Entity> targets, ResourceLocation id) throws CommandSyntaxException {
        MobEffect effect = id == null ? null : ForgeRegistries.MOB_EFFECTS.containsKey(id) ? ForgeRegistries.MOB_EFFECTS.getValue(id) : null;
        if (id != null && effect == null) throw UNKNOWN.create();
        int cleared = 0;
        for (Entity target : targets)
            if (target instanceof LivingEntity living && (effect == null ? living.m_21219_() : living.m_21195_(effect))) cleared++;
        if (cleared == 0) throw (effect == null ? CLEAR_EVERYTHING_FAILED : CLEAR_SPECIFIC_FAILED).create();
        int n = cleared;
        // Success always uses the multiple-target message here, even for one target; the game uses
        // the single-target message, naming the entity, when exactly one is affected.
        source.m_288197_(() -> effect == null ? Component.m_237110_("commands.effect.clear.everything.success.multiple", n)
                : Component.m_237110_("commands.effect.clear.specific.success.multiple", effect.m_19482_(), n), true);
        return cleared;
    }

    private static int give(CommandSourceStack source, Collection<? extends Entity> targets, ResourceLocation id, Integer seconds, int amplifier, boolean particles) throws CommandSyntaxException {
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.containsKey(id) ? ForgeRegistries.MOB_EFFECTS.getValue(id) : null;
        if (effect == null) throw UNKNOWN.create();
        int ticks = seconds != null ? (effect.m_8093_() ? seconds : seconds * 20) : (effect.m_8093_() ? 1 : 600);
        int given = 0;
        for (Entity target : targets)
            if (target instanceof LivingEntity living && living.m_147207_(new MobEffectInstance(effect, ticks, amplifier, false, particles), source.m_81373_())) given++;
        if (given == 0) throw GIVE_FAILED.create();
        int n = given;
        // The give message is likewise always the multiple-target one here.
        source.m_288197_(() -> Component.m_237110_("commands.effect.give.success.multiple", effect.m_19482_(), n), true);
        return given;
    }
}
