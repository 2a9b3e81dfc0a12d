/*
 * Reads view attributes from a compiled layout. parseLayout walks the XML once, and for every
 * start tag whose id one of the given ViewAttr objects matches, it passes each attribute name, raw
 * value and resource id to that object's parseAttribute. Subclasses supply matchesId and
 * parseAttribute, and the static helpers turn attribute strings into colors and sizes, falling
 * back to a default.
 */
package cn.m4399.operate;

import android.content.res.XmlResourceParser;
import android.graphics.Color;

import cn.m4399.operate.support.Res;

import org.xmlpull.v1.XmlPullParser;

/**
 * The attributes of one view of a layout resource, read from the layout's XML.
 */
abstract class ViewAttr {

    abstract boolean matchesId(int resId);

    abstract void parseAttribute(String attr, String value, int resId);

    /**
     * Walks the layout and gives each view's attributes to the ViewAttr that matches its id.
     */
    static void parseLayout(int layoutRes, ViewAttr... attrs) {
        try {
            XmlResourceParser parser = Res.resource().getLayout(layoutRes);
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    // getIdAttributeResourceValue(0) returns 0 for a tag without an id attribute,
                    // and such tags are skipped.
                    int id = parser.getIdAttributeResourceValue(0);
                    // More than one ViewAttr can match the same id, and each one then gets every
                    // attribute of that tag.
                    for (ViewAttr attr : attrs) {
                        if (id != 0 && attr.matchesId(id)) {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                attr.parseAttribute(parser.getAttributeName(i), parser.getAttributeValue(i),
                                        parser.getAttributeResourceValue(i, 0));
                            }
                        }
                    }
                }
                parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static int parseColor(String value, int def) {
        try {
            // Text that Color.parseColor rejects, such as a resource reference or null, falls back
            // to def.
            return Color.parseColor(value);
        } catch (Exception e) {
            return def;
        }
    }

    static int parseTextSize(String value, int def) {
        return parseSize(value, def);
    }

    /**
     * "14.0dip", "12sp", "20px" or a bare number; the unit is dropped.
     */
    static int parseSize(String value, int def) {
        try {
            // Only a trailing lowercase unit is removed, and the fraction is truncated: "14.5dip"
            // gives 14 and "12sp" gives 12, while "12PX" or null gives def.
            return (int) Float.parseFloat(value.replaceAll("[a-z]+$", ""));
        } catch (Exception e) {
            return def;
        }
    }
}
