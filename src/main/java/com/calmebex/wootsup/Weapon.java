/*
 * Reads and builds a FlatBuffers table with a height, a width, a url string and a vector of tag
 * strings. To build one, create the strings and the tags vector first, then call startWeapon, the
 * add methods and endWeapon. To read one, call wrap and then the getters.
 */
package com.calmebex.wootsup;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * Reading accessors look up a field by the number 4 + 2 × its id, e.g. url id 2 is read with 8.
 */
public final class Weapon extends Table {
  public void setBuffer(int position, ByteBuffer byteBuffer) {
    this.bb_pos = position;
    this.bb = byteBuffer;
  }

  public Weapon wrap(int position, ByteBuffer byteBuffer) {
    setBuffer(position, byteBuffer);
    return this;
  }

  public short getHeight() {
    int offset = __offset(4);
    if (offset != 0) {
      return this.bb.getShort(offset + this.bb_pos);
    }
    // An absent height reads as 0, which is also the default addHeight uses.
    return 0;
  }

  public String getTags(int index) {
    int offset = __offset(6);
    // Each tag is stored as an offset inside the vector, so the element address index * 4 goes to
    // __string, which follows it. The index should stay below getTagsLength().
    return offset != 0 ? __string(__vector(offset) + (index * 4)) : null;
  }

  public int getTagsLength() {
    int offset = __offset(6);
    return offset != 0 ? __vector_len(offset) : 0;
  }

  public String getUrl() {
    int offset = __offset(8);
    return offset != 0 ? __string(this.bb_pos + offset) : null;
  }

  public short getWidth() {
    int offset = __offset(10);
    if (offset != 0) {
      return this.bb.getShort(offset + this.bb_pos);
    }
    return 0;
  }

  public static void startWeapon(FlatBufferBuilder builder) {
    // 4 is the field count: ids 0 to 3, height through width.
    builder.startObject(4);
  }

  public static void addHeight(FlatBufferBuilder builder, short height) {
    // Height and width both default to 0, so a stored 0 reads the same as an absent field.
    builder.addShort(0, height, 0);
  }

  public static void addTags(FlatBufferBuilder builder, int tagsOffset) {
    builder.addOffset(1, tagsOffset, 0);
  }

  public static int createTagsVector(FlatBufferBuilder builder, int[] offsets) {
    builder.startVector(4, offsets.length, 4);
    // The loop runs in reverse because the builder writes back to front, which keeps the tags in
    // array order.
    for (int length = offsets.length - 1; length >= 0; length--) {
      builder.addOffset(offsets[length]);
    }
    return builder.endVector();
  }

  public static void addUrl(FlatBufferBuilder builder, int urlOffset) {
    builder.addOffset(2, urlOffset, 0);
  }

  public static void addWidth(FlatBufferBuilder builder, short width) {
    builder.addShort(3, width, 0);
  }

  /**
   * The returned table offset is what a parent stores, for example in Monster.createPhotosVector.
   */
  public static int endWeapon(FlatBufferBuilder builder) {
    return builder.endObject();
  }
}
