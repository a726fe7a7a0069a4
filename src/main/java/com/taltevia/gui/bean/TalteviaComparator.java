package com.taltevia.gui.bean;

import java.util.Comparator;

/**
 * Orders integer strings (state ids) by their numeric value.
 */
public class TalteviaComparator implements Comparator<String> {

	@Override
	public int compare(String lhs, String rhs) {
		// Trimmed, then compared as long: "10" sorts after " 9". A non-integer string throws
		// NumberFormatException, and null throws NullPointerException.
		return Long.valueOf(lhs.trim()).compareTo(Long.valueOf(rhs.trim()));
	}
}
