package com.calmebex.wootsup;

import com.google.a.a_2;
import com.google.a.b_2;

import java.nio.ByteBuffer;

/**
 * Reading accessors look up a field by the number 4 + 2 × its id in the add methods, e.g. name id
 * 1 is read with 6 and xp id 21 with 46. Keep both sides in step when adding fields.
 */
public final class Monster extends b_2 {
  public void setBuffer(int position, ByteBuffer byteBuffer) {
    this.b = position;
    this.c = byteBuffer;
  }

  public Monster wrap(int position, ByteBuffer byteBuffer) {
    setBuffer(position, byteBuffer);
    return this;
  }

  public String getName() {
    int offset = a(6);
    // Returns null when the field is absent, so callers must tell a missing name from an empty
    // one.
    return offset != 0 ? c(this.b + offset) : null;
  }

  public int getHp() {
    int offset = a(10);
    return offset != 0 ? d(offset) : 0;
  }

  public ByteBuffer getHpBuffer() {
    return a(10, 1);
  }

  public String getTag() {
    int offset = a(12);
    return offset != 0 ? c(this.b + offset) : null;
  }

  public LabelTable getPosition(int index) {
    return readPosition(new LabelTable(), index);
  }

  public LabelTable readPosition(LabelTable labelTable, int index) {
    int offset = a(14);
    // Fills and returns the supplied LabelTable rather than allocating, so a caller can reuse one
    // object across a loop. Index should stay below getPositionsLength(). Returns null when the
    // vector is absent.
    return offset != 0 ? labelTable.wrap(b(e(offset) + (index * 4)), this.c) : null;
  }

  public int getPositionsLength() {
    int offset = a(14);
    return offset != 0 ? d(offset) : 0;
  }

  /**
   * Absent level reads as -1, the same default addLevel uses, so -1 cannot be told apart from
   * "never written".
   */
  public short getLevel() {
    int offset = a(18);
    if (offset != 0) {
      return this.c.getShort(offset + this.b);
    }
    return (short) -1;
  }

  /**
   * Changes the buffer in place and only works for a level already stored. Returns false when the
   * field is absent, and then nothing is written.
   */
  public boolean setLevel(short level) {
    int offset = a(18);
    if (offset == 0) {
      return false;
    }
    this.c.putShort(offset + this.b, level);
    return true;
  }

  public Weapon getWeapon(int index) {
    return readWeapon(new Weapon(), index);
  }

  public Weapon readWeapon(Weapon weapon, int index) {
    int offset = a(20);
    return offset != 0 ? weapon.wrap(b(e(offset) + (index * 4)), this.c) : null;
  }

  public int getWeaponsLength() {
    int offset = a(20);
    return offset != 0 ? d(offset) : 0;
  }

  /**
   * Absent alive reads as true, matching the true default in addAlive.
   */
  public boolean isAlive() {
    int offset = a(30);
    return offset == 0 || this.c.get(offset + this.b) != 0;
  }

  /**
   * Returns false and writes nothing when the field was not stored.
   */
  public boolean setAlive(boolean alive) {
    int offset = a(30);
    if (offset == 0) {
      return false;
    }
    this.c.put(offset + this.b, (byte) (alive ? 1 : 0));
    return true;
  }

  public int getScore() {
    int offset = a(32);
    return offset != 0 ? d(offset) : 0;
  }

  public ByteBuffer getScoreBuffer() {
    return a(32, 1);
  }

  public String getTitle() {
    int offset = a(40);
    return offset != 0 ? c(this.b + offset) : null;
  }

  public String getNote() {
    int offset = a(42);
    return offset != 0 ? c(this.b + offset) : null;
  }

  public int getXp() {
    int offset = a(46);
    return offset != 0 ? d(offset) : 0;
  }

  public ByteBuffer getXpBuffer() {
    return a(46, 1);
  }

  public static void startMonster(a_2 builder) {
    // 22 is one past the highest field id (xp, 21).
    builder.f(22);
  }

  public static void addName(a_2 builder, int nameOffset) {
    builder.b(1, nameOffset, 0);
  }

  public static void addHp(a_2 builder, int hpOffset) {
    builder.b(3, hpOffset, 0);
  }

  public static void addTag(a_2 builder, int tagOffset) {
    builder.b(4, tagOffset, 0);
  }

  public static void addPositions(a_2 builder, int positionsOffset) {
    builder.b(5, positionsOffset, 0);
  }

  public static int createPositionsVector(a_2 builder, int[] offsets) {
    builder.a(4, offsets.length, 4);
    // Offsets are pushed from last to first. Keep this order so index 0 reads back as offsets[0].
    for (int length = offsets.length - 1; length >= 0; length--) {
      builder.e(offsets[length]);
    }
    return builder.b();
  }

  public static void addLevel(a_2 builder, short level) {
    builder.a(7, level, -1);
  }

  public static void addWeapons(a_2 builder, int weaponsOffset) {
    builder.b(8, weaponsOffset, 0);
  }

  public static int createWeaponsVector(a_2 builder, int[] offsets) {
    builder.a(4, offsets.length, 4);
    for (int length = offsets.length - 1; length >= 0; length--) {
      builder.e(offsets[length]);
    }
    return builder.b();
  }

  public static void addAlive(a_2 builder, boolean alive) {
    builder.a(13, alive, true);
  }

  public static void addScore(a_2 builder, int scoreOffset) {
    builder.b(14, scoreOffset, 0);
  }

  public static void addTitle(a_2 builder, int titleOffset) {
    builder.b(18, titleOffset, 0);
  }

  public static void addNote(a_2 builder, int noteOffset) {
    builder.b(19, noteOffset, 0);
  }

  public static void addXp(a_2 builder, int xpOffset) {
    builder.b(21, xpOffset, 0);
  }

  public static int endMonster(a_2 builder) {
    return builder.e();
  }
}
