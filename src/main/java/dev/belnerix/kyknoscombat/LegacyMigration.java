/*
 * Handles Forge missing-mapping events by pointing old registry ids at the current fighter entity
 * type and spawn egg, and logs each remap. Both legacy namespaces are scanned in both the entity
 * and item registries.
 */
package dev.belnerix.kyknoscombat;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;

/** Remaps legacy entity and spawn egg ids to the current registrations. */
public final class LegacyMigration {
    public static void missing(MissingMappingsEvent event) {
        for (String namespace : new String[] {"imaginationkiller", "kyknos_combat"}) {
            for (MissingMappingsEvent.Mapping<EntityType<?>> m :
                    event.getMappings(ForgeRegistries.Keys.ENTITY_TYPES, namespace)) {
                // The accepted entity path depends on the namespace: kyknos in the first,
                // kyknos_prototype in the second. Any other missing entity id is left unremapped
                // here.
                if ((namespace.equals("imaginationkiller")
                        && m.getKey().m_135815_().equals("kyknos"))
                        || (namespace.equals("kyknos_combat")
                        && m.getKey().m_135815_().equals("kyknos_prototype"))) {
                    m.remap(CombatMod.FIGHTER.get());
                    // The printed target is fixed text and is not read from the registry.
                    System.out.println("KYKNOS_MIGRATION " + m.getKey()
                            + " -> imaginationkiller:kyknos_afterimage");
                }
            }
            for (MissingMappingsEvent.Mapping<Item> m :
                    event.getMappings(ForgeRegistries.Keys.ITEMS, namespace)) {
                // Item paths are matched the same way in both namespaces, so kyknos_spawn_egg from
                // either one is remapped to the current egg.
                if (m.getKey().m_135815_().equals("kyknos_spawn_egg")) {
                    m.remap(CombatMod.EGG.get());
                    System.out.println("KYKNOS_MIGRATION " + m.getKey()
                            + " -> imaginationkiller:kyknos_afterimage_spawn_egg");
                }
            }
        }
    }
}
