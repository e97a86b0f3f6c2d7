package dev.belnerix.relics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belnerix.ModItems;
import dev.belnerix.faith.FaithPatron;
import dev.belnerix.faith.FaithTrialData;
import dev.belnerix.faith.PatronTrials;
import dev.belnerix.oracle.OracleProgression;
import dev.belnerix.orion.OrionModule;
import dev.belnerix.stymphalus.BirdDamage;
import dev.belnerix.stymphalus.StymphalianBird;
import host.Boot;
import host.Console;
import host.Host;
import java.util.Optional;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** Jobs that read the mod's tags and advancements from its data pack: crown resonance, the fleece curse, the seal, the mountain bone, Orion among the faith hostiles, the journey. */
class DataPackTagsTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    private <T extends Entity> T spawned(Class<T> type, String id) {
        Console.execute(boot, "spawn " + id);
        ServerPlayer player = boot.player();
        // the one just spawned: the newest of its kind nearby
        return boot.level.m_6443_(type, new AABB(player.m_20182_(), player.m_20182_()).m_82400_(5.0), e -> true).stream()
                .max(java.util.Comparator.comparingInt(Entity::m_19879_)).orElseThrow();
    }

    @Test
    void loggingInAwardsTheJourneysRoot() {
        Advancement root = boot.server.m_129889_().m_136041_(new ResourceLocation("belnerix", "journey/root"));
        assertNotNull(root);
        assertTrue(boot.player().m_8960_().m_135996_(root).m_8193_());
    }

    /** What one bare-handed, fully charged punch takes from a fresh iron golem. */
    private float punch() {
        IronGolem golem = spawned(IronGolem.class, "minecraft:iron_golem");
        for (int i = 0; i < 20; i++) boot.tick();
        Console.execute(boot, "/tp @s " + (golem.m_20185_() - 2) + " " + golem.m_20186_() + " " + golem.m_20189_()); // within reach, whatever moved either since
        Console.execute(boot, "attack " + golem.m_19879_());
        golem.m_146870_();
        return golem.m_21233_() - golem.m_21223_();
    }

    @Test
    void theCrownAddsResonanceDamageWithAnArtifactCarried() {
        ServerPlayer player = boot.player();
        player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        player.m_8061_(EquipmentSlot.HEAD, new ItemStack(ModItems.SEEKER_CROWN.get()));
        float plain = punch();
        assertTrue(plain > 0);
        player.m_150109_().m_36054_(new ItemStack(ModItems.HEBE_CHALICE_FAKE.get()));
        // one artifact family: a fifth of the 1-point punch again, as magic past the armour
        assertEquals(plain + 0.2F, punch(), 1e-3);
    }

    @Test
    void aFleeceHolderTurnsAPiglinUntilHeDropsTheFleece() {
        Piglin piglin = spawned(Piglin.class, "minecraft:piglin");
        Console.execute(boot, "give belnerix:golden_fleece");
        for (int i = 0; i < 40; i++) boot.tick();
        assertSame(boot.player(), piglin.m_5448_());
        assertEquals(Optional.of(boot.player().m_20148_()), piglin.m_6274_().m_21952_(MemoryModuleType.f_26334_));
        Console.execute(boot, "drop");
        for (int i = 0; i < 40; i++) boot.tick();
        assertNull(piglin.m_5448_());
        assertEquals(Optional.empty(), piglin.m_6274_().m_21952_(MemoryModuleType.f_26334_));
        piglin.m_146870_();
    }

    @Test
    void theSealConfiscatesAStymphalianDive() {
        ServerPlayer player = boot.player();
        player.m_150109_().m_36054_(new ItemStack(RelicItems.SEAL));
        StymphalianBird bird = spawned(StymphalianBird.class, "belnerix:stymphalian_bird");
        for (int i = 0; i < 60; i++) boot.tick(); // a player who just joined is invulnerable for 3 seconds
        int refused = 0;
        for (int i = 0; i < 60; i++) { // a fifth of the dives, on average
            player.m_21153_(20.0F);
            player.f_19802_ = 0;
            player.m_6469_(new BirdDamage.DiveSource(bird), 2.0F);
            if (player.m_21223_() == 20.0F) refused++;
        }
        bird.m_146870_();
        player.m_150109_().m_6211_();
        assertTrue(refused > 0 && refused < 60, "refused " + refused);
    }

    @Test
    void theMountainBoneTakesAFifthOfAHitPerPointOfRawResistance() {
        ServerPlayer player = boot.player();
        player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        player.m_150109_().m_36054_(new ItemStack(RelicItems.MOUNTAIN_BONE));
        player.m_21051_(Attributes.f_22278_).m_22100_(2.6); // with the bone's 0.4, raw resistance 3
        for (int i = 0; i < 60; i++) boot.tick(); // a player who just joined is invulnerable for 3 seconds
        try {
            player.m_21153_(20.0F);
            player.f_19802_ = 0;
            player.m_6469_(boot.level.m_269111_().m_269264_(), 10.0F);
            assertEquals(16.0F, player.m_21223_(), 1e-3); // 0.6 off, not the 0.2 of the attribute capped at 1
        } finally {
            player.m_21051_(Attributes.f_22278_).m_22100_(0);
            player.m_150109_().m_6211_();
        }
    }

    @Test
    void killingOrionCountsAsAHostileKillForTheFaithTrials() {
        ServerPlayer player = boot.player();
        player.getPersistentData().m_128469_(OracleProgression.KEY).m_128379_("firstOracleDecoded", true); // faith trials unlocked
        LivingEntity orion = (LivingEntity) OrionModule.ORION.get().m_20615_(boot.level); // not joined: its encounter stays asleep
        // Orion is a creature, not an Enemy: only the faith_hostiles tag makes its kill a hostile one.
        // Its guarded death is not reached here, so the kill is credited as its death hook does.
        PatronTrials.killed(orion, boot.level.m_269111_().m_269075_(player));
        assertEquals(1, FaithTrialData.patron(player, FaithPatron.ARES).m_128451_("hostile_kills"));
    }
}
