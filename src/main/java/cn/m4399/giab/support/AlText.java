/*
 * String helpers for emptiness checks, array membership, regex matching, number parsing with
 * defaults, and styled text. The spannable builders format a template, find each inserted word by
 * its first occurrence in the result, and attach CharacterStyle spans there. The resource-id
 * overloads fetch the template through the AlContext application context and hand it to the String
 * versions.
 */
package cn.m4399.giab.support;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.Pair;
import android.widget.TextView;

import java.util.Locale;

/**
 * Display formatted text and spannable text.
 */
public class AlText {

    /**
     * Gives false for a null or empty array, and true as soon as any element is non-empty.
     */
    public static boolean anyNotEmpty(String... arr) {
        if (arr == null) {
            return false;
        }
        for (String s : arr) {
            if (!TextUtils.isEmpty(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * format needs one %s; for example, "Pay %s now" with data 12 gives "Pay 12 now", with spans
     * over "12" from index 4 to 6.
     */
    public static SpannableStringBuilder buildSpannable(String format,
                                                        Object data,
                                                        CharacterStyle... spans) {
        if (data == null) {
            return new SpannableStringBuilder();
        }

        try {
            String word = String.valueOf(data);
            String pretty = String.format(Locale.getDefault(), format, word);

            SpannableStringBuilder builder = new SpannableStringBuilder(pretty);
            // indexOf takes the first match, so a template that already holds the word earlier
            // styles that spot; a format without %s gives -1, setSpan throws, and the catch
            // returns an empty builder.
            int start = pretty.indexOf(word);
            for (CharacterStyle span : spans) {
                builder.setSpan(span, start,
                        start + word.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            return builder;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return new SpannableStringBuilder();
    }

    public static CharSequence htmlFormat(int format, Object... args) {
        String pretty = AlContext.appContext().getResources().getString(format);
        return htmlFormat(pretty, args);
    }

    /**
     * A null str matches a null entry through TextUtils.equals; a null array throws
     * NullPointerException.
     */
    public static boolean inArray(String str, String[] strArr) {
        for (String tmp : strArr) {
            if (TextUtils.equals(str, tmp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check whether text matches the given pattern.
     *
     * @param text  which need to match.
     * @param regex pattern to use.
     * @return whether matches.
     */
    public static boolean match(String text, String regex) {
        return text != null && text.matches(regex);
    }

    /**
     * Stricter counterpart of anyNotEmpty: a null array or any null or empty element gives false,
     * while an empty array gives true.
     */
    public static boolean nonEmpty(String... arr) {
        if (arr == null) {
            return false;
        }
        for (String s : arr) {
            if (TextUtils.isEmpty(s)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Malformed text returns def after a verbose log; Float.parseFloat throws NullPointerException
     * for null, which this catch does not handle.
     */
    public static float parseFloat(String text, float def) {
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            AlLog.v(e.getMessage());
            return def;
        }
    }

    /**
     * Null or malformed text returns def; for example, "12a" with def 0 gives 0.
     */
    public static int parseInt(String text, int def) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            AlLog.v(e.getMessage());
            return def;
        }
    }

    @SafeVarargs
    public static CharSequence spanFormat(int format, Pair<String, CharacterStyle[]>... args) {
        return spanFormat(AlContext.appContext().getString(format), args);
    }

    public static CharSequence htmlFormat(String format, Object... args) {
        return Html.fromHtml(String.format(Locale.CHINA, format, args));
    }

    @SafeVarargs
    public static CharSequence spanFormat(String format, Pair<String, CharacterStyle[]>... args) {
        // Each pair's first is the word placed into the template in order, and its second is the
        // styles for that word.
        String[] sub = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            sub[i] = args[i].first;
        }
        // Uses the default locale, unlike htmlFormat, which uses a fixed Locale.CHINA.
        String pretty = String.format(format, sub);

        SpannableStringBuilder builder = new SpannableStringBuilder(pretty);
        try {
            for (Pair<String, CharacterStyle[]> arg : args) {
                String word = String.valueOf(arg.first);
                // Equal words both style their first occurrence; a missing word gives -1, and the
                // exception stops styling of the remaining pairs, yet the partly styled builder is
                // still returned.
                int start = pretty.indexOf(word);
                for (CharacterStyle span : arg.second) {
                    builder.setSpan(span, start, start + word.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder;
    }

    /**
     * A null array, a null view or empty text each give false.
     */
    public static boolean nonEmpty(TextView... arr) {
        if (arr == null) {
            return false;
        }
        for (TextView view : arr) {
            if (view == null || TextUtils.isEmpty(view.getText())) {
                return false;
            }
        }
        return true;
    }
}
