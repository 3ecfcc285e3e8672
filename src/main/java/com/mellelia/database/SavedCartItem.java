/*
 * One saved order: the moment it was saved, the note typed for it, its cart items and whether it
 * was sent. The whole object is kept through Java serialization.
 */
package com.mellelia.database;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * A cart saved (or sent) as an order.
 */
public class SavedCartItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date date;
	private String description;
	private ArrayList<CartItem> cartItemList;
	/**
	 * True once the cart was sent rather than only saved; the send test checks it after a
	 * successful send.
	 */
	private boolean sended;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ArrayList<CartItem> getCartItemList() {
		return cartItemList;
	}

	public void setCartItemList(ArrayList<CartItem> cartItemList) {
		this.cartItemList = cartItemList;
	}

	public boolean isSended() {
		return sended;
	}

	public void setSended(boolean sended) {
		this.sended = sended;
	}
}
