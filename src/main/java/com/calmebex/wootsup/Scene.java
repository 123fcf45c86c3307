/*
 * Reads and builds a FlatBuffers root table that holds a name, a vector of ProductTable events and
 * an id digest string, with reserved and timestamp fields set when it is built. getRootAsScene or
 * readScene follows the root offset at the buffer's position and wraps the table there. The
 * getters then find each field through its vtable slot, 4 + 2 × its id. createScene writes all
 * five fields between startObject and endObject, and the string and vector offsets passed to it
 * must come from the same builder.
 */
package com.calmebex.wootsup;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Scene extends Table {
  public static Scene getRootAsScene(ByteBuffer byteBuffer) {
    return readScene(byteBuffer, new Scene());
  }

  public static Scene readScene(ByteBuffer byteBuffer, Scene scene) {
    // This changes the caller's own buffer to little-endian, the byte order FlatBuffers data is
    // stored in, before any value is read.
    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
    // The root is a 32-bit offset stored at the buffer's current position. For example, position 0
    // holding 12 places the table at byte 12.
    return scene.wrap(byteBuffer.getInt(byteBuffer.position()) + byteBuffer.position(), byteBuffer);
  }

  public void setBuffer(int position, ByteBuffer byteBuffer) {
    this.bb_pos = position;
    this.bb = byteBuffer;
  }

  public Scene wrap(int position, ByteBuffer byteBuffer) {
    setBuffer(position, byteBuffer);
    return this;
  }

  public String getName() {
    int offset = __offset(4);
    return offset != 0 ? __string(this.bb_pos + offset) : null;
  }

  public ProductTable getEvents(int index) {
    return readEvents(new ProductTable(), index);
  }

  public ProductTable readEvents(ProductTable productTable, int index) {
    int offset = __offset(8);
    // Each vector element is a 4-byte offset, so index * 4 selects it and __indirect follows it to
    // the event table. The supplied ProductTable is refilled rather than a new one being
    // allocated.
    return offset != 0 ? productTable.wrap(__indirect(__vector(offset) + (index * 4)), this.bb) : null;
  }

  public int getEventsLength() {
    int offset = __offset(8);
    return offset != 0 ? __vector_len(offset) : 0;
  }

  public String getIdDigest() {
    int offset = __offset(12);
    return offset != 0 ? __string(this.bb_pos + offset) : null;
  }

  public static int createScene(FlatBufferBuilder builder, int nameOffset, int reservedOffset, int eventsOffset, long timestamp, int idDigestOffset) {
    // 5 is the field count: ids 0 to 4, name through idDigest.
    builder.startObject(5);
    // The 8-byte timestamp goes in before the 4-byte offsets to keep padding small. Readers find
    // fields by id, so this order does not change what they read.
    addTimestamp(builder, timestamp);
    addIdDigest(builder, idDigestOffset);
    addEvents(builder, eventsOffset);
    addReserved(builder, reservedOffset);
    addName(builder, nameOffset);
    return endScene(builder);
  }

  public static void addName(FlatBufferBuilder builder, int nameOffset) {
    builder.addOffset(0, nameOffset, 0);
  }

  public static void addReserved(FlatBufferBuilder builder, int reservedOffset) {
    builder.addOffset(1, reservedOffset, 0);
  }

  public static void addEvents(FlatBufferBuilder builder, int eventsOffset) {
    builder.addOffset(2, eventsOffset, 0);
  }

  public static int createEventsVector(FlatBufferBuilder builder, int[] offsets) {
    builder.startVector(4, offsets.length, 4);
    // The builder writes back to front, so adding the offsets in reverse leaves them in array
    // order in the finished vector.
    for (int length = offsets.length - 1; length >= 0; length--) {
      builder.addOffset(offsets[length]);
    }
    return builder.endVector();
  }

  public static void addTimestamp(FlatBufferBuilder builder, long timestamp) {
    builder.addLong(3, timestamp, 0L);
  }

  public static void addIdDigest(FlatBufferBuilder builder, int idDigestOffset) {
    builder.addOffset(4, idDigestOffset, 0);
  }

  public static int endScene(FlatBufferBuilder builder) {
    return builder.endObject();
  }
}
