/*
 * Reads a state-list XML resource and records the drawable names for its unchecked and checked
 * states, with defaults supplied by the caller. loadSelector walks every start tag and reads its
 * state_checked attribute. When the value is false or true, it resolves that tag's drawable
 * reference through DrawableResolver into the matching field. The two private readers scan a tag's
 * attributes by name.
 */
package cn.m4399.operate;

import android.content.res.XmlResourceParser;

import cn.m4399.operate.support.Res;

import org.xmlpull.v1.XmlPullParser;

class DrawableSelector {

    String uncheckedDrawable;
    String checkedDrawable;

    /**
     * Any failure while parsing sets both fields to the given defaults. On success, a field whose
     * state never appears keeps its previous value. The parser is closed in finally on every path.
     */
    void loadSelector(int resId, String unchecked, String checked) {
        XmlResourceParser parser = null;
        try {
            parser = Res.resource().getXml(resId);
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String checkedState = readCheckedState(parser);
                    if ("false".equals(checkedState)) {
                        uncheckedDrawable = readDrawable(parser, unchecked);
                    } else if ("true".equals(checkedState)) {
                        checkedDrawable = readDrawable(parser, checked);
                    }
                }
                parser.next();
            }
        } catch (Throwable th) {
            th.printStackTrace();
            uncheckedDrawable = unchecked;
            checkedDrawable = checked;
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
    }

    private String readCheckedState(XmlResourceParser parser) {
        int attrsCount = parser.getAttributeCount();
        for (int i = 0; i < attrsCount; i++) {
            if ("state_checked".equals(parser.getAttributeName(i))) {
                return parser.getAttributeValue(i);
            }
        }

        // A tag without a state_checked attribute yields "", which matches neither "false" nor
        // "true", so the caller skips that tag.
        return "";
    }

    private String readDrawable(XmlResourceParser parser, String def) {
        int attrsCount = parser.getAttributeCount();
        for (int i = 0; i < attrsCount; i++) {
            if ("drawable".equals(parser.getAttributeName(i))) {
                // The attribute is read as a resource id, with 0 when it is not one. Only the
                // first drawable attribute on the tag is used, because the loop breaks after it.
                int ref = parser.getAttributeResourceValue(i, 0);
                def = DrawableResolver.resolve(ref, def);
                break;
            }
        }

        return def;
    }
}
