/*
 * Holds the privacy line's format and its segments as given. Each segment carries text and a
 * color, and the subclasses mark the carrier's terms or add a link URL.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

/**
 * The privacy line of the one-key auth page: a format (a string or a string resource) whose
 * placeholders the segments fill in order.
 */
public class PrivacyText {
    private final String format;
    private final int formatResId;
    private final Segment[] segments;

    public PrivacyText(String format, Segment... segments) {
        // A string format leaves formatResId at 0, and the resource form leaves format null, so a
        // reader can tell which one was given.
        this(format, 0, segments);
    }

    public PrivacyText(int formatResId, Segment... segments) {
        this(null, formatResId, segments);
    }

    private PrivacyText(String format, int formatResId, Segment[] segments) {
        this.format = format;
        this.formatResId = formatResId;
        // The varargs array is kept itself, not copied, so getSegments returns that same array.
        this.segments = segments;
    }

    public Segment[] getSegments() {
        return segments;
    }

    public String getFormat() {
        return format;
    }

    public int getFormatResId() {
        return formatResId;
    }

    public static class Segment {
        private final String text;
        private final int color;

        public Segment(String text, int color) {
            this.text = text;
            this.color = color;
        }

        public String getText() {
            return text;
        }

        public int getColor() {
            return color;
        }
    }

    /**
     * The carrier's own terms; the carrier's page puts its terms in their place.
     */
    public static class OperatorSegment extends Segment {
        public OperatorSegment(int color) {
            // Its text is empty, so only its color comes from here.
            super("", color);
        }
    }

    public static class LinkSegment extends Segment {
        private final String url;

        public LinkSegment(String text, String url, int color) {
            super(text, color);
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        @NonNull
        @Override
        public String toString() {
            // Shows the text and URL for logging; the base Segment has no toString of its own.
            return "{" + getText() + ", " + url + '}';
        }
    }
}
