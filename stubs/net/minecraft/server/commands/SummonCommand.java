// Stand-in for Minecraft's net.minecraft.server.commands.SummonCommand: /summon <entity> [pos] [nbt]: the entity built from its tag, placed, finalized when no tag was given.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.CompoundTagArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class SummonCommand {
    private static final SimpleCommandExceptionType FAILED = new SimpleCommandExceptionType(Component.m_237115_("commands.summon.failed"));
    private static final SimpleCommandExceptionType INVALID_POSITION = new SimpleCommandExceptionType(Component.m_237115_("commands.summon.invalidPosition"));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("summon").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("entity", ResourceLocationArgument.m_106984_())
                        .executes(c -> summon(c.getSource(), ResourceLocationArgument.m_107011_(c, "entity"), c.getSource().m_81371_(), new CompoundTag(), true))
                        .then(Commands.m_82129_("pos", Vec3Argument.m_120841_())
                                .executes(c -> summon(c.getSource(), ResourceLocationArgument.m_107011_(c, "entity"), Vec3Argument.m_120844_(c, "pos"), new CompoundTag(), true))
                                .then(Commands.m_82129_("nbt", CompoundTagArgument.m_87657_())
                                        .executes(c -> summon(c.getSource(), ResourceLocationArgument.m_107011_(c, "entity"), Vec3Argument.m_120844_(c, "pos"), CompoundTagArgument.m_87660_(c, "nbt"), false))))));
    }

    private static int summon(CommandSourceStack source, ResourceLocation id, Vec3 pos, CompoundTag nbt, boolean finalize) throws CommandSyntaxException {
        // Any registered type passes here, whereas Minecraft's entity argument also rejects types
        // that cannot be summoned.
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(id)) throw FAILED.create();
        ServerLevel level = source.m_81372_();
        // Only the height is checked, on the raw coordinate; Minecraft also rejects x or z outside
        // the horizontal world bounds.
        if (pos.f_82480_ < -2.0E7 || pos.f_82480_ > 2.0E7) throw INVALID_POSITION.create();
        CompoundTag tag = nbt.m_6426_();
        tag.m_128359_("id", id.toString());
        Entity entity = EntityType.m_20645_(tag, level, e -> {
            e.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, e.m_146908_(), e.m_146909_());
            return e;
        });
        if (entity == null) throw FAILED.create();
        if (finalize && entity instanceof Mob mob) {
            MobSpawnEvent.FinalizeSpawn event = new MobSpawnEvent.FinalizeSpawn(mob, level, MobSpawnType.COMMAND);
            if (!MinecraftForge.EVENT_BUS.post(event)) mob.m_6518_(level, level.m_6436_(mob.m_20183_()), MobSpawnType.COMMAND, null, null);
            if (event.isSpawnCancelled()) throw FAILED.create();
        }
        // Added without Minecraft's duplicate-UUID check: the real command adds the entity with
        // its passengers and fails with its own message when the UUID is taken.
        level.m_47205_(entity);
        source.m_288197_(() -> Component.m_237110_("commands.summon.success", entity.m_5446_()), true);
        return 1;
    }
}
