package com.calmebex.wootsup;

/**
 * Holds a product table together with a label, and whether all of its monsters are ready.
 */
class ProductHolder extends TextFlag {
	private ProductTable product;
	private boolean valid;

	/**
	 * The product is valid unless some non-null monster is not ready. No monsters means valid.
	 */
	ProductHolder(final String label, final ProductTable product) {
		super(label);
		this.product = product;
		valid = true;
		for (int i = 0; i < product.offersLength(); i++) {
			Monster monster = product.offers(i);
			if (monster == null) {
				continue;
			}
			if (!MonsterValidator.isReady(monster)) {
				valid = false;
				break;
			}
		}
	}

	ProductTable getProduct() {
		return product;
	}

	boolean isValid() {
		return valid;
	}
}
