/*
 * Identifies an event by class segment plus offset: the constructor asks AddressLocator for the
 * segment, id() returns the sum, and the sticky flag decides whether XBus.register hands a stored
 * sticky event to a new subscription.
 */
package cn.m4399.operate.support.xbus;

import android.support.annotation.NonNull;

public class XEventTag {
    public final int segmentId;
    public final int offsetId;
    // Whether events with this tag are sticky.
    boolean stickyFlag = false;

    public XEventTag(Class<?> clz, int offsetId) {
        // With offset 5 on the first non-PublicEvent class recorded, the segment is 1100 and id()
        // gives 1105.
        segmentId = AddressLocator.allocClassSegment(clz);
        this.offsetId = offsetId;
    }

    public int id() {
        return segmentId + offsetId;
    }

    public XEventTag sticky(boolean sticky) {
        this.stickyFlag = sticky;
        return this;
    }

    @NonNull
    @Override
    public String toString() {
        String desc = "XEventTag{segmentId=" + segmentId;
        desc += ", offsetId=" + offsetId;
        desc += ", sticky=" + stickyFlag;
        desc += "}";
        return desc;
    }
}
