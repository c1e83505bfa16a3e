package com.zennora.scan.util;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

public final class TextHelper {
    public static String removeSubstring(String str, String target) {
        // Null or empty input is returned unchanged. Otherwise every occurrence is removed.
        return (TextUtils.isEmpty(str) || !str.contains(target)) ? str : str.replace(target, "");
    }

    public static SpannableStringBuilder highlight(String keyword, String text, int color, boolean bold) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        // The keyword must occur in text, because indexOf gives -1 otherwise and setSpan rejects
        // the range. Only the first occurrence is styled.
        int start = text.indexOf(keyword);
        int end = keyword.length() + start;
        if (color != 0) {
            // 17 is SPAN_INCLUSIVE_EXCLUSIVE. StyleSpan(1) below is Typeface.BOLD.
            spannableStringBuilder.setSpan(new ForegroundColorSpan(color), start, end, 17);
        }
        if (bold) {
            spannableStringBuilder.setSpan(new StyleSpan(1), start, end, 17);
        }
        return spannableStringBuilder;
    }
}
