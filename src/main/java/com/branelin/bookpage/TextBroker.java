/*
 * Sorts characters into three classes: ASCII letters and digits; special, meaning any other ASCII
 * character or a listed CJK or full-width symbol; and language, meaning everything else.
 * isPunctuation is a shorthand for the special class.
 */
package com.branelin.bookpage;

import java.util.Arrays;

public class TextBroker {
    /**
     * 中英文标点符号
     */
    static final char[] punctuationSet = {
            '¤', '§', '¨', '©', '®', '°', 'ˇ', 'ˉ', '—', '‖', '‘',
            '’', '“', '”', '…', '‰', '′', '″', '※', '℃', '←', '↑',
            '→', '↓', '∶', '①', '②', '③', '④', '⑤', '⑥', '⑦', '⑧',
            '⑨', '⑩', '■', '□', '▲', '△', '◆', '◇', '○', '◎', '●', '★',
            '☆', '、', '。', '〃', '〈', '〉', '《', '》', '「', '」',
            '『', '』', '【', '】', '〓', '〔', '〕', '〖', '〗',
            '﹁', '﹂', '﹃', '﹄', '﹏', '！', '＂', '＃', '＄', '％', '＆',
            '＇', '（', '）', '，', '．', '：', '；', '？', '＠', '［',
            '＼', '］', '＾', '＿', '｀', '｛', '｜', '｝', '～',
            '￠', '￡', '￥'
    };

    /**
     * PageFactory also compares against these values.
     */
    public static final int ALPHA_OR_NUMBER = 0,
            LANGUAGE = 1,
            SPECIAL = 2;

    /**
     * 判断是否是中/英文标点/特殊字符
     */
    private static boolean isChinesePunctuation(char paramChar) {
        int index = Arrays.binarySearch(punctuationSet, paramChar);
        return index >= 0;
    }

    /**
     * 查看类型
     *
     * @param paramChar
     * @return 0字母/数字 1语言 2特殊字符
     */
    protected static int getCharType(char paramChar) {
        int type = 0;
        if (((paramChar >= '0') && (paramChar <= '9'))
                || ((paramChar >= 'a') && (paramChar <= 'z'))
                || ((paramChar >= 'A') && (paramChar <= 'Z')))
            type = ALPHA_OR_NUMBER;
        else if (paramChar >= 0 && paramChar <= 127 || isChinesePunctuation(paramChar)) {
            type = SPECIAL;
        } else
            type = LANGUAGE;
        return type;
    }

    /**
     * 查看是否是标点符号
     */
    protected static boolean isPunctuation(char paramChar) {
        int charType = getCharType(paramChar);
        return charType == SPECIAL;
    }
}
