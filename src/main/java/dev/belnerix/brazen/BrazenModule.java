/*
 * Registers the core item, a ring item and two harmful effects, and adds operator commands to
 * inspect and edit a held core. register must receive the mod event bus so the deferred registers
 * fire; it also initialises the network and hooks command registration on the Forge bus. Each
 * command gets the core through held and changes it via CoreData. Commands that write to the core
 * then report the change through CoreInventory.changed.
 */
package dev.belnerix.brazen;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.belnerix.commands.CommandPolicy;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class BrazenModule {
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "belnerix");
    private static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "belnerix");

    /**
     * Both items exist only after registration, so coreReward and ringReward, which call get(),
     * must not run earlier.
     */
    public static final RegistryObject<Item> CORE =
            ITEMS.register("talos_brazen_core", BrazenCoreItem::new);
    public static final RegistryObject<Item> RING =
            ITEMS.register("talos_furnace_vein_ring", () -> new Item(
                    new Item.Properties().m_41497_(Rarity.RARE)));

    public static final RegistryObject<MobEffect> CORROSION =
            EFFECTS.register("brazen_corrosion", () -> new MobEffect(
                    MobEffectCategory.HARMFUL, 0xC34322) {
                // An empty curative list means no item listed as a cure removes corrosion.
                @Override public List<ItemStack> getCurativeItems() { return List.of(); }
            });
    public static final RegistryObject<MobEffect> ARMOR_EROSION =
            EFFECTS.register("brazen_armor_erosion", () -> new MobEffect(
                    MobEffectCategory.HARMFUL, 0xA6733E) {
                // Likewise, no curative item removes armor erosion.
                @Override public List<ItemStack> getCurativeItems() { return List.of(); }
            });

    private BrazenModule() {}

    public static void register(IEventBus bus) {
        ITEMS.register(bus);
        EFFECTS.register(bus);
        BrazenNetwork.init();
        MinecraftForge.EVENT_BUS.addListener(BrazenModule::commands);
    }

    /**
     * Each call returns a new single-item stack.
     */
    public static ItemStack coreReward() {
        return new ItemStack(CORE.get());
    }

    public static ItemStack ringReward() {
        return new ItemStack(RING.get());
    }

    /**
     * Takes the m_21205_() stack of the source's m_81375_() player and fails the command with a
     * message unless it is the core item.
     */
    private static ItemStack held(CommandSourceStack source) throws CommandSyntaxException {
        ItemStack stack = source.m_81375_().m_21205_();
        if (!stack.m_150930_(CORE.get())) {
            throw new SimpleCommandExceptionType(Component.m_237113_("Hold a Brazen Core")).create();
        }
        return stack;
    }

    private static void commands(RegisterCommandsEvent event) {
        // Every subcommand requires permission level 2.
        LiteralArgumentBuilder<CommandSourceStack> root =
                Commands.m_82127_("brazen").requires(source -> source.m_6761_(2));
        // Sets a level from 1 to 5 while keeping pressure, capacity and locked; the command's
        // result is the level read back.
        root.then(Commands.m_82127_("level").then(Commands.m_82129_("level", IntegerArgumentType.integer(1, 5))
                .executes(ctx -> {
                    ItemStack stack = held(ctx.getSource());
                    CoreData.write(stack, IntegerArgumentType.getInteger(ctx, "level"),
                            CoreData.pressure(stack), CoreData.capacity(stack), CoreData.locked(stack));
                    CoreInventory.changed(ctx.getSource().m_81375_());
                    return CoreData.level(stack);
                })));
        // Pressure may be 0 or more and capacity at least 0.0001, so it is never zero; the write
        // marks the core locked, as charge's non-burst path does.
        root.then(Commands.m_82127_("pressure").then(Commands.m_82129_("pressure", DoubleArgumentType.doubleArg(0.0d))
                .then(Commands.m_82129_("capacity", DoubleArgumentType.doubleArg(0.0001d))
                        .executes(ctx -> {
                            ItemStack stack = held(ctx.getSource());
                            CoreData.write(stack, CoreData.level(stack),
                                    DoubleArgumentType.getDouble(ctx, "pressure"),
                                    DoubleArgumentType.getDouble(ctx, "capacity"), true);
                            CoreInventory.changed(ctx.getSource().m_81375_());
                            return 1;
                        }))));
        root.then(Commands.m_82127_("status").executes(ctx -> {
            ItemStack stack = held(ctx.getSource());
            // Sends CoreData.read as text to the source only, without broadcasting to other
            // operators.
            ctx.getSource().m_288197_(() -> Component.m_237113_(CoreData.read(stack).toString()), false);
            return 1;
        }));
        // The commands sit under /belnerix brazen.
        CommandPolicy.register(event, Commands.m_82127_("belnerix").then(root));
    }
}
