// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.network.AnimationSyncMessage: server-to-client packet carrying one synced animation state.
package org.lytharalab.gfbs.gltf.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import org.lytharalab.gfbs.gltf.api.animation.LoopMode;
import org.lytharalab.gfbs.gltf.api.client.SyncedGltfAnimations;
import org.lytharalab.gfbs.gltf.api.sync.AnimationTargetKey;
import org.lytharalab.gfbs.gltf.api.sync.SyncedAnimationState;

public record AnimationSyncMessage(SyncedAnimationState state, double serverNow) {
    public void encode(ByteBuf buf) {
        SyncedAnimationState s = state;
        string(buf, s.target().dimension().toString());
        buf.writeLong(s.target().entity().getMostSignificantBits()).writeLong(s.target().entity().getLeastSignificantBits());
        string(buf, s.clip());
        buf.writeDouble(s.startClock()).writeDouble(s.startTime()).writeFloat(s.speed()).writeByte(s.loopMode().ordinal())
                .writeDouble(s.fadeSeconds()).writeBoolean(s.playing()).writeBoolean(s.stopped()).writeLong(s.sequence()).writeDouble(serverNow);
    }
    public static AnimationSyncMessage decode(ByteBuf buf) {
        AnimationTargetKey key = new AnimationTargetKey(new ResourceLocation(string(buf)), new UUID(buf.readLong(), buf.readLong()));
        String clip = string(buf);
        SyncedAnimationState s = new SyncedAnimationState(key, clip, buf.readDouble(), buf.readDouble(), buf.readFloat(),
                LoopMode.values()[buf.readByte()], buf.readDouble(), buf.readBoolean(), buf.readBoolean(), buf.readLong());
        return new AnimationSyncMessage(s, buf.readDouble());
    }
    /** Client-side handling. */
    public void handle() { SyncedGltfAnimations.receive(state, serverNow); }

    private static void string(ByteBuf buf, String s) { byte[] b = s.getBytes(StandardCharsets.UTF_8); buf.writeInt(b.length).writeBytes(b); }
    private static String string(ByteBuf buf) { byte[] b = new byte[buf.readInt()]; buf.readBytes(b); return new String(b, StandardCharsets.UTF_8); }
}
