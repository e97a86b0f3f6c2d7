// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeInstance: an entity's value of one attribute: base plus modifiers.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class AttributeInstance {
    private final Attribute attribute;
    private final Map<AttributeModifier.Operation, Set<AttributeModifier>> modifiersByOperation = new EnumMap<>(AttributeModifier.Operation.class);
    private final Map<UUID, AttributeModifier> modifierById = new LinkedHashMap<>();
    private final Set<AttributeModifier> permanentModifiers = new HashSet<>();
    private double baseValue;
    private boolean dirty = true;
    private double cachedValue;
    private final Consumer<AttributeInstance> onDirty;

    public AttributeInstance(Attribute attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.m_22082_();
    }

    public Attribute m_22099_() { return attribute; }
    public double m_22115_() { return baseValue; }

    public void m_22100_(double value) {
        if (value != baseValue) {
            baseValue = value;
            setDirty();
        }
    }

    public Set<AttributeModifier> m_22104_(AttributeModifier.Operation operation) {
        return modifiersByOperation.computeIfAbsent(operation, k -> new HashSet<>());
    }

    public Set<AttributeModifier> m_22122_() { return Set.copyOf(modifierById.values()); }
    public AttributeModifier m_22111_(UUID id) { return modifierById.get(id); }

    private void addModifier(AttributeModifier modifier) {
        AttributeModifier old = modifierById.putIfAbsent(modifier.m_22209_(), modifier);
        if (old != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        m_22104_(modifier.m_22217_()).add(modifier);
        setDirty();
    }

    public void m_22118_(AttributeModifier modifier) { addModifier(modifier); }

    public void m_22125_(AttributeModifier modifier) {
        addModifier(modifier);
        permanentModifiers.add(modifier);
    }

    protected void setDirty() {
        dirty = true;
        onDirty.accept(this);
    }

    public void removeModifier(AttributeModifier modifier) {
        m_22104_(modifier.m_22217_()).remove(modifier);
        modifierById.remove(modifier.m_22209_());
        permanentModifiers.remove(modifier);
        setDirty();
    }

    public void m_22120_(UUID id) {
        AttributeModifier modifier = m_22111_(id);
        if (modifier != null) removeModifier(modifier);
    }


    public void m_22132_() {
        for (AttributeModifier modifier : m_22122_()) removeModifier(modifier);
    }

    public double m_22135_() {
        if (dirty) {
            cachedValue = calculateValue();
            dirty = false;
        }
        return cachedValue;
    }

    private double calculateValue() {
        double base = m_22115_();
        for (AttributeModifier m : getModifiersOrEmpty(AttributeModifier.Operation.ADDITION)) base += m.m_22218_();
        double value = base;
        for (AttributeModifier m : getModifiersOrEmpty(AttributeModifier.Operation.MULTIPLY_BASE)) value += base * m.m_22218_();
        for (AttributeModifier m : getModifiersOrEmpty(AttributeModifier.Operation.MULTIPLY_TOTAL)) value *= 1.0D + m.m_22218_();
        return attribute.sanitizeValue(value);
    }

    private Set<AttributeModifier> getModifiersOrEmpty(AttributeModifier.Operation operation) {
        return modifiersByOperation.getOrDefault(operation, Collections.emptySet());
    }

    public void m_22102_(AttributeInstance other) {
        baseValue = other.baseValue;
        modifiersByOperation.clear();
        modifierById.clear();
        permanentModifiers.clear();
        for (AttributeModifier.Operation op : AttributeModifier.Operation.values()) {
            Set<AttributeModifier> set = other.modifiersByOperation.get(op);
            if (set != null) m_22104_(op).addAll(set);
        }
        modifierById.putAll(other.modifierById);
        permanentModifiers.addAll(other.permanentModifiers);
        setDirty();
    }

    public CompoundTag m_22136_() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", String.valueOf(net.minecraftforge.registries.ForgeRegistries.ATTRIBUTES.getKey(attribute)));
        tag.m_128347_("Base", baseValue);
        if (!permanentModifiers.isEmpty()) {
            ListTag list = new ListTag();
            for (AttributeModifier m : permanentModifiers) list.add(m.m_22219_());
            tag.m_128365_("Modifiers", list);
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        baseValue = tag.m_128459_("Base");
        if (tag.m_128425_("Modifiers", 9)) {
            ListTag list = tag.m_128437_("Modifiers", 10);
            for (int i = 0; i < list.size(); ++i) {
                AttributeModifier m = AttributeModifier.m_22212_(list.m_128728_(i));
                if (m != null) {
                    AttributeModifier old = modifierById.remove(m.m_22209_());
                    if (old != null) { m_22104_(old.m_22217_()).remove(old); permanentModifiers.remove(old); }
                    modifierById.put(m.m_22209_(), m);
                    m_22104_(m.m_22217_()).add(m);
                    permanentModifiers.add(m);
                }
            }
        }
        setDirty();
    }
}
