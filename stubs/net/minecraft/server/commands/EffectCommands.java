// Stand-in for Minecraft's net.minecraft.server.commands.EffectCommands: /effect give <targets> <effect> [seconds] [amplifier] [hideParticles].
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
    private static final SimpleCommandExceptionType UNKNOWN = new SimpleCommandExceptionType(Component.m_237115_("effect.effectNotFound"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("effect").requires(s -> s.m_6761_(2))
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

    private static int give(CommandSourceStack source, Collection<? extends Entity> targets, ResourceLocation id, Integer seconds, int amplifier, boolean particles) throws CommandSyntaxException {
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.containsKey(id) ? ForgeRegistries.MOB_EFFECTS.getValue(id) : null;
        if (effect == null) throw UNKNOWN.create();
        int ticks = seconds != null ? (effect.m_8093_() ? seconds : seconds * 20) : (effect.m_8093_() ? 1 : 600);
        int given = 0;
        for (Entity target : targets)
            if (target instanceof LivingEntity living && living.m_147207_(new MobEffectInstance(effect, ticks, amplifier, false, particles), source.m_81373_())) given++;
        if (given == 0) throw GIVE_FAILED.create();
        int n = given;
        source.m_288197_(() -> Component.m_237110_("commands.effect.give.success.multiple", effect.m_19482_(), n), true);
        return given;
    }
}
