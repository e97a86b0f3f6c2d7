/*
 * Answers two questions, on either logical side: whether an ability is sealed on a stack for a
 * player, and whether a stack is among the player's equipped items while an encounter counts as
 * active. The server reads participant rows from the bosses CoeusEffects returns. The client reads
 * STATES, which holds the latest active Status per boss UUID, is filled and pruned by accept, and
 * is emptied by clear.
 */
package dev.belnerix.coeus;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class CoeusSealView {
    private static final Map<UUID, CoeusNetwork.Status> STATES = new LinkedHashMap<>();

    private CoeusSealView() { }

    public static void accept(CoeusNetwork.Status status) {
        // An inactive status removes its boss, so STATES only ever holds active encounters.
        if (status.data().m_128471_("Active")) STATES.put(status.owner(), status);
        else STATES.remove(status.owner());
    }

    public static void clear() { STATES.clear(); }

    // A client-side status only counts while it is at most 40 ticks old
    private static boolean fresh(Player player, CoeusNetwork.Status status) {
        long age = player.m_9236_().m_46467_() - status.data().m_128454_("Tick");
        return age >= 0 && age <= 40;
    }

    public static boolean sealed(Player player, ItemStack stack, String ability) {
        if (player == null || ability == null || ability.isEmpty()) return false;
        String identity = CoeusWeaponMemory.existingIdentity(stack);
        // Seals are keyed by identity, so a stack without one can never be sealed.
        if (identity.isEmpty()) return false;
        if (player instanceof ServerPlayer server) {
            for (CoeusEntity boss : CoeusEffects.bosses(server)) {
                CoeusAbilities.Seal seal = boss.combat.participant(player.m_20148_()).seals.get(identity);
                if (seal != null && seal.ability().equals(ability) && seal.until() > player.m_9236_().m_46467_()) return true;
            }
            return false;
        }
        // Remaining counts from the status Tick. A seal sent at tick 500 with 30 remaining still
        // counts at tick 520, an age of 20, but not at tick 530. Any status older than 40 ticks is
        // ignored.
        for (CoeusNetwork.Status status : STATES.values()) if (fresh(player, status)) {
            for (Tag tag : status.data().m_128437_("Seals", 10)) {
                CompoundTag seal = (CompoundTag) tag;
                if (identity.equals(seal.m_128461_("Identity")) && ability.equals(seal.m_128461_("Ability"))
                        && seal.m_128451_("Remaining") > player.m_9236_().m_46467_() - status.data().m_128454_("Tick")) return true;
            }
        }
        return false;
    }

    public static boolean enchantments(Player player, ItemStack stack) {
        if (player == null || !player.m_6084_()) return false;
        boolean active = player instanceof ServerPlayer server ? CoeusEffects.forgotten(server)
                : STATES.values().stream().anyMatch(status -> fresh(player, status));
        if (!active) return false;
        String identity = CoeusWeaponMemory.existingIdentity(stack);
        // A stack matches when it is the same instance as an equipped item, or shares a non-empty
        // identity with one, so another stack with the same identity also counts.
        for (ItemStack equipped : player.m_20158_())
            if (equipped == stack || !identity.isEmpty() && identity.equals(CoeusWeaponMemory.existingIdentity(equipped))) return true;
        return false;
    }
}
