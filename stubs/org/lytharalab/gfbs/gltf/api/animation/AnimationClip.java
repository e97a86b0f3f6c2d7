// Stand-in for GFBS glTF's org.lytharalab.gfbs.gltf.api.animation.AnimationClip: a named set of channels.
package org.lytharalab.gfbs.gltf.api.animation;

import java.util.List;

public record AnimationClip(String name, List<AnimationChannel> channels) {
    public AnimationClip { channels = List.copyOf(channels); }
    /** Seconds: the latest keyframe time over all channels. */
    public double duration() {
        double d = 0;
        for (AnimationChannel c : channels) d = Math.max(d, c.sampler().duration());
        return d;
    }
}
