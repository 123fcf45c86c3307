package com.calmebex.wootsup;

import com.google.a.a_2;
import com.google.a.b_2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Scene extends b_2 {
  /**
   * Allocates a new Scene each call. Use readScene to reuse one.
   */
  public static Scene getRootAsScene(ByteBuffer byteBuffer) {
    return readScene(byteBuffer, new Scene());
  }

  public static Scene readScene(ByteBuffer byteBuffer, Scene scene) {
    // Sets little-endian order on the caller's own buffer, so this change stays in effect after
    // the call.
    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
    // The int at the current position is an offset to the table, relative to that position. For
    // example, position 8 holding 16 puts the table at 24.
    return scene.wrap(byteBuffer.getInt(byteBuffer.position()) + byteBuffer.position(), byteBuffer);
  }

  public void setBuffer(int position, ByteBuffer byteBuffer) {
    this.b = position;
    this.c = byteBuffer;
  }

  public Scene wrap(int position, ByteBuffer byteBuffer) {
    setBuffer(position, byteBuffer);
    return this;
  }

  public String getName() {
    int offset = a(4);
    return offset != 0 ? c(this.b + offset) : null;
  }

  public ProductTable getActors(int index) {
    return readActors(new ProductTable(), index);
  }

  public ProductTable readActors(ProductTable productTable, int index) {
    int offset = a(8);
    return offset != 0 ? productTable.wrap(b(e(offset) + (index * 4)), this.c) : null;
  }

  public int getActorsLength() {
    int offset = a(8);
    return offset != 0 ? d(offset) : 0;
  }

  public String getCaption() {
    int offset = a(12);
    return offset != 0 ? c(this.b + offset) : null;
  }

  /**
   * Reserved (id 1) has no reading accessor in this class, but it is still written, so its slot
   * stays occupied.
   */
  public static int createScene(a_2 builder, int nameOffset, int reservedOffset, int actorsOffset, long timestamp, int captionOffset) {
    // 5 is the field count: ids 0 to 4, name through caption.
    builder.f(5);
    addTimestamp(builder, timestamp);
    addCaption(builder, captionOffset);
    addActors(builder, actorsOffset);
    addReserved(builder, reservedOffset);
    addName(builder, nameOffset);
    return endScene(builder);
  }

  public static void addName(a_2 builder, int nameOffset) {
    builder.b(0, nameOffset, 0);
  }

  public static void addReserved(a_2 builder, int reservedOffset) {
    builder.b(1, reservedOffset, 0);
  }

  public static void addActors(a_2 builder, int actorsOffset) {
    builder.b(2, actorsOffset, 0);
  }

  public static int createActorsVector(a_2 builder, int[] offsets) {
    builder.a(4, offsets.length, 4);
    for (int length = offsets.length - 1; length >= 0; length--) {
      builder.e(offsets[length]);
    }
    return builder.b();
  }

  public static void addTimestamp(a_2 builder, long timestamp) {
    // A timestamp of 0 is the default, so it reads the same as one that was never written.
    builder.a(3, timestamp, 0L);
  }

  public static void addCaption(a_2 builder, int captionOffset) {
    builder.b(4, captionOffset, 0);
  }

  public static int endScene(a_2 builder) {
    return builder.e();
  }
}
