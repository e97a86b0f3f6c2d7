// Stand-in for Minecraft's net.minecraft.world.item.SpawnEggItem: spawns its entity type where it is used.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.context.UseOnContext;

public class SpawnEggItem extends Item {
    private final EntityType<?> defaultType;
    private final int background, highlight;

    public SpawnEggItem(EntityType<? extends Mob> type, int background, int highlight, Item.Properties properties) {
        super(properties);
        this.defaultType = type;
        this.background = background;
        this.highlight = highlight;
    }

    public int m_43211_(int layer) { return layer == 0 ? background : highlight; }

    /**
     * The tag is ignored, whereas Minecraft reads an entity id from its EntityTag before falling
     * back to the default type.
     */
    public EntityType<?> m_43228_(CompoundTag tag) { return defaultType; }

    @Override public InteractionResult m_6225_(UseOnContext context) {
        if (!(context.m_43725_() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        BlockPos pos = context.m_8083_().m_121945_(context.m_43719_());
        ItemStack stack = context.m_43722_();
        Entity entity = m_43228_(stack.m_41783_()).m_20592_(level, stack, context.m_43723_(), pos, MobSpawnType.SPAWN_EGG, true, false);
        // Minecraft returns CONSUME here even when nothing spawns.
        if (entity == null) return InteractionResult.FAIL;
        stack.m_41774_(1);
        return InteractionResult.CONSUME;
    }
}
