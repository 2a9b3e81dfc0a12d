/*
 * Builds styled text from a format resource, and formats millisecond timestamps with a pattern.
 */
package cn.m4399.operate.support;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AlText {

    /**
     * Fills the format string's placeholders ("%s" in order, or "%N$s") with the texts and styles each
     * inserted text with its spans.
     */
    @SafeVarargs
    public static CharSequence spanFormat(int fmtRes, Pair<Object, CharacterStyle[]>... args) {
        SpannableStringBuilder builder = new SpannableStringBuilder(Res.getString(fmtRes));
        for (int i = 0; i < args.length; i++) {
            // A null value is inserted as "null".
            String text = String.valueOf(args[i].first);
            String s = builder.toString();
            // Example: with "%1$s got %2$s" and the args ("A", bold) and ("5", red), the first
            // pass gives "A got %2$s" with bold on [0,1), and the second gives "A got 5" with red
            // on [6,7).
            String indexed = "%" + (i + 1) + "$s";
            int start = s.indexOf(indexed);
            int length = indexed.length();
            // Falls back to the first remaining plain %s; an argument with no placeholder left is
            // skipped.
            if (start < 0) {
                start = s.indexOf("%s");
                length = 2;
            }
            if (start < 0) {
                continue;
            }
            builder.replace(start, start + length, text);
            if (args[i].second != null) {
                for (CharacterStyle style : args[i].second) {
                    // wrap makes a fresh span each time, because setting the same span object
                    // again would move it instead of adding a second one.
                    builder.setSpan(CharacterStyle.wrap(style), start, start + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return builder;
    }

    public static String toDate(long millis, String pattern) {
        // A new formatter is made per call, because SimpleDateFormat instances must not be shared
        // across threads.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
