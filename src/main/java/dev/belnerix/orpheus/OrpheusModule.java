/*
 * Registers the lyre item and four sounds in deferred registers under the belnerix namespace.
 * register attaches both registers to the given bus, then sets up the two network channels used by
 * the lyre code. damage builds DamageSource objects for belnerix damage types that LyrePower uses
 * for repayment.
 */
package dev.belnerix.orpheus;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class OrpheusModule
{
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS,"belnerix");
    /**
     * LYRE.get() is only usable after the ITEMS register has been attached and registration has
     * run.
     */
    public static final RegistryObject<Item> LYRE = ITEMS.register("orpheus_lyre", LyreItem::new);
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS,"belnerix");
    /**
     * Each sound's id equals its registry name under the belnerix namespace.
     */
    public static final RegistryObject<SoundEvent> SONG=sound("orpheus_song"), BREAK=sound("orpheus_string_break"), ECHO=sound("orpheus_echo_step"), BREATH=sound("orpheus_breath");

    /**
     * Each call adds an entry to SOUNDS, which is why every sound is declared in a static
     * initializer that runs before register attaches the register.
     */
    private static RegistryObject<SoundEvent> sound(String n){return SOUNDS.register(n,()->SoundEvent.m_262824_(new ResourceLocation("belnerix",n)));}
    /**
     * Both registers are attached before the channel setup, and this must run once, before any
     * packet is sent.
     */
    public static void register(IEventBus b){ITEMS.register(b);SOUNDS.register(b);OrpheusNetwork.init();LyreCooldownNetwork.init();}
    /**
     * Resolves the damage type belnerix:<id> from the level's registry. For example,
     * "lyre_repayment" resolves to belnerix:lyre_repayment.
     */
    public static DamageSource damage(ServerPlayer p,String id){return new DamageSource(p.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(ResourceKey.m_135785_(Registries.f_268580_,new ResourceLocation("belnerix",id))));}
    private OrpheusModule() {}
}
