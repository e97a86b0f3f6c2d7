/*
 * Records every DamageSource passed through LivingAttackEvent on the Forge bus, then checks the
 * sources the mod builds for a Spartos sword strike and a Hydra burst. Each source must carry its
 * own damage type and message id, both read from the mod's data pack. Asking ModDamageSources for
 * a type that the pack does not define throws IllegalStateException.
 */
package dev.belnerix.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.colchis.Spartos;
import dev.belnerix.colchis.SpartosDamage;
import dev.belnerix.hydra.HydraEntity;
import dev.belnerix.hydra.HydraStrike;
import host.Boot;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import org.junit.jupiter.api.Test;

/** The mod's damage types come from its data pack: each hit carries its own type, and a type the pack lacks fails. */
class ModDamageTypesTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);
    /**
     * Filled by the listener in the constructor; the newest source is always the last element.
     */
    private final List<DamageSource> hits = new ArrayList<>();

    ModDamageTypesTest() {
        // Registered once per test instance, before any hit, so every attack event adds its source
        // here.
        MinecraftForge.EVENT_BUS.addListener((LivingAttackEvent e) -> hits.add(e.getSource()));
        // The 60 ticks match the three seconds of join invulnerability, after which hits reach the
        // attack event.
        for (int i = 0; i < 60; i++) boot.tick(); // a player who just joined is invulnerable for 3 seconds
    }

    private <T> T near(Class<T> type, Vec3 at) {
        // Searches a box grown by 4 blocks around the point and returns the first entity of the
        // type, throwing if none is found.
        return boot.level.m_6443_(type.asSubclass(net.minecraft.world.entity.Entity.class), new AABB(at, at).m_82400_(4.0), e -> true)
                .stream().map(type::cast).findFirst().orElseThrow();
    }

    @Test
    void spartosSwordAndHydraBurstDealTheirOwnTypesFromThePack() {
        ServerPlayer player = boot.player();
        // The console spawn of this id puts a Spartos warrior next to the player, which near finds
        // below.
        host.Console.execute(boot, "spawn belnerix:dragon_tooth_sword");
        Spartos warrior = near(Spartos.class, player.m_20182_());
        player.f_19802_ = 0;
        // The warrior's sword strike is dealt to the player and then read back from the recorded
        // sources.
        SpartosDamage.strike(warrior, player, "sword");
        DamageSource sword = hits.get(hits.size() - 1);
        // The source's type must match the key SpartosDamage gives for "sword".
        assertTrue(sword.m_276093_(SpartosDamage.key("sword")));
        assertEquals("belnerix.dragon_tooth_sword", sword.m_19385_()); // the message id the pack's file gives

        boot.command("/belnerix hydra spawn 0 70 20");
        HydraEntity hydra = near(HydraEntity.class, new Vec3(0, 70, 20));
        player.f_19802_ = 0;
        // Health is reset to 20, so the earlier sword strike cannot leave the player too low for
        // the second hit.
        player.m_21153_(20.0F);
        // The strike is built directly with the hydra as source and the flag set to true, and it
        // is dealt as 2 damage.
        player.m_6469_(new HydraStrike(hydra, player, true), 2.0F);
        DamageSource burst = hits.get(hits.size() - 1);
        // The damage type's registry key must resolve to belnerix:hydra_venom.
        assertEquals(new ResourceLocation("belnerix", "hydra_venom"), burst.m_269150_().m_203543_().orElseThrow().m_135782_());
        assertEquals("belnerix.hydra_venom", burst.m_19385_());
    }

    @Test
    void aDamageTypeThePackLacksFailsAsInTheGame() {
        ResourceKey<net.minecraft.world.damagesource.DamageType> unknown =
                ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("belnerix", "no_such_damage"));
        // The lookup of that key throws IllegalStateException, just as it does in the game.
        assertThrows(IllegalStateException.class, () -> ModDamageSources.holder(boot.level, unknown));
    }
}
