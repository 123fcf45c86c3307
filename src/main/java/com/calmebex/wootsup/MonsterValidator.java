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
    // A level of 0 passes even when the monster is dead. A missing level reads as -1, so the
    // monster must then be alive.
    return monster.getLevel() == 0 || monster.isAlive();
  }
}
