/*
 * Base of the row holders that AlAdapter builds: initView finds a row's views once, and bindView
 * fills them for each position.
 */
package cn.m4399.operate.support.adapter;

import android.view.View;

/**
 * Holds one item view of an {@link AlAdapter}; made by reflection through its no-arg constructor.
 */
public abstract class AlViewHolder<T> {

    protected abstract void initView(View convertView);

    protected abstract void bindView(int position, T data);
}
