package com.mellelia.database;

import java.io.Serializable;

/**
 * A product with its quantity, as stored in the cart and in the temporary quantity list.
 */
public class CartItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private Products product;
	private int qta;

	public Products getProduct() {
		return product;
	}

	public void setProduct(Products product) {
		this.product = product;
	}

	public int getQta() {
		return qta;
	}

	public void setQta(int qta) {
		this.qta = qta;
	}
}
