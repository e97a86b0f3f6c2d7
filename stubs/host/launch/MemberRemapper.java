// Stand-in for the reobfuscation of @Shadow/@Overwrite members a Forge build does: maps their Mojang names to the SRG names the stand-ins carry, at mixin time.
package host.launch;

import java.util.HashMap;
import java.util.Map;

import org.spongepowered.asm.mixin.extensibility.IRemapper;

/** Fed from the "host:members" rows ([owner, mojang, desc, srg]) of the refmaps named by the mixin configs. */
final class MemberRemapper implements IRemapper {
    private final Map<String, String> exact = new HashMap<>(), byName = new HashMap<>();

    void add(String owner, String name, String desc, String srg) {
        exact.put(owner + "." + name + desc, srg);
        // Inherited members (a shadow in a subclass' mixin) resolve by name and descriptor when unambiguous.
        byName.merge(name + desc, srg, (a, b) -> a.equals(b) ? a : "");
    }

    private String find(String owner, String name, String desc) {
        String hit = exact.get(owner + "." + name + desc);
        if (hit == null) hit = byName.get(name + desc);
        return hit == null || hit.isEmpty() ? name : hit;
    }

    @Override public String mapMethodName(String owner, String name, String desc) { return find(owner, name, desc); }
    @Override public String mapFieldName(String owner, String name, String desc) { return find(owner, name, desc); }
    @Override public String map(String typeName) { return typeName; }
    @Override public String unmap(String typeName) { return typeName; }
    @Override public String mapDesc(String desc) { return desc; }
    @Override public String unmapDesc(String desc) { return desc; }
}
