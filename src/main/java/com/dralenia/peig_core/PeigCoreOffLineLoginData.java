/*
 * Holds one offline login set (user name and number, password, pass number, login word) with the
 * spid it belongs to. The spid passes through Arrays.clone on both set and get. User name, user
 * number and spid can be set only from this package; the other values have public setters.
 */
package com.dralenia.peig_core;

import com.dralenia.tools.Arrays;

public class PeigCoreOffLineLoginData {
	private String userName;
	private String userNumber;
	private String password;
	private String passNumber;
	private String loginWord;
	private char[] spid;

	public String getUserName() {
		return userName;
	}

	void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserNumber() {
		return userNumber;
	}

	void setUserNumber(String userNumber) {
		this.userNumber = userNumber;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassNumber() {
		return passNumber;
	}

	public void setPassNumber(String passNumber) {
		this.passNumber = passNumber;
	}

	public String getLoginWord() {
		return loginWord;
	}

	public void setLoginWord(String loginWord) {
		this.loginWord = loginWord;
	}

	public char[] getSpid() {
		return Arrays.clone(this.spid);
	}

	void setSpid(char[] spid) {
		this.spid = Arrays.clone(spid);
	}
}
