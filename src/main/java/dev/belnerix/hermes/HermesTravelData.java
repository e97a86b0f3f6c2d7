/*
 * Keeps per-player travel progress on the server and persists it as saved data: a map from player
 * UUID to a Progress record holding distance travelled, a compensation value, an awakened flag and
 * the set of biome ids visited. get fetches the shared instance from the server's saved-data
 * storage under FILE, supplying load for existing data and the constructor for a fresh one. The
 * overriding write method serialises each entry through Progress.save into a "Players" list, and
 * load rebuilds the map from that list.
 */
package dev.belnerix.hermes;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class HermesTravelData extends SavedData
{
    public static final int VERSION=1;public static final String FILE="belnerix_hermes_travel";

    /**
     * Mutable per-player record; its fields are package-private, so code outside this package can
     * read them only through the accessors.
     */
    public static final class Progress
    {
        double distance;
        double compensation;
        boolean awakened;

        final Set<ResourceLocation> biomes=new LinkedHashSet<>();

        public double distance(){return distance;}

        public boolean awakened(){return awakened;}

        public Set<ResourceLocation> biomes(){return Collections.unmodifiableSet(biomes);}

        /**
         * Distance must be strictly above 10,000 and at least ten distinct biomes recorded, so
         * exactly 10,000 with ten biomes is not yet eligible.
         */
        public boolean eligible(){return !awakened&&distance>10_000&&biomes.size()>=10;}

        CompoundTag save(UUID owner)
        {
            CompoundTag n=new CompoundTag();

            n.m_128362_("Owner",owner);
            n.m_128405_("Version",VERSION);
            n.m_128347_("Distance",distance);
            n.m_128379_("Awakened",awakened);
            n.m_128347_("Compensation",compensation);

            ListTag b=new ListTag();

            // Biomes are written sorted by their string form so the saved list order is stable
            // regardless of the order they were visited in.
            biomes.stream().sorted(Comparator.comparing(ResourceLocation::toString))
                    .forEach(v->b.add(StringTag.m_129297_(v.toString())));

            n.m_128365_("Biomes",b);

            return n;
        }
    }

    final Map<UUID,Progress> players=new LinkedHashMap<>();

    public static HermesTravelData get(MinecraftServer server){return server.m_129783_().m_8895_().m_164861_(HermesTravelData::load,HermesTravelData::new,FILE);}

    public Progress find(UUID owner){return players.get(owner);}

    /**
     * Adds an empty Progress for an unseen owner, so the result is never null, unlike find.
     */
    Progress getOrCreate(UUID owner){return players.computeIfAbsent(owner,k->new Progress());}

    public static HermesTravelData load(CompoundTag root)
    {
        HermesTravelData d=new HermesTravelData();

        // Type 10 selects compound entries; each one becomes a single player's Progress.
        for(Tag raw:root.m_128437_("Players",10))
        {
            CompoundTag n=(CompoundTag)raw;

            // Entries lacking an owner are dropped, since the owner is the map key.
            if(!n.m_128403_("Owner"))continue;

            Progress p=new Progress();

            double distance=n.m_128459_("Distance");

            // NaN or infinite distances reset to 0 and negatives clamp to 0, e.g. -5 loads as 0.
            p.distance=Double.isFinite(distance)?Math.max(0,distance):0;
            p.awakened=n.m_128471_("Awakened");

            double compensation=n.m_128459_("Compensation");

            p.compensation=Double.isFinite(compensation)?compensation:0;

            // Type 8 selects string entries; ids that fail to parse come back null and are
            // skipped, and repeated ids collapse into the set.
            for(Tag b:n.m_128437_("Biomes",8))
            {
                ResourceLocation id=ResourceLocation.m_135820_(b.m_7916_());
                if(id!=null)p.biomes.add(id);
            }

            // A second entry with the same owner replaces the earlier one.
            d.players.put(n.m_128342_("Owner"),p);
        }

        return d;
    }

    @Override public CompoundTag m_7176_(CompoundTag root)
    {
        root.m_128405_("Version",VERSION);

        ListTag players=new ListTag();

        this.players.forEach((owner,p)->players.add(p.save(owner)));

        root.m_128365_("Players",players);

        return root;
    }
}
