/*
 * Interleaved float vertex store in a native-order direct buffer. Each vertex holds a position
 * followed by optional texture coordinates, normal and colour, with offsets and stride in floats
 * fixed in the constructor. addVertex appends at vertexCount while putVertex overwrites any slot;
 * the capacity never grows.
 */
package app.gl.scene;

import geometry.Rgba;
import geometry.PointF;
import geometry.Vector3;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class VertexBuffer {
   private int vertexCount;
   private int colorOffset;
   private int normalOffset;
   private int positionOffset;
   private int stride;
   private int texCoordOffset;
   private int capacity;
   private FloatBuffer buffer;
   private boolean hasColors;
   private boolean hasNormals;
   private boolean hasTexCoords;
   
   public VertexBuffer(int initialCapacity, boolean texCoords, boolean normals, boolean colors) {
      this.capacity = initialCapacity;
      this.hasTexCoords = texCoords;
      this.hasNormals = normals;
      this.hasColors = colors;
      int nextOffset = 0;
      positionOffset = 0;
      // The position always takes the first 3 floats.
      nextOffset = nextOffset + 3;
      if (hasTexCoords) {
         texCoordOffset = nextOffset;
         nextOffset = nextOffset + 2;
      } else {
         texCoordOffset = -1;
      }
      if (hasNormals) {
         normalOffset = nextOffset;
         nextOffset = nextOffset + 3;
      } else {
         normalOffset = -1;
      }
      if (hasColors) {
         colorOffset = nextOffset;
         nextOffset = nextOffset + 4;
      } else {
         colorOffset = -1;
      }
      // With all attributes on, the offsets are texture 3, normal 5 and colour 8, with stride 12;
      // with only normals, the normal sits at 3 and the stride is 6. Absent attributes keep offset
      // -1.
      stride = nextOffset;
      vertexCount = 0;
      // Bytes are capacity times stride times 4; 100 vertices at stride 12 take 4800 bytes.
      ByteBuffer nativeBuffer = ByteBuffer.allocateDirect(((capacity * stride) * 4));
      nativeBuffer.order(ByteOrder.nativeOrder());
      buffer = nativeBuffer.asFloatBuffer();
   }
   
   /**
    * Returns the new count, not the written index, so the first vertex returns 1; a full buffer
    * returns -1 and the short cast wraps counts above 32767.
    */
   public short addVertex(Vector3 position, PointF texCoord, Vector3 normal, Rgba color) {
      if (putVertex(vertexCount, position, texCoord, normal, color)) {
         vertexCount = vertexCount + 1;
         return (short) vertexCount;
      }
      return -1;
   }
   
   public int getColorOffset() {
      return colorOffset;
   }
   
   public int getNormalOffset() {
      return normalOffset;
   }
   
   public int getPositionOffset() {
      return positionOffset;
   }
   
   public int getTexCoordOffset() {
      return texCoordOffset;
   }
   
   public FloatBuffer getBuffer() {
      return buffer;
   }
   
   public int getStride() {
      return stride;
   }
   
   public boolean hasColors() {
      return hasColors;
   }
   
   public boolean hasNormals() {
      return hasNormals;
   }
   
   public boolean hasTexCoords() {
      return hasTexCoords;
   }
   
   public boolean putVertex(int vertexIndex, Vector3 position, PointF texCoord, Vector3 normal, Rgba color) {
      if (vertexIndex >= 0) {
         // An index outside 0 to capacity - 1 writes nothing and returns false.
         if (vertexIndex < capacity) {
            ((Buffer) buffer).position(vertexIndex * stride);
            buffer.put(position.x);
            buffer.put(position.y);
            buffer.put(position.z);
            if (hasTexCoords) {
               // A null value for an enabled attribute skips its floats, leaving what the slot
               // held before, zeros in a fresh direct buffer; the per-vertex position reset keeps
               // later vertices aligned.
               if (texCoord != null) {
                  buffer.put(texCoord.x);
                  buffer.put(texCoord.y);
               }
            }
            if (hasNormals) {
               if (normal != null) {
                  buffer.put(normal.x);
                  buffer.put(normal.y);
                  buffer.put(normal.z);
               }
            }
            if (hasColors) {
               if (color != null) {
                  buffer.put(color.red);
                  buffer.put(color.green);
                  buffer.put(color.blue);
                  buffer.put(color.alpha);
               }
            }
            return true;
         }
      }
      return false;
   }
   
   public int getVertexCount() {
      return vertexCount;
   }
}
