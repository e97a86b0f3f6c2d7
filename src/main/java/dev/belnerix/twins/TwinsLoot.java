/*
 * Decides which relic, if any, drops when the twins are beaten, based on how the killing blow was
 * dealt. created tags a qualifying player DamageSource with the class of the player's m_21205_()
 * item when the source is made. classify maps a source to a Kind, and record stores that Kind and
 * the kill position in encounter.finalKill. settle later reads finalKill to spawn at most one
 * reward item. settled and issued count settle calls and accepted drops.
 */
package dev.belnerix.twins;

import dev.belnerix.alo.AloEntity;
import dev.belnerix.ares.AresDamageSource;
import dev.belnerix.ares.AresGauntletItem;
import dev.belnerix.coeus.CoeusHistory;
import dev.belnerix.combat.ArtemisArrowDamageSource;
import dev.belnerix.combat.ImaginationDamageSource;
import dev.belnerix.combat.SpearDamageSource;
import dev.belnerix.combat.SwordWaveDamageSource;
import dev.belnerix.forge.growth.ForgeBossGrowth;
import dev.belnerix.relics.BossMaterialLedger;
import dev.belnerix.relics.RelicItems;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.GameRules;
import net.minecraftforge.common.util.FakePlayer;

public final class TwinsLoot {
    /**
     * Only FAKE_GAUNTLET and OTHER_WEAPON lead to a reward in settle; EXCLUDED and NONE give
     * nothing.
     */
    public enum Kind { FAKE_GAUNTLET, EXCLUDED, OTHER_WEAPON, NONE }
    /**
     * Weak keys let recorded sources be collected once nothing else holds them, and the
     * synchronized wrapper serialises access.
     */
    private static final Map<DamageSource, Kind> ORIGINS = Collections.synchronizedMap(new WeakHashMap<>());
    public static final String REWARD = "belnerix:twins_reward";
    public static long settled;
    public static long issued;

    /**
     * Gauntlets are checked first: a divine one is EXCLUDED and any other is FAKE_GAUNTLET. The
     * imagination_killer_ex item is also EXCLUDED.
     */
    public static Kind weapon(ItemStack stack) {
        if (stack.m_41720_() instanceof AresGauntletItem gauntlet) return gauntlet.divine() ? Kind.EXCLUDED : Kind.FAKE_GAUNTLET;
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        if (id.equals(new ResourceLocation("belnerix", "imagination_killer_ex"))) return Kind.EXCLUDED;
        if (stack.m_41619_()) return Kind.NONE;
        // Swords, digger items, tridents, projectile weapons, and any item with a positive
        // main-hand Attributes.f_22281_ modifier count as OTHER_WEAPON.
        boolean ordinary = stack.m_41720_() instanceof SwordItem || stack.m_41720_() instanceof DiggerItem || stack.m_41720_() instanceof TridentItem
                || stack.m_41720_() instanceof ProjectileWeaponItem || stack.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_).stream().anyMatch(modifier -> modifier.m_22218_() > 0.0D);
        return ordinary ? Kind.OTHER_WEAPON : Kind.NONE;
    }

    public static void created(DamageSource source) {
        // Records only real ServerPlayers failing m_5833_() who are also the direct entity of one
        // damage type; putIfAbsent keeps the first weapon recorded.
        if (source.m_7639_() instanceof ServerPlayer player && !(player instanceof FakePlayer) && !player.m_5833_()
                && source.m_7640_() == player && source.m_276093_(DamageTypes.f_268464_)) ORIGINS.putIfAbsent(source, weapon(player.m_21205_()));
    }

    public static Kind classify(DamageSource source) {
        // Non-player or fake-player causes and two particular damage types give NONE before any
        // source class is considered.
        if (!(source.m_7639_() instanceof ServerPlayer player) || player instanceof FakePlayer || source.m_276093_(DamageTypes.f_286979_)
                || source.m_276093_(DamageTypes.f_268724_)) return Kind.NONE;
        if (source instanceof AresDamageSource ares) return ares.divine() ? Kind.EXCLUDED : Kind.FAKE_GAUNTLET;
        if (source instanceof ImaginationDamageSource || source instanceof SwordWaveDamageSource) return Kind.EXCLUDED;
        if (source instanceof SpearDamageSource || source instanceof ArtemisArrowDamageSource) return Kind.OTHER_WEAPON;
        if (source.m_7640_() instanceof Projectile projectile) {
            CompoundTag shot = projectile.getPersistentData().m_128469_("belnerix:orion_weapon_origin");
            // The projectile must carry an orion_weapon_origin tag whose Owner matches both the
            // player and the projectile's m_19749_(); otherwise the result is NONE.
            if (!shot.m_128403_("Owner") || !player.m_20148_().equals(shot.m_128342_("Owner"))
                    || projectile.m_19749_() == null || !player.m_20148_().equals(projectile.m_19749_().m_20148_())) return Kind.NONE;
            ResourceLocation id = ResourceLocation.m_135820_(shot.m_128461_("Weapon"));
            // An unparsable Weapon id falls back to Items.f_41852_, which is neither a projectile
            // weapon nor a trident and so gives NONE.
            Item weapon = id == null ? Items.f_41852_ : BuiltInRegistries.f_257033_.m_7745_(id);
            return (source.m_276093_(DamageTypes.f_268739_) || source.m_276093_(DamageTypes.f_268714_))
                    && (weapon instanceof ProjectileWeaponItem || weapon instanceof TridentItem) ? Kind.OTHER_WEAPON : Kind.NONE;
        }
        return ORIGINS.getOrDefault(source, Kind.NONE); // direct hits use the weapon recorded when the source was created
    }

    public static void record(TwinsEncounter encounter, AloEntity boss, DamageSource source) {
        CompoundTag kill = new CompoundTag();
        Kind kind = classify(source);
        kill.m_128359_("kind", kind.name());
        // divineChallengeKill needs a ServerPlayer cause that ForgeBossGrowth.legal accepts in a
        // server level, and excludes the same two damage types as classify.
        kill.m_128379_("divineChallengeKill", source.m_7639_() instanceof ServerPlayer player
                && boss.m_9236_() instanceof ServerLevel level && ForgeBossGrowth.legal(player, level)
                && !source.m_276093_(DamageTypes.f_286979_) && !source.m_276093_(DamageTypes.f_268724_));
        kill.m_128379_("ade", boss.isAde()); kill.m_128362_("fallen", boss.m_20148_());
        if (source.m_7639_() instanceof ServerPlayer player) kill.m_128362_("player", player.m_20148_());
        kill.m_128359_("dimension", boss.m_9236_().m_46472_().m_135782_().toString());
        // The drop point sits 0.35 blocks above the boss's position.
        kill.m_128347_("x", boss.m_20185_()); kill.m_128347_("y", boss.m_20186_() + 0.35D); kill.m_128347_("z", boss.m_20189_());
        encounter.finalKill = kill;
    }

    public static void settle(ServerLevel level, TwinsEncounter encounter) {
        // settled counts every call, including those that return early.
        settled++;
        if (!ForgeBossGrowth.validAttempt(level, encounter.forgeGrowthKey)) return;
        // A reward needs a valid growth attempt, both brothers present and dead, the game rule
        // f_46135_ enabled, and a recorded player; an unknown kind string returns quietly.
        if (encounter.alo == null || encounter.ade == null || !encounter.deadA || !encounter.deadD
                || !level.m_46469_().m_46207_(GameRules.f_46135_)) return;
        CompoundTag kill = encounter.finalKill;
        if (!kill.m_128403_("player")) return;
        Kind kind; try { kind = Kind.valueOf(kill.m_128461_("kind")); } catch (IllegalArgumentException invalid) { return; }
        Item reward = switch (kind) {
            // SHACKLE when BossMaterialLedger.majority holds for materialDamage; otherwise the
            // recorded fallen brother decides, with FATE_RING for Ade and MOUNTAIN_BONE for Alo.
            case FAKE_GAUNTLET, OTHER_WEAPON -> BossMaterialLedger.majority(encounter.materialDamage) ? RelicItems.SHACKLE
                    : kill.m_128471_("ade") ? RelicItems.FATE_RING : RelicItems.MOUNTAIN_BONE;
            default -> null;
        };
        if (reward == null) return;
        ServerLevel target = level;
        // Uses the settling level unless a loaded level matches the recorded dimension; a later
        // match would overwrite an earlier one.
        for (ServerLevel candidate : level.m_7654_().m_129785_()) {
            if (candidate.m_46472_().m_135782_().toString().equals(kill.m_128461_("dimension"))) target = candidate;
        }
        ItemEntity drop = new ItemEntity(target, kill.m_128459_("x"), kill.m_128459_("y"), kill.m_128459_("z"), new ItemStack(reward));
        // A name-based UUID from the encounter id gives every reward for the same encounter the
        // same entity UUID.
        drop.m_20084_(UUID.nameUUIDFromBytes(("belnerix:twins_reward:" + encounter.id).getBytes(StandardCharsets.UTF_8)));
        drop.getPersistentData().m_128362_(REWARD, encounter.id); drop.m_32060_();
        // issued only counts drops that the target level accepted.
        if (target.m_7967_(drop)) { issued++; ServerPlayer player = level.m_7654_().m_6846_().m_11259_(kill.m_128342_("player")); CoeusHistory.rewardDrop(drop, player, "aloadae"); }
    }

    private TwinsLoot() { }
}
