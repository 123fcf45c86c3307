package com.calmebex.wootsup;

/**
 * Validity depends only on the wrapped monster. The slug and table go to the parent.
 */
class MonsterValidator extends ProductHolder {

  private Monster monster;

  MonsterValidator(String slug, ProductTable table, Monster monster) {
    super(slug, table);
    this.monster = monster;
  }

  Monster getMonster() {
    return monster;
  }

  @Override boolean isValid() {
    return isReady(monster);
  }

  static boolean isReady(Monster monster) {
    // 0 percent remaining passes even when not sold out. A missing percentage reads as -1, so the
    // monster must then be sold out.
    return monster.getPercentageRemaining() == 0 || monster.isSoldOut();
  }
}
