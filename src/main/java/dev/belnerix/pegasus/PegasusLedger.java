/*
 * Stores each owner's pegasus bond in world saved data: the live horse's UUID and dimension, its
 * expiry, the summon and heroic cooldowns, and the titan level. summoned fills an entry, and ended
 * clears it, sets the cooldown and updates the owner's bridle cooldown. Every change calls
 * m_77762_ so the data gets written. load and m_7176_ convert between the map and an Owners list
 * tag.
 */
package dev.belnerix.pegasus;

import dev.belnerix.ModItems;
import dev.belnerix.titan.TitanPegasus;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

public final class PegasusLedger extends SavedData {
   public static final class Entry { public UUID entity; public String dimension = ""; public long expires; public long cooldown; public long heroic; public int titan; }
   private final Map<UUID, Entry> entries = new HashMap<>();
   /**
    * Kept under belnerix_pegasus_bonds in the data storage of m_129783_, loaded with load or
    * created empty.
    */
   public static PegasusLedger get(MinecraftServer server) { return server.m_129783_().m_8895_().m_164861_(PegasusLedger::load, PegasusLedger::new, "belnerix_pegasus_bonds"); }
   public long now(MinecraftServer server) { return server.m_129783_().m_46467_(); }
   /**
    * An entry is created on first lookup, so even read-only queries like remaining add the owner
    * to the saved map.
    */
   public Entry entry(UUID id) { return entries.computeIfAbsent(id, ignored -> new Entry()); }
   /**
    * Ticks left, clamped to 0..COOLDOWN: a cooldown 300 ticks ahead gives 300, and one already
    * past gives 0.
    */
   public int remaining(ServerPlayer player) { return (int) Math.max(0, Math.min(PegasusFlight.COOLDOWN, entry(player.m_20148_()).cooldown - now(player.f_8924_))); }
   public int heroicRemaining(ServerPlayer player) { return (int) Math.max(0, Math.min(PegasusFlight.COOLDOWN, entry(player.m_20148_()).heroic - now(player.f_8924_))); }
   public void heroicUsed(ServerPlayer player) { entry(player.m_20148_()).heroic = now(player.f_8924_) + PegasusFlight.COOLDOWN; m_77762_(); }

   public void summoned(ServerPlayer player, PegasusEntity pegasus) {
      Entry entry = entry(player.m_20148_());
      entry.entity = pegasus.m_20148_();
      entry.dimension = player.m_9236_().m_46472_().m_135782_().toString();
      entry.titan = pegasus.titan();
      int lifetime = TitanPegasus.lifetime(entry.titan);
      // A lifetime of 0 leaves expires at 0, and the entity receives the same value.
      entry.expires = lifetime == 0 ? 0 : now(player.f_8924_) + lifetime;
      entry.cooldown = 0;
      pegasus.expires = entry.expires;
      m_77762_();
   }

   public void ended(UUID owner, UUID horse, MinecraftServer server) {
      Entry entry = entry(owner);
      // An end reported for a horse other than the recorded one is ignored, so a stale pegasus
      // cannot clear its successor's bond.
      if (entry.entity == null || !entry.entity.equals(horse)) return;
      entry.entity = null; entry.dimension = ""; entry.expires = 0;
      // Titan 2 and up start no summon cooldown.
      entry.cooldown = entry.titan >= 2 ? 0 : now(server) + PegasusFlight.COOLDOWN;
      m_77762_();
      ServerPlayer player = server.m_6846_().m_11259_(owner);
      if (player != null) {
         // From titan level 2 on, the bridle gets no cooldown.
         if (entry.titan < 2) player.m_36335_().m_41524_(ModItems.PEGASUS_BRIDLE.get(), PegasusFlight.COOLDOWN);
         else player.m_36335_().m_41527_(ModItems.PEGASUS_BRIDLE.get());
         PegasusNetwork.status(player);
      }
   }

   private static PegasusLedger load(CompoundTag tag) {
      PegasusLedger ledger = new PegasusLedger();
      for (Tag element : tag.m_128437_("Owners", 10)) {
         CompoundTag t = (CompoundTag) element;
         // Tags without an Owner are skipped. Titan is clamped to 0..2 and negative times to 0, so
         // bad saves stay in range.
         if (!t.m_128403_("Owner")) continue;
         Entry entry = ledger.entry(t.m_128342_("Owner"));
         if (t.m_128403_("Horse")) entry.entity = t.m_128342_("Horse");
         entry.dimension = t.m_128461_("Dimension");
         entry.titan = Math.max(0, Math.min(2, t.m_128451_("Titan")));
         entry.heroic = Math.max(0, t.m_128454_("Heroic"));
         entry.expires = Math.max(0, t.m_128454_("Expires"));
         entry.cooldown = Math.max(0, t.m_128454_("Cooldown"));
      }
      return ledger;
   }

   @Override public CompoundTag m_7176_(CompoundTag tag) {
      ListTag list = new ListTag();
      entries.forEach((id, entry) -> {
         CompoundTag t = new CompoundTag();
         t.m_128362_("Owner", id);
         if (entry.entity != null) t.m_128362_("Horse", entry.entity);
         t.m_128359_("Dimension", entry.dimension);
         t.m_128405_("Titan", entry.titan);
         t.m_128356_("Heroic", entry.heroic);
         t.m_128356_("Expires", entry.expires);
         t.m_128356_("Cooldown", entry.cooldown);
         list.add(t);
      });
      tag.m_128365_("Owners", list);
      return tag;
   }
}
