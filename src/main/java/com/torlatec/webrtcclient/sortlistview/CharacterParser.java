/*
 * Turns mixed Chinese and other text into one pinyin string for sorting. It uses a single lazily
 * created parser whose pinyin4j output format is fixed in the constructor and never changed
 * afterwards.
 */
package com.torlatec.webrtcclient.sortlistview;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/** Lower-case pinyin without tones; characters without pinyin are kept ("Alice" stays "Alice"). */
public class CharacterParser {

    private static CharacterParser instance;

    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    /**
     * WITH_V makes ü come out as v, e.g. 女 gives nv.
     */
    private CharacterParser() {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * Synchronized so two threads calling this for the first time at once cannot build two
     * instances; later calls return the cached one.
     */
    public static synchronized CharacterParser getInstance() {
        if (instance == null) {
            instance = new CharacterParser();
        }
        return instance;
    }

    /** No separators; null gives "". */
    public String toPinyin(String text) {
        if (text == null) {
            return "";
        }
        try {
            // The empty separator joins syllables directly, e.g. 中国 gives zhongguo, and true
            // retains non-Chinese characters as they are.
            return PinyinHelper.toHanYuPinyinString(text, format, "", true);
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            // Not thrown for the format set above.
            return text;
        }
    }
}
