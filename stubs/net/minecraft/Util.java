// Stand-in for Minecraft's net.minecraft.Util: clocks and small helpers.
package net.minecraft;

public class Util {
    /** getMillis (monotonic) */ public static long m_137550_() { return m_137569_() / 1000000L; }
    /** makeDescriptionId(type, id): "type.namespace.path" ("type.unregistered_sadface" without id) */
    public static String m_137492_(String type, net.minecraft.resources.ResourceLocation id) {
        return id == null ? type + ".unregistered_sadface" : type + "." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }
    /** getNanos */ public static long m_137569_() { return System.nanoTime(); }
}
