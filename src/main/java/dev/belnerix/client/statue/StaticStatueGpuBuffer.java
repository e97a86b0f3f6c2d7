/*
 * Uploads statue geometry into a static vertex buffer plus a separate GL element buffer of int
 * indices, and draws it as indexed triangles. uploadIndexed creates, fills and counts the buffer
 * in one render-thread step, and closes it again if any step fails. close releases the element
 * buffer and undoes the live counters once. verifyLayout only does work when profiling is on.
 */
package dev.belnerix.client.statue;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexBuffer;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.Map;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.system.MemoryUtil;

/** Static vertex buffer drawn through its own index buffer. */
final class StaticStatueGpuBuffer extends VertexBuffer {
    /**
     * Enabled with the system property belnerix.statue.profile. The counters below are plain
     * statics changed only on the render thread.
     */
    static final boolean PROFILE = Boolean.getBoolean("belnerix.statue.profile");
    /**
     * uploadIndexed and close keep these counters in step. liveBuffers and liveBytes rise on a
     * completed upload and fall once on close.
     */
    static int frameDraws, liveBuffers, uploadCount, releaseCount;
    static long liveBytes;

    /**
     * -1 means there is no GL element buffer, both before creation and after deletion.
     */
    private int elementBuffer = -1;
    private final int elements;
    private final long residentBytes;
    private boolean tracked;

    private StaticStatueGpuBuffer(int elements, long residentBytes) {
        super(Usage.STATIC);
        this.elements = elements;
        this.residentBytes = residentBytes;
    }

    static VertexBuffer uploadIndexed(BufferBuilder.RenderedBuffer converted, StatueMeshData geometry) {
        RenderSystem.assertOnRenderThread();
        StaticStatueGpuBuffer buffer = new StaticStatueGpuBuffer(geometry.vertexCount(),
                converted.m_231198_().m_166812_() + geometry.vertexCount() * 4L);
        boolean complete = false;
        IntBuffer indices = null;
        try {
            buffer.m_85921_();
            buffer.m_231221_(converted);
            // memAllocInt takes native memory outside the Java heap, so the finally block frees it
            // on every path.
            indices = MemoryUtil.memAllocInt(geometry.vertexCount());
            for (int i = 0; i < geometry.vertexCount(); i++) indices.put(geometry.index(i));
            indices.flip();
            buffer.elementBuffer = GL15.glGenBuffers();
            GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, buffer.elementBuffer);
            GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, indices, GL15.GL_STATIC_DRAW);
            // tracked is set just before the counters rise, so a close after an earlier failure
            // leaves them unchanged.
            buffer.tracked = true;
            liveBuffers++; liveBytes += buffer.residentBytes; uploadCount++;
            if (PROFILE) System.out.println("STATIC_STATUE_INDEX_UPLOAD storedVertices="
                    + geometry.storedVertexCount() + " triangleCorners=" + geometry.vertexCount()
                    + " bytes=" + buffer.residentBytes + " live=" + liveBuffers);
            complete = true;
            return buffer;
        } finally {
            if (indices != null) MemoryUtil.memFree(indices);
            VertexBuffer.m_85931_();
            // A failed upload closes the partial buffer, which deletes any element buffer already
            // generated.
            if (!complete) buffer.close();
        }
    }

    /**
     * Keyed by object identity, so two distinct StatueMeshData instances get separate entries even
     * if they are equal.
     */
    private static final Map<StatueMeshData, String> LAYOUTS = new IdentityHashMap<>();

    /**
     * Profiling only. Vertices are hashed in draw order, so indexed and flat uploads of the same
     * geometry must hash alike; a different hash for the same geometry throws.
     */
    static void verifyLayout(BufferBuilder.RenderedBuffer converted, StatueMeshData geometry, boolean indexed) {
        if (!PROFILE) return;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            ByteBuffer vertices = converted.m_231196_();
            int stride = converted.m_231198_().f_85733_().m_86020_();
            byte[] record = new byte[stride];
            for (int i = 0; i < geometry.vertexCount(); i++) {
                int source = indexed ? geometry.index(i) : i;
                // The absolute get reads one stride of bytes at the record's offset without moving
                // the buffer position. Indexed uploads read the vertex their index points to.
                vertices.get(source * stride, record);
                digest.update(record);
            }
            String hash = HexFormat.of().formatHex(digest.digest());
            String old = LAYOUTS.putIfAbsent(geometry, hash);
            if (old != null && !old.equals(hash))
                throw new IllegalStateException("Indexed statue changed packed GPU vertex attributes");
            System.out.println("STATIC_STATUE_LAYOUT corners=" + geometry.vertexCount()
                    + " indexed=" + indexed + " canonicalSha256=" + hash);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    @Override public void m_166882_() {
        RenderSystem.assertOnRenderThread();
        // Draws the stored count of int indices as triangles, elements / 3 of them.
        RenderSystem.drawElements(GL11.GL_TRIANGLES, elements, GL11.GL_UNSIGNED_INT);
    }

    @Override public void close() {
        RenderSystem.assertOnRenderThread();
        // Resetting to -1 here, and clearing tracked below, make a second close skip both the GL
        // delete and the counter updates.
        if (elementBuffer >= 0) {
            GL15.glDeleteBuffers(elementBuffer);
            elementBuffer = -1;
        }
        if (tracked) { releaseCount++; liveBuffers--; liveBytes -= residentBytes; tracked = false; }
        super.close();
    }
}
