package dev.belnerix.olympus;

/** Parts of an Olympus column, with their height in blocks. */
public enum ColumnModule {
    /**
     * Heights are at most 2, because ColumnShapes builds only y layers 0 and 1.
     */
    BASE("base", 2), BOTTOM("shaft_bottom", 1),
    SHAFT("shaft", 1), TOP("shaft_top", 1), CAPITAL("capital", 2);

    public final String id;
    public final int height;

    ColumnModule(String suffix, int height) {
        this.id = "olympus_column_" + suffix;
        this.height = height;
    }
}
