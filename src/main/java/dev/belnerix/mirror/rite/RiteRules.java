/*
 * Keeps a server-side map from each player to the rite site they are bound to, and while that site
 * is fractured and the player is in its dimension, answers combat questions from the site's stored
 * snapshot instead of live values, mostly at half strength. install and remove keep four things in
 * step: the map entry, the attribute locks, the persistent tag and the client sync. The validation
 * check reports the first mismatch between the locked snapshot and the player's live attributes,
 * health and output gate. magic applies the snapshot's resistance and protection reductions to
 * incoming damage.
 */
package dev.belnerix.mirror.rite;

import dev.belnerix.bulls.BullDefense;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

public final class RiteRules {
    /**
     * Keyed by player UUID; holds at most one site per player, so a second install replaces the
     * first entry.
     */
    private static final Map<UUID, RiteSite> ACTIVE = new HashMap<>();
    /**
     * Only ServerPlayer instances can have a site, so every other entity, including each
     * UnbrokenSelf, gets null here.
     */
    public static RiteSite site(LivingEntity e) { return e instanceof ServerPlayer p ? ACTIVE.get(p.m_20148_()) : null; }
    /**
     * Changing dimension turns the rules off without removing the entry, and returning to the
     * site's dimension turns them back on.
     */
    public static boolean active(LivingEntity e) { RiteSite s = site(e); return s != null && s.fractured() && e.m_9236_().m_46472_().equals(s.dimension); }
    /**
     * The map entry is written first so later calls that check site(p) already see it, then the
     * "Locked" values are applied, the site id is stored in persistent data and the client is
     * synced.
     */
    public static void install(ServerPlayer p, RiteSite s){ACTIVE.put(p.m_20148_(),s); RiteLocks.apply(p,s.snapshot.m_128469_("Locked")); p.getPersistentData().m_128362_("belnerix:fractured_rite",s.id); RiteNetwork.sync(p,s);}
    /**
     * Undoes each step of install in the same order and syncs null so the client drops its copy.
     */
    public static void remove(ServerPlayer p){ACTIVE.remove(p.m_20148_()); RiteLocks.clear(p); p.getPersistentData().m_128473_("belnerix:fractured_rite"); RiteNetwork.sync(p,null);}
    /**
     * forget removes only the map entry and leaves locks and the persistent tag in place; clear
     * also clears every player's locks.
     */
    public static void forget(UUID id){ACTIVE.remove(id);} public static void clear(){ACTIVE.clear(); RiteLocks.clearAll();}
    /**
     * An UnbrokenSelf supplies its own snapshot; with no site, a fresh empty tag is returned
     * instead of null, so callers can chain lookups.
     */
    public static CompoundTag snapshot(LivingEntity e){if(e instanceof UnbrokenSelf u)return u.snapshot(); RiteSite s=site(e); return s==null?new CompoundTag():s.snapshot;}
    /**
     * While active, the stored reduction is halved, so a stored "shared" of 0.80 becomes 0.40;
     * otherwise the caller's value passes through unchanged.
     */
    public static double reduction(LivingEntity e,String key,double ordinary){return active(e)?snapshot(e).m_128469_("Reductions").m_128459_(key)*.5:ordinary;}
    public static double chance(Player p,String key,double normal){return active(p)?snapshot(p).m_128469_("Critical").m_128459_(key)*.5:normal;}
    /**
     * While active, the snapshot overrides both inputs at half value: a boss_chance of 0.6 and
     * boss_multiplier of 2.0 become 0.3 and 1.0, so a roll of 0.2 hits but returns 1.0. Negative
     * rolls never hit.
     */
    public static float critical(Player p,String category,float chance,float multiplier,float roll){if(active(p)){CompoundTag c=snapshot(p).m_128469_("Critical");chance=(float)c.m_128459_(category+"_chance")*.5F;multiplier=(float)c.m_128459_(category+"_multiplier")*.5F;}return roll>=0&&roll<chance?multiplier:1;}
    public static float criticalMultiplier(Entity e,float normal){return e instanceof LivingEntity l&&active(l)?normal*.5F:normal;}
    // Returns the name of the first failed rite check, or an empty string when every check passes.
    public static String validation(ServerPlayer p,RiteSite s){if(!p.m_20148_().equals(s.challenger)||site(p)!=s||!active(p)||!RiteLocks.attached(p)||!RiteOutput.installed)return"controller_or_owner";CompoundTag values=s.snapshot.m_128469_("Locked");if(!values.m_128441_("minecraft:generic.max_health"))return"missing_maximum";for(String id:values.m_128431_()){Attribute a=ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(id));AttributeInstance v=a==null?null:p.m_21051_(a);double expected=values.m_128459_(id);if(v==null||!Double.isFinite(v.m_22135_())||!Double.isFinite(p.m_21133_(a))||Math.abs(v.m_22135_()-expected)>Math.max(.000001,Math.abs(expected)*.000001)||Math.abs(p.m_21133_(a)-expected)>Math.max(.000001,Math.abs(expected)*.000001))return id;}double maximum=values.m_128459_("minecraft:generic.max_health");if(Math.abs(p.m_21233_()-maximum)>Math.max(.00001,maximum*.000001))return"effective_maximum";if(!Float.isFinite(p.m_21223_())||p.m_21223_()>maximum+.00001)return"current_health_above_limit";if(RiteOutput.factor(p.m_269291_().m_269075_(p))!=.5F)return"output_gate";return"";}
    /**
     * Reductions apply at full strength for an UnbrokenSelf and at half for anyone else.
     */
    public static float magic(LivingEntity e, DamageSource source, float damage) {
        // Damage sources tagged f_268437_ skip every reduction.
        if (source.m_269533_(DamageTypeTags.f_268437_)) return damage;
        CompoundTag r = snapshot(e).m_128469_("Reductions");
        double scale = e instanceof UnbrokenSelf ? 1.0 : 0.5;
        // With a stored resistance of 0.4 at half scale, 10 damage becomes 10 × (1 − 0.2) = 8.
        if (!source.m_269533_(DamageTypeTags.f_268630_)) damage = (float)(damage * (1.0 - r.m_128459_("resistance") * scale));
        if (!source.m_269533_(DamageTypeTags.f_268413_)) {
            // The first matching tag picks the kind, and the names match the "protection_" keys
            // written by RiteSnapshot; untagged sources fall back to "normal" or "magic" via
            // BullDefense.physical.
            String kind = source.m_269533_(DamageTypeTags.f_268745_) ? "fire" : source.m_269533_(DamageTypeTags.f_268549_) ? "fall" : source.m_269533_(DamageTypeTags.f_268524_) ? "projectile" : source.m_269533_(DamageTypeTags.f_268415_) ? "explosion" : BullDefense.physical(source) ? "normal" : "magic";
            damage = (float)(damage * (1.0 - r.m_128459_("protection_" + kind) * scale));
        }
        // Clamped because summed stored reductions above 1 would otherwise turn damage negative.
        return Math.max(0.0F, damage);
    }
    private RiteRules() {}
}
