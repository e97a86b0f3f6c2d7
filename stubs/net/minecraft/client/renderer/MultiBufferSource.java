// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource: hands out a VertexConsumer per RenderType; batches end into the (counting) uploader.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface MultiBufferSource {
    /** getBuffer */
    VertexConsumer m_6299_(RenderType type);

    /** immediate */
    static BufferSource m_109898_(BufferBuilder builder) { return new BufferSource(builder, Map.of()); }

    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder f_109904_;
        protected final Map<RenderType, BufferBuilder> f_109905_;
        protected Optional<RenderType> f_109906_ = Optional.empty();
        protected final Set<BufferBuilder> f_109907_ = new HashSet<>();

        protected BufferSource(BufferBuilder fallback, Map<RenderType, BufferBuilder> fixedBuffers) { this.f_109904_ = fallback; this.f_109905_ = fixedBuffers; }

        @Override public VertexConsumer m_6299_(RenderType type) {
            Optional<RenderType> now = type.asOptional();
            BufferBuilder builder = f_109905_.getOrDefault(type, f_109904_);
            if (!f_109906_.equals(now) && f_109906_.isPresent() && !f_109905_.containsKey(f_109906_.get())) m_109912_(f_109906_.get());
            if (f_109907_.add(builder)) builder.m_166779_(type.m_173186_(), type.m_110508_());
            f_109906_ = now;
            return builder;
        }

        /** endBatch (all) */
        public void m_109911_() {
            f_109906_.ifPresent(this::m_109912_);
            for (RenderType type : f_109905_.keySet()) m_109912_(type);
        }

        /** endBatch (one type) */
        public void m_109912_(RenderType type) {
            BufferBuilder builder = f_109905_.getOrDefault(type, f_109904_);
            boolean last = f_109906_.equals(type.asOptional());
            if ((last || builder != f_109904_) && f_109907_.remove(builder)) {
                type.m_276775_(builder, RenderSystem.getVertexSorting());
                if (last) f_109906_ = Optional.empty();
            }
        }
    }
}
