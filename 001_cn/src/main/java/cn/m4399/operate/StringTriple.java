/*
 * Holds three strings, each set once in the constructor, marked non-null and final.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

public class StringTriple {
    public final String first;
    public final String second;
    public final String third;

    public StringTriple(@NonNull String first, @NonNull String second, @NonNull String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
