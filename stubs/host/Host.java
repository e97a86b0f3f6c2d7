// Stand-in for FML's entry into mod loading: boots the mod once per JVM for a side and hands back the running game.
package host;

import host.launch.HostClassLoader;
import net.minecraftforge.api.distmarker.Dist;

/** Tests and host.Main call {@link #boot}; the JVM runs with -Djava.system.class.loader=host.launch.HostClassLoader. */
public final class Host {
    private static Boot running;
    private static RuntimeException failure;

    private Host() {}

    /** Boots (first call) or returns the running game; a second side in one JVM is refused, as mixins are per side. */
    public static synchronized Boot boot(Dist dist) {
        if (failure != null) throw new IllegalStateException("boot failed earlier in this JVM", failure);
        if (running != null) {
            if (running.dist != dist) throw new IllegalStateException("this JVM already runs " + running.dist);
            return running;
        }
        if (!(Host.class.getClassLoader() instanceof HostClassLoader))
            throw new IllegalStateException("host classes must come from host.launch.HostClassLoader: run with "
                    + "-Djava.system.class.loader=host.launch.HostClassLoader, or through host.launch.Launch");
        String side = dist == Dist.CLIENT ? "CLIENT" : "SERVER";
        try {
            HostClassLoader.start(side);
        } catch (Exception e) {
            throw new IllegalStateException("launch failed", e);
        }
        if (!HostClassLoader.side().equals(side))
            throw new IllegalStateException("mixins were already set up for " + HostClassLoader.side() + " by an earlier class load; run with -Dhost.dist=" + dist);
        try {
            Boot boot = new Boot(dist);
            boot.start();
            return running = boot;
        } catch (RuntimeException | Error e) {
            failure = e instanceof RuntimeException r ? r : new IllegalStateException(e);
            throw e;
        }
    }

    /** The booted game, or null. */
    public static synchronized Boot running() { return running; }
}
