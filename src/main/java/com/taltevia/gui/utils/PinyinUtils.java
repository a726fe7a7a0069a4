package com.taltevia.gui.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Spells Chinese text in pinyin, used to sort and index names by letter.
 */
public class PinyinUtils {
	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

	static {
		// Lowercase, no tone marks, and ü written as v: "绿" gives "lv".
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * Replaces each Chinese character by its (first) lowercase pinyin without tone; any other
	 * character is kept as is. "北京a" gives "beijinga".
	 */
	public static String chineneToSpell(String chinese)
			throws BadHanyuPinyinOutputFormatCombination {
		StringBuilder sb = new StringBuilder();
		// chinese must not be null.
		for (char c : chinese.toCharArray()) {
			// Chars up to 127 skip the lookup; a char above 127 with no pinyin gets null and is
			// kept as it is.
			String[] spells = c > 127 ? PinyinHelper.toHanyuPinyinStringArray(c, FORMAT) : null;
			if (spells != null && spells.length > 0) {
				// A character with several readings takes the first one, which may not be the
				// reading meant in context.
				sb.append(spells[0]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
