/*
 * A user record read from the local users table and passed between screens as a Serializable
 * extra. The table and column names used for the credential lookup are returned as fixed strings.
 * The record also holds the user's price list number, areas and the language chosen at login.
 */
package com.mellelia.database;

import java.io.Serializable;

/**
 * User of the app, loaded from the users table by DataBaseHelper.findUser.
 */
public class Users implements Serializable {

	private static final long serialVersionUID = 1L;

	private String code;
	private String login;
	/**
	 * There is no getter, so the password is only ever written into the object.
	 */
	private String psw;
	private String type;
	private int price_list_number;
	private String language;
	private String name;
	// comma-separated list of SQL values, e.g. 'A1','A2'
	private String aree;
	private String selectedLanguage;

	/**
	 * These three names are literals, so the lookup always targets the users table's login and psw
	 * columns.
	 */
	public String getTableName() {
		return "users";
	}

	public String getLoginColumnName() {
		return "login";
	}

	public String getPswColumnName() {
		return "psw";
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public void setPsw(String psw) {
		this.psw = psw;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getPrice_list_number() {
		return price_list_number;
	}

	public void setPrice_list_number(int price_list_number) {
		this.price_list_number = price_list_number;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAree() {
		return aree;
	}

	public void setAree(String aree) {
		this.aree = aree;
	}

	public String getSelectedLanguage() {
		return selectedLanguage;
	}

	public void setSelectedLanguage(String selectedLanguage) {
		this.selectedLanguage = selectedLanguage;
	}
}
