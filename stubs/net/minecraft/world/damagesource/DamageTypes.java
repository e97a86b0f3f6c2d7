// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageTypes: vanilla damage type keys (and their data for registry bootstrap).
package net.minecraft.world.damagesource;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    /** Vanilla damage types by key, for whoever fills the damage type registry. */
    Map<ResourceKey<DamageType>, DamageType> VANILLA = starve();

    ResourceKey<DamageType> f_268468_ = register("in_fire", "inFire", 0.1F);            // IN_FIRE
    ResourceKey<DamageType> f_268546_ = register("on_fire", "onFire", 0.0F);            // ON_FIRE
    ResourceKey<DamageType> f_268612_ = register("in_wall", "inWall", 0.0F);            // IN_WALL
    ResourceKey<DamageType> f_268613_ = register("cramming", "cramming", 0.0F);         // CRAMMING
    ResourceKey<DamageType> f_268722_ = register("drown", "drown", 0.0F);               // DROWN
    ResourceKey<DamageType> f_268671_ = register("fall", "fall", 0.0F);                 // FALL
    ResourceKey<DamageType> f_268656_ = register("fly_into_wall", "flyIntoWall", 0.0F); // FLY_INTO_WALL
    ResourceKey<DamageType> f_268724_ = register("out_of_world", "outOfWorld", 0.0F);   // OUT_OF_WORLD
    ResourceKey<DamageType> f_268566_ = register("mob_attack", "mob", 0.1F);            // MOB_ATTACK
    ResourceKey<DamageType> f_268515_ = register("magic", "magic", 0.0F);               // MAGIC
    ResourceKey<DamageType> f_268493_ = register("wither", "wither", 0.0F);             // WITHER
    ResourceKey<DamageType> f_268576_ = register("stalagmite", "stalagmite", 0.0F);     // STALAGMITE
    ResourceKey<DamageType> f_268511_ = register("mob_attack_no_aggro", "mob", 0.1F);   // a mob's blow, physical beside MOB_ATTACK
    ResourceKey<DamageType> f_268433_ = register("generic", "generic", 0.0F);           // GENERIC
    ResourceKey<DamageType> f_268440_ = register("dragon_breath", "dragonBreath", 0.0F); // DRAGON_BREATH
    ResourceKey<DamageType> f_268464_ = register("player_attack", "player", 0.1F);      // PLAYER_ATTACK
    ResourceKey<DamageType> f_268739_ = register("arrow", "arrow", 0.1F);               // ARROW
    ResourceKey<DamageType> f_268714_ = register("trident", "trident", 0.1F);           // TRIDENT
    ResourceKey<DamageType> f_268425_ = register("mob_projectile", "mob", 0.1F);        // MOB_PROJECTILE
    ResourceKey<DamageType> f_268530_ = register("indirect_magic", "indirectMagic", 0.0F); // INDIRECT_MAGIC
    ResourceKey<DamageType> f_286979_ = register("generic_kill", "genericKill", 0.0F);  // GENERIC_KILL
    ResourceKey<DamageType> f_268565_ = register("explosion", "explosion", 0.1F);       // EXPLOSION

    /** Starvation: no SRG field names it (the host's FoodData looks it up by id). */
    private static Map<ResourceKey<DamageType>, DamageType> starve() {
        Map<ResourceKey<DamageType>, DamageType> vanilla = new LinkedHashMap<>();
        vanilla.put(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("starve")), new DamageType("starve", 0.0F));
        return vanilla;
    }

    private static ResourceKey<DamageType> register(String path, String msgId, float exhaustion) {
        ResourceKey<DamageType> key = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(path));
        VANILLA.put(key, new DamageType(msgId, exhaustion));
        return key;
    }
}
