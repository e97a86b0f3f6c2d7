// Stand-in for Forge's net.minecraftforge.common.ForgeHooks: the hooks vanilla code calls to post Forge's events and apply their results.
package net.minecraftforge.common;

import com.google.common.collect.Multimap;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.event.ItemAttributeModifierEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.LootingLevelEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.CriticalHitEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.ForgeRegistries;

public class ForgeHooks {
    /** Types given attributes by EntityAttributeCreationEvent (the static initializer is a mixin target). */
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> FORGE_ATTRIBUTES = new LinkedHashMap<>();

    /** Attacked: true to go on. Players skip this (their hurt goes through onPlayerAttack). */
    public static boolean onLivingAttack(LivingEntity entity, DamageSource src, float amount) {
        return entity instanceof Player || !MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(entity, src, amount));
    }

    /** A player is attacked: true to go on. */
    public static boolean onPlayerAttack(LivingEntity entity, DamageSource src, float amount) {
        return !MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(entity, src, amount));
    }

    /** Damage before armour: the amount listeners settled on, 0 when cancelled. */
    public static float onLivingHurt(LivingEntity entity, DamageSource src, float amount) {
        LivingHurtEvent event = new LivingHurtEvent(entity, src, amount);
        return MinecraftForge.EVENT_BUS.post(event) ? 0 : event.getAmount();
    }

    /** Damage after armour and absorption: the amount listeners settled on, 0 when cancelled. */
    public static float onLivingDamage(LivingEntity entity, DamageSource src, float amount) {
        LivingDamageEvent event = new LivingDamageEvent(entity, src, amount);
        return MinecraftForge.EVENT_BUS.post(event) ? 0 : event.getAmount();
    }

    /** Death: true when cancelled (the entity lives on). */
    public static boolean onLivingDeath(LivingEntity entity, DamageSource src) {
        return MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(entity, src));
    }

    /** Drops: true when cancelled (nothing is dropped). */
    public static boolean onLivingDrops(LivingEntity entity, DamageSource source, Collection<ItemEntity> drops, int lootingLevel, boolean recentlyHit) {
        return MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(entity, source, drops, lootingLevel, recentlyHit));
    }

    /** The looting level listeners settle on, from the killer's own. */
    public static int getLootingLevel(LivingEntity target, DamageSource cause, int level) {
        LootingLevelEvent event = new LootingLevelEvent(target, cause, level);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getLootingLevel();
    }

    /** Landing: {distance, damage multiplier}, or null when cancelled. */
    public static float[] onLivingFall(LivingEntity entity, float distance, float damageMultiplier) {
        LivingFallEvent event = new LivingFallEvent(entity, distance, damageMultiplier);
        return MinecraftForge.EVENT_BUS.post(event) ? null : new float[] { event.getDistance(), event.getDamageMultiplier() };
    }

    /** Tick: true when cancelled (skip this tick). */
    public static boolean onLivingTick(LivingEntity entity) {
        return MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(entity));
    }

    public static LivingKnockBackEvent onLivingKnockBack(LivingEntity target, float strength, double ratioX, double ratioZ) {
        LivingKnockBackEvent event = new LivingKnockBackEvent(target, strength, ratioX, ratioZ);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    /** A player throws a stack: the item entity added to the level, or null (nothing, or a listener cancelled). */
    public static ItemEntity onPlayerTossEvent(Player player, ItemStack item, boolean includeName) {
        player.captureDrops(new java.util.ArrayList<>());
        ItemEntity ret = player.m_7197_(item, false, includeName);
        player.captureDrops(null);
        if (ret == null) return null;
        ItemTossEvent event = new ItemTossEvent(ret, player);
        if (MinecraftForge.EVENT_BUS.post(event)) return null;
        if (!player.m_9236_().f_46443_) player.m_9236_().m_7967_(event.getEntity());
        return event.getEntity();
    }

    public static void onLivingJump(LivingEntity entity) {
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(entity));
    }

    /** A player attacks: true to go on. */
    public static boolean onPlayerAttackTarget(Player player, Entity target) {
        return !MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(player, target));
    }

    /** The critical-hit decision: the event when the hit is critical (ALLOW, or vanilla critical left at DEFAULT), else null. */
    public static CriticalHitEvent getCriticalHit(Player player, Entity target, boolean vanillaCritical, float damageModifier) {
        CriticalHitEvent hitResult = new CriticalHitEvent(player, target, damageModifier, vanillaCritical);
        MinecraftForge.EVENT_BUS.post(hitResult);
        if (hitResult.getResult() == Event.Result.ALLOW || (vanillaCritical && hitResult.getResult() == Event.Result.DEFAULT)) return hitResult;
        return null;
    }

    /** Right click with an item: the result to return when a listener cancelled, else null (go on). */
    public static InteractionResult onItemRightClick(Player player, InteractionHand hand) {
        PlayerInteractEvent.RightClickItem evt = new PlayerInteractEvent.RightClickItem(player, hand);
        return MinecraftForge.EVENT_BUS.post(evt) ? evt.getCancellationResult() : null;
    }

    /** Right click on an entity: the result to return when a listener cancelled, else null (go on). */
    public static InteractionResult onInteractEntity(Player player, Entity entity, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract evt = new PlayerInteractEvent.EntityInteract(player, hand, entity);
        return MinecraftForge.EVENT_BUS.post(evt) ? evt.getCancellationResult() : null;
    }

    /** Right click on a block: the posted event (cancelled state, useBlock/useItem). */
    public static PlayerInteractEvent.RightClickBlock onRightClickBlock(Player player, InteractionHand hand, BlockPos pos, BlockHitResult hitVec) {
        PlayerInteractEvent.RightClickBlock evt = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hitVec);
        MinecraftForge.EVENT_BUS.post(evt);
        return evt;
    }

    public static boolean isCorrectToolForDrops(BlockState state, Player player) {
        return !state.m_60834_() || player.m_36298_(state);
    }

    /** After a crop grew at pos from the original state. */
    public static void onCropsGrowPost(Level level, BlockPos pos, BlockState state) {
        MinecraftForge.EVENT_BUS.post(new BlockEvent.CropGrowEvent.Post(level, pos, state, level.m_8055_(pos)));
    }

    /** An item stack's attribute modifiers for a slot, after ItemAttributeModifierEvent listeners. */
    public static Multimap<Attribute, AttributeModifier> getAttributeModifiers(ItemStack stack, EquipmentSlot equipmentSlot, Multimap<Attribute, AttributeModifier> attributes) {
        ItemAttributeModifierEvent event = new ItemAttributeModifierEvent(stack, equipmentSlot, attributes);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getModifiers();
    }

    /**
     * Host hook: fires EntityAttributeCreationEvent then EntityAttributeModificationEvent on each mod bus
     * (forge's first) and hands the resulting defaults to DefaultAttributes.
     */
    @SuppressWarnings("unchecked")
    public static void postAttributeEvents(IEventBus... modBuses) {
        for (IEventBus modBus : modBuses) modBus.post(new EntityAttributeCreationEvent(FORGE_ATTRIBUTES));
        FORGE_ATTRIBUTES.forEach(DefaultAttributes::register);
        Map<EntityType<? extends LivingEntity>, AttributeSupplier.Builder> builders = new LinkedHashMap<>();
        builders.put(EntityType.f_20532_, new AttributeSupplier.Builder(DefaultAttributes.m_22297_(EntityType.f_20532_)));
        for (EntityType<?> type : ForgeRegistries.ENTITY_TYPES.getValues())
            if (DefaultAttributes.m_22301_(type))
                builders.putIfAbsent((EntityType<? extends LivingEntity>) type, new AttributeSupplier.Builder(DefaultAttributes.m_22297_(type)));
        EntityAttributeModificationEvent modification = new EntityAttributeModificationEvent(builders);
        for (IEventBus modBus : modBuses) modBus.post(modification);
        builders.forEach((type, b) -> DefaultAttributes.register(type, b.m_22265_()));
    }

    /**
     * Reads the world's registry snapshot (level.dat "fml" > "Registries": per registry, the saved names): names no
     * registry holds any more go to MissingMappingsEvent, one per registry; remapped names become aliases of their
     * new entries; names left unhandled or failed are logged. Returns the names still missing.
     */
    public static java.util.List<net.minecraft.resources.ResourceLocation> readAdditionalLevelSaveData(net.minecraft.nbt.CompoundTag rootTag) {
        java.util.List<net.minecraft.resources.ResourceLocation> unresolved = new java.util.ArrayList<>();
        net.minecraft.nbt.CompoundTag registries = rootTag.m_128469_("fml").m_128469_("Registries");
        for (String registryName : registries.m_128431_()) {
            net.minecraft.resources.ResourceLocation name = new net.minecraft.resources.ResourceLocation(registryName);
            net.minecraftforge.registries.ForgeRegistry<Object> registry = net.minecraftforge.registries.RegistryManager.ACTIVE.getRegistry(name);
            if (registry == null) continue;
            java.util.List<net.minecraftforge.registries.MissingMappingsEvent.Mapping<?>> missing = new java.util.ArrayList<>();
            net.minecraft.nbt.ListTag ids = registries.m_128469_(registryName).m_128437_("ids", 10);
            for (int i = 0; i < ids.size(); i++) {
                net.minecraft.resources.ResourceLocation key = new net.minecraft.resources.ResourceLocation(ids.m_128728_(i).m_128461_("K"));
                if (!registry.containsKey(key)) missing.add(new net.minecraftforge.registries.MissingMappingsEvent.Mapping<>(key));
            }
            if (missing.isEmpty()) continue;
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.registries.MissingMappingsEvent(registry.getRegistryKey(), missing));
            for (net.minecraftforge.registries.MissingMappingsEvent.Mapping<?> m : missing) {
                if (m.getAction() == net.minecraftforge.registries.MissingMappingsEvent.Action.REMAP && registry.getKey(m.getTarget()) != null)
                    registry.addAlias(m.getKey(), registry.getKey(m.getTarget()));
                else if (m.getAction() != net.minecraftforge.registries.MissingMappingsEvent.Action.IGNORE) unresolved.add(m.getKey());
            }
        }
        if (!unresolved.isEmpty()) org.slf4j.LoggerFactory.getLogger(ForgeHooks.class).error("The world names registry entries that are missing: {}", unresolved);
        return unresolved;
    }

    /** Writes the registry snapshot (each registry's names, in order) into level.dat's "fml" tag. */
    public static void writeAdditionalLevelSaveData(net.minecraft.nbt.CompoundTag rootTag) {
        net.minecraft.nbt.CompoundTag registries = new net.minecraft.nbt.CompoundTag();
        for (net.minecraftforge.registries.IForgeRegistry<?> registry : java.util.List.of(net.minecraftforge.registries.ForgeRegistries.BLOCKS,
                net.minecraftforge.registries.ForgeRegistries.ITEMS, net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES,
                net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS, net.minecraftforge.registries.ForgeRegistries.BLOCK_ENTITY_TYPES)) {
            net.minecraft.nbt.ListTag ids = new net.minecraft.nbt.ListTag();
            int id = 0;
            for (net.minecraft.resources.ResourceLocation key : registry.getKeys()) {
                net.minecraft.nbt.CompoundTag entry = new net.minecraft.nbt.CompoundTag();
                entry.m_128359_("K", key.toString());
                entry.m_128405_("V", id++);
                ids.add(entry);
            }
            net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
            tag.m_128365_("ids", ids);
            registries.m_128365_(registry.getRegistryName().toString(), tag);
        }
        net.minecraft.nbt.CompoundTag fml = new net.minecraft.nbt.CompoundTag();
        fml.m_128365_("Registries", registries);
        rootTag.m_128365_("fml", fml);
    }
}
