// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.network.ServerAnimationManager: per-server synced animation states; every change is sent to clients.
package org.lytharalab.gfbs.gltf.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import org.lytharalab.gfbs.gltf.api.sync.AnimationTargetKey;
import org.lytharalab.gfbs.gltf.api.sync.SyncedAnimationState;

public class ServerAnimationManager {
    private static final Map<MinecraftServer, ServerAnimationManager> MANAGERS = new WeakHashMap<>();
    private final MinecraftServer server;
    private final Map<AnimationTargetKey, SyncedAnimationState> states = new LinkedHashMap<>();
    private long sequence;

    private ServerAnimationManager(MinecraftServer server) { this.server = server; }
    public static synchronized ServerAnimationManager get(MinecraftServer server) { return MANAGERS.computeIfAbsent(server, ServerAnimationManager::new); }

    public synchronized List<SyncedAnimationState> states() { return new ArrayList<>(states.values()); }
    public synchronized SyncedAnimationState state(AnimationTargetKey key) { return states.get(key); }
    public synchronized long nextSequence() { return ++sequence; }

    /** Stores the state (a stopped state removes the target) and sends it to clients (in-process: encoded, decoded, handled). */
    public synchronized void update(ServerLevel level, SyncedAnimationState state) {
        if (state.stopped()) states.remove(state.target()); else states.put(state.target(), state);
        ByteBuf buf = Unpooled.buffer();
        try {
            new AnimationSyncMessage(state, ServerClock.get(server).nowSeconds()).encode(buf);
            AnimationSyncMessage.decode(buf).handle();
        } finally { buf.release(); }
    }
}
