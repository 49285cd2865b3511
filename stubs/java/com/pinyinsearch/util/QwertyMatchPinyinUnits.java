/*
 * Replacement for the pinyin search library, written for this project: matches typed letters
 * against a name's PinyinUnits.
 */
package com.pinyinsearch.util;

import com.pinyinsearch.model.PinyinUnit;

import java.util.List;

public class QwertyMatchPinyinUnits {

    /**
     * Looks for a run of consecutive characters of baseData that the search letters spell: a
     * Chinese character is spelt by the initial or the whole of one of its readings, any other
     * character by itself, ignoring case. On a match the run's characters are put in
     * chineseKeyWord and true is returned.
     */
    public static boolean matchPinyinUnits(List<PinyinUnit> pinyinUnits, String baseData, String search,
            StringBuffer chineseKeyWord) {
        if (pinyinUnits == null || baseData == null || search == null || search.length() == 0) {
            return false;
        }
        String letters = search.toLowerCase();
        for (int start = 0; start < pinyinUnits.size(); start++) {
            int end = matchFrom(pinyinUnits, start, letters);
            if (end > start) {
                chineseKeyWord.delete(0, chineseKeyWord.length());
                chineseKeyWord.append(baseData, start, end);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the index after the last unit used when units from index spell all of letters,
     * else -1.
     */
    private static int matchFrom(List<PinyinUnit> units, int index, String letters) {
        if (letters.length() == 0) {
            return index;
        }
        if (index >= units.size()) {
            return -1;
        }
        PinyinUnit unit = units.get(index);
        if (unit.getPinyins().isEmpty()) {
            char c = Character.toLowerCase(unit.getCharacter());
            return c == letters.charAt(0) ? matchFrom(units, index + 1, letters.substring(1)) : -1;
        }
        for (String pinyin : unit.getPinyins()) {
            if (pinyin.startsWith(letters)) {
                return index + 1;
            }
            if (letters.startsWith(pinyin)) {
                int end = matchFrom(units, index + 1, letters.substring(pinyin.length()));
                if (end > 0) {
                    return end;
                }
            }
            if (pinyin.charAt(0) == letters.charAt(0)) {
                int end = matchFrom(units, index + 1, letters.substring(1));
                if (end > 0) {
                    return end;
                }
            }
        }
        return -1;
    }
}
