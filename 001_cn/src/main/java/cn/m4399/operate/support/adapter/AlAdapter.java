/*
 * Feeds an AbsListView from a list of items by inflating one layout per row and handing the
 * binding to an AlViewHolder subclass. getView builds a holder only when it inflates a new row,
 * and keeps that holder in the row's tag. When the list later recycles the row, getView takes the
 * holder back from the tag. So initView runs once per row view, while bindView runs for every
 * position that is shown.
 */
package cn.m4399.operate.support.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import cn.m4399.operate.support.Reflect;

import java.util.List;

/**
 * A list adapter whose item views are inflated from one layout and bound by a view holder of the
 * given class.
 */
public class AlAdapter<T> extends BaseAdapter {
    protected final AbsListView listView;
    protected final List<T> items;
    private final Class<? extends AlViewHolder<T>> holderClass;
    private final int layoutRes;

    public AlAdapter(AbsListView listView, List<T> items, Class<? extends AlViewHolder<T>> holderClass, int layoutRes) {
        this.listView = listView;
        this.items = items;
        this.holderClass = holderClass;
        this.layoutRes = layoutRes;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an item's id changes whenever items above it are added or
        // removed.
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        AlViewHolder<T> holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(listView.getContext()).inflate(layoutRes, parent, false);
            holder = Reflect.newInstance(holderClass);
            holder.initView(convertView);
            convertView.setTag(holder);
        } else {
            // A recycled row always comes from this adapter's own inflation above, so its tag
            // holds the holder set there, and the cast relies on that.
            holder = (AlViewHolder<T>) convertView.getTag();
        }
        holder.bindView(position, getItem(position));
        return convertView;
    }
}
