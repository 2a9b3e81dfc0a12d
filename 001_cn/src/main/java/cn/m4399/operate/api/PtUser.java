/*
 * Immutable holder of the platform user's uid, name and avatar, all fixed at construction.
 */
package cn.m4399.operate.api;

/**
 * The platform user: uid, nick name and avatar URL; all empty when nobody is logged in.
 */
public class PtUser {
    public final String uid;
    public final String name;
    public final String avatar;

    /**
     * Every field defaults to the empty string rather than null, so callers can print or compare
     * them without null checks.
     */
    public PtUser() {
        this("", "", "");
    }

    public PtUser(String uid, String name, String avatar) {
        this.uid = uid;
        this.name = name;
        this.avatar = avatar;
    }

    @Override
    public String toString() {
        return "PtUser{uid=" + uid + ", name=" + name + ", avatar=" + avatar + '}';
    }
}
