package dev.belnerix.client;

/** Resolves hit emitter names to effect texture paths; ex_hit_edge shares the ex_hit_rift texture. */
public final class SharedEffectTextures {
    public static String hitPath(String emitter) {
        // Any other emitter name is used as the file name unchanged.
        String texture = "ex_hit_edge".equals(emitter) ? "ex_hit_rift" : emitter;
        return "textures/effect/" + texture + ".png";
    }

    private SharedEffectTextures() {
    }
}
