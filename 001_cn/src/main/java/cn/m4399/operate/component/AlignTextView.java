/*
 * Shows HTML prompt text in a given colour, size and line spacing, and turns every link in it into
 * a clickable span. Tapping a link does not open it; the link's target is reported through the
 * listener set by setOnALabelClick. setContent does all of the styling and span rewriting. The
 * listener may be set before or after setContent, because each tap reads the field at the moment
 * it happens.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;

/**
 * Message text of the SDK's prompts, from HTML. Its links ("labels") are not opened by the view:
 * a tap hands the link's target to the label listener.
 */
public class AlignTextView extends TextView {
    /**
     * Read at tap time; while it is null, taps on links do nothing.
     */
    private AlListener<String> labelListener;

    public AlignTextView(Context context) {
        super(context);
    }

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param colorRes     colour resource of the text
     * @param lineSpacing  extra line spacing in dp
     * @param textSize     text size in sp
     */
    public void setContent(String content, int colorRes, float lineSpacing, int textSize) {
        setTextColor(Res.getColor(colorRes));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        setLineSpacing(Res.dip2px(lineSpacing), 1.0f);
        // A null content is shown as empty text.
        Spanned html = Html.fromHtml(content == null ? "" : content);
        SpannableStringBuilder text = new SpannableStringBuilder(html);
        // getSpans returns an array collected before the loop starts, so removing and adding spans
        // inside the loop does not disturb the iteration.
        for (final URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            // The URLSpan is removed so that its own click handling no longer runs, and the
            // replacement span takes the same start and end.
            text.removeSpan(span);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (labelListener != null) {
                        // The link target exactly as written in the HTML becomes the result's
                        // data, with OK's code and success set to true.
                        labelListener.onFinished(new AlResult<>(AlResult.OK.code(), true, "", span.getURL()));
                    }
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
        // Without LinkMovementMethod a TextView does not pass taps on to its ClickableSpans, so
        // the links would never fire.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setOnALabelClick(AlListener<String> listener) {
        labelListener = listener;
    }
}
