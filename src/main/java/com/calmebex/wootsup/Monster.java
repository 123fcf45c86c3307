package com.calmebex.wootsup;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * Reading accessors look up a field by the number 4 + 2 × its id in the add methods, e.g.
 * discussionUrl id 1 is read with 6 and writeUp id 21 with 46. Keep both sides in step when adding
 * fields.
 */
public final class Monster extends Table {
  public void setBuffer(int position, ByteBuffer byteBuffer) {
    this.bb_pos = position;
    this.bb = byteBuffer;
  }

  public Monster wrap(int position, ByteBuffer byteBuffer) {
    setBuffer(position, byteBuffer);
    return this;
  }

  public String getDiscussionUrl() {
    int offset = __offset(6);
    // Returns null when the field is absent, so callers must tell a missing URL from an empty
    // one.
    return offset != 0 ? __string(this.bb_pos + offset) : null;
  }

  public int getFeaturesLength() {
    int offset = __offset(10);
    return offset != 0 ? __vector_len(offset) : 0;
  }

  public ByteBuffer getFeaturesBuffer() {
    return __vector_as_bytebuffer(10, 1);
  }

  public String getId() {
    int offset = __offset(12);
    return offset != 0 ? __string(this.bb_pos + offset) : null;
  }

  public LabelTable getPrice(int index) {
    return readPrice(new LabelTable(), index);
  }

  public LabelTable readPrice(LabelTable labelTable, int index) {
    int offset = __offset(14);
    // Fills and returns the supplied LabelTable rather than allocating, so a caller can reuse one
    // object across a loop. Index should stay below getPricesLength(). Returns null when the
    // vector is absent.
    return offset != 0 ? labelTable.wrap(__indirect(__vector(offset) + (index * 4)), this.bb) : null;
  }

  public int getPricesLength() {
    int offset = __offset(14);
    return offset != 0 ? __vector_len(offset) : 0;
  }

  /**
   * Absent, it reads as -1, the default addPercentageRemaining uses, so -1 cannot be told apart
   * from "never written".
   */
  public short getPercentageRemaining() {
    int offset = __offset(18);
    if (offset != 0) {
      return this.bb.getShort(offset + this.bb_pos);
    }
    return (short) -1;
  }

  /**
   * Changes the buffer in place and only works for a value already stored. Returns false when the
   * field is absent, and then nothing is written.
   */
  public boolean setPercentageRemaining(short percentageRemaining) {
    int offset = __offset(18);
    if (offset == 0) {
      return false;
    }
    this.bb.putShort(offset + this.bb_pos, percentageRemaining);
    return true;
  }

  public Weapon getPhoto(int index) {
    return readPhoto(new Weapon(), index);
  }

  public Weapon readPhoto(Weapon photo, int index) {
    int offset = __offset(20);
    return offset != 0 ? photo.wrap(__indirect(__vector(offset) + (index * 4)), this.bb) : null;
  }

  public int getPhotosLength() {
    int offset = __offset(20);
    return offset != 0 ? __vector_len(offset) : 0;
  }

  /**
   * Absent soldOut reads as true, matching the true default in addSoldOut.
   */
  public boolean isSoldOut() {
    int offset = __offset(30);
    return offset == 0 || this.bb.get(offset + this.bb_pos) != 0;
  }

  /**
   * Returns false and writes nothing when the field was not stored.
   */
  public boolean setSoldOut(boolean soldOut) {
    int offset = __offset(30);
    if (offset == 0) {
      return false;
    }
    this.bb.put(offset + this.bb_pos, (byte) (soldOut ? 1 : 0));
    return true;
  }

  public int getSpecsLength() {
    int offset = __offset(32);
    return offset != 0 ? __vector_len(offset) : 0;
  }

  public ByteBuffer getSpecsBuffer() {
    return __vector_as_bytebuffer(32, 1);
  }

  public String getTitle() {
    int offset = __offset(40);
    return offset != 0 ? __string(this.bb_pos + offset) : null;
  }

  public String getUrl() {
    int offset = __offset(42);
    return offset != 0 ? __string(this.bb_pos + offset) : null;
  }

  public int getWriteUpLength() {
    int offset = __offset(46);
    return offset != 0 ? __vector_len(offset) : 0;
  }

  public ByteBuffer getWriteUpBuffer() {
    return __vector_as_bytebuffer(46, 1);
  }

  public static void startMonster(FlatBufferBuilder builder) {
    // 22 is one past the highest field id (writeUp, 21).
    builder.startObject(22);
  }

  public static void addDiscussionUrl(FlatBufferBuilder builder, int discussionUrlOffset) {
    builder.addOffset(1, discussionUrlOffset, 0);
  }

  public static void addFeatures(FlatBufferBuilder builder, int featuresOffset) {
    builder.addOffset(3, featuresOffset, 0);
  }

  public static void addId(FlatBufferBuilder builder, int idOffset) {
    builder.addOffset(4, idOffset, 0);
  }

  public static void addPrices(FlatBufferBuilder builder, int pricesOffset) {
    builder.addOffset(5, pricesOffset, 0);
  }

  public static int createPricesVector(FlatBufferBuilder builder, int[] offsets) {
    builder.startVector(4, offsets.length, 4);
    // Offsets are pushed from last to first. Keep this order so index 0 reads back as offsets[0].
    for (int length = offsets.length - 1; length >= 0; length--) {
      builder.addOffset(offsets[length]);
    }
    return builder.endVector();
  }

  public static void addPercentageRemaining(FlatBufferBuilder builder, short percentageRemaining) {
    builder.addShort(7, percentageRemaining, -1);
  }

  public static void addPhotos(FlatBufferBuilder builder, int photosOffset) {
    builder.addOffset(8, photosOffset, 0);
  }

  public static int createPhotosVector(FlatBufferBuilder builder, int[] offsets) {
    builder.startVector(4, offsets.length, 4);
    for (int length = offsets.length - 1; length >= 0; length--) {
      builder.addOffset(offsets[length]);
    }
    return builder.endVector();
  }

  public static void addSoldOut(FlatBufferBuilder builder, boolean soldOut) {
    builder.addBoolean(13, soldOut, true);
  }

  public static void addSpecs(FlatBufferBuilder builder, int specsOffset) {
    builder.addOffset(14, specsOffset, 0);
  }

  public static void addTitle(FlatBufferBuilder builder, int titleOffset) {
    builder.addOffset(18, titleOffset, 0);
  }

  public static void addUrl(FlatBufferBuilder builder, int urlOffset) {
    builder.addOffset(19, urlOffset, 0);
  }

  public static void addWriteUp(FlatBufferBuilder builder, int writeUpOffset) {
    builder.addOffset(21, writeUpOffset, 0);
  }

  public static int endMonster(FlatBufferBuilder builder) {
    return builder.endObject();
  }
}
