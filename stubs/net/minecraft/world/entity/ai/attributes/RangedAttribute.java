// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.RangedAttribute: attribute clamped to a range.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
    private final double minValue;
    private final double maxValue;

    public RangedAttribute(String descriptionId, double defaultValue, double min, double max) {
        super(descriptionId, defaultValue);
        this.minValue = min;
        this.maxValue = max;
        if (min > max) throw new IllegalArgumentException("Minimum value cannot be bigger than maximum value!");
        // Both out-of-range cases share one message here; Minecraft words them apart.
        if (defaultValue < min || defaultValue > max) throw new IllegalArgumentException("Default value out of range");
    }


    @Override
    public double sanitizeValue(double value) {
        return Double.isNaN(value) ? minValue : Math.max(minValue, Math.min(maxValue, value));
    }
}
