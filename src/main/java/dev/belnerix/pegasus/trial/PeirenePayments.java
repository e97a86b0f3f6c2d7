/*
 * Takes an item from the player's hand as payment and records it as a numbered receipt in the
 * player's persistent data. It then forces a player save and reads the file back before applying
 * the receipt to the account. replay applies a receipt only when its sequence is above the
 * account's paymentSeq, so running it again is harmless. saveAndVerify stamps a rising commit
 * value, and restoreLatestInventory uses that stamp to reload a newer saved inventory. give and
 * contains tag granted items with a PeireneGrant UUID, so a retried grant finds the earlier copy
 * instead of adding another.
 */
package dev.belnerix.pegasus.trial;

import com.mojang.logging.LogUtils;

import dev.belnerix.coeus.CoeusHistory;
import dev.belnerix.mirror.rite.mixin.RitePlayerSave;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;

public final class PeirenePayments {
    private static final String RECEIPT = "OlympianPeirenePayment";

    public static boolean pay(ServerPlayer player, PeireneData.Site site, InteractionHand hand, int slot) {
        // A slot of 0 or more pays an offering with one item. A negative slot pays for a permit
        // with another.
        Item expected = slot >= 0 ? Items.f_41912_ : Items.f_42716_;
        ItemStack held = player.m_21120_(hand);
        if (!held.m_150930_(expected) || held.m_41613_() < 1) return false;
        PeireneData data = PeireneData.get(player.f_8924_);
        PeireneData.Account account = data.account(player.m_20148_());
        CompoundTag old = player.getPersistentData().m_128469_(RECEIPT).m_6426_();
        CompoundTag receipt = new CompoundTag();
        // The new sequence is one above both the account's and the old receipt's. For example,
        // account 4 and old receipt 6 give 7, so replay will always see it as new.
        receipt.m_128356_("Sequence", Math.max(account.paymentSeq, old.m_128454_("Sequence")) + 1);
        receipt.m_128362_("Site", site.id);
        receipt.m_128405_("Offering", slot);
        if (slot < 0) {
            receipt.m_128362_("Permit", UUID.randomUUID());
            // Reuses the saddle id already stored for this site, and only makes a new one when
            // none exists.
            receipt.m_128362_("Saddle", Optional.ofNullable(account.offering(site.id).saddle).orElseGet(UUID::randomUUID));
        }
        // The item is removed and the receipt stored before saving, so the verified file holds
        // both or neither.
        held.m_41774_(1);
        player.getPersistentData().m_128365_(RECEIPT, receipt);
        if (!saveAndVerify(player, root -> root.m_128469_("ForgeData").m_128469_(RECEIPT)
                .m_128454_("Sequence") == receipt.m_128454_("Sequence"))) {
            // On a failed save the item and the previous receipt are put back, and the menu is
            // resynced so the client sees the restored stack.
            held.m_41769_(1);
            player.getPersistentData().m_128365_(RECEIPT, old);
            player.f_36096_.m_38946_();
            return false;
        }
        replay(player);
        player.f_36096_.m_38946_();
        return true;
    }

    public static void replay(ServerPlayer player) {
        CompoundTag receipt = player.getPersistentData().m_128469_(RECEIPT);
        if (!receipt.m_128403_("Site")) return;
        PeireneData data = PeireneData.get(player.f_8924_);
        PeireneData.Account account = data.account(player.m_20148_());
        long sequence = receipt.m_128454_("Sequence");
        // An already-applied receipt is skipped. For example, sequence 7 with paymentSeq 7 returns
        // at once.
        if (sequence <= account.paymentSeq) return;
        UUID site = receipt.m_128342_("Site");
        int slot = receipt.m_128451_("Offering");
        if (slot >= 0 && slot < 12) {
            // Each offering slot sets one bit, so slot 3 ORs in 8.
            account.offering(site).mask |= 1 << slot;
        } else if (slot == -1 && !account.completed && receipt.m_128403_("Permit") && receipt.m_128403_("Saddle")) {
            account.readySite = site;
            account.permit = receipt.m_128342_("Permit");
            account.offering(site).saddle = receipt.m_128342_("Saddle");
        } else return;
        // paymentSeq moves forward only when a branch above applied something, and data is flushed
        // after that.
        account.paymentSeq = sequence;
        data.flush(player.f_8924_);
    }

    static boolean saveAndVerify(ServerPlayer player, Verify verification) {
        // The stamp is max(now, previous + 1), so two saves in the same millisecond still differ.
        // For example, previous 1000 and now 1000 give 1001.
        player.getPersistentData().m_128356_("PeireneInventoryCommit",
                Math.max(System.currentTimeMillis(), player.getPersistentData().m_128454_("PeireneInventoryCommit") + 1));
        ((RitePlayerSave) player.f_8924_.m_6846_()).rite$save(player);
        Path file = player.f_8924_.m_129843_(LevelResource.f_78176_)
                .resolve(player.m_20149_() + ".dat");
        try {
            // A missing file, or any read error, counts as a failed save. The error is logged and
            // false is returned.
            return Files.isRegularFile(file) && verification.test(NbtIo.m_128937_(file.toFile()));
        } catch (Exception e) {
            LogUtils.getLogger().error("Peirene player transaction save failed for {}", player.m_20148_(), e);
            return false;
        }
    }

    public static void restoreLatestInventory(ServerPlayer player) {
        if (!player.f_8924_.m_7779_(player.m_36316_())) return;
        Path file = player.f_8924_.m_129843_(LevelResource.f_78176_)
                .resolve(player.m_20149_() + ".dat");
        try {
            if (!Files.isRegularFile(file)) return;
            CompoundTag saved = NbtIo.m_128937_(file.toFile());
            CompoundTag forge = saved.m_128469_("ForgeData");
            // Restores only when the saved stamp is strictly newer than the in-memory one. An
            // equal stamp leaves the player unchanged.
            if (forge.m_128454_("PeireneInventoryCommit")
                    <= player.getPersistentData().m_128454_("PeireneInventoryCommit")) return;
            player.m_150109_().m_36035_(saved.m_128437_("Inventory", 10));
            // Copies the receipt and stamp from disk along with the inventory, so the in-memory
            // state matches the restored items.
            for (String key : List.of(RECEIPT, "PeireneInventoryCommit"))
                if (forge.m_128441_(key)) player.getPersistentData().m_128365_(key, forge.m_128423_(key).m_6426_());
            player.m_150109_().m_6596_();
            player.f_36096_.m_38946_();
        } catch (Exception e) {
            LogUtils.getLogger().error("Cannot recover Peirene host transaction inventory", e);
        }
    }

    public static boolean contains(ServerPlayer player, UUID grant) {
        if (grant == null) return false;
        // Scans every inventory slot and then the stack held on the cursor for an item tagged with
        // this grant.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack s = player.m_150109_().m_8020_(i);
            if (!s.m_41619_() && s.m_41783_() != null && grant.equals(PeireneData.uuid(s.m_41783_(), "PeireneGrant")))
                return true;
        }
        ItemStack carried = player.f_36096_.m_142621_();
        return !carried.m_41619_() && carried.m_41783_() != null
                && grant.equals(PeireneData.uuid(carried.m_41783_(), "PeireneGrant"));
    }

    public static boolean give(ServerPlayer player, ItemStack stack, UUID grant) {
        // If the item is already held, it is only saved and checked, so a retry never hands out a
        // second copy.
        if (contains(player, grant)) {
            boolean saved = saveAndVerify(player, n -> inventoryContains(n, grant));
            if (saved) CoeusHistory.acquired(player, stack, "peirene_trial", grant);
            return saved;
        }
        int slot = player.m_150109_().m_36062_();
        // No free slot means nothing is given.
        if (slot < 0) return false;
        stack.m_41784_().m_128362_("PeireneGrant", grant);
        player.m_150109_().m_6836_(slot, stack);
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        // History is recorded only after the saved file shows the grant. If the save fails, the
        // item stays in the inventory, and a later call finds it through contains.
        if (saveAndVerify(player, n -> inventoryContains(n, grant))) {
            CoeusHistory.acquired(player, stack, "peirene_trial", grant);
            return true;
        }
        return false;
    }

    private static boolean inventoryContains(CompoundTag root, UUID grant) {
        // Reads each saved stack's "tag" compound and looks for a matching PeireneGrant id.
        for (Tag t : root.m_128437_("Inventory", 10))
            if (grant.equals(PeireneData.uuid(((CompoundTag) t).m_128469_("tag"), "PeireneGrant")))
                return true;
        return false;
    }

    private PeirenePayments() {
    }

    interface Verify {
        boolean test(CompoundTag tag);
    }
}
