/*
 * Applies a locked level-5 core's fortification as multiply-total modifiers on armour and
 * toughness, resynced at the end of every server player tick, and raises incoming healing by the
 * same fraction. The unboosted and increase helpers measure attributes on copies with this class's
 * modifier removed, so capacity figures never include or disturb the live bonus.
 */
package dev.belnerix.brazen;

import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix")
public final class CoreFortification {
    public static final UUID ARMOR = UUID.fromString("075906ce-a9e1-4c05-8447-9f5c0ee195c0");
    public static final UUID TOUGHNESS = UUID.fromString("0a8d26ee-9c4c-43fb-91f1-9f5cda71a53d");

    public static double bonus(ServerPlayer player) {
        ItemStack core = CoreInventory.active(player);
        return core.m_41619_() || !ArtifactAbilityRegistry.allowed(
                player, core, "core.fortification") ? 0D : CoreData.fortification(core);
    }

    static double unboosted(AttributeInstance attribute, UUID id) {
        if (attribute == null) return 0D;
        // With no own modifier present the live value is read directly; otherwise a copy without
        // it is measured.
        return attribute.m_22111_(id) == null ? attribute.m_22135_()
                : copyWithout(attribute, id).m_22135_();
    }

    private static AttributeInstance copyWithout(AttributeInstance attribute, UUID id) {
        // The copy gets a no-op change listener, so edits to it never notify anything.
        AttributeInstance copy = new AttributeInstance(attribute.m_22099_(), ignored -> {});
        copy.m_22102_(attribute); copy.m_22120_(id); return copy;
    }

    /**
     * Measures the gain a bonus of amount would add on a copy. Under multiply-total, armour 20
     * with amount 0.3 becomes 26, a gain of 6. Zero, negative or non-finite amounts give 0.
     */
    static double increase(AttributeInstance attribute, UUID id, double amount) {
        if (attribute == null || amount <= 0D || !Double.isFinite(amount)) return 0D;
        AttributeInstance copy = copyWithout(attribute, id);
        double before = copy.m_22135_(); modifier(copy, id, amount);
        return Math.max(0D, copy.m_22135_() - before);
    }

    public static double capacityIncrease(Player player, double amount) {
        // Converts gains at the same 0.4 ratio as currentCapacity, so gains of 6 and 2.4 give
        // 3.36.
        return CoreData.CAPACITY_RATIO * (increase(player.m_21051_(Attributes.f_22284_), ARMOR, amount)
                + increase(player.m_21051_(Attributes.f_22285_), TOUGHNESS, amount));
    }

    public static void refresh(ServerPlayer player) {
        ItemStack core = CoreInventory.active(player);
        // While a locked core's pressure is at or above its threshold and heat is allowed, each
        // refresh calls charge with 0.
        if (!core.m_41619_() && CoreData.locked(core)
                && CoreData.pressure(core) >= CoreData.threshold(core)
                && ArtifactAbilityRegistry.allowed(player, core, "core.heat"))
            BrazenCoreSystem.charge(player, core, 0D);
        double amount = bonus(player);
        modifier(player.m_21051_(Attributes.f_22284_), ARMOR, amount);
        modifier(player.m_21051_(Attributes.f_22285_), TOUGHNESS, amount);
    }

    private static void modifier(AttributeInstance attribute, UUID id, double amount) {
        if (attribute == null) return;
        AttributeModifier old = attribute.m_22111_(id);
        // An unchanged amount leaves the modifier in place, so per-tick refreshes do not churn
        // attributes. An amount of 0 only removes the old modifier.
        if (old != null && Double.compare(old.m_22218_(), amount) == 0) return;
        if (old != null) attribute.m_22120_(id);
        if (amount > 0D) attribute.m_22118_(new AttributeModifier(
                id, "Brazen furnace fortification", amount,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Acts only in the END phase and only for server players.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player)
            refresh(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void heal(LivingHealEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getAmount() > 0F)) return;
        double amount = bonus(player);
        if (amount > 0D) event.setAmount((float) Math.min(Float.MAX_VALUE, event.getAmount() * (1D + amount)));
    }
    private CoreFortification() {}
}
