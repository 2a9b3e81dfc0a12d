/*
 * Unchanging snapshot of an account: the fields are set only in the constructors and read through
 * getters, and every text field is kept non-null.
 */
package cn.m4399.operate;

/**
 * The signed-in account as the game sees it. A new User is empty: every text is "" and
 * idCardState is 0.
 */
public class User {
    private String uid = "";
    private String name = "";
    private String nick = "";
    private String state = "";
    private String phone = "";
    private int idCardState;

    public User() {
    }

    public User(String uid, String name, String nick, String state, String phone, int idCardState) {
        // Each null argument is stored as "", so callers can compare or concatenate the getters
        // without null checks; idCardState is stored as given.
        this.uid = uid == null ? "" : uid;
        this.name = name == null ? "" : name;
        this.nick = nick == null ? "" : nick;
        this.state = state == null ? "" : state;
        this.phone = phone == null ? "" : phone;
        this.idCardState = idCardState;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getNick() {
        return nick;
    }

    public String getState() {
        return state;
    }

    public String getPhone() {
        return phone;
    }

    public int getIdCardState() {
        return idCardState;
    }

    @Override
    public String toString() {
        // Lists all six fields with the text ones quoted, so an empty field shows as ''.
        return "User{uid='" + uid + "', name='" + name + "', nick='" + nick + "', state='" + state
                + "', phone='" + phone + "', idCardState=" + idCardState + '}';
    }
}
