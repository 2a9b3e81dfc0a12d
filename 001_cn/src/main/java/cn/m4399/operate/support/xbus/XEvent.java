package cn.m4399.operate.support.xbus;

import android.support.annotation.NonNull;
import android.text.TextUtils;

/**
 * A message event to distribute to the subscribers.
 * <p/>
 * 事件，用于分发消息数据给已订阅事件的订阅者处理。
 *
 * @see Subscription
 */
public abstract class XEvent {

    // 事件id
    public final int id;
    // 事件的额外属性
    public final XEventTag tag;
    /**
     * -1 means unset. toString omits what and priority while they are -1, and omits when while it
     * is 0 or less.
     */
    protected int what = -1;
    // 事件源端
    String source;
    // 事件目标端
    String target;
    // 事件分发顺序权重
    protected int priority = -1;
    // 事件数据，分发时供订阅者消费
    protected Object data;
    // 事件的下一步处理结点。像链表的结点一样链接事件。
    XEvent next;
    // 事件发布时间
    protected long when;

    /**
     * Create an event with offset {@code id}, which plus the segment of {@code XEvent}'s class is the whole id.
     * <p>
     * {@code id} should be distinct between other events defined in its own class
     */
    public XEvent(int id) {
        // The tag is built from the runtime class, so each subclass gets its own segment. The id
        // is segment plus offset, e.g. segment 1100 with offset 3 gives 1103.
        this.tag = new XEventTag(this.getClass(), id);
        this.id = tag.segmentId + tag.offsetId;
    }

    public Object data() {
        return data;
    }

    public XEvent next() {
        return next;
    }

    public int priority() {
        return priority;
    }

    public String source() {
        return source;
    }

    public boolean sticky() {
        return tag.stickyFlag;
    }

    public String target() {
        return target;
    }

    @NonNull
    @Override
    public String toString() {
        String desc = "XEvent{id=" + id;
        if (what > -1) {
            desc += ", what=" + what;
        }
        if (!TextUtils.isEmpty(target)) {
            desc += ", target='" + target + "'";
        }
        if (!TextUtils.isEmpty(source)) {
            desc += ", source='" + source + "'";
        }
        if (priority > -1) {
            desc += ", priority=" + priority;
        }
        if (when > 0) {
            desc += ", when=" + when;
        }
        if (tag.stickyFlag) {
            desc += ", sticky=" + tag.stickyFlag;
        }
        if (data != null) {
            desc += ", data=" + data;
        }
        if (next != null) {
            // Only the next event's id is printed, so a chain is not rendered in full.
            desc += ", next=" + next.id;
        }
        desc += "}";
        return desc;
    }

    public int what() {
        return what;
    }

    public long when() {
        return when;
    }

    public XEvent data(Object data) {
        this.data = data;
        return this;
    }

    public XEvent next(XEvent next) {
        this.next = next;
        return this;
    }

    public XEvent priority(int priority) {
        this.priority = priority;
        return this;
    }

    public XEvent source(String source) {
        this.source = source;
        return this;
    }

    public XEvent sticky(boolean sticky) {
        // Writes the flag on the tag. With XEvent(XEventTag), that tag instance is shared with the
        // caller.
        this.tag.stickyFlag = sticky;
        return this;
    }

    public XEvent target(String target) {
        this.target = target;
        return this;
    }

    public XEvent what(int what) {
        this.what = what;
        return this;
    }

    public XEvent when(long when) {
        this.when = when;
        return this;
    }

    /**
     * Create a event with known offset and segment.
     *
     * @param tag Tag of {@link XEvent}, a tuple of {@code segmentId} and {@code offsetId}.
     */
    public XEvent(XEventTag tag) {
        this.tag = tag;
        // The id is fixed here from the tag's final fields.
        id = tag.segmentId + tag.offsetId;
    }
}
