// Stand-in for Forge's net.minecraftforge.common.PlantType: the soil kind a plant needs (interned by name).
package net.minecraftforge.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PlantType {
    private static final Map<String, PlantType> VALUES = new ConcurrentHashMap<>();
    public static final PlantType PLAINS = get("plains");
    public static final PlantType CROP = get("crop");

    private final String name;

    private PlantType(String name) { this.name = name; }

    public static PlantType get(String name) { return VALUES.computeIfAbsent(name, PlantType::new); }

    public String getName() { return name; }
}
