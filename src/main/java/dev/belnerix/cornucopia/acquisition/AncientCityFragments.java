/*
 * Finds the loot chests of an ancient city and lets each city hand out one horn fragment through
 * one of them. chests walks a structure start's pool pieces, recursing through list elements, and
 * returns the chests whose LootTable is in TABLES. reserve checks that a chest is one of those,
 * records the city in AncientCityLedger, then tags the chest's persistent data under KEY. deliver
 * turns that reservation into a stored Overflow stack; flush moves it into an empty slot, and
 * broken drops it as an item if it is still stored. The Reserved and Delivered flags limit
 * delivery to once per chest.
 */
package dev.belnerix.cornucopia.acquisition;

import dev.belnerix.combat.mixin.AbundanceListPoolAccessor;
import dev.belnerix.combat.mixin.AbundanceSinglePoolAccessor;
import dev.belnerix.oracle.OracleEntries;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pools.ListPoolElement;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class AncientCityFragments {
    public static final String KEY = "OlympianHornFragment";
    /**
     * Only chests naming one of these two loot tables, compared as full strings, can hold a
     * fragment.
     */
    private static final Set<String> TABLES = Set.of(
            "minecraft:chests/ancient_city",
            "minecraft:chests/ancient_city_ice_box");

    /**
     * As a record, two chests with an equal position and the same table compare equal, which
     * chests relies on to drop duplicates.
     */
    public record Chest(BlockPos pos, String table) {}

    /**
     * Only pool-element pieces are scanned, and other piece kinds add nothing. Duplicates are
     * removed and the list is sorted by the long value of each position, so the same start yields
     * the same order on every call.
     */
    public static List<Chest> chests(ServerLevel level, StructureStart start) {
        List<Chest> result = new ArrayList<>();
        for (StructurePiece piece : start.m_73602_())
            if (piece instanceof PoolElementStructurePiece pool)
                collect(level, pool, pool.m_209918_(), result);
        return result.stream().distinct()
                .sorted(Comparator.comparingLong((Chest chest) -> chest.pos().m_121878_())).toList();
    }

    /**
     * A single element reads its template through the accessor and places it with the piece's own
     * settings. It then keeps blocks whose stored LootTable is in TABLES and that pass the piece's
     * m_71051_ check. A list element recurses into each child with the same piece, so nested lists
     * are covered; any other element type adds nothing.
     */
    private static void collect(ServerLevel level, PoolElementStructurePiece piece,
            StructurePoolElement element, List<Chest> out) {
        if (element instanceof SinglePoolElement single) {
            StructureTemplate template = ((AbundanceSinglePoolAccessor) single)
                    .abundance$template(level.m_215082_());
            StructurePlaceSettings settings = new StructurePlaceSettings().m_74379_(piece.m_6830_())
                    .m_74381_(piece.m_73547_());
            for (StructureTemplate.StructureBlockInfo info : template.m_74603_(
                    piece.m_72646_(), settings, Blocks.f_50087_)) {
                String table = info.f_74677_() == null ? "" : info.f_74677_().m_128461_("LootTable");
                if (TABLES.contains(table) && piece.m_73547_().m_71051_(info.f_74675_()))
                    out.add(new Chest(info.f_74675_().m_7949_(), table));
            }
        } else if (element instanceof ListPoolElement list) {
            for (StructurePoolElement child : ((AbundanceListPoolAccessor) list).abundance$elements())
                collect(level, piece, child, out);
        }
    }

    /**
     * Each guard returns false: not a chest in a server level, a table outside TABLES, already
     * delivered, no ancient city structure, a start failing m_73603_, or a position and table pair
     * that chests does not list for that start. Repeating the call with the same chest and seed
     * returns true again, because the ledger accepts identical claims.
     */
    public static boolean reserve(RandomizableContainerBlockEntity box, ResourceLocation table, long seed) {
        if (!(box instanceof ChestBlockEntity) || !(box.m_58904_() instanceof ServerLevel level)
                || table == null || !TABLES.contains(table.toString()))
            return false;
        if (box.getPersistentData().m_128469_(KEY).m_128471_("Delivered"))
            return false;
        Structure structure = level.m_9598_().m_175515_(Registries.f_256944_)
                .m_6246_(BuiltinStructures.f_226492_);
        if (structure == null)
            return false;
        StructureStart start = level.m_215010_().m_220524_(box.m_58899_(), structure);
        if (!start.m_73603_() || chests(level, start).stream()
                .noneMatch(c -> c.pos().equals(box.m_58899_()) && c.table().equals(table.toString())))
            return false;
        // The key joins the level's id with two fields of the start; fields 3 and -7 make it end
        // in /minecraft:ancient_city/3,-7.
        String city = level.m_46472_().m_135782_() + "/minecraft:ancient_city/"
                + start.m_163625_().f_45578_ + "," + start.m_163625_().f_45579_;
        // The ledger is written before the chest is tagged, so a chest is never marked Reserved
        // without a stored claim. A different chest or seed for the same city gets false here.
        if (!AncientCityLedger.get(level).reserve(city, box.m_58899_(), table.toString(), seed))
            return false;
        CompoundTag data = box.getPersistentData().m_128469_(KEY);
        data.m_128359_("City", city);
        data.m_128379_("Reserved", true);
        // Putting the compound back under KEY keeps the new flags even if the read above returned
        // a compound not yet attached.
        box.getPersistentData().m_128365_(KEY, data);
        box.m_6596_();
        return true;
    }

    /**
     * Delivered is set before the fragment is placed, so a later call returns early. If every slot
     * is full, the fragment stays as Overflow for a later flush or for broken.
     */
    public static void deliver(RandomizableContainerBlockEntity box, NonNullList<ItemStack> contents) {
        CompoundTag data = box.getPersistentData().m_128469_(KEY);
        if (!data.m_128471_("Reserved") || data.m_128471_("Delivered"))
            return;
        ItemStack fragment = OracleEntries.stack(OracleEntries.HORN_OF_ABUNDANCE);
        data.m_128379_("Delivered", true);
        data.m_128365_("Overflow", fragment.m_41739_(new CompoundTag()));
        flush(box, contents);
        box.m_6596_();
    }

    /**
     * Moves the stored stack into the first slot whose stack passes m_41619_ and deletes the
     * entry, so it lands in one slot only; with no such slot nothing changes.
     */
    public static void flush(RandomizableContainerBlockEntity box, NonNullList<ItemStack> contents) {
        CompoundTag data = box.getPersistentData().m_128469_(KEY);
        if (!data.m_128425_("Overflow", 10))
            return;
        for (int i = 0; i < contents.size(); i++)
            if (contents.get(i).m_41619_()) {
                contents.set(i, ItemStack.m_41712_(data.m_128469_("Overflow")));
                data.m_128473_("Overflow");
                box.m_6596_();
                return;
            }
    }

    /**
     * Example: a chest at (10, 64, -3) spawns the item at (10.5, 64.6, -2.5).
     */
    public static void broken(BlockEntity box) {
        if (!(box.m_58904_() instanceof ServerLevel level))
            return;
        CompoundTag data = box.getPersistentData().m_128469_(KEY);
        if (!data.m_128425_("Overflow", 10))
            return;
        ItemStack stack = ItemStack.m_41712_(data.m_128469_("Overflow"));
        if (stack.m_41619_())
            return;
        BlockPos p = box.m_58899_();
        ItemEntity drop = new ItemEntity(level, p.m_123341_() + .5, p.m_123342_() + .6,
                p.m_123343_() + .5, stack);
        drop.m_149678_();
        drop.m_20331_(true);
        // The entry is removed only when the level accepts the entity; if the spawn fails, it
        // stays stored.
        if (level.m_7967_(drop)) {
            data.m_128473_("Overflow");
            box.m_6596_();
        }
    }

    private AncientCityFragments() {}
}
