package com.taltevia.gui.utils;

import java.util.regex.Pattern;

/**
 * Input checks shared by the forms.
 */
public class Utils {
	/**
	 * Exactly 11 digits, the first being 1; spaces, dashes or a country prefix fail.
	 */
	private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	private static final Pattern PASS = Pattern.compile("^[A-Za-z0-9]{6,20}$");

	/** True for null or "". */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/** Mainland mobile number: 11 digits starting with 1. */
	public static boolean isPhone(String str) {
		return str != null && PHONE.matcher(str).matches();
	}

	public static boolean isEmail(String str) {
		return str != null && EMAIL.matcher(str).matches();
	}

	/** Password: 6 to 20 letters or digits. */
	public static boolean isPass(String str) {
		return str != null && PASS.matcher(str).matches();
	}

	/**
	 * Returns str with every character that is not a letter or digit removed (password fields
	 * accept nothing else); null stays null.
	 */
	public static String isSpecialCharacter(String str) {
		// What this leaves can still fail isPass if it is shorter than 6 or longer than 20
		// characters.
		return str == null ? null : str.replaceAll("[^A-Za-z0-9]", "");
	}
}
