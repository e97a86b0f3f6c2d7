/*
 * Adds a client-side attack-range correction for Ares gauntlets to Better Combat, but only when
 * Better Combat and at least one of better_combat_reach_fix or quality_equipment are loaded. The
 * setup event queues `register`, which looks up the Better Combat range API by reflection and
 * registers a function that Better Combat calls with a context object. That function scans the
 * registered range sources each time it runs. It returns an additive modifier that cancels the
 * reach those other mods apply again on top of Better Combat. If the API lookup fails, a warning
 * is logged and nothing is registered.
 */
package dev.belnerix.compat;

import com.mojang.logging.LogUtils;

import dev.belnerix.ares.AresGauntletItem;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Function;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AresBetterCombatRangeCompat {

    private AresBetterCombatRangeCompat() {
    }

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // Better Combat is required, and so is at least one of the two mods whose range sources
        // produce the duplicated reach; with neither, there is nothing to correct.
        if (!ModList.get().isLoaded("bettercombat")
                || (!ModList.get().isLoaded("better_combat_reach_fix")
                    && !ModList.get().isLoaded("quality_equipment"))) {
            return;
        }
        // `enqueueWork` moves registration off the parallel setup dispatch and onto the setup
        // event's work queue.
        event.enqueueWork(AresBetterCombatRangeCompat::register);
    }

    private static void register() {
        try {
            Class<?> extensions = Class.forName("net.bettercombat.api.client.AttackRangeExtensions");
            Class<?> context = Class.forName("net.bettercombat.api.client.AttackRangeExtensions$Context");
            Class<?> operation = Class.forName("net.bettercombat.api.client.AttackRangeExtensions$Operation");
            Constructor<?> modifier = Class.forName("net.bettercombat.api.client.AttackRangeExtensions$Modifier")
                    .getConstructor(double.class, operation);
            Object add = operation.getField("ADD").get(null);
            Method player = context.getMethod("player");
            Method sources = extensions.getMethod("sources");
            // `preserve` is null when the reach-fix mod is absent, and the lambda checks for that
            // before reading it; its sources then only count while its config value is true.
            var preserve = ModList.get().isLoaded("better_combat_reach_fix")
                    ? (ForgeConfigSpec.BooleanValue) Class.forName("org.example.xianziyu.better_combat_reach_fix.config.ModConfig")
                            .getField("PRESERVE_WEAPON_RANGE_DIFFERENCES").get(null)
                    : null;
            // This runs each time Better Combat asks for a modifier, so the source list and the
            // held gauntlet's reach are read fresh on every call.
            Function<Object, Object> correction = ctx -> {
                try {
                    Player owner = (Player) player.invoke(ctx);
                    double value = 0.0D;
                    Item weapon = owner.m_21205_().m_41720_();
                    if (weapon instanceof AresGauntletItem gauntlet) {
                        // Count the range sources that re-apply the weapon's reach on top of Better Combat
                        int copies = 0;
                        // Sources are matched by the class-name prefix of their lambda classes,
                        // because the API exposes them only as plain objects; this correction's
                        // own lambda matches neither prefix.
                        for (Object source : (List<?>) sources.invoke(null)) {
                            String name = source.getClass().getName();
                            if (name.startsWith("net.qualityequipment.QualityEquipmentMod$$Lambda$")
                                    || (preserve != null && preserve.get()
                                    && name.startsWith("org.example.xianziyu.better_combat_reach_fix.client.ClientSetup$$Lambda$"))) {
                                copies++;
                            }
                        }
                        // Each duplicate copy shifts reach back toward 3.0. For example, reach 4.5
                        // with 2 copies gives (3.0 - 4.5) * 2 = -3.0, and reach 2.0 with 1 copy
                        // gives +1.0.
                        value = (3.0D - gauntlet.reach(owner.m_21205_())) * copies;
                    }
                    // Any weapon other than a gauntlet, or a gauntlet with no matching sources,
                    // gets ADD 0.0, which leaves the range unchanged.
                    return modifier.newInstance(value, add);
                } catch (ReflectiveOperationException exception) {
                    // `Function` cannot throw checked exceptions, so a reflective failure during
                    // the call is rethrown unchecked.
                    throw new IllegalStateException("Could not correct Ares Better Combat reach", exception);
                }
            };
            extensions.getMethod("register", Function.class).invoke(null, correction);
        } catch (ReflectiveOperationException exception) {
            LogUtils.getLogger().warn(
                    "Ares range compatibility unavailable: unsupported Better Combat range bridge API", exception);
        }
    }
}
