/*
 * Converts each character of a string into a parenthesised search key using pinyin4j. All calls
 * share one output format: lowercase, toneless, with 'v' for ü.
 */
package com.gardatra.utils;

import java.util.Arrays;
import java.util.LinkedHashSet;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 生成用于筛选的拼音串：每个字符一组括号，如"中文a"得到"(zhong)(wen)(a)"。
 * 汉字为不带声调的小写拼音，其他字符为其小写形式。
 */
public class Pinyin4j {
    /**
     * Configured once in the static block and reused by every call.
     */
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * @param polyphone 为true时多音字的各个读音依次写在同一组括号内，如"长"得到"(changzhang)"；否则只取第一个读音
     */
    public static String getPinyinForDb(String text, boolean polyphone) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            String[] readings;
            try {
                // pinyin4j returns null for characters with no reading, such as Latin letters and
                // digits.
                readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // Thrown only for invalid format combinations, so it is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            sb.append('(');
            if (readings == null || readings.length == 0) {
                // Such characters are kept as one lowercase character: 'A' gives "(a)".
                sb.append(Character.toLowerCase(c));
            } else if (polyphone) {
                // LinkedHashSet drops readings that become identical once tones are removed and
                // keeps their order, so two readings that both become "zhong" are written once.
                new LinkedHashSet<>(Arrays.asList(readings)).forEach(sb::append);
            } else {
                sb.append(readings[0]);
            }
            sb.append(')');
        }
        return sb.toString();
    }
}
