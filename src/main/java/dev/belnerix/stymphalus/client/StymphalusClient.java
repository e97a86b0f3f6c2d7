/*
 * Wires up the client-side renderers: registration and reload hooks go on the bus passed in, while
 * the per-tick cleanup and warm handlers go on the global Forge event bus.
 */
package dev.belnerix.stymphalus.client;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;

public final class StymphalusClient {
    public static void register(IEventBus bus) {
        MinecraftForge.EVENT_BUS.addListener(BirdRenderer::cleanup);
        bus.addListener(PrizeRenderer::register);
        bus.addListener(GongRenderer::register);
        bus.addListener(GongRenderer::reload);
        MinecraftForge.EVENT_BUS.addListener(GongRenderer::cleanup);
        bus.addListener(BirdRenderer.Registration::register);
        bus.addListener(BirdRenderer.Registration::reload);
        MinecraftForge.EVENT_BUS.addListener(CopperFeatherRenderer::warm);
        bus.addListener(CopperFeatherRenderer.Registration::register);
        bus.addListener(CopperFeatherRenderer.Registration::reload);
    }

    /**
     * Only the static register is offered, so no instance is ever made.
     */
    private StymphalusClient() {
    }
}
