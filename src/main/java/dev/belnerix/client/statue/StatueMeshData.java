/*
 * Reads a binary statue mesh and holds its vertex floats with an optional triangle index list.
 * read checks a fixed header, a version of 1 or 2, and a triangle count equal to the caller's. It
 * then reads STRIDE floats per stored vertex and, for version 2, three indices per triangle, and
 * rejects trailing bytes. orderedForGpu renumbers an indexed mesh so vertices appear in first-use
 * order.
 */
package dev.belnerix.client.statue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

final class StatueMeshData {
   static final int MAGIC = 0x4152544D;
   /**
    * Floats per vertex; the offsets and sizes below are all multiples of it.
    */
   static final int STRIDE = 12;
   private final float[] vertices;
   private final int[] indices;
   /**
    * Number of triangle corners (triangles times three), not the stored vertex count.
    */
   private final int vertexCount;

   private StatueMeshData(float[] vertices, int[] indices, int vertexCount) {
      this.vertices = vertices;
      this.indices = indices;
      this.vertexCount = vertexCount;
   }

   static StatueMeshData read(InputStream source, int expectedTriangles) throws IOException {
      if (expectedTriangles < 1 || expectedTriangles > 200_000) throw new IOException("Invalid statue triangle count");
      var in = new DataInputStream(source);
      if (in.readInt() != MAGIC) throw new IOException("Invalid statue mesh magic");
      int version = in.readInt();
      if (version != 1 && version != 2) throw new IOException("Unsupported statue mesh version: " + version);
      if (in.readInt() != expectedTriangles) throw new IOException("Statue triangle count mismatch");
      int expectedVertices = expectedTriangles * 3;
      // Version 1 has no count field and stores one vertex per corner, while version 2 may share
      // vertices, so its count can be smaller; for example, 2 triangles with 4 stored vertices
      // read 48 floats and 6 indices.
      int stored = version == 1 ? expectedVertices : in.readInt();
      if (stored < 1 || stored > expectedVertices) throw new IOException("Invalid statue vertex count");
      var vertices = new float[stored * STRIDE];
      for (int i = 0; i < vertices.length; i++) {
         float value = in.readFloat();
         if (!Float.isFinite(value)) throw new IOException("Nonfinite statue vertex");
         vertices[i] = value;
      }
      int[] indices = version == 2 ? new int[expectedVertices] : null;
      if (indices != null) {
         for (int i = 0; i < indices.length; i++) {
            int vertex = in.readInt();
            if (vertex < 0 || vertex >= stored) throw new IOException("Statue index out of bounds");
            indices[i] = vertex;
         }
      }
      // Any byte left after the expected data fails the read.
      if (in.read() != -1) throw new IOException("Trailing statue mesh data");
      return new StatueMeshData(vertices, indices, expectedVertices);
   }

   /**
    * Example: indices [2, 0, 2] over 3 stored vertices remap 2 to 0 and 0 to 1, giving [0, 1, 0];
    * unused vertex 1 is appended at slot 2, so no vertex data is dropped.
    */
   StatueMeshData orderedForGpu() {
      if (indices == null) return this;
      var newIndices = new int[indices.length];
      var remap = new int[storedVertexCount()];
      Arrays.fill(remap, -1);
      var newVertices = new float[vertices.length];
      int next = 0;
      for (int i = 0; i < indices.length; i++) {
         int old = indices[i];
         int target = remap[old];
         if (target < 0) {
            target = next++;
            remap[old] = target;
            System.arraycopy(vertices, old * STRIDE, newVertices, target * STRIDE, STRIDE);
         }
         newIndices[i] = target;
      }
      for (int old = 0; old < remap.length; old++) {
         if (remap[old] < 0) System.arraycopy(vertices, old * STRIDE, newVertices, next++ * STRIDE, STRIDE);
      }
      return new StatueMeshData(newVertices, newIndices, vertexCount);
   }

   boolean indexed() { return indices != null; }
   int storedVertexCount() { return vertices.length / STRIDE; }
   int index(int corner) { return indices == null ? corner : indices[corner]; }
   float[] vertices() { return vertices; }
   int vertexCount() { return vertexCount; }
   /**
    * Returns a position in the float array, not a vertex number.
    */
   int offset(int index) { return (indices == null ? index : indices[index]) * STRIDE; }
   /**
    * Counts four bytes for each float and each index.
    */
   long retainedBytes() { return vertices.length * 4L + (indices == null ? 0 : indices.length * 4L); }
}
