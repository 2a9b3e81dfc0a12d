/*
 * Holds the style and content of the privacy-agreement text view. parseAttribute fills size, text
 * color and tag color from layout attributes for the matching view id. setPrivacy builds the shown
 * text and the list of link segments from a PrivacyText. The two color getters fall back to the
 * tag color when no segment set a specific color. The link list is read back by index for URL and
 * text.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.Res;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 隐私协议文本框。
 */
class CmPrivacyAttr extends ViewAttr {
    /**
     * Sentinel meaning "no color set". Because it is a real color resource id, a segment whose
     * color equals that same int is also treated as unset.
     */
    private static final int TRANSPARENT_COLOR = android.R.color.transparent;
    // 协议预览文本内容
    String text;
    // 协议预览文本字号
    int textSize;
    // 协议预览文本色值
    int textColor;
    // 运营商条款预览文本色值
    private int opColor = TRANSPARENT_COLOR;
    // 隐私协议预览文本色值
    private int tagColor;
    // 自定义隐私协议预览文本色值
    private int apColor = TRANSPARENT_COLOR;
    // 隐私协议内容
    private final List<PrivacyText.LinkSegment> pairs = new ArrayList<>();

    @Override
    boolean matchesId(int resId) {
        return Res.id("ct_auth_privacy_text") == resId;
    }

    int getApColor() {
        // For example, with tag color T and no link segment in the last setPrivacy, apColor is
        // still the sentinel and T is returned.
        return apColor == TRANSPARENT_COLOR ? tagColor : apColor;
    }

    int getOpColor() {
        return opColor == TRANSPARENT_COLOR ? tagColor : opColor;
    }

    @NonNull
    @Override
    public String toString() {
        return "CmPrivacyAttr{" +
                "text='" + text + '\'' +
                ", textSize=" + textSize +
                ", textColor=" + textColor +
                ", opColor=" + opColor +
                ", tagColor=" + tagColor +
                ", apColor=" + apColor +
                ", privacyPairs=" + Arrays.toString(pairs.toArray()) +
                '}';
    }

    @Override
    void parseAttribute(String attr, String value, int resId) {
        // Only these three attribute names are read; any other name leaves the fields unchanged.
        if ("textColor".equals(attr)) {
            this.textColor = ViewAttr.parseColor(value, 0x66000000);
        } else if ("textSize".equals(attr)) {
            this.textSize = ViewAttr.parseTextSize(value, 12);
        } else if ("tag".equals(attr)) {
            this.tagColor = ViewAttr.parseColor(value, 0xff0090ff);
        }
    }

    String getPairUrl(int index) {
        // Any out-of-range index, including -1, yields "" instead of throwing. The same holds for
        // getPairText.
        if (index > -1 && index < pairs.size()) {
            return pairs.get(index).getUrl();
        }
        return "";
    }

    String getPairText(int index) {
        if (index > -1 && index < pairs.size()) {
            return pairs.get(index).getText();
        }
        return "";
    }

    /**
     * 设置/替换隐私协议预览文本格式
     */
    public void setPrivacy(PrivacyText pt) {
        // Each segment supplies one format argument in order. Operator segments become a fixed
        // placeholder and set opColor; link segments set apColor and are kept for URL and text
        // lookup. The last segment of each kind sets the color. Nothing from an earlier text is
        // kept.
        pairs.clear();
        opColor = TRANSPARENT_COLOR;
        apColor = TRANSPARENT_COLOR;
        final PrivacyText.Segment[] segments = pt.getSegments();
        // There is one format argument per segment. String.format ignores extra arguments but
        // throws when the format refers to more arguments than there are segments.
        String[] texts = new String[segments.length];

        for (int i = 0; i < segments.length; i++) {
            PrivacyText.Segment segment = segments[i];
            boolean isOp = segment instanceof PrivacyText.OperatorSegment;
            texts[i] = isOp ? "$$运营商条款$$" : segment.getText();
            if (isOp) {
                opColor = segment.getColor();
            } else if (segment instanceof PrivacyText.LinkSegment) {
                apColor = segment.getColor();
                pairs.add((PrivacyText.LinkSegment) segment);
            }
        }

        // A literal format string takes priority; the resource id is used only when getFormat()
        // returns null.
        this.text = pt.getFormat() != null ? String.format(pt.getFormat(), (Object[]) texts) :
                Res.getString(pt.getFormatResId(), (Object[]) texts);
    }
}
