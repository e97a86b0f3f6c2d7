/*
 * Keeps attribute modifiers with fixed UUIDs in step with whether a player carries the Mountain
 * Bone. The additive BODY on f_22278_ depends on titan level. WRATH on f_22281_ applies at titan
 * level 0, scaled by the f_22278_ value. TITAN_BODY on three attributes applies at level 2,
 * derived from the raw f_22278_ value. refresh recomputes all of them at each player tick start,
 * on login and clone, and after a wound; clear removes them on logout and before the refresh on
 * login and clone.
 */
package dev.belnerix.twins;

import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;
import dev.belnerix.protection.GuardLife;
import dev.belnerix.relics.RelicItems;
import dev.belnerix.titan.TitanRelics;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Keeps the Mountain Bone attribute modifiers in line with what a player carries. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class TwinsRelics {
    public static final UUID BODY = UUID.fromString("5b1ec25e-2b40-4e78-a049-9181bf6060f1");
    public static final UUID WRATH = UUID.fromString("5b1ec25e-2b40-4e78-a049-9181bf6060f2");
    public static long attributeChanges;

    /**
     * Scans the f_35974_ list of the inventory, then the m_21206_ stack; a null item never counts
     * as carried.
     */
    public static boolean carries(ServerPlayer player, Item item) {
        if (item == null) return false;
        for (ItemStack stack : player.m_150109_().f_35974_) if (stack.m_150930_(item)) return true;
        return player.m_21206_().m_150930_(item);
    }

    /**
     * An amount of zero means removal of any present modifier. Otherwise an existing modifier with
     * the same amount and operation is kept, and anything else is replaced under the same UUID, so
     * per-tick calls change nothing when values are steady. attributeChanges counts only real
     * changes, and a null attribute is ignored.
     */
    private static void modifier(AttributeInstance attribute, UUID id, String name, double amount,
            AttributeModifier.Operation operation) {
        if (attribute == null) return;
        AttributeModifier current = attribute.m_22111_(id);
        if (amount == 0) { if (current != null) { attribute.m_22120_(id); attributeChanges++; } return; }
        if (current != null && current.m_22218_() == amount && current.m_22217_() == operation) return;
        attribute.m_22120_(id); attribute.m_22118_(new AttributeModifier(id, name, amount, operation));
        attributeChanges++;
    }

    public static int titan(ServerPlayer player) { return TitanRelics.level(player, RelicItems.MOUNTAIN_BONE); }
    /**
     * Rebuilds the f_22278_ value from base and modifiers: additions summed into flat, each
     * MULTIPLY_BASE adds flat times its amount, and each MULTIPLY_TOTAL multiplies by one plus its
     * amount. Base 0, additions 0.6 and 0.4 and one total of 0.5 give 1.5. Unlike the value
     * refresh reads, this is not clamped to 1; negative or non-finite results give 0.
     */
    public static double rawResistance(ServerPlayer player) {
        AttributeInstance attribute = player.m_21051_(Attributes.f_22278_);
        if (attribute == null) return 0;
        double flat = attribute.m_22115_();
        for (AttributeModifier modifier : attribute.m_22104_(AttributeModifier.Operation.ADDITION))
            flat += modifier.m_22218_();
        double result = flat;
        for (AttributeModifier modifier : attribute.m_22104_(AttributeModifier.Operation.MULTIPLY_BASE))
            result += flat * modifier.m_22218_();
        for (AttributeModifier modifier : attribute.m_22104_(AttributeModifier.Operation.MULTIPLY_TOTAL))
            result *= 1 + modifier.m_22218_();
        return Double.isFinite(result) ? Math.max(0, result) : 0;
    }

    private static final UUID TITAN_BODY = UUID.fromString("5b1ec25e-2b40-4e78-a049-9181bf6060f3");

    /**
     * Gives 0.05 per full 0.1 above 1, capped at 0.5: 1.25 gives 0.1, 1 or less gives 0, and 2 or
     * more gives 0.5. The 1e-8 nudge matters because 1.2 - 1 lands just below 0.2 in doubles and
     * would otherwise floor to 1.
     */
    public static double titanStatBonus(double resistance) {
        return Math.min(.5, Math.max(0, Math.floor((resistance - 1 + 1.0E-8) / .1)) * .05);
    }

    /**
     * active requires the player checks and the Mountain Bone. BODY is then 0.6, 0.5 or 0.4 for
     * titan level 2, 1 or any other level, and only when mountain.body is allowed.
     */
    public static void refresh(ServerPlayer player) {
        boolean active = player.m_6084_() && !player.m_5833_() && carries(player, RelicItems.MOUNTAIN_BONE);
        modifier(player.m_21051_(Attributes.f_22278_), BODY, "Mountain bearer body",
                active && ArtifactAbilityRegistry.allowed(player, "mountain.body")
                        ? titan(player) == 2 ? .6 : titan(player) == 1 ? .5 : .4 : 0,
                AttributeModifier.Operation.ADDITION);
        // Read after BODY is written, so WRATH includes it; the value is clamped to 0..1 and times
        // 0.2, so 0.4 gives 0.08.
        double health = Math.max(0, Math.min(1, player.m_21133_(Attributes.f_22278_)));
        modifier(player.m_21051_(Attributes.f_22281_), WRATH, "Mountain-shaking wrath",
                active && ArtifactAbilityRegistry.allowed(player, "mountain.wrath") && titan(player) == 0
                        ? health * .2 : 0,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        // Applied only at titan level 2; the same value goes on all three attributes, and 0
        // removes them.
        double titanBonus = active && ArtifactAbilityRegistry.allowed(player, "mountain.body")
                && titan(player) == 2 ? titanStatBonus(rawResistance(player)) : 0;
        for (Attribute attribute : new Attribute[]{Attributes.f_22276_, Attributes.f_22284_, Attributes.f_22285_})
            modifier(player.m_21051_(attribute), TITAN_BODY, "Titan mountain body", titanBonus,
                    AttributeModifier.Operation.MULTIPLY_TOTAL);
        // Health is brought down to m_21233_ once the modifiers have changed.
        if (GuardLife.health(player) > player.m_21233_()) player.m_21153_(player.m_21233_());
    }

    /**
     * Refreshes only while the player passes the state checks and carries the Mountain Bone;
     * otherwise the next tick refresh handles it.
     */
    public static void wounded(ServerPlayer player) {
        if (player.m_6084_() && !player.m_5833_() && carries(player, RelicItems.MOUNTAIN_BONE)) refresh(player);
    }

    /**
     * Passing 0 removes each modifier that is present.
     */
    public static void clear(ServerPlayer player) {
        for (Attribute attribute : new Attribute[]{Attributes.f_22276_, Attributes.f_22284_, Attributes.f_22285_})
            modifier(player.m_21051_(attribute), TITAN_BODY, "Titan mountain body", 0,
                    AttributeModifier.Operation.MULTIPLY_TOTAL);
        modifier(player.m_21051_(Attributes.f_22278_), BODY, "Mountain bearer body", 0, AttributeModifier.Operation.ADDITION);
        modifier(player.m_21051_(Attributes.f_22281_), WRATH, "Mountain-shaking wrath", 0, AttributeModifier.Operation.MULTIPLY_TOTAL);
    }

    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.START && event.player instanceof ServerPlayer player) refresh(player); }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Clears first so any modifier already present under these UUIDs is dropped before refresh
        // recomputes.
        if (event.getEntity() instanceof ServerPlayer player) { clear(player); refresh(player); } }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) clear(player); }
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer player) { clear(player); refresh(player); } }
    private TwinsRelics() {}
}
