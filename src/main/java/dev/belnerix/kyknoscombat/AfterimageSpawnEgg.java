/*
 * Spawns a KyknosFighter beside a living entity the player uses the egg on. The horizontal
 * direction from the player to that entity is turned in quarter steps to give four spots around
 * it. The first spot whose box passes the level check and holds no matching living entity gets the
 * spawn; the stack then shrinks and a game event is posted.
 */
package dev.belnerix.kyknoscombat;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeSpawnEggItem;

public final class AfterimageSpawnEgg extends ForgeSpawnEggItem {
    public AfterimageSpawnEgg() {
        super(CombatMod.FIGHTER, 0xFFFFFF, 0xFFFFFF,
                new Item.Properties());
    }

    @Override public InteractionResult m_6880_(
            ItemStack stack, Player player, LivingEntity clicked,
            InteractionHand hand) {
        // Returns SUCCESS early when this level flag is set; the ServerLevel cast on the next line
        // relies on this return.
        if (player.m_9236_().f_46443_) return InteractionResult.SUCCESS;
        ServerLevel level = (ServerLevel) player.m_9236_();
        Vec3 side = clicked.m_20182_()
                .m_82546_(player.m_20182_()).m_82542_(1, 0, 1).m_82541_();
        // A near-zero direction (below .01) falls back to a fixed +Z axis so the quarter turns
        // still give four distinct spots.
        if (side.m_82556_() < .01) side = new Vec3(0, 0, 1);
        // Try the four horizontal sides around the clicked entity.
        for (int i = 0; i < 4; i++) {
            Vec3 pos = clicked.m_20182_().m_82549_(side.m_82524_(
                    (float) (i * Math.PI / 2))
                    .m_82490_(clicked.m_20205_() * .5 + 1));
            BlockPos block = BlockPos.m_274446_(pos);
            Vec3 c = Vec3.m_82539_(block);
            AABB box = new AABB(c.f_82479_ - .425, c.f_82480_, c.f_82481_ - .425,
                    c.f_82479_ + .425, c.f_82480_ + 2.4, c.f_82481_ + .425);
            if (!level.m_45772_(box)
                    || !level.m_6443_(LivingEntity.class, box,
                    e -> e.m_6084_() && !e.m_5833_()).isEmpty()) continue;
            KyknosFighter spawned = CombatMod.FIGHTER.get().m_20592_(
                    level, stack, player, block, MobSpawnType.SPAWN_EGG,
                    true, false);
            // A null spawn leaves the stack untouched and tries the next side.
            if (spawned == null) continue;
            if (!player.m_150110_().f_35937_) stack.m_41774_(1);
            level.m_142346_(player, GameEvent.f_157810_, block);
            return InteractionResult.CONSUME;
        }
        // FAIL means all four sides were blocked or refused the spawn.
        return InteractionResult.FAIL;
    }
}
