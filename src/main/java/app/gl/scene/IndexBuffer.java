/*
 * Stores triangle indices, three shorts per triangle, in a native-order direct buffer that can be
 * handed to GL. addTriangle appends at count, setTriangle overwrites any slot by moving the buffer
 * position, and clone copies both contents and count into a fresh buffer.
 */
package app.gl.scene;

import geometry.ShortTriple;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class IndexBuffer {
   private final ShortBuffer buffer;
   private int count;
   
   public IndexBuffer(int maxVertexCount) {
      this.count = 0;
      // The argument counts triangles at 3 shorts of 2 bytes each, so 10 gives 60 bytes.
      ByteBuffer nativeBuffer = ByteBuffer.allocateDirect((maxVertexCount * 3 * 2));
      nativeBuffer.order(ByteOrder.nativeOrder());
      this.buffer = nativeBuffer.asShortBuffer();
   }
   
   public IndexBuffer(ShortBuffer buffer, int count) {
      this.count = 0;
      // Copies the source from its current position; clone rewinds to 0 first so that the whole
      // buffer is copied.
      ByteBuffer nativeBuffer = ByteBuffer.allocateDirect((buffer.limit() * 2));
      nativeBuffer.order(ByteOrder.nativeOrder());
      this.buffer = nativeBuffer.asShortBuffer();
      this.buffer.put(buffer);
      this.count = count;
   }
   
   public void addTriangle(ShortTriple triangle) {
      setTriangle(this.count, triangle);
      this.count = this.count + 1;
   }
   
   @Override
   public IndexBuffer clone() {
      ((Buffer) this.buffer).position(0);
      // The copy advances this buffer's position to its limit, so later writes must set the
      // position themselves, as setTriangle does.
      return new IndexBuffer(this.buffer, this.getCount());
   }
   
   public ShortBuffer getBuffer() {
      return this.buffer;
   }
   
   public int getCount() {
      return this.count;
   }
   
   /**
    * Triangle index 2 writes at short position 6; no range check is made, so writing past capacity
    * throws BufferOverflowException.
    */
   public void setTriangle(int triangleIndex, ShortTriple triangle) {
      ((Buffer) this.buffer).position((triangleIndex * 3));
      this.buffer.put(triangle.first);
      this.buffer.put(triangle.second);
      this.buffer.put(triangle.third);
   }
}
