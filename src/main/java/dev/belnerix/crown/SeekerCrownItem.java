/*
 * Defines the crown as a helmet-type ArmorItem on a private anonymous ArmorMaterial, then
 * overrides the item hooks so the stack carries no attribute modifiers, is never damageable,
 * always points its armour texture at one fixed path, and hands client rendering to a new
 * CrownExtensions.
 */
package dev.belnerix.crown;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import dev.belnerix.crown.client.CrownExtensions;

import java.util.function.Consumer;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/** The Seeker's Crown: a single-stack, fire-resistant, epic helmet that takes no damage and grants no
 *  attribute modifiers of its own. Its armour texture points at the crown's own texture, and client
 *  rendering is supplied through {@link CrownExtensions}. */
public final class SeekerCrownItem extends ArmorItem {

    /**
     * One static material instance is shared by every SeekerCrownItem, and each of its values is a
     * constant that ignores the Type argument.
     */
    private static final ArmorMaterial MATERIAL = new ArmorMaterial() {
        @Override public int m_266425_(final Type type) { return 0; }    // no durability
        @Override public int m_7366_(final Type type) { return 1; }      // one point of defense
        @Override public int m_6646_() { return 15; }
        @Override public SoundEvent m_7344_() { return SoundEvents.f_11676_; }
        @Override public Ingredient m_6230_() { return Ingredient.f_43901_; }   // empty — cannot be repaired
        @Override public String m_6082_() { return "belnerix:seeker_crown"; }
        @Override public float m_6651_() { return 1.0F; }
        @Override public float m_6649_() { return 0.0F; }
    };

    public SeekerCrownItem() {
        super(MATERIAL, Type.HELMET, new Properties().m_41487_(1).m_41486_().m_41497_(Rarity.EPIC));
    }

    /**
     * Returns the same empty map for every slot, so this item supplies no attribute modifiers even
     * though the material reports a defense value of 1.
     */
    @Override public Multimap<Attribute, AttributeModifier> m_7167_(final EquipmentSlot slot) {
        return ImmutableMultimap.of();
    }

    /**
     * Answers false for every stack, whatever the material reports.
     */
    @Override public boolean isDamageable(final ItemStack stack) {
        return false;
    }

    @Override public String getArmorTexture(final ItemStack stack, final Entity entity,
                                            final EquipmentSlot slot, final String type) {
        // Ignores the entity, slot and type arguments, so every armour layer request resolves to
        // the same path that CrownMesh.TEXTURE uses.
        return "belnerix:textures/relic/seeker_crown.png";
    }

    @Override public void initializeClient(final Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new CrownExtensions());
    }
}
