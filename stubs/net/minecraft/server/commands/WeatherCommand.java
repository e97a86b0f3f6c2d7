// Stand-in for Minecraft's net.minecraft.server.commands.WeatherCommand: /weather clear|rain|thunder [duration].
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public class WeatherCommand {
    private interface Setter { int run(CommandSourceStack source, int duration); }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("weather").requires(s -> s.m_6761_(2))
                .then(branch("clear", WeatherCommand::setClear))
                .then(branch("rain", WeatherCommand::setRain))
                .then(branch("thunder", WeatherCommand::setThunder)));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> branch(String name, Setter setter) {
        return Commands.m_82127_(name).executes(c -> setter.run(c.getSource(), -1))
                .then(Commands.m_82129_("duration", IntegerArgumentType.integer(0, 1000000))
                        .executes(c -> setter.run(c.getSource(), IntegerArgumentType.getInteger(c, "duration") * 20)));
    }

    private static int duration(int requested) { return requested == -1 ? 6000 : requested; }

    private static int setClear(CommandSourceStack source, int time) {
        source.m_81377_().m_129783_().setWeatherParameters(duration(time), 0, false, false);
        source.m_288197_(() -> Component.m_237115_("commands.weather.set.clear"), true);
        return duration(time);
    }

    private static int setRain(CommandSourceStack source, int time) {
        source.m_81377_().m_129783_().setWeatherParameters(0, duration(time), true, false);
        source.m_288197_(() -> Component.m_237115_("commands.weather.set.rain"), true);
        return duration(time);
    }

    private static int setThunder(CommandSourceStack source, int time) {
        source.m_81377_().m_129783_().setWeatherParameters(0, duration(time), true, true);
        source.m_288197_(() -> Component.m_237115_("commands.weather.set.thunder"), true);
        return duration(time);
    }
}
