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
    /**
     * Both registers take effect only after register(bus) is called with the mod event bus.
     */
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "belnerix");
    private static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "belnerix");

    public static final RegistryObject<Item> CORE =
            ITEMS.register("talos_brazen_core", BrazenCoreItem::new);
    public static final RegistryObject<Item> RING =
            ITEMS.register("talos_furnace_vein_ring", () -> new Item(
                    new Item.Properties().rarity(Rarity.RARE)));

    /**
     * An empty curative list means no item removes this effect, including milk.
     */
    public static final RegistryObject<MobEffect> CORROSION =
            EFFECTS.register("brazen_corrosion", () -> new MobEffect(
                    MobEffectCategory.HARMFUL, 0xC34322) {
                @Override public List<ItemStack> getCurativeItems() { return List.of(); }
            });
    public static final RegistryObject<MobEffect> ARMOR_EROSION =
            EFFECTS.register("brazen_armor_erosion", () -> new MobEffect(
                    MobEffectCategory.HARMFUL, 0xA6733E) {
                @Override public List<ItemStack> getCurativeItems() { return List.of(); }
            });

    private BrazenModule() {}

    /**
     * Expects the mod event bus. Commands are registered on the Forge bus instead.
     */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
        EFFECTS.register(bus);
        BrazenNetwork.init();
        MinecraftForge.EVENT_BUS.addListener(BrazenModule::commands);
    }

    public static ItemStack coreReward() {
        return new ItemStack(CORE.get());
    }

    public static ItemStack ringReward() {
        return new ItemStack(RING.get());
    }

    /**
     * Requires a player holding a Brazen Core in the main hand; otherwise the command fails.
     */
    private static ItemStack held(CommandSourceStack source) throws CommandSyntaxException {
        ItemStack stack = source.getPlayerOrException().getMainHandItem();
        if (!stack.is(CORE.get())) {
            throw new SimpleCommandExceptionType(Component.literal("Hold a Brazen Core")).create();
        }
        return stack;
    }

    private static void commands(RegisterCommandsEvent event) {
        // Needs permission level 2.
        LiteralArgumentBuilder<CommandSourceStack> root =
                Commands.literal("brazen").requires(source -> source.hasPermission(2));
        // Sets a level from 1 to 5, keeping pressure, capacity and the lock flag. The command
        // result is the stored level.
        root.then(Commands.literal("level").then(Commands.argument("level", IntegerArgumentType.integer(1, 5))
                .executes(ctx -> {
                    ItemStack stack = held(ctx.getSource());
                    CoreData.write(stack, IntegerArgumentType.getInteger(ctx, "level"),
                            CoreData.pressure(stack), CoreData.capacity(stack), CoreData.locked(stack));
                    CoreInventory.changed(ctx.getSource().getPlayerOrException());
                    return CoreData.level(stack);
                })));
        // Capacity must be at least 0.0001, never zero. The state is always written as locked.
        root.then(Commands.literal("pressure").then(Commands.argument("pressure", DoubleArgumentType.doubleArg(0.0d))
                .then(Commands.argument("capacity", DoubleArgumentType.doubleArg(0.0001d))
                        .executes(ctx -> {
                            ItemStack stack = held(ctx.getSource());
                            CoreData.write(stack, CoreData.level(stack),
                                    DoubleArgumentType.getDouble(ctx, "pressure"),
                                    DoubleArgumentType.getDouble(ctx, "capacity"), true);
                            CoreInventory.changed(ctx.getSource().getPlayerOrException());
                            return 1;
                        }))));
        root.then(Commands.literal("status").executes(ctx -> {
            ItemStack stack = held(ctx.getSource());
            ctx.getSource().sendSuccess(() -> Component.literal(CoreData.read(stack).toString()), false);
            return 1;
        }));
        // The commands sit under /belnerix brazen.
        CommandPolicy.register(event, Commands.literal("belnerix").then(root));
    }
}
