/*
 * Carries out one staff tap on a block on the server and returns a Receipt, or null when any check
 * fails. tap checks the ability registry, the staff and player, the block type, reach and
 * ThyrsusInput. It then replaces the block inside a CropTransaction and picks a gift, which drops
 * an item or spawns bees. After sound and particles, an imitation staff either awakens on wine or
 * takes one point of wear. bees() searches rings around the stone for free spots and spawns up to
 * the requested count.
 */
package dev.belnerix.thyrsus;

import dev.belnerix.ModItems;
import dev.belnerix.artifact.ability.ArtifactAbilityRegistry;
import dev.belnerix.coeus.CoeusHistory;
import dev.belnerix.cornucopia.CropTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;

/** Performs one Thyrsus tap on a stone block. */
public final class ThyrsusStone {
    /**
     * bees counts only bees actually added to the level; awakened is true only when an imitation
     * staff was replaced by its awakened form.
     */
    public record Receipt(ThyrsusRules.Gift gift, int bees, boolean awakened) {
    }

    public static Receipt tap(ServerPlayer player, InteractionHand hand, BlockPos pos) {
        if (!ArtifactAbilityRegistry.allowed(player, player.m_21120_(hand), "thyrsus.stone")) {
            return null;
        }
        ServerLevel level = player.m_284548_();
        ItemStack staff = player.m_21120_(hand);
        Item used = staff.m_41720_();
        // The staff is rechecked because tap is reached from the item's own use and from event
        // handlers.
        if (!ThyrsusData.staff(staff) || player.m_5833_() || !player.m_6084_()
                || !level.m_46805_(pos)
                || !level.m_8055_(pos).m_60713_(Blocks.f_50069_)) {
            return null;
        }
        // Squared distances are compared. For example, a reach attribute of 4.5 becomes 5.5, which
        // allows up to 30.25.
        double reach = player.m_21133_(ForgeMod.BLOCK_REACH.get()) + 1.0;
        if (player.m_146892_().m_82557_(Vec3.m_82512_(pos)) > reach * reach) {
            return null;
        }
        // The key joins "block:" with the packed position, so each block has its own input key.
        if (!ThyrsusInput.accept(player, hand, "block:" + pos.m_121878_())) {
            return null;
        }
        // The captured state lets the action replace the block only if it is still unchanged. If
        // the transaction fails, tap returns null before any gift is chosen or any wear is
        // applied.
        BlockState original = level.m_8055_(pos);
        if (!CropTransaction.run(player, level, Set.of(pos.m_7949_()),
                () -> level.m_8055_(pos) == original
                        && level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2),
                () -> level.m_8055_(pos).m_60795_())) {
            return null;
        }
        // A divine staff always yields WINE and consumes no random draw.
        ThyrsusRules.Gift gift = ThyrsusData.divine(staff)
                ? ThyrsusRules.Gift.WINE
                : ThyrsusRules.gift(level.f_46441_.m_188500_());
        int bees = 0;
        boolean wineGranted = false;
        // Only WINE sets wineGranted, and only when the dropped entity was added.
        switch (gift) {
            case WINE -> wineGranted = drop(level, pos, new ItemStack(ModItems.DIVINE_WINE.get()));
            case MILK -> drop(level, pos, new ItemStack(Items.f_42455_));
            case HONEY -> drop(level, pos, new ItemStack(Items.f_42787_));
            case BEES_FOUR, BEES_TWELVE -> bees = bees(player, pos,
                    gift == ThyrsusRules.Gift.BEES_FOUR ? 4 : 12);
        }
        // Particles use the captured state because the block has already been replaced.
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, original),
                pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5,
                6, 0.25, 0.25, 0.25, 0.0);
        // Honey and both bee gifts share the third colour.
        ThyrsusEffects.cue(level, Vec3.m_82512_(pos),
                gift == ThyrsusRules.Gift.WINE ? 0xAE4EA6
                        : gift == ThyrsusRules.Gift.MILK ? 0xE9E2D5 : 0xDCAF44, 5);
        level.m_5594_(null, pos,
                bees > 0 ? SoundEvents.f_11690_ : SoundEvents.f_144243_,
                SoundSource.PLAYERS, 0.45F, 0.8F);
        boolean awake = false;
        // An imitation staff awakens only when the wine entity was added and obtainedWine agrees.
        // Otherwise it gains one wear, so a stack at 98 reaches 99 and breaks.
        if (ThyrsusData.imitation(staff)) {
            if (wineGranted && ThyrsusAwakening.get(player.f_8924_).obtainedWine(player)) {
                player.m_21008_(hand, ThyrsusData.awaken(staff));
                awake = true;
                CoeusHistory.acquired(player, player.m_21120_(hand),
                        "thyrsus_wine", CoeusHistory.receipt(
                        "thyrsus_wine", player.m_20148_(), "awakening"));
                ThyrsusEffects.awakened(player);
            } else {
                int damage = staff.m_41773_() + 1;
                if (damage >= ThyrsusRules.DURABILITY) {
                    staff.m_41774_(1);
                    player.m_21190_(hand);
                    player.m_36246_(Stats.f_12983_.m_12902_(ModItems.THYRSUS_IMITATION.get()));
                } else {
                    staff.m_41721_(damage);
                }
            }
        }
        // used was read before any awakening swap, so the stat credits the item that was actually
        // tapped.
        player.m_36246_(Stats.f_12982_.m_12902_(used));
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();
        return new Receipt(gift, bees, awake);
    }

    /**
     * Returns whether the entity was added, which is what decides wineGranted.
     */
    private static boolean drop(ServerLevel level, BlockPos pos, ItemStack stack) {
        return level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5,
                pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack));
    }

    /**
     * Radius 0 tests the column above the stone; each larger radius tests only the ring at that
     * Chebyshev distance, for layers y 0 to 3. A spot needs a 0.72-wide, 0.65-tall box starting
     * 0.1 above the cell to pass both level tests. The search stops once count spots are found.
     */
    private static int bees(ServerPlayer player, BlockPos stone, int count) {
        ServerLevel level = player.m_284548_();
        List<Vec3> spots = new ArrayList<>();
        for (int radius = 0; radius <= 5 && spots.size() < count; radius++) {
            for (int y = 0; y <= 3 && spots.size() < count; y++) {
                for (int x = -radius; x <= radius && spots.size() < count; x++) {
                    for (int z = -radius; z <= radius && spots.size() < count; z++) {
                        if (radius > 0 && Math.max(Math.abs(x), Math.abs(z)) != radius) {
                            continue;
                        }
                        BlockPos cell = stone.m_7918_(x, y, z);
                        if (!level.m_46805_(cell)) {
                            continue;
                        }
                        Vec3 at = new Vec3(cell.m_123341_() + 0.5,
                                cell.m_123342_() + 0.1, cell.m_123343_() + 0.5);
                        AABB box = new AABB(at.f_82479_ - 0.36, at.f_82480_,
                                at.f_82481_ - 0.36, at.f_82479_ + 0.36,
                                at.f_82480_ + 0.65, at.f_82481_ + 0.36);
                        if (level.m_45772_(box) && !level.m_46855_(box)) {
                            spots.add(at);
                        }
                    }
                }
            }
        }
        int spawned = 0;
        // Spots are reused in turn, so 3 spots and 12 bees put 4 bees on each. With no spots,
        // nothing spawns.
        for (int i = 0; i < count && !spots.isEmpty(); i++) {
            Bee bee = EntityType.f_20550_.m_20615_(level);
            if (bee == null) {
                break;
            }
            Vec3 at = spots.get(i % spots.size());
            bee.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_,
                    level.f_46441_.m_188501_() * 360.0F, 0.0F);
            bee.m_6925_(player.m_20148_());
            bee.m_7870_(1_200);
            bee.m_6703_(player);
            bee.m_6710_(player);
            bee.m_27915_(1_200);
            if (level.m_7967_(bee)) {
                spawned++;
            }
        }
        // This can be less than count when creation returns null or the level refuses a bee.
        return spawned;
    }

    private ThyrsusStone() {
    }
}
