/*
 * Registers a client item color handler for the golden fleece: purple while its fleece data holds
 * a positive OathPreview, white otherwise.
 */
package dev.belnerix.fleece.client;

import dev.belnerix.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "belnerix", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FleeceClient {
    @SubscribeEvent
    public static void colors(RegisterColorHandlersEvent.Item e) {
        // Tints the fleece while an oath preview is active.
        e.register((s, i) -> {
            // A stack with no tag gets an empty compound, so OathPreview reads as 0 and the fleece
            // stays white.
            CompoundTag d = s.m_41783_() == null ? new CompoundTag() : s.m_41783_().m_128469_("belnerix:golden_fleece");
            return d.m_128451_("OathPreview") > 0 ? 0x9070AA : 0xFFFFFF;
        }, ModItems.GOLDEN_FLEECE.get());
    }
    private FleeceClient() {
    }
}
