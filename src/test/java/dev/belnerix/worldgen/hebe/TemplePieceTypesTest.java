package dev.belnerix.worldgen.hebe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.belnerix.temple.TempleKind;
import host.Boot;
import host.Host;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import org.junit.jupiter.api.Test;

/** Every temple kind's structure piece type is registered under its own key (no duplicate value at boot). */
class TemplePieceTypesTest {
    private final Boot boot = Host.boot(Dist.DEDICATED_SERVER);

    @Test
    void eachTempleKindHasAPieceTypeOfItsOwn() {
        for (TempleKind kind : TempleKind.values())
            assertEquals(new ResourceLocation("belnerix", kind.id + "_temple"), BuiltInRegistries.f_256786_.m_7981_(HebeWorldgen.piece(kind)));
    }
}
