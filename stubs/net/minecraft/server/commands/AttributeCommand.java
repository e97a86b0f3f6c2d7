// Stand-in for Minecraft's net.minecraft.server.commands.AttributeCommand: /attribute <target> <attribute> get | base get | base set <value>.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Only get, base get and base set exist here, with no scale argument and no modifier subcommands,
 * unlike the game's /attribute.
 */
public class AttributeCommand {
    private static final SimpleCommandExceptionType NO_ATTRIBUTE = new SimpleCommandExceptionType(Component.m_237115_("commands.attribute.failed.no_attribute"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("attribute").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                        .then(Commands.m_82129_("attribute", ResourceLocationArgument.m_106984_())
                                .then(Commands.m_82127_("get").executes(c -> {
                                    double v = instance(c).m_22135_();
                                    c.getSource().m_288197_(() -> Component.m_237110_("commands.attribute.value.get.success", v), false);
                                    return (int) v;
                                }))
                                .then(Commands.m_82127_("base")
                                        .then(Commands.m_82127_("get").executes(c -> {
                                            double v = instance(c).m_22115_();
                                            c.getSource().m_288197_(() -> Component.m_237110_("commands.attribute.base_value.get.success", v), false);
                                            return (int) v;
                                        }))
                                        .then(Commands.m_82127_("set").then(Commands.m_82129_("value", DoubleArgumentType.doubleArg())
                                                .executes(c -> {
                                                    double v = DoubleArgumentType.getDouble(c, "value");
                                                    instance(c).m_22100_(v);
                                                    c.getSource().m_288197_(() -> Component.m_237110_("commands.attribute.base_value.set.success", v), false);
                                                    return 1;
                                                })))))));
    }

    private static AttributeInstance instance(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        Entity target = EntityArgument.m_91452_(c, "target");
        ResourceLocation id = ResourceLocationArgument.m_107011_(c, "attribute");
        Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(id);
        // A target that is not living gets this no-attribute error, with no arguments; the game
        // reports a separate not-living error, and its no-attribute message names the entity and
        // the attribute.
        if (attribute == null || !(target instanceof LivingEntity living) || living.m_21051_(attribute) == null) throw NO_ATTRIBUTE.create();
        return living.m_21051_(attribute);
    }
}
