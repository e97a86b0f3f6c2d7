// Stand-in for the game's main entry (dedicated server Main / client Main): boots the host and reads commands from standard input.
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import net.minecraftforge.api.distmarker.Dist;

/**
 * java -Djava.system.class.loader=host.launch.HostClassLoader -cp target/classes:&lt;libraries&gt; host.Main [--client]
 * (or host.launch.Launch [--client] without the property).
 */
public final class Main {
    public static void main(String[] args) throws Exception {
        Boot boot = Host.boot(Arrays.asList(args).contains("--client") ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        Console.run(boot, new BufferedReader(new InputStreamReader(System.in)), System.out);
    }
}
