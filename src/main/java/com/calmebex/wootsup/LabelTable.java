/*
 * Reads and builds a FlatBuffers table with an optional string label in slot 1 and a float value
 * in slot 4. Object positions are set through init or wrap.
 */
package com.calmebex.wootsup;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

public final class LabelTable extends Table {
  public void init(int _i, ByteBuffer _bb) { bb_pos = _i; bb = _bb; }
  public LabelTable wrap(int _i, ByteBuffer _bb) { init(_i, _bb); return this; }

  public String label() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Offset 12 is slot 4. An absent value reads as 0.0f, the same default addValue passes, so
   * writing 0 leaves the field out.
   */
  public float value() { int o = __offset(12); return o != 0 ? bb.getFloat(o + bb_pos) : 0.0f; }

  public static void startLabelTable(FlatBufferBuilder builder) { builder.startObject(5); }
  public static void addLabel(FlatBufferBuilder builder, int labelOffset) { builder.addOffset(1, labelOffset, 0); }
  public static void addValue(FlatBufferBuilder builder, float value) { builder.addFloat(4, value, 0.0); }
  public static int endLabelTable(FlatBufferBuilder builder) {
    int o = builder.endObject();
    return o;
  }
}
