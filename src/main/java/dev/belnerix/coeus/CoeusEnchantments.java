/*
 * Lets enchantment lookups on equipment be blocked while the wearer is in a Coeus battle. track()
 * maps worn stacks weakly to their wearer. blocked() reports whether a stack is still worn by an
 * entity in such a battle. original() lets callers such as count() read the real enchantments.
 */
package dev.belnerix.coeus;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class CoeusEnchantments {
    /**
     * Weak keys and weak owner references keep this map from holding stacks or entities alive.
     */
    private static final Map<ItemStack,WeakReference<LivingEntity>>OWNERS=Collections.synchronizedMap(new WeakHashMap<>());
    private static final ThreadLocal<Boolean>ORIGINAL=ThreadLocal.withInitial(()->false);
    /**
     * Untracks first so stacks the entity no longer wears drop out.
     */
    public static void track(LivingEntity entity){untrack(entity);for(EquipmentSlot slot:EquipmentSlot.values()){ItemStack stack=entity.m_6844_(slot);if(!stack.m_41619_())OWNERS.put(stack,new WeakReference<>(entity));}}
    /**
     * Also purges entries whose owner has been collected.
     */
    public static void untrack(LivingEntity entity){OWNERS.entrySet().removeIf(e->e.getValue().get()==null||e.getValue().get()==entity);} public static void clear(){OWNERS.clear();}
    /**
     * The slot check compares by reference, so a tracked stack moved out of the equipment no
     * longer counts as blocked.
     */
    public static boolean blocked(ItemStack stack){if(ORIGINAL.get())return false;WeakReference<LivingEntity>ref=OWNERS.get(stack);LivingEntity owner=ref==null?null:ref.get();if(owner==null||!CoeusEffects.forgotten(owner))return false;for(EquipmentSlot slot:EquipmentSlot.values())if(owner.m_6844_(slot)==stack)return true;return false;}
    // Runs the call with enchantment blocking switched off.
    public static<T>T original(Supplier<T>call){boolean old=ORIGINAL.get();ORIGINAL.set(true);try{return call.get();}finally{ORIGINAL.set(old);}}
    /**
     * Counts enchantments with a level above zero across every slot, bypassing blocking.
     */
    public static int count(LivingEntity entity){return original(()->{int count=0;for(EquipmentSlot slot:EquipmentSlot.values()){ItemStack stack=entity.m_6844_(slot);if(!stack.m_41619_())count+=(int)stack.getAllEnchantments().entrySet().stream().filter(e->e.getValue()>0).count();}return count;});}
    private CoeusEnchantments(){}
}
