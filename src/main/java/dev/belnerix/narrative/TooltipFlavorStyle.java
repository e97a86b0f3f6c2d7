package dev.belnerix.narrative;

/** Style insertion marker and opacity for tooltip flavour text. */
public final class TooltipFlavorStyle {
    private TooltipFlavorStyle() {}
    /**
     * Must equal the literal that MythicTooltipStyle.numbers checks for.
     */
    public static final String MARKER = "belnerix:tooltip_flavor";
    public static final float OPACITY = 0.55F;
}
