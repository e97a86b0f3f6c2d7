// Stand-in for FML's net.minecraftforge.fml.common.Mod: the mod entry-class annotation and @Mod.EventBusSubscriber.
package net.minecraftforge.fml.common;

import java.lang.annotation.*;
import net.minecraftforge.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();

    /** Classes whose static @SubscribeEvent methods the loader registers on the chosen bus. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface EventBusSubscriber {
        Dist[] value() default { Dist.CLIENT, Dist.DEDICATED_SERVER };

        String modid() default "";

        Bus bus() default Bus.FORGE;

        /** FORGE: the game bus (MinecraftForge.EVENT_BUS); MOD: the mod's own bus. */
        enum Bus { FORGE, MOD }
    }
}
