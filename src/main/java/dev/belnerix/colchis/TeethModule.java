/*
 * Declares the mod's deferred registers for entity types, items, mob effects, blocks and block
 * entity types, and fills them from static field initializers and a static block as the class
 * loads. The registered values are built only later, inside suppliers, which is why entries such
 * as the block items can call get() on another registry object. register(bus) then hooks every
 * register, the court and sound registers and the common config to the mod bus, and gives each
 * Role's entity type its attributes. type(role) is the one mapping from Role to entity type that
 * the eggs and the attribute listener share.
 */
package dev.belnerix.colchis;

import dev.belnerix.colchis.court.CourtModule;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class TeethModule {
    public static final String MOD = "belnerix";

    /**
     * Builds a location in the mod namespace, e.g. id("dragon_tooth_arrow") gives
     * "belnerix:dragon_tooth_arrow".
     */
    public static ResourceLocation id(String path) {
        return new ResourceLocation(MOD, path);
    }

    static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, MOD);
    static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD);
    static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, MOD);
    /**
     * Each effect is an anonymous MobEffect subclass holding only a harmful category and a colour;
     * it overrides nothing.
     */
    public static final RegistryObject<MobEffect> EROSION = EFFECTS.register("dragon_tooth_erosion",
            () -> new MobEffect(MobEffectCategory.HARMFUL, 0xD08838) {
            });
    public static final RegistryObject<MobEffect> WEAKNESS = EFFECTS.register("dragon_tooth_weakness",
            () -> new MobEffect(MobEffectCategory.HARMFUL, 0x8E3F48) {
            });

    public enum Role {
        SPEAR,
        SWORD,
        SHIELD,
        ARCHER
    }

    /**
     * Registers one Spartos entity type named "dragon_tooth_" plus the lower-cased role, so
     * Role.SHIELD gives "dragon_tooth_shield". The factory lambda captures the role, so every
     * entity made from that type is built with it. Only the shield role gets 0.86 instead of 0.72
     * as the first size value, and the second value, 2.16, is shared.
     */
    private static RegistryObject<EntityType<Spartos>> warrior(Role role) {
        String name = "dragon_tooth_" + role.name().toLowerCase();
        return ENTITIES.register(name, () -> EntityType.Builder
                .<Spartos>m_20704_((type, level) -> new Spartos(type, level, role), MobCategory.MONSTER)
                .m_20699_(role == Role.SHIELD ? 0.86F : 0.72F, 2.16F).m_20719_().m_20702_(10).m_20717_(2)
                .m_20712_(id(name).toString()));
    }

    public static final RegistryObject<EntityType<Spartos>> SPEAR = warrior(Role.SPEAR);
    public static final RegistryObject<EntityType<Spartos>> SWORD = warrior(Role.SWORD);
    public static final RegistryObject<EntityType<Spartos>> SHIELD = warrior(Role.SHIELD);
    public static final RegistryObject<EntityType<Spartos>> ARCHER = warrior(Role.ARCHER);

    /**
     * A switch expression over the enum with no default, so a new Role without a case here stops
     * the code compiling.
     */
    public static RegistryObject<EntityType<Spartos>> type(Role role) {
        return switch (role) {
            case SPEAR -> SPEAR;
            case SWORD -> SWORD;
            case SHIELD -> SHIELD;
            case ARCHER -> ARCHER;
        };
    }

    /**
     * One spawn egg per role.
     */
    public static final List<RegistryObject<Item>> EGGS = new ArrayList<>();

    static {
        // Registers one spawn egg per role in Role.values() order, so EGGS holds them by ordinal.
        // Each egg is named like "dragon_tooth_spear_spawn_egg", takes its first colour from the
        // switch and shares the second colour 0xDA392C.
        for (Role role : Role.values()) {
            int base;
            switch (role) {
                case SPEAR:
                    base = 0xC58A38;
                    break;
                case SWORD:
                    base = 0xD79D47;
                    break;
                case SHIELD:
                    base = 0xE0AE55;
                    break;
                case ARCHER:
                    base = 0xBD7937;
                    break;
                default:
                    throw new IncompatibleClassChangeError();
            }
            // base is assigned in several branches, so it is not effectively final and the lambda
            // cannot capture it; spots is a single-assignment copy that can be captured.
            int spots = base;
            EGGS.add(ITEMS.register(
                    "dragon_tooth_" + role.name().toLowerCase() + "_spawn_egg",
                    () -> new ForgeSpawnEggItem(
                            type(role), spots, 0xDA392C, new Item.Properties())));
        }
    }

    public static final RegistryObject<EntityType<DragonArrow>> ARROW = ENTITIES.register("dragon_tooth_arrow",
            () -> EntityType.Builder.<DragonArrow>m_20704_(DragonArrow::new, MobCategory.MISC).m_20699_(0.15F, 0.15F)
                    .m_20702_(8).m_20717_(1).m_20712_(id("dragon_tooth_arrow").toString()));

    static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MOD);
    static final DeferredRegister<BlockEntityType<?>> BES = DeferredRegister
            .create(ForgeRegistries.BLOCK_ENTITY_TYPES, MOD);
    public static final RegistryObject<Block> ALTAR = BLOCKS.register("dragon_tooth_altar", DragonAltar::new);
    /**
     * The grove seal block.
     */
    public static final RegistryObject<Block> SEAL = BLOCKS.register("colchis_grove_seal", GroveSeal::new);
    /**
     * Each block item calls get() on its block only inside the supplier, which runs when items are
     * registered; Forge registers blocks before items, so the block exists by then.
     */
    public static final RegistryObject<Item> ALTAR_ITEM = ITEMS.register("dragon_tooth_altar",
            () -> new BlockItem(ALTAR.get(), new Item.Properties()));
    public static final RegistryObject<Item> SEAL_ITEM = ITEMS.register("colchis_grove_seal",
            () -> new BlockItem(SEAL.get(), new Item.Properties()));
    public static final RegistryObject<Item> TOOTH = ITEMS.register("ritual_dragon_tooth",
            () -> new RitualToken(false));
    public static final RegistryObject<Item> STONE = ITEMS.register("stone_of_discord",
            () -> new RitualToken(true));
    public static final RegistryObject<BlockEntityType<DragonAltarEntity>> ALTAR_ENTITY = BES.register(
            "dragon_tooth_altar",
            () -> BlockEntityType.Builder.m_155273_(DragonAltarEntity::new, ALTAR.get()).m_58966_(null));

    /**
     * Must be called with the mod event bus during mod construction, while the deferred registers
     * can still be attached to a bus. The attribute listener gives all four roles one shared
     * attribute set from Spartos.attributes(). FieldCommands goes on the game-wide Forge bus
     * rather than on the given one.
     */
    public static void register(IEventBus bus) {
        CourtModule.register(bus);
        ENTITIES.register(bus);
        ITEMS.register(bus);
        EFFECTS.register(bus);
        BLOCKS.register(bus);
        BES.register(bus);
        TeethSounds.register(bus);
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, TeethConfig.SPEC,
                "belnerix-colchis.toml");
        bus.addListener((EntityAttributeCreationEvent e) -> {
            for (Role role : Role.values()) {
                e.put(type(role).get(), Spartos.attributes().m_22265_());
            }
        });
        MinecraftForge.EVENT_BUS.addListener(FieldCommands::register);
    }

    /**
     * Holder of static registrations only, with no instances.
     */
    private TeethModule() {
    }
}
