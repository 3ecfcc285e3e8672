/*
 * A catalogue product, carried between screens as a Serializable extra or held inside cart items.
 * Besides the raw database values, it keeps per-user values (price, currency, description and
 * temporary quantity) and returns the names of the tables and column it is read from. Two helpers
 * derive display values. One joins the description lines of a language, and the other turns packs
 * into pieces.
 */
package com.mellelia.database;

import java.io.Serializable;

/**
 * A product of the catalogue with the price, currency and description computed for the user.
 */
public class Products implements Serializable {

	private static final long serialVersionUID = 1L;

	// PRODUCT_CODE is replaced by the product code
	private static final String IMG_URL_SMALL = "http://img.appvendor.example/img/small/PRODUCT_CODE.png";
	private static final String IMG_URL_MEDIUM = "http://img.appvendor.example/img/medium/PRODUCT_CODE.png";
	/**
	 * Static, unlike the other two getters, so a caller can get it without a product instance.
	 */
	private static final String IMG_AVAILABILITY = "http://img.appvendor.example/availability/PRODUCT_CODE.png";

	private String barcode;
	private String productCode;
	private String itDescription1;
	private String itDescription2;
	private String itDescription3;
	private String enDescription1;
	private String enDescription2;
	private String enDescription3;
	private String deDescription1;
	private String deDescription2;
	private String deDescription3;
	/**
	 * Pieces per pack; counted only when checkPzMulti is true and the value is positive.
	 */
	private int unitPack;
	private boolean checkPzMulti;
	private String tag;
	private String currency;
	private float price;
	private String packageQta;
	/**
	 * Values for the logged-in user, held apart from the catalogue's own price and currency.
	 */
	private float priceForUser;
	private String currencyForUser;
	private String descriptionForUser;
	/**
	 * Quantity chosen on a list row before it goes to the cart.
	 */
	private int tempQta;
	private boolean productInCart;

	/**
	 * Fixed names returned as literals; no field changes them.
	 */
	public String getTableName() {
		return "products";
	}

	public String getIndexName() {
		return "products_fts";
	}

	public String getPackageTableName() {
		return "packages";
	}

	public String getListTableName() {
		return "price_list";
	}

	public String getAreasTableName() {
		return "areas";
	}

	public String getBarcodeColumnName() {
		return "barcode";
	}

	public String getImgUrlSmall() {
		return IMG_URL_SMALL;
	}

	public String getImgUrlMedium() {
		return IMG_URL_MEDIUM;
	}

	public static String getImgAvailability() {
		return IMG_AVAILABILITY;
	}

	/**
	 * The three description lines of the language (IT, EN or DE), one per line, blank lines left out.
	 */
	public String getSplittedFullDescription(String lang) {
		String[] lines;
		// Any value other than "EN" or "DE", null included, falls back to the Italian lines.
		if ("EN".equals(lang))
			lines = new String[] {enDescription1, enDescription2, enDescription3};
		else if ("DE".equals(lang))
			lines = new String[] {deDescription1, deDescription2, deDescription3};
		else
			lines = new String[] {itDescription1, itDescription2, itDescription3};
		StringBuilder description = new StringBuilder();
		for (String line : lines) {
			// Null and whitespace-only lines are skipped, so the result never has an empty line or
			// a leading newline.
			if (line == null || line.trim().equals(""))
				continue;
			if (description.length() > 0)
				description.append("\n");
			// Example: "Tea spoon", null and " Steel " give "Tea spoon\nSteel".
			description.append(line.trim());
		}
		return description.toString();
	}

	/**
	 * Quantity in pieces: for a product sold in packs, qta packs of unitPack pieces each, otherwise qta.
	 */
	public int getProductQta(int qta) {
		// Example: with checkPzMulti true and unitPack 6, 2 packs become 12 pieces; with unitPack
		// 0 the quantity is returned unchanged.
		if (checkPzMulti && unitPack > 0)
			return qta * unitPack;
		return qta;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public void setItDescription1(String itDescription1) {
		this.itDescription1 = itDescription1;
	}

	public void setItDescription2(String itDescription2) {
		this.itDescription2 = itDescription2;
	}

	public void setItDescription3(String itDescription3) {
		this.itDescription3 = itDescription3;
	}

	public void setEnDescription1(String enDescription1) {
		this.enDescription1 = enDescription1;
	}

	public void setEnDescription2(String enDescription2) {
		this.enDescription2 = enDescription2;
	}

	public void setEnDescription3(String enDescription3) {
		this.enDescription3 = enDescription3;
	}

	public void setDeDescription1(String deDescription1) {
		this.deDescription1 = deDescription1;
	}

	public void setDeDescription2(String deDescription2) {
		this.deDescription2 = deDescription2;
	}

	public void setDeDescription3(String deDescription3) {
		this.deDescription3 = deDescription3;
	}

	public int getUnitPack() {
		return unitPack;
	}

	public void setUnitPack(int unitPack) {
		this.unitPack = unitPack;
	}

	public boolean isCheckPzMulti() {
		return checkPzMulti;
	}

	public void setCheckPzMulti(boolean checkPzMulti) {
		this.checkPzMulti = checkPzMulti;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public String getPackageQta() {
		return packageQta;
	}

	public void setPackageQta(String packageQta) {
		this.packageQta = packageQta;
	}

	public float getPriceForUser() {
		return priceForUser;
	}

	public void setPriceForUser(float priceForUser) {
		this.priceForUser = priceForUser;
	}

	public String getCurrencyForUser() {
		return currencyForUser;
	}

	public void setCurrencyForUser(String currencyForUser) {
		this.currencyForUser = currencyForUser;
	}

	public String getDescriptionForUser() {
		return descriptionForUser;
	}

	public void setDescriptionForUser(String descriptionForUser) {
		this.descriptionForUser = descriptionForUser;
	}

	public int getTempQta() {
		return tempQta;
	}

	public void setTempQta(int tempQta) {
		this.tempQta = tempQta;
	}

	public boolean isProductInCart() {
		return productInCart;
	}
}
