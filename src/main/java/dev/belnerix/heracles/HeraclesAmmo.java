/*
 * Identifies Heracles arrows by a tag in the arrow's persistent data, and keeps Heracles
 * ammunition from being shot while the owner's Heracles cooldown runs. On the server the Titan,
 * Unstoppable, Fresh and per-ability Sealed entries are read from that tag, while client-side
 * levels read the unstoppable flag from the arrow accessor. Ammo selection, the nock and loose
 * handlers and the join handler all ask cooling, so a cooling player falls back to ordinary
 * projectiles or cannot shoot. A fresh marked arrow added to a server level starts its owner's
 * cooldown.
 */
package dev.belnerix.heracles;

import dev.belnerix.ModItems;

import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;
import net.minecraftforge.event.entity.player.ArrowNockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Runtime arrow identity and the cooldown rules for Heracles ammunition. */
@Mod.EventBusSubscriber(modid = "belnerix")
public final class HeraclesAmmo {
    /**
     * Key of the compound that HeraclesArrowItem writes; the item spells out the same string, so
     * the two must change together.
     */
    public static final String ARROW = "belnerix:heracles_arrow";
    /**
     * Always 0 for arrows that are not unstoppable, otherwise clamped to 0..2, so a stored 5 reads
     * 2 and a stored -1 reads 0.
     */
    public static int titan(AbstractArrow arrow) { return unstoppable(arrow) ? Math.max(0,Math.min(2,arrow.getPersistentData().m_128469_(ARROW).m_128451_("Titan"))) : 0; }
    /**
     * Only Version exactly 1 counts; an arrow without the tag reads 0 and is unmarked.
     */
    public static boolean marked(AbstractArrow a) { return a.getPersistentData().m_128469_(ARROW).m_128451_("Version")==1; }
    public static boolean unstoppable(AbstractArrow a) {
        // On a client-side level the accessor flag decides; on the server the arrow needs both the
        // Version 1 mark and the Unstoppable bit.
        return a.m_9236_().f_46443_ ? ((HeraclesArrowAccess)a).heracles$unstoppable()
            : marked(a) && a.getPersistentData().m_128469_(ARROW).m_128471_("Unstoppable");
    }
    public static boolean ammunition(ItemStack stack) { return stack.m_150930_(ModItems.HERACLES_POISON_ARROW.get()) || stack.m_150930_(ModItems.UNSTOPPABLE_HERACLES_POISON_ARROW.get()); }
    /** The server reads the saved cooldown; clients read the item cooldowns. */
    public static boolean cooling(Player p) {
        // Server players are checked against the saved ready tick for their UUID; other players
        // use the item cooldown on either arrow item, which HeraclesCooldowns.sync mirrors.
        return p instanceof ServerPlayer s
                ? HeraclesCooldowns.get(s.f_8924_).remaining(s.f_8924_,s.m_20148_())>0
                : p.m_36335_().m_41519_(ModItems.HERACLES_POISON_ARROW.get())
                || p.m_36335_().m_41519_(ModItems.UNSTOPPABLE_HERACLES_POISON_ARROW.get());
    }
    public static boolean carries(Player p) {
        // Scans every inventory slot and stops at the first Heracles stack.
        for (int i=0;i<p.m_150109_().m_6643_();++i) if (ammunition(p.m_150109_().m_8020_(i))) return true;
        return false;
    }
    /** Ordinary arrows are never intercepted, even when Heracles ammo cools. */
    public static ItemStack select(Player p, ItemStack weapon, ItemStack selected) {
        if (!(weapon.m_41720_() instanceof ProjectileWeaponItem ranged)) return selected;
        // Crossbows take this branch even when no cooldown runs, so they never get Heracles
        // ammunition here; a non-Heracles selection passes through untouched.
        if (weapon.m_41720_() instanceof CrossbowItem || cooling(p)) {
            if (!ammunition(selected)) return selected;
            Predicate<ItemStack> held = ranged.m_6442_()
                    .and(s -> !ammunition(s));
            // Held projectiles are tried before the inventory, mirroring vanilla lookup order but
            // with Heracles stacks excluded.
            ItemStack replacement = ProjectileWeaponItem.m_43010_(p, held);
            if (!replacement.m_41619_()) return replacement;
            Predicate<ItemStack> supported = ranged.m_6437_()
                    .and(s -> !ammunition(s));
            for (int i=0;i<p.m_150109_().m_6643_();++i) {
                ItemStack stack = p.m_150109_().m_8020_(i);
                if (supported.test(stack)) return stack;
            }
            // Empty means no ordinary projectile exists, which the nock and loose handlers treat
            // as nothing to shoot.
            return ItemStack.f_41583_;
        }
        // Bows prefer unstoppable ammunition, then the plain kind.
        ItemStack preferred = find(p, ranged, ModItems.UNSTOPPABLE_HERACLES_POISON_ARROW.get());
        if (preferred.m_41619_()) preferred = find(p, ranged, ModItems.HERACLES_POISON_ARROW.get());
        // If neither Heracles kind is found, the vanilla selection stands.
        return preferred.m_41619_() ? selected : preferred;
    }
    /**
     * Same search order as the cooling branch: held stacks first, then inventory slots in index
     * order, returning the first stack of the given item.
     */
    private static ItemStack find(Player p,ProjectileWeaponItem r,Item item){
        Predicate<ItemStack> match=s->s.m_150930_(item);
        ItemStack s=ProjectileWeaponItem.m_43010_(p,r.m_6442_().and(match));
        if(!s.m_41619_())return s;
        Predicate<ItemStack> supported=r.m_6437_().and(match);
        for(int i=0;i<p.m_150109_().m_6643_();++i){s=p.m_150109_().m_8020_(i);if(supported.test(s))return s;}
        return ItemStack.f_41583_;
    }
    // Drawing fails when Heracles ammunition is carried, cooling, and no other projectile is available.
    @SubscribeEvent(priority=EventPriority.LOWEST)
    public static void nock(ArrowNockEvent event){
        // Lowest priority lets this run after other handlers; it only fires when the projectile
        // lookup comes back empty.
        if(carries(event.getEntity())&&cooling(event.getEntity())
                &&event.getEntity().m_6298_(event.getBow()).m_41619_())
            event.setAction(InteractionResultHolder.m_19100_(event.getBow()));
    }
    @SubscribeEvent(priority=EventPriority.LOWEST)
    public static void loose(ArrowLooseEvent event){
        // Same test as nock, repeated at release, so a draw begun before the cooldown started
        // cannot fire once it has.
        if(carries(event.getEntity())&&cooling(event.getEntity())
                &&event.getEntity().m_6298_(event.getBow()).m_41619_()) event.setCanceled(true);
    }
    /** Disk-loaded arrows bypass cooling; only a fresh spawn is denied. */
    @SubscribeEvent(priority=EventPriority.LOWEST)
    public static void joining(EntityJoinLevelEvent event){
        // Pickup is disallowed for every marked arrow, whether spawned or loaded.
        if(!event.getLevel().f_46443_&&event.getEntity() instanceof AbstractArrow arrow&&marked(arrow)){
            arrow.f_36705_=AbstractArrow.Pickup.DISALLOWED;
            if(event.loadedFromDisk()){
                // Clearing Fresh on a disk load means a reloaded arrow is never taken for a launch
                // and never claims a cooldown in added; a fresh spawn whose server-player owner is
                // cooling is canceled instead.
                arrow.getPersistentData().m_128469_(ARROW).m_128379_("Fresh",false);
            }else if(arrow.getPersistentData().m_128469_(ARROW).m_128471_("Fresh")
                    &&arrow.m_19749_() instanceof ServerPlayer p&&cooling(p))
                event.setCanceled(true);
        }
    }
    /**
     * Applies the arrow's flags once it is added to a server level and starts
     * the owner's cooldown when the arrow is a fresh launch.
     */
    public static void added(AbstractArrow arrow) {
        // Returns early on client-side levels and for unmarked arrows, so only server copies get
        // the flags.
        if (arrow.m_9236_().f_46443_ || !marked(arrow)) return;
        arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        ((HeraclesArrowAccess)arrow).heracles$venom(true);
        ((HeraclesArrowAccess)arrow).heracles$unstoppable(unstoppable(arrow));
        CompoundTag tag = arrow.getPersistentData().m_128469_(ARROW);
        // Fresh is cleared before the claim, so a later call for the same arrow will not claim
        // again; unstoppable arrows claim 100 ticks, plain ones 200.
        if(tag.m_128471_("Fresh")){
            tag.m_128379_("Fresh",false);
            if(arrow.m_19749_() instanceof ServerPlayer p)
                HeraclesCooldowns.get(p.f_8924_).claim(p,unstoppable(arrow)?HeraclesCooldowns.UNSTOPPABLE_TICKS:HeraclesCooldowns.TICKS);
        }
    }
    /**
     * A missing Sealed entry reads false, so each ability counts as enabled unless it was sealed
     * when the arrow was made.
     */
    public static boolean enabled(AbstractArrow arrow,String ability){return !arrow.getPersistentData().m_128469_(ARROW).m_128471_("Sealed/"+ability);}
    /**
     * Needs both the unstoppable flag and an unsealed heracles.pierce entry.
     */
    public static boolean piercing(AbstractArrow arrow){return unstoppable(arrow)&&enabled(arrow,"heracles.pierce");}
    private HeraclesAmmo(){}
}
