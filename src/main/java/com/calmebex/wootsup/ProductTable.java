/*
 * Reads and writes a FlatBuffers product record: end and start dates, id, title, type, and vectors
 * of Monster offers and Weapon photos. A reader wraps a position in a buffer with wrap, then calls
 * the accessors. Each accessor returns its default when the vtable has no entry for the field. A
 * writer first builds the string and vector offsets, then calls startProductTable, the add methods
 * and endProductTable, in that order.
 */
package com.calmebex.wootsup;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * FlatBuffers table accessors. The numbers passed to __offset are vtable byte offsets, which equal
 * 4 + 2 × the field slot used by the add methods. For example, slot 1 (endDate) maps to 6, and slot
 * 11 (type) maps to 26.
 */
public final class ProductTable extends Table {
  public void init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
  /**
   * Returns this, so one instance can be re-pointed at another table without allocating.
   */
  public ProductTable wrap(int _i, ByteBuffer _bb) { init(_i, _bb); return this; }

  /**
   * If endDate is absent it reads as -1, matching the default in addEndDate. Writing -1 therefore
   * leaves the field out.
   */
  public long endDate() { int o = __offset(6); return o != 0 ? bb.getLong(o + bb_pos) : -1; }
  /**
   * Writes in place only when the field exists in the buffer and returns false otherwise. A table
   * built with endDate -1 has no slot, so it can never be mutated.
   */
  public boolean mutateEndDate(long _endDate) { int o = __offset(6); if (o != 0) { bb.putLong(o + bb_pos, _endDate); return true; } else { return false; } }
  public String id() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
  public Monster offers(int j) { return offers(new Monster(), j); }
  /**
   * __vector gives the start of the vector's 4-byte entries, and __indirect follows entry j to its
   * Monster table. j is not checked, so callers keep it below offersLength().
   */
  public Monster offers(Monster obj, int j) { int o = __offset(12); return o != 0 ? obj.wrap(__indirect(__vector(o) + j * 4), bb) : null; }
  /**
   * Returns 0 when the vector is absent, so loops from 0 to offersLength() simply do nothing.
   */
  public int offersLength() { int o = __offset(12); return o != 0 ? __vector_len(o) : 0; }
  public Weapon photos(int j) { return photos(new Weapon(), j); }
  public Weapon photos(Weapon obj, int j) { int o = __offset(14); return o != 0 ? obj.wrap(__indirect(__vector(o) + j * 4), bb) : null; }
  public int photosLength() { int o = __offset(14); return o != 0 ? __vector_len(o) : 0; }
  /**
   * Unlike endDate, an absent startDate reads as 0.
   */
  public long startDate() { int o = __offset(18); return o != 0 ? bb.getLong(o + bb_pos) : 0; }
  public String title() { int o = __offset(24); return o != 0 ? __string(o + bb_pos) : null; }
  public String type() { int o = __offset(26); return o != 0 ? __string(o + bb_pos) : null; }

  /**
   * Reserves 14 vtable slots (0 to 13). The add methods fill slots 1, 2, 4, 5, 7, 10 and 11, which
   * match the __offset values used by the readers.
   */
  public static void startProductTable(FlatBufferBuilder builder) { builder.startObject(14); }
  public static void addEndDate(FlatBufferBuilder builder, long endDate) { builder.addLong(1, endDate, -1L); }
  public static void addId(FlatBufferBuilder builder, int idOffset) { builder.addOffset(2, idOffset, 0); }
  public static void addOffers(FlatBufferBuilder builder, int offersOffset) { builder.addOffset(4, offersOffset, 0); }
  /**
   * FlatBufferBuilder writes back to front, so the offsets are added from last to first and
   * data[0] ends up as element 0. Each element is a 4-byte offset with 4-byte alignment.
   */
  public static int createOffersVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void addPhotos(FlatBufferBuilder builder, int photosOffset) { builder.addOffset(5, photosOffset, 0); }
  public static int createPhotosVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void addStartDate(FlatBufferBuilder builder, long startDate) { builder.addLong(7, startDate, 0); }
  public static void addTitle(FlatBufferBuilder builder, int titleOffset) { builder.addOffset(10, titleOffset, 0); }
  public static void addType(FlatBufferBuilder builder, int typeOffset) { builder.addOffset(11, typeOffset, 0); }
  public static int endProductTable(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
