package com.calmebex.wootsup;

import com.google.a.a_2;
import com.google.a.b_2;

import java.nio.ByteBuffer;

/**
 * Reading accessors look up a field by the number 4 + 2 × its id, e.g. label id 2 is read with 8.
 */
public final class Weapon extends b_2 {
  public void setBuffer(int position, ByteBuffer byteBuffer) {
    this.b = position;
    this.c = byteBuffer;
  }

  public Weapon wrap(int position, ByteBuffer byteBuffer) {
    setBuffer(position, byteBuffer);
    return this;
  }

  public short getPower() {
    int offset = a(4);
    if (offset != 0) {
      return this.c.getShort(offset + this.b);
    }
    return 0;
  }

  public String getTags(int index) {
    int offset = a(6);
    // No bounds check here. Index should stay below getTagsLength(), and each entry is 4 bytes
    // apart.
    return offset != 0 ? c(e(offset) + (index * 4)) : null;
  }

  public int getTagsLength() {
    int offset = a(6);
    return offset != 0 ? d(offset) : 0;
  }

  public String getLabel() {
    int offset = a(8);
    return offset != 0 ? c(this.b + offset) : null;
  }

  public short getRarity() {
    int offset = a(10);
    if (offset != 0) {
      return this.c.getShort(offset + this.b);
    }
    return 0;
  }

  public static void startWeapon(a_2 builder) {
    // 4 is the field count: ids 0 to 3, power through rarity.
    builder.f(4);
  }

  public static void addPower(a_2 builder, short power) {
    // Power and rarity both default to 0, so a stored 0 reads the same as an absent field.
    builder.a(0, power, 0);
  }

  public static void addTags(a_2 builder, int tagsOffset) {
    builder.b(1, tagsOffset, 0);
  }

  public static int createTagsVector(a_2 builder, int[] offsets) {
    builder.a(4, offsets.length, 4);
    for (int length = offsets.length - 1; length >= 0; length--) {
      builder.e(offsets[length]);
    }
    return builder.b();
  }

  public static void addLabel(a_2 builder, int labelOffset) {
    builder.b(2, labelOffset, 0);
  }

  public static void addRarity(a_2 builder, short rarity) {
    builder.a(3, rarity, 0);
  }

  public static int endWeapon(a_2 builder) {
    return builder.e();
  }
}
