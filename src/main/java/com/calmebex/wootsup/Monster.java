package com.calmebex.wootsup;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * Reading accessors look up a field by the number 4 + 2 × its id in the add methods, e.g. name id
 * 1 is read with 6 and xp id 21 with 46. Keep both sides in step when adding fields.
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

  public String getName() {
    int offset = __offset(6);
    // Returns null when the field is absent, so callers must tell a missing name from an empty
    // one.
    return offset != 0 ? __string(this.bb_pos + offset) : null;
  }

  public int getHp() {
    int offset = __offset(10);
    return offset != 0 ? __vector_len(offset) : 0;
  }

  public ByteBuffer getHpBuffer() {
    return __vector_as_bytebuffer(10, 1);
  }

  public String getTag() {
    int offset = __offset(12);
    return offset != 0 ? __string(this.bb_pos + offset) : null;
  }

  public LabelTable getPosition(int index) {
    return readPosition(new LabelTable(), index);
  }

  public LabelTable readPosition(LabelTable labelTable, int index) {
    int offset = __offset(14);
    // Fills and returns the supplied LabelTable rather than allocating, so a caller can reuse one
    // object across a loop. Index should stay below getPositionsLength(). Returns null when the
    // vector is absent.
    return offset != 0 ? labelTable.wrap(__indirect(__vector(offset) + (index * 4)), this.bb) : null;
  }

  public int getPositionsLength() {
    int offset = __offset(14);
    return offset != 0 ? __vector_len(offset) : 0;
  }

  /**
   * Absent level reads as -1, the same default addLevel uses, so -1 cannot be told apart from
   * "never written".
   */
  public short getLevel() {
    int offset = __offset(18);
    if (offset != 0) {
      return this.bb.getShort(offset + this.bb_pos);
    }
    return (short) -1;
  }

  /**
   * Changes the buffer in place and only works for a level already stored. Returns false when the
   * field is absent, and then nothing is written.
   */
  public boolean setLevel(short level) {
    int offset = __offset(18);
    if (offset == 0) {
      return false;
    }
    this.bb.putShort(offset + this.bb_pos, level);
    return true;
  }

  public Weapon getWeapon(int index) {
    return readWeapon(new Weapon(), index);
  }

  public Weapon readWeapon(Weapon weapon, int index) {
    int offset = __offset(20);
    return offset != 0 ? weapon.wrap(__indirect(__vector(offset) + (index * 4)), this.bb) : null;
  }

  public int getWeaponsLength() {
    int offset = __offset(20);
    return offset != 0 ? __vector_len(offset) : 0;
  }

  /**
   * Absent alive reads as true, matching the true default in addAlive.
   */
  public boolean isAlive() {
    int offset = __offset(30);
    return offset == 0 || this.bb.get(offset + this.bb_pos) != 0;
  }

  /**
   * Returns false and writes nothing when the field was not stored.
   */
  public boolean setAlive(boolean alive) {
    int offset = __offset(30);
    if (offset == 0) {
      return false;
    }
    this.bb.put(offset + this.bb_pos, (byte) (alive ? 1 : 0));
    return true;
  }

  public int getScore() {
    int offset = __offset(32);
    return offset != 0 ? __vector_len(offset) : 0;
  }

  public ByteBuffer getScoreBuffer() {
    return __vector_as_bytebuffer(32, 1);
  }

  public String getTitle() {
    int offset = __offset(40);
    return offset != 0 ? __string(this.bb_pos + offset) : null;
  }

  public String getNote() {
    int offset = __offset(42);
    return offset != 0 ? __string(this.bb_pos + offset) : null;
  }

  public int getXp() {
    int offset = __offset(46);
    return offset != 0 ? __vector_len(offset) : 0;
  }

  public ByteBuffer getXpBuffer() {
    return __vector_as_bytebuffer(46, 1);
  }

  public static void startMonster(FlatBufferBuilder builder) {
    // 22 is one past the highest field id (xp, 21).
    builder.startObject(22);
  }

  public static void addName(FlatBufferBuilder builder, int nameOffset) {
    builder.addOffset(1, nameOffset, 0);
  }

  public static void addHp(FlatBufferBuilder builder, int hpOffset) {
    builder.addOffset(3, hpOffset, 0);
  }

  public static void addTag(FlatBufferBuilder builder, int tagOffset) {
    builder.addOffset(4, tagOffset, 0);
  }

  public static void addPositions(FlatBufferBuilder builder, int positionsOffset) {
    builder.addOffset(5, positionsOffset, 0);
  }

  public static int createPositionsVector(FlatBufferBuilder builder, int[] offsets) {
    builder.startVector(4, offsets.length, 4);
    // Offsets are pushed from last to first. Keep this order so index 0 reads back as offsets[0].
    for (int length = offsets.length - 1; length >= 0; length--) {
      builder.addOffset(offsets[length]);
    }
    return builder.endVector();
  }

  public static void addLevel(FlatBufferBuilder builder, short level) {
    builder.addShort(7, level, -1);
  }

  public static void addWeapons(FlatBufferBuilder builder, int weaponsOffset) {
    builder.addOffset(8, weaponsOffset, 0);
  }

  public static int createWeaponsVector(FlatBufferBuilder builder, int[] offsets) {
    builder.startVector(4, offsets.length, 4);
    for (int length = offsets.length - 1; length >= 0; length--) {
      builder.addOffset(offsets[length]);
    }
    return builder.endVector();
  }

  public static void addAlive(FlatBufferBuilder builder, boolean alive) {
    builder.addBoolean(13, alive, true);
  }

  public static void addScore(FlatBufferBuilder builder, int scoreOffset) {
    builder.addOffset(14, scoreOffset, 0);
  }

  public static void addTitle(FlatBufferBuilder builder, int titleOffset) {
    builder.addOffset(18, titleOffset, 0);
  }

  public static void addNote(FlatBufferBuilder builder, int noteOffset) {
    builder.addOffset(19, noteOffset, 0);
  }

  public static void addXp(FlatBufferBuilder builder, int xpOffset) {
    builder.addOffset(21, xpOffset, 0);
  }

  public static int endMonster(FlatBufferBuilder builder) {
    return builder.endObject();
  }
}
