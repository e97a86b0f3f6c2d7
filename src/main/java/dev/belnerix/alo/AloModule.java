/*
 * Registers two entity types built from AloEntity, a spawn egg for each, and a debug command tree
 * under "belnerix alo". register attaches the deferred registers and attribute creation to the
 * given mod bus, and the command listener to the Forge bus. Every command that plays, moves or
 * halts an entity first disables its combat and cancels the current action, and combat stays off
 * until the combat command enables it again.
 */
package dev.belnerix.alo;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.belnerix.commands.CommandPolicy;
import dev.belnerix.twins.TwinsDefense;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class AloModule {
    private static final DeferredRegister<EntityType<?>> TYPES=DeferredRegister.create(ForgeRegistries.ENTITY_TYPES,"belnerix");
    /**
     * The two builders differ only in their id strings, so any stat difference between the forms
     * comes from the attribute tables put at attribute creation.
     */
    public static final RegistryObject<EntityType<AloEntity>> ALO=TYPES.register("alo_afterimage",()->EntityType.Builder.m_20704_(AloEntity::new,MobCategory.MONSTER).m_20699_(1.15f,3.4f).m_20702_(10).m_20717_(1).m_20712_("belnerix:alo_afterimage"));
    public static final RegistryObject<EntityType<AloEntity>> ADE=TYPES.register("ade_afterimage",()->EntityType.Builder.m_20704_(AloEntity::new,MobCategory.MONSTER).m_20699_(1.15f,3.4f).m_20702_(10).m_20717_(1).m_20712_("belnerix:ade_afterimage"));
    private static final DeferredRegister<Item> ITEMS=DeferredRegister.create(ForgeRegistries.ITEMS,"belnerix");
    /**
     * The egg receives the RegistryObject rather than its value, because the entity type is not
     * yet registered when these static fields are initialised.
     */
    public static final RegistryObject<Item> EGG=ITEMS.register("alo_afterimage_spawn_egg",()->new TwinSpawnEgg(ALO));
    public static final RegistryObject<Item> ADE_EGG=ITEMS.register("ade_afterimage_spawn_egg",()->new TwinSpawnEgg(ADE));

    /**
     * DeferredRegister only takes effect if it is attached before registration runs, so this must
     * be called early in mod setup. RegisterCommandsEvent is posted on MinecraftForge.EVENT_BUS,
     * not on the mod bus.
     */
    public static void register(IEventBus bus){TYPES.register(bus);ITEMS.register(bus);
        // ALO gets attributes(false) and ADE gets attributes(true); get() works here because
        // attribute creation fires after entity types are registered.
        bus.addListener((EntityAttributeCreationEvent e)->{e.put(ALO.get(),AloEntity.attributes(false).m_22265_());e.put(ADE.get(),AloEntity.attributes(true).m_22265_());});
        MinecraftForge.EVENT_BUS.addListener(AloModule::commands);}
    /**
     * The probe commands are registered first, as a separate tree under the same "belnerix"
     * literal. The clip suggestions come from AloAnimations.ORIGINAL, but any word is accepted and
     * play decides whether it is valid.
     */
    private static void commands(RegisterCommandsEvent event){AloMaterialProbe.registerCommands(event);var root=Commands.m_82127_("alo").requires(s->s.m_6761_(2));root.then(Commands.m_82127_("clips").executes(c->{c.getSource().m_288197_(()->Component.m_237113_(String.join("\n",AloAnimations.ORIGINAL.stream().map(x->x.name()+" ("+x.seconds()+" s)").toList())),false);return 7;}));root.then(Commands.m_82127_("play").then(Commands.m_82129_("target",EntityArgument.m_91449_()).then(Commands.m_82129_("clip",StringArgumentType.word()).suggests((c,b)->SharedSuggestionProvider.m_82981_(AloAnimations.ORIGINAL.stream().map(AloAnimations.Clip::name),b)).then(Commands.m_82129_("loop",BoolArgumentType.bool()).executes(c->debugPlay(EntityArgument.m_91452_(c,"target"),StringArgumentType.getString(c,"clip"),BoolArgumentType.getBool(c,"loop")))))));
    // halt and neutral build the same handler.
    for(String n:new String[]{"halt","neutral"})root.then(Commands.m_82127_(n).then(Commands.m_82129_("target",EntityArgument.m_91449_()).executes(c->{Entity e=EntityArgument.m_91452_(c,"target");if(e instanceof AloEntity alo){alo.combat.enabled=false;alo.combat.cancel();alo.halt();return 1;}return 0;})));
    // The enhanced-for variable n is effectively final, so each lambda captures its own literal;
    // only "run" passes true to moveTo.
    for(String n:new String[]{"walk","run"})root.then(Commands.m_82127_(n).then(Commands.m_82129_("target",EntityArgument.m_91449_()).then(Commands.m_82129_("position",Vec3Argument.m_120841_()).executes(c->debugMove(EntityArgument.m_91452_(c,"target"),Vec3Argument.m_120844_(c,"position"),n.equals("run"))))));
    // Prints one line of fields joined by " | " and changes nothing on the entity.
    root.then(Commands.m_82127_("status").then(Commands.m_82129_("target",EntityArgument.m_91449_()).executes(c->{Entity e=EntityArgument.m_91452_(c,"target");if(e instanceof AloEntity alo){c.getSource().m_288197_(()->Component.m_237113_(alo.m_20148_()+" | "+alo.animationState()+" | "+alo.currentAnimation()+" | "+alo.animationSeconds()+" s | starts="+alo.animationStarts+" | collisions="+alo.blockedRootMoves+" | role="+alo.combat.role+" | goal="+alo.combat.pathGoal+" | miss="+alo.combat.lastMiss+" | completed="+alo.combat.completed+" | canceled="+alo.combat.canceled+" | hits="+alo.combat.hits+" | lastDistance="+alo.combat.lastHitDistance+" | cap="+TwinsDefense.capped(alo)),false);return 1;}return 0;})));
    // The action is cancelled and the entity halted before the flag is written, so both enabling
    // and disabling start from a stopped state.
    root.then(Commands.m_82127_("combat").then(Commands.m_82129_("target",EntityArgument.m_91449_()).then(Commands.m_82129_("enabled",BoolArgumentType.bool()).executes(c->{Entity e=EntityArgument.m_91452_(c,"target");if(e instanceof AloEntity alo){alo.combat.cancel();alo.halt();alo.combat.enabled=BoolArgumentType.getBool(c,"enabled");return 1;}return 0;}))));
    CommandPolicy.register(event,Commands.m_82127_("belnerix").then(root));}
    /**
     * Returns 1 only when the target is an AloEntity and play accepts the clip name. Unlike halt,
     * the entity is not halted first.
     */
    private static int debugPlay(Entity e,String clip,boolean loop){if(e instanceof AloEntity alo){alo.combat.enabled=false;alo.combat.cancel();return alo.play(clip,loop)?1:0;}return 0;}
    /**
     * Same pattern as debugPlay; moveTo's boolean becomes the command result.
     */
    private static int debugMove(Entity e,Vec3 p,boolean run){if(e instanceof AloEntity alo){alo.combat.enabled=false;alo.combat.cancel();return alo.moveTo(p,run)?1:0;}return 0;}
    private AloModule(){}
}
