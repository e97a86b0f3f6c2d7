package dev.belnerix;

import dev.belnerix.apollo.SolarLaurelItem;
import dev.belnerix.ares.AresGauntletItem;
import dev.belnerix.castalia.CastalianSpringBlueprintItem;
import dev.belnerix.cornucopia.CornucopiaItem;
import dev.belnerix.crown.SeekerCrownItem;
import dev.belnerix.faith.FaithPatron;
import dev.belnerix.faith.FaithProofItem;
import dev.belnerix.fleece.GoldenFleeceItem;
import dev.belnerix.forge.DivineForgeFuelItem;
import dev.belnerix.hebe.HebeChaliceItem;
import dev.belnerix.heracles.HeraclesArrowItem;
import dev.belnerix.heracles.HydraVenomBucketItem;
import dev.belnerix.heracles.StymphalianFeatherItem;
import dev.belnerix.hermes.HermesBootsItem;
import dev.belnerix.hydra.HydraCrystalItem;
import dev.belnerix.hydra.HydraMarrowItem;
import dev.belnerix.orionextras.MoonRelicItem;
import dev.belnerix.pegasus.PegasusBridleItem;
import dev.belnerix.temple.TempleContracts;
import dev.belnerix.thyrsus.DivineWineItem;
import dev.belnerix.thyrsus.ThyrsusItem;
import dev.belnerix.titan.TitanEssenceItem;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Items are created lazily by their suppliers when the item registry fires. A registered name that
 * is missing from ModCreativeTabs' order lists still appears in its tab, but after every listed
 * name.
 */
public final class ModItems {
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "belnerix");

    public static final RegistryObject<Item> IMAGINATION_KILLER_EX =
            ITEMS.register("imagination_killer_ex", ImaginationKillerSword::new);
    /**
     * Paired variants share one class and differ by the boolean. ITEM_ORDER places the false or
     * fake variant just before the true one.
     */
    public static final RegistryObject<Item> ACHILLES_SPEAR_FALSE =
            ITEMS.register("achilles_spear_false", () -> new AchillesSpearItem(false));
    public static final RegistryObject<Item> ACHILLES_SPEAR =
            ITEMS.register("achilles_spear", () -> new AchillesSpearItem(true));
    public static final RegistryObject<Item> ARTEMIS_BOW_FALSE =
            ITEMS.register("artemis_bow_false", () -> new ArtemisBowItem(false));
    public static final RegistryObject<Item> ARTEMIS_BOW =
            ITEMS.register("artemis_bow", () -> new ArtemisBowItem(true));
    public static final RegistryObject<Item> HEBE_CHALICE_FAKE =
            ITEMS.register("hebe_chalice_fake", () -> new HebeChaliceItem(false));
    public static final RegistryObject<Item> HEBE_CHALICE =
            ITEMS.register("hebe_chalice", () -> new HebeChaliceItem(true));
    /**
     * Each proof is bound to one patron through its constructor.
     */
    public static final RegistryObject<Item> PROOF_OF_VALOR =
            ITEMS.register("proof_of_valor", () -> new FaithProofItem(FaithPatron.ACHILLES));
    public static final RegistryObject<Item> PROOF_OF_SERENITY =
            ITEMS.register("proof_of_serenity", () -> new FaithProofItem(FaithPatron.ARTEMIS));
    public static final RegistryObject<Item> ARES_GAUNTLET_FAKE =
            ITEMS.register("ares_gauntlet_fake", () -> new AresGauntletItem(false));
    public static final RegistryObject<Item> ARES_GAUNTLET =
            ITEMS.register("ares_gauntlet", () -> new AresGauntletItem(true));
    public static final RegistryObject<Item> CASTALIAN_SPRING_BLUEPRINT =
            ITEMS.register("castalian_spring_blueprint", CastalianSpringBlueprintItem::new);
    public static final RegistryObject<Item> MOON_HUNT_STRING =
            ITEMS.register("moon_hunt_string", () -> new MoonRelicItem(false));
    public static final RegistryObject<Item> MOON_CHASING_EYE =
            ITEMS.register("moon_chasing_eye", () -> new MoonRelicItem(true));
    public static final RegistryObject<Item> APOLLO_SOLAR_LAUREL =
            ITEMS.register("apollo_solar_laurel", SolarLaurelItem::new);
    public static final RegistryObject<Item> LERNAEAN_MARROW =
            ITEMS.register("lernaean_marrow", HydraMarrowItem::new);
    public static final RegistryObject<Item> IMMORTAL_HEAD_CRYSTAL =
            ITEMS.register("immortal_head_crystal", HydraCrystalItem::new);
    public static final RegistryObject<Item> DIVINE_FORGE_FUEL =
            ITEMS.register("divine_forge_fuel", DivineForgeFuelItem::new);
    public static final RegistryObject<Item> GOLDEN_FLEECE =
            ITEMS.register("golden_fleece", GoldenFleeceItem::new);
    public static final RegistryObject<Item> HERMES_WINGED_BOOTS =
            ITEMS.register("hermes_winged_boots", HermesBootsItem::new);
    /**
     * HermesBootsItem has both a no-argument constructor and one taking a boolean. The impervious
     * boots use the boolean form with true.
     */
    public static final RegistryObject<Item> IMPERVIOUS_HERMES_WINGED_BOOTS =
            ITEMS.register("impervious_hermes_winged_boots", () -> new HermesBootsItem(true));
    public static final RegistryObject<Item> FLOWING_HYDRA_VENOM_BUCKET =
            ITEMS.register("flowing_hydra_venom_bucket", HydraVenomBucketItem::new);
    public static final RegistryObject<Item> HERACLES_POISON_ARROW =
            ITEMS.register("heracles_poison_arrow", HeraclesArrowItem::new);
    public static final RegistryObject<Item> STYMPHALIAN_FEATHER =
            ITEMS.register("stymphalian_feather", StymphalianFeatherItem::new);
    public static final RegistryObject<Item> UNSTOPPABLE_HERACLES_POISON_ARROW =
            ITEMS.register("unstoppable_heracles_poison_arrow", () -> new HeraclesArrowItem(true));
    public static final RegistryObject<Item> CORNUCOPIA =
            ITEMS.register("cornucopia", CornucopiaItem::new);
    public static final RegistryObject<Item> THYRSUS_IMITATION =
            ITEMS.register("thyrsus_imitation", () -> new ThyrsusItem(false));
    public static final RegistryObject<Item> THYRSUS =
            ITEMS.register("thyrsus", () -> new ThyrsusItem(true));
    public static final RegistryObject<Item> DIVINE_WINE =
            ITEMS.register("divine_wine", DivineWineItem::new);
    public static final RegistryObject<Item> PEGASUS_BRIDLE =
            ITEMS.register("pegasus_bridle", PegasusBridleItem::new);
    /**
     * "titan_essence" is not in ITEM_ORDER, so if it lands in the artifacts tab it sorts after all
     * listed names.
     */
    public static final RegistryObject<Item> TITAN_ESSENCE =
            ITEMS.register("titan_essence", TitanEssenceItem::new);
    public static final RegistryObject<Item> SEEKER_CROWN =
            ITEMS.register("seeker_crown", SeekerCrownItem::new);

    static {
        // This static block runs after every field initializer above, so TempleContracts' entries
        // are added to ITEMS after these. It must run before the item registry fires, because a
        // DeferredRegister rejects new entries after that point.
        TempleContracts.register(ITEMS);
    }

    private ModItems() {
    }
}
