// Stand-in for the game's main entry (dedicated server Main / client Main): boots the host and reads commands from standard input.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Arrays;
import net.minecraftforge.api.distmarker.Dist;

/**
 * java -Djava.system.class.loader=host.launch.HostClassLoader -cp target/classes:&lt;libraries&gt; host.Main [--client]
 * (or host.launch.Launch [--client] without the property). The world is saved under run/world (-Dhost.world=dir).
 */
public final class Main {
    public static void main(String[] args) throws Exception {
        if (System.getProperty("host.world") == null) System.setProperty("host.world", Path.of(System.getProperty("host.run", "run"), "world").toString());
        Boot boot = Host.boot(Arrays.asList(args).contains("--client") ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        Console.run(boot, new BufferedReader(new InputStreamReader(System.in)), System.out);
    }
}
