/*
 * Bootstraps the mod: the constructor calls NamespaceMigration.copyConfig first, then hands the
 * mod event bus to each feature module, the item, effect and entity registers and the worldgen
 * setup. The network classes follow through static init calls that take no bus. Six config specs,
 * two server and four client, are registered, each under its own toml file name.
 */
package dev.belnerix;

import dev.belnerix.alo.AloModule;
import dev.belnerix.ares.AresNetwork;
import dev.belnerix.ares.AresVisualConfig;
import dev.belnerix.bosshud.BossHudConfig;
import dev.belnerix.bosshud.BossHudVisibility;
import dev.belnerix.brazen.BrazenModule;
import dev.belnerix.bulls.BullModule;
import dev.belnerix.coeus.CoeusModule;
import dev.belnerix.colchis.TeethModule;
import dev.belnerix.combat.SwordWaveCombat;
import dev.belnerix.cornucopia.CornucopiaNetwork;
import dev.belnerix.cornucopia.acquisition.AmaltheaNetwork;
import dev.belnerix.crown.CrownNetwork;
import dev.belnerix.delphi.DelphiModule;
import dev.belnerix.dragon.DragonModule;
import dev.belnerix.effects.SpearSync;
import dev.belnerix.effects.WeaponFxNetwork;
import dev.belnerix.effects.WeaponVfxConfig;
import dev.belnerix.faith.FaithNetwork;
import dev.belnerix.fortress.FortressModule;
import dev.belnerix.hebe.HebeNetwork;
import dev.belnerix.hebe.HebeRitualConfig;
import dev.belnerix.hebe.HebeRitualNetwork;
import dev.belnerix.hydra.HydraModule;
import dev.belnerix.kyknoscombat.CombatMod;
import dev.belnerix.migration.NamespaceMigration;
import dev.belnerix.mirror.MirrorModule;
import dev.belnerix.mirror.rite.RiteModule;
import dev.belnerix.olympus.OlympusBuildingBlocks;
import dev.belnerix.olympus.OlympusColumnRegistry;
import dev.belnerix.orion.OrionModule;
import dev.belnerix.orpheus.OrpheusModule;
import dev.belnerix.pegasus.PegasusModule;
import dev.belnerix.pegasus.trial.PeireneModule;
import dev.belnerix.relicappearance.RelicAppearance;
import dev.belnerix.relics.RelicStatusNetwork;
import dev.belnerix.rift.RiftConfig;
import dev.belnerix.rift.RiftNetwork;
import dev.belnerix.sleepingwood.SleepingWoodModule;
import dev.belnerix.stymphalus.StymphalusModule;
import dev.belnerix.talos.TalosModule;
import dev.belnerix.thyrsus.ThyrsusNetwork;
import dev.belnerix.twins.TwinsModule;
import dev.belnerix.twins.TwinsRelicConfig;
import dev.belnerix.underworld.UnderworldRegistry;
import dev.belnerix.worldgen.hebe.HebeWorldgen;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Forge builds this class once and passes its loading context to the constructor. Annotation
 * values must be compile-time constants, which is why this refers to the MOD_ID constant.
 */
@Mod(BelneRix.MOD_ID)
public final class BelneRix {
    /**
     * Milestones repeats this id as a literal, so changing it here alone leaves that class on the
     * old namespace.
     */
    public static final String MOD_ID = "belnerix";

    public BelneRix(FMLJavaModLoadingContext context) {
        // Runs before every other step, including all registerConfig calls below.
        NamespaceMigration.copyConfig();
        IEventBus bus = context.getModEventBus();
        DelphiModule.register(bus);
        // Only the side effects of construction count here: the instance is dropped and is given
        // no bus.
        new CombatMod();
        OrionModule.register(bus);
        AloModule.register(bus);
        TalosModule.register(bus);
        CoeusModule.register(bus);
        BullModule.register(bus);
        MirrorModule.register(bus);
        RiteModule.register(bus);
        TeethModule.register(bus);
        FortressModule.register(bus);
        BrazenModule.register(bus);
        HydraModule.register(bus);
        StymphalusModule.register(bus);
        TwinsModule.register(bus);
        OrpheusModule.register(bus);
        UnderworldRegistry.register(bus);
        // Unlike the modules around it, this one is given no bus.
        SleepingWoodModule.register();
        // Forge loads SERVER configs per world when a server starts, not during this constructor.
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, TwinsRelicConfig.SPEC, "belnerix-twin-relics-server.toml");
        PegasusModule.register(bus);
        PeireneModule.register(bus);
        DragonModule.register(bus);
        // Entries read through get(), as Milestones does on ModItems, resolve only after the
        // registry events these registers join have run.
        ModItems.ITEMS.register(bus);
        OlympusBuildingBlocks.register(bus);
        OlympusColumnRegistry.register(bus);
        ModEffects.EFFECTS.register(bus);
        ModEntities.ENTITIES.register(bus);
        HebeWorldgen.register(bus);
        // Each network class is initialised once here and takes no bus.
        WeaponFxNetwork.init();
        RiftNetwork.init();
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, RiftConfig.SPEC, "belnerix-ex-rift-server.toml");
        SpearSync.init();
        CrownNetwork.init();
        BossHudVisibility.init();
        // CLIENT configs load only on the physical client, so a dedicated server never reads this
        // file or the two registered at the end.
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, BossHudConfig.SPEC, "belnerix-boss-hud-client.toml");
        HebeNetwork.init();
        HebeRitualNetwork.init();
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, HebeRitualConfig.SPEC, "belnerix-hebe-ritual-client.toml");
        RelicStatusNetwork.init();
        RelicAppearance.init();
        CornucopiaNetwork.init();
        AmaltheaNetwork.init();
        ThyrsusNetwork.init();
        FaithNetwork.init();
        AresNetwork.init();
        SwordWaveCombat.initNetwork();
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, WeaponVfxConfig.SPEC, "belnerix-vfx-client.toml");
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, AresVisualConfig.SPEC, "belnerix-ares-visuals-client.toml");
    }
}
