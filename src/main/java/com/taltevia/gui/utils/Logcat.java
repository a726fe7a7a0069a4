/*
 * Offers an i(tag, msg) logging call whose body is empty, so it logs nothing.
 */
package com.taltevia.gui.utils;

public class Logcat {
	private static String preLog = "Taltevia ";
	
	
	public static void i(String tag, String msg) {
	}
	
}
