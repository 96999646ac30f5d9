/*
 * Creates direct NIO buffers in the platform's native byte order, either empty, filled from
 * arrays, or filled from a big-endian stream. The typed allocators size a byte buffer in bytes and
 * return a short, int or float view of it. Each fill method rewinds to position 0, so the returned
 * buffer is ready to be read from the start.
 */
package com.ixredex.graphics;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public final class BufferFactory {
  public static ByteBuffer allocateBytes(int byteCount) {
    ByteBuffer buffer = ByteBuffer.allocateDirect(byteCount);
    buffer.order(ByteOrder.nativeOrder());
    return buffer;
  }

  public static ShortBuffer allocateShorts(int shortCount) {
    // Converts the element count to bytes. For example, 6 shorts need 6*16/8 = 12 bytes.
    return allocateBytes(shortCount*Short.SIZE/Byte.SIZE).asShortBuffer();
  }

  public static IntBuffer allocateInts(int intCount) {
    return allocateBytes(intCount*Integer.SIZE/Byte.SIZE).asIntBuffer();
  }

  public static FloatBuffer allocateFloats(int floatCount) {
    return allocateBytes(floatCount*Float.SIZE/Byte.SIZE).asFloatBuffer();
  }

  public static ByteBuffer wrapBytes(byte... data) {
    ByteBuffer buffer = allocateBytes(data.length);
    buffer.put(data);
    ((Buffer)buffer).position(0);
    return buffer;
  }

  public static ByteBuffer wrapBytes(int... data) {
    ByteBuffer buffer = allocateBytes(data.length);
    for (int i=0; i<data.length; i++) {
      // Rejects values outside the signed byte range. For example, 127 passes and 200 throws
      // IllegalArgumentException, and the partly filled buffer is dropped.
      if (data[i] < Byte.MIN_VALUE || data[i] > Byte.MAX_VALUE) {
        throw new IllegalArgumentException(data[i]+" is not a byte");
      }
      buffer.put((byte)data[i]);
    }
    ((Buffer)buffer).position(0);
    return buffer;
  }

  public static ShortBuffer wrapShorts(short... data) {
    ShortBuffer buffer = allocateShorts(data.length);
    buffer.put(data);
    ((Buffer)buffer).position(0);
    return buffer;
  }

  public static ShortBuffer wrapShorts(int... data) {
    ShortBuffer buffer = allocateShorts(data.length);
    for (int i=0; i<data.length; i++) {
      if (data[i] < Short.MIN_VALUE || data[i] > Short.MAX_VALUE) {
        throw new IllegalArgumentException(data[i]+" is not a short");
      }
      buffer.put((short)data[i]);
    }
    ((Buffer)buffer).position(0);
    return buffer;
  }

  public static IntBuffer wrapInts(int... data) {
    IntBuffer buffer = allocateInts(data.length);
    buffer.put(data);
    ((Buffer)buffer).position(0);
    return buffer;
  }

  public static FloatBuffer wrapFloats(float... data) {
    FloatBuffer buffer = allocateFloats(data.length);
    buffer.put(data);
    ((Buffer)buffer).position(0);
    return buffer;
  }

  /**
   * DataInputStream reads big-endian values, and storing them one at a time into the native-order
   * buffer performs the byte-order conversion. If the stream ends early, an EOFException is
   * thrown.
   */
  public static ShortBuffer readShorts(InputStream in, int shortCount) throws IOException {
    DataInputStream data = new DataInputStream(in);
    ShortBuffer buffer = allocateShorts(shortCount);
    while (shortCount-- > 0) {
      buffer.put(data.readShort());
    }
    ((Buffer)buffer).position(0);
    return buffer;
  }

  public static FloatBuffer readFloats(InputStream in, int floatCount) throws IOException {
    DataInputStream data = new DataInputStream(in);
    FloatBuffer buffer = allocateFloats(floatCount);
    // The post-decrement runs the loop exactly floatCount times, and a count of 0 returns an empty
    // buffer.
    while (floatCount-- > 0) {
      buffer.put(data.readFloat());
    }
    ((Buffer)buffer).position(0);
    return buffer;
  }

  /**
   * Only static factories exist, so instances are blocked.
   */
  private BufferFactory() {}
}
