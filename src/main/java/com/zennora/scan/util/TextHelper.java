/*
 * String helpers for display text. One removes every occurrence of a substring, and the other
 * styles the first occurrence of a keyword with a color span, a bold span, or both.
 */
package com.zennora.scan.util;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

public final class TextHelper {
    public static String removeSubstring(String str, String target) {
        // Returns str unchanged when it is null, empty or does not contain target. Otherwise every
        // occurrence is removed, so removing the double-quote character from "home" in quotes
        // gives home.
        return (TextUtils.isEmpty(str) || !str.contains(target)) ? str : str.replace(target, "");
    }

    public static SpannableStringBuilder highlight(String keyword, String text, int color, boolean bold) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        // Only the first occurrence is styled. Example: the keyword net in my network gives the
        // span 3 to 6. A color of 0 means no color span is added. The keyword must occur in text,
        // because indexOf gives -1 otherwise.
        int start = text.indexOf(keyword);
        int end = keyword.length() + start;
        if (color != 0) {
            spannableStringBuilder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        if (bold) {
            spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return spannableStringBuilder;
    }
}
