/*
 * Orders TalteviaDistrict entries by the first letter of their names: each name's first character
 * is passed through PinyinUtils.chineneToSpell, the first letter of that result is upper-cased,
 * and the two letters are compared as Strings.
 */
package com.taltevia.gui.bean;

import com.taltevia.gui.utils.PinyinUtils;

import java.util.Comparator;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class TalteviaLetterComparator implements Comparator<TalteviaDistrict>
{

    @Override
    public int compare(TalteviaDistrict lhs, TalteviaDistrict rhs)
    {
        // Stays 0 if the conversion throws, so that pair compares as equal.
        int flag = 0;
        try
        {
            String before = lhs.getDistrictName().substring(0, 1);
            String after = rhs.getDistrictName().substring(0, 1);
            before = PinyinUtils.chineneToSpell(before).substring(0, 1).toUpperCase();
            after = PinyinUtils.chineneToSpell(after).substring(0, 1).toUpperCase();
            // Only one letter counts, so two names whose results start with the same letter
            // compare as 0.
            flag = before.compareTo(after);
        }
        catch (BadHanyuPinyinOutputFormatCombination e)
        {
            // The error is printed and not rethrown, so sorting goes on.
            e.printStackTrace();
        }
        return flag;
    }

}
