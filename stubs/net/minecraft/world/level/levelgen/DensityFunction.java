// Stand-in for Minecraft's net.minecraft.world.level.levelgen.DensityFunction: a 3D noise/density function sampled per block (world generation).
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import net.minecraft.util.KeyDispatchDataCodec;

public interface DensityFunction {
    /** The codec of density functions referenced from data; no density data is loaded here, so it stands for "absent". */
    Codec<DensityFunction> f_208218_ = Codec.<DensityFunction>unit((DensityFunction) null);

    double m_207386_(FunctionContext context);
    void m_207362_(double[] values, ContextProvider provider);
    DensityFunction m_207456_(Visitor visitor);
    double m_207402_();
    double m_207401_();
    KeyDispatchDataCodec<? extends DensityFunction> m_214023_();

    interface FunctionContext {
        int m_207115_();
        int m_207114_();
        int m_207113_();
    }
    record SinglePointContext(int f_208262_, int f_208263_, int f_208264_) implements FunctionContext {
        public int m_207115_() { return f_208262_; }
        public int m_207114_() { return f_208263_; }
        public int m_207113_() { return f_208264_; }
    }
    interface ContextProvider {
        FunctionContext m_141928_(int index);
        void m_207207_(double[] values, DensityFunction function);
    }
    interface Visitor {
        DensityFunction m_214017_(DensityFunction function);
    }
}
