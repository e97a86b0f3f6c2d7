// Stand-in for Minecraft's net.minecraft.util.KeyDispatchDataCodec: the codec of one dispatched type (density functions, surface rules).
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

/** f_216232_: the codec */
public record KeyDispatchDataCodec<A>(Codec<A> f_216232_) {
    /** of(Codec) */ public static <A> KeyDispatchDataCodec<A> m_216236_(Codec<A> codec) { return new KeyDispatchDataCodec<>(codec); }
    /** of(MapCodec) */ public static <A> KeyDispatchDataCodec<A> m_216238_(MapCodec<A> codec) { return new KeyDispatchDataCodec<>(codec.codec()); }
}
