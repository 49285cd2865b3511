/*
 * Replacement for the pinyin search library, written for this project: converts a name into
 * PinyinUnits through pinyin4j.
 */
package com.pinyinsearch.util;

import com.pinyinsearch.model.PinyinUnit;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.util.List;

public class PinyinUtil {
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * Appends one unit per character of chineseString to pinyinUnits; a null string adds none.
     */
    public static void chineseStringToPinyinUnit(String chineseString, List<PinyinUnit> pinyinUnits) {
        if (chineseString == null || pinyinUnits == null) {
            return;
        }
        for (char c : chineseString.toCharArray()) {
            PinyinUnit unit = new PinyinUnit(c);
            try {
                String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
                if (pinyins != null) {
                    for (String pinyin : pinyins) {
                        if (!unit.getPinyins().contains(pinyin)) {
                            unit.getPinyins().add(pinyin);
                        }
                    }
                }
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            pinyinUnits.add(unit);
        }
    }
}
