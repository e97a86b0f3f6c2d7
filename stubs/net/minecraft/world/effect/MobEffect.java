// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect: a status effect kind: category, colour, attribute modifiers, per-tick and instant behaviour.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.Util;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class MobEffect {
    private final Map<Attribute, AttributeModifier> attributeModifiers = new LinkedHashMap<>();
    private final MobEffectCategory category;
    private final int color;
    private String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    /** Per-tick work of the vanilla duration effects; other effects do nothing here. */
    public void m_6742_(LivingEntity entity, int amplifier) {
        if (this == MobEffects.f_19605_) {
            if (entity.m_21223_() < entity.m_21233_()) entity.m_5634_(1.0F);
        } else if (this == MobEffects.f_19614_) {
            if (entity.m_21223_() > 1.0F) entity.m_6469_(entity.m_269291_().m_269425_(), 1.0F);
        } else if (this == MobEffects.f_19615_) {
            entity.m_6469_(entity.m_269291_().m_269251_(), 1.0F);
        } else if (this == MobEffects.f_19612_ && entity instanceof Player player) {
            player.m_36399_(0.005F * (float) (amplifier + 1));
        } else if (this == MobEffects.f_19618_ && entity instanceof Player player) {
            if (!entity.m_9236_().f_46443_) player.m_36324_().m_38707_(amplifier + 1, 1.0F);
        } else if ((this != MobEffects.f_19601_ || entity.m_21222_()) && (this != MobEffects.f_19602_ || !entity.m_21222_())) {
            if (this == MobEffects.f_19602_ || this == MobEffects.f_19601_) entity.m_6469_(entity.m_269291_().m_269425_(), (float) (6 << amplifier));
        } else {
            entity.m_5634_((float) Math.max(4 << amplifier, 0));
        }
    }

    public void m_19461_(Entity direct, Entity indirect, LivingEntity target, int amplifier, double strength) {
        if ((this != MobEffects.f_19601_ || target.m_21222_()) && (this != MobEffects.f_19602_ || !target.m_21222_())) {
            if (this == MobEffects.f_19602_ && !target.m_21222_() || this == MobEffects.f_19601_ && target.m_21222_()) {
                int damage = (int) (strength * (double) (6 << amplifier) + 0.5D);
                if (direct == null) target.m_6469_(target.m_269291_().m_269425_(), (float) damage);
                else target.m_6469_(target.m_269291_().m_269104_(direct, indirect), (float) damage);
            } else {
                this.m_6742_(target, amplifier);
            }
        } else {
            int heal = (int) (strength * (double) (4 << amplifier) + 0.5D);
            target.m_5634_((float) heal);
        }
    }

    public boolean m_6584_(int duration, int amplifier) {
        if (m_8093_()) return duration >= 1; // an instant effect applies on its one tick
        int interval;
        if (this == MobEffects.f_19605_) interval = 50 >> amplifier;
        else if (this == MobEffects.f_19614_) interval = 25 >> amplifier;
        else if (this == MobEffects.f_19615_) interval = 40 >> amplifier;
        else return this == MobEffects.f_19612_;
        return interval <= 0 || duration % interval == 0;
    }

    public boolean m_8093_() { return this == MobEffects.f_19601_ || this == MobEffects.f_19602_ || this == MobEffects.f_19618_; }

    public String m_19481_() {
        if (descriptionId == null) descriptionId = Util.m_137492_("effect", BuiltInRegistries.f_256974_.m_7981_(this));
        return descriptionId;
    }

    public Component m_19482_() { return Component.m_237115_(m_19481_()); }
    public MobEffectCategory m_19483_() { return category; }
    public int m_19484_() { return color; }
    public boolean m_19486_() { return category == MobEffectCategory.BENEFICIAL; }

    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new AttributeModifier(UUID.fromString(uuid), uuid, amount, operation));
        return this;
    }

    public Map<Attribute, AttributeModifier> m_19485_() { return attributeModifiers; }

    public void m_6386_(LivingEntity entity, AttributeMap map, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> e : attributeModifiers.entrySet()) {
            AttributeInstance instance = map.m_22146_(e.getKey());
            if (instance != null) instance.removeModifier(e.getValue());
        }
        if (this == MobEffects.f_19617_) entity.m_7911_(entity.m_6103_() - (float) (4 * (amplifier + 1)));
        if (this == MobEffects.f_19616_ && entity.m_21223_() > entity.m_21233_()) entity.m_21153_(entity.m_21233_());
    }

    public void m_6385_(LivingEntity entity, AttributeMap map, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> e : attributeModifiers.entrySet()) {
            AttributeInstance instance = map.m_22146_(e.getKey());
            if (instance != null) {
                AttributeModifier m = e.getValue();
                instance.removeModifier(m);
                instance.m_22125_(new AttributeModifier(m.m_22209_(), this.m_19481_() + " " + amplifier, this.m_7048_(amplifier, m), m.m_22217_()));
            }
        }
        if (this == MobEffects.f_19617_) entity.m_7911_(entity.m_6103_() + (float) (4 * (amplifier + 1)));
    }

    public double m_7048_(int amplifier, AttributeModifier modifier) {
        // Every effect scales its stored amount by level here; vanilla's strength and weakness
        // effects override this to scale their own per-level multiplier instead.
        return modifier.m_22218_() * (double) (amplifier + 1);
    }

    /** Forge: client extensions hook (nothing registered by default). */
    public void initializeClient(java.util.function.Consumer<net.minecraftforge.client.extensions.common.IClientMobEffectExtensions> consumer) { }

    /** Forge: items that cure this effect (milk by default). */
    public List<ItemStack> getCurativeItems() {
        return new java.util.ArrayList<>(List.of(new ItemStack(Items.f_42455_)));
    }
}
