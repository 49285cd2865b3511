/*
 * Replacement for the pinyin search library, written for this project on pinyin4j: one unit
 * per character of a name, holding the character and, for a Chinese character, its pinyin
 * readings (lower case, without tones, polyphones included).
 */
package com.pinyinsearch.model;

import java.util.ArrayList;
import java.util.List;

public class PinyinUnit {
    private final char mCharacter;
    private final List<String> mPinyins = new ArrayList<String>();

    public PinyinUnit(char character) {
        mCharacter = character;
    }

    public char getCharacter() {
        return mCharacter;
    }

    /**
     * Empty for a character that is not Chinese.
     */
    public List<String> getPinyins() {
        return mPinyins;
    }
}
