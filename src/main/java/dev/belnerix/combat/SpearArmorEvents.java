/*
 * Gives plain spear thrusts armor penetration in one of two ways, chosen by whether the
 * armor_shred attribute is registered. With that attribute, onItemAttributes adds a 0.2 shred
 * modifier to a qualifying main-hand stack, and refreshNativeShred keeps a matching modifier on
 * the player in step with the stack it holds. Without it, onThrustDamage raises the thrust damage
 * at lowest priority. It uses compensateVanillaArmor to find the damage that full armor reduces to
 * the amount the spear's scaled armor would have let through. Both paths share shredAmount's test
 * of the stack and one fixed modifier id.
 */
package dev.belnerix.combat;

import dev.belnerix.AchillesSpearItem;
import dev.belnerix.relics.ForgedSpear;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/// Armor penetration for plain spear thrusts.
///
/// When AttributesLib is present its native armor-shredding attribute is used;
/// otherwise the thrust damage is raised so that vanilla armor absorbs only the
/// spear's remaining armor fraction. Armor toughness still applies normally.
@Mod.EventBusSubscriber(modid = "belnerix")
public final class SpearArmorEvents {
    private static final ResourceLocation ARMOR_SHRED = new ResourceLocation("attributeslib", "armor_shred");
    /**
     * Fixed id shared by the item and player modifiers, which lets refreshNativeShred find,
     * compare and remove the modifier it added earlier.
     */
    private static final UUID SHRED_ID = UUID.fromString("3d07c48f-58c5-4eb5-ada7-6df0d47c2c74");

    private SpearArmorEvents() {
    }

    /// True when the AttributesLib armor-shred attribute is registered.
    public static boolean usesNativeShred() {
        return ForgeRegistries.ATTRIBUTES.containsKey(ARMOR_SHRED);
    }

    /**
     * Returns 0.2 for a qualifying spear stack and 0 for anything else, including items that are
     * not spears.
     */
    private static double shredAmount(ItemStack stack) {
        // Only a plain thrust spear (not awakened, sweep or Forged) shreds armor.
        return stack.m_41720_() instanceof AchillesSpearItem spear
                && !spear.isAwakened()
                && !AchillesSpearItem.isSweep(stack)
                && !ForgedSpear.isForged(stack)
                && !spear.isAwakened() ? 0.2D : 0.0D;
    }

    private static AttributeModifier modifier(double amount) {
        return new AttributeModifier(SHRED_ID, "Achilles spear thrust armor shred", amount,
                AttributeModifier.Operation.ADDITION);
    }

    @SubscribeEvent
    public static void onItemAttributes(ItemAttributeModifierEvent event) {
        // Held stance owns the attribute. The stored combo is never consulted.
        double amount = event.getSlotType() == EquipmentSlot.MAINHAND
                ? shredAmount(event.getItemStack()) : 0.0D;
        // The registry is checked on each event, so when the attribute is absent no modifier is
        // added and the damage path takes over.
        if (amount > 0.0D && usesNativeShred()) {
            event.addModifier(ForgeRegistries.ATTRIBUTES.getValue(ARMOR_SHRED), modifier(amount));
        }
    }

    public static void refreshNativeShred(Player player) {
        // Skipped when the level's f_46443_ flag is set or the attribute isn't registered, since
        // onThrustDamage then handles penetration instead.
        if (player.m_9236_().f_46443_ || !usesNativeShred()) return;
        Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(ARMOR_SHRED);
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null) return;
        double amount = shredAmount(player.m_21205_());
        AttributeModifier old = instance.m_22111_(SHRED_ID);
        // An identical modifier is left in place, which avoids removing and re-adding it on every
        // refresh.
        if (old != null
                && old.m_22218_() == amount
                && old.m_22217_() == AttributeModifier.Operation.ADDITION) {
            return;
        }
        // Removing first means the add below never meets a modifier with the same id, and when the
        // amount drops to 0 the removal alone clears the shred.
        if (old != null) {
            instance.m_22120_(SHRED_ID);
        }
        if (amount > 0.0D) {
            instance.m_22118_(modifier(amount));
        }
    }

    /**
     * Lowest priority lets other listeners adjust the amount first, so compensation works on the
     * damage they leave.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onThrustDamage(LivingHurtEvent event) {
        // Skipped when native shred is active, which would otherwise penetrate twice. Also skipped
        // for sweep, Forged or awakened spear sources, for sources in the f_268490_ tag, and for
        // damage of zero or less.
        if (event.getEntity().m_9236_().f_46443_ || usesNativeShred()
                || !(event.getSource() instanceof SpearDamageSource spear)
                || spear.isSweep() || spear.isForged() || spear.isAwakened()
                || event.getSource().m_269533_(DamageTypeTags.f_268490_)
                || event.getAmount() <= 0.0F) {
            return;
        }

        float compensated = compensateVanillaArmor(
                event.getAmount(),
                event.getEntity().m_21230_(),
                (float) event.getEntity().m_21133_(Attributes.f_22285_),
                spear.armorMultiplier());
        // For players, the unraised amount is kept whenever the raised damage might use up the
        // last durability of an armor piece.
        if (event.getEntity() instanceof Player player
                && couldBreakArmor(player, compensated)) {
            return;
        }
        event.setAmount(compensated);
    }

    private static boolean couldBreakArmor(Player player, float damage) {
        // The wear estimate is a quarter of the damage, truncated, but at least 1: 10 damage gives
        // 2, and 3 damage gives 1.
        int maximumWear = Math.max(1, (int) (damage / 4.0F));
        // Returns true if any durability-bearing armor piece has remaining durability, max minus
        // current damage, no greater than that estimate.
        for (ItemStack armor : player.m_6168_()) {
            if (armor.m_41720_() instanceof ArmorItem
                    && armor.m_41763_()
                    && armor.m_41776_() - armor.m_41773_() <= maximumWear) {
                return true;
            }
        }
        return false;
    }

    /// Solve vanilla's monotonic armor formula for `finalDamage / baseDamage =
    /// armorMultiplier` by bisection over a bounded search interval.
    /// If even the upper bound cannot reach the desired damage, the original
    /// damage is returned. Invalid input and already-stronger remaining armor
    /// pass through unchanged.
    public static float compensateVanillaArmor(float damage, float armor, float toughness,
            float remainingArmor) {
        if (!Float.isFinite(damage) || damage <= 0.0F || !Float.isFinite(armor) || armor <= 0.0F || armor > 100.0F
                || !Float.isFinite(toughness) || toughness < 0.0F
                || !Float.isFinite(remainingArmor) || remainingArmor >= 1.0F || remainingArmor < 0.0F) {
            return damage;
        }
        float desired = CombatRules.m_19272_(damage, armor * remainingArmor, toughness);
        float original = CombatRules.m_19272_(damage, armor, toughness);
        // If scaling the armor down doesn't raise the post-armor damage, there is nothing to
        // compensate.
        if (desired <= original || !Float.isFinite(desired)) return damage;
        float low = damage;
        // Search up to a little over five times the incoming damage.
        float high = (float) Math.min(Float.MAX_VALUE, damage * 5.000001d);
        // Post-armor damage grows with incoming damage, so if even the upper bound falls short, no
        // value in the interval can succeed.
        if (CombatRules.m_19272_(high, armor, toughness) < desired) return damage;

        // Invariant: low yields less than desired and high yields at least desired, so returning
        // high never undershoots. For 10 damage the interval runs from 10 to about 50, and 36
        // halvings would shrink it below float spacing, so the endpoint check ends the loop first.
        for (int i = 0; i < 36; i++) {
            float mid = low + (high - low) * 0.5F;
            // Stops once float precision leaves no value strictly between the two bounds.
            if (mid == low || mid == high) break;
            if (CombatRules.m_19272_(mid, armor, toughness) < desired) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return high;
    }
}
