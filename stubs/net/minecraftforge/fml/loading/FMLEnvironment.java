// Stand-in for FML's net.minecraftforge.fml.loading.FMLEnvironment: the physical side being run (set by the host at boot).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {}
}
