// Stand-in for Minecraft's net.minecraft.world.level.levelgen.SurfaceRules: surface rules choosing the block at each surface position.
package net.minecraft.world.level.levelgen;

import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.block.state.BlockState;

public class SurfaceRules {
    public interface RuleSource extends Function<Context, SurfaceRule> {
        KeyDispatchDataCodec<? extends RuleSource> m_213795_();
    }
    public interface SurfaceRule {
        @Nullable BlockState m_183550_(int x, int y, int z);
    }
    /**
     * Holds only a block position; Minecraft's context also carries chunk, noise and biome state.
     */
    public static final class Context {
        final int blockX, blockY, blockZ;
        public Context(int x, int y, int z) { this.blockX = x; this.blockY = y; this.blockZ = z; }
    }
}
