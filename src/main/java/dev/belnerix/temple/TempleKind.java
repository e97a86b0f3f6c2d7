/*
 * Fixed data for each temple: the id behind the item and translation keys, the structure resource,
 * the expected template size, the entrance height and the tooltip color.
 */
package dev.belnerix.temple;

public enum TempleKind {
    HEBE("hebe", "belnerix:hebe_temple_prototype", 25, 16, 31, 0, 0x9DCE82),
    ARTEMIS("artemis", "belnerix:artemis_temple", 27, 16, 35, 0, 0x99DAD1),
    ARES("ares", "belnerix:ares_temple", 33, 18, 39, 1, 0xDB8968),
    ACHILLES("achilles", "belnerix:achilles_temple", 31, 18, 41, 1, 0x9EBCEC);

    public final String id, structure;
    public final int width, height, length, entranceY, color;

    /**
     * Arguments go width, height, length, so HEBE's 25, 16, 31 must match its template's x, y and
     * z size exactly.
     */
    TempleKind(String id, String structure, int width, int height, int length, int entranceY, int color) {
        this.id = id;
        this.structure = structure;
        this.width = width;
        this.height = height;
        this.length = length;
        this.entranceY = entranceY;
        this.color = color;
    }

    public String itemId() { return id + "_temple_blueprint"; }
    public String translationKey() { return "item.belnerix." + itemId(); }
}
