/*
 * Shared logic for the finished-video and draft lists. Subclasses supply the records, row layout,
 * row holder class and list type, and this class keeps items in step with getRecords on every
 * resume and after a publish or a delete. Taps go through onItemTap, which either toggles a key in
 * the selected set or publishes the file and then reloads. RecordAdapter builds rows with the
 * subclass's holder, and holders read editMode and the selection back from this fragment.
 */
package cn.m4399.operate.video.record.videolist;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.RecordLauncher;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Reflect;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsFragment;
import cn.m4399.operate.video.record.container.RecordManager;
import cn.m4399.operate.video.record.storage.VideoRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A list of recorded videos (finished or drafts) with a navigation bar and an edit mode. A tap
 * publishes the video; in edit mode taps select videos and the edit bar deletes them.
 */
@RequiresApi(api = 21)
public abstract class BaseVideoListFragment extends AbsFragment {
    protected Activity activity;
    /**
     * Snapshot of getRecords that refreshData replaces wholesale; the adapter and the click
     * positions index into it.
     */
    protected final List<VideoRecord> items = new ArrayList<>();
    protected boolean editMode;
    protected BaseAdapter adapter;
    /**
     * Keys of the rows picked in edit mode; cleared whenever edit mode is switched.
     */
    private final Set<String> selected = new HashSet<>();
    private ListView listView;

    /**
     * Must name a VideoItemViewHolder subclass, because getView creates it through
     * Reflect.newInstance and casts it to that type.
     */
    public abstract Class<? extends AlViewHolder<VideoRecord>> getViewHolderClass();

    public abstract int getItemLayoutId();

    /**
     * Read again on every refresh; the order returned is the order shown.
     */
    public abstract VideoRecord[] getRecords();

    /**
     * 0 finished videos, 1 drafts.
     */
    public abstract int getListType();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        activity = getActivity();
        rootView = inflater.inflate(getLayoutId(), container, false);
        // The navigation bar is looked up through the activity's window (new Navigation(activity)),
        // so the view is in the window, first in the content, while initView runs.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(rootView, 0);
        initView();
        // Detached again before returning, because the fragment manager attaches the returned view
        // itself and a view can have only one parent.
        content.removeView(rootView);
        return rootView;
    }

    @Override
    protected void initView() {
        listView = (ListView) findView(Res.id("m4399_record_id_list"));
        TextView empty = (TextView) findView(Res.id("m4399_record_id_empty"));
        empty.setText(getListType() == 1 ? Res.string("m4399_record_list_empty_drafts")
                : Res.string("m4399_record_list_empty_videos"));
        // Shown instead of the list while the adapter has no rows.
        listView.setEmptyView(empty);
        adapter = new RecordAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes items, the adapter's data.
                onItemTap(items.get(position));
            }
        });
        findView(Res.id("m4399_record_id_delete")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelected();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment comes back, so changes made elsewhere appear.
        refreshData();
    }

    @Override
    public boolean onBackPressed() {
        // In edit mode, back only leaves edit mode and is consumed; otherwise false lets the host
        // handle it.
        if (editMode) {
            setEditMode(false);
            return true;
        }
        return false;
    }

    private void onItemTap(VideoRecord item) {
        if (editMode) {
            // remove returns false when the key was not there, so one tap selects a row and the
            // next tap deselects it.
            if (!selected.remove(item.key)) {
                selected.add(item.key);
            }
            adapter.notifyDataSetChanged();
            return;
        }
        // When not editing, the tap publishes the video's file, and the list reloads when the
        // publish reports back.
        recordManager().publish(activity, item.mp4, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                // Posted: a published draft is moved to the videos right after this callback.
                recordManager().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshData();
                    }
                }, 0);
            }
        });
    }

    private void deleteSelected() {
        // Walks the current rows, so selected keys that are no longer in items are skipped; each
        // match is deleted by its mp4 path.
        for (VideoRecord item : items) {
            if (selected.contains(item.key)) {
                recordManager().deleteRecord(item.mp4);
            }
        }
        // Leaving edit mode also clears the selection before the list is reloaded.
        setEditMode(false);
        refreshData();
    }

    boolean isSelected(VideoRecord item) {
        return selected.contains(item.key);
    }

    protected void setEditMode(boolean editMode) {
        this.editMode = editMode;
        selected.clear();
        findView(Res.id("m4399_record_id_edit_bar")).setVisibility(editMode ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Leaves edit mode, or the list when not editing.
     */
    protected void finishEdit() {
        if (editMode) {
            setEditMode(false);
        } else {
            goBack();
        }
    }

    /**
     * A tool of the navigation bar shows while state is above 0 (an item count, or 1 for shown).
     */
    protected void setToolState(int state, int id) {
        findView(id).setVisibility(state > 0 ? View.VISIBLE : View.GONE);
    }

    protected void setToolEnabled(int id, boolean enabled) {
        findView(id).setEnabled(enabled);
    }

    protected void refreshData() {
        items.clear();
        items.addAll(Arrays.asList(getRecords()));
        adapter.notifyDataSetChanged();
        // With the row count as the state, the edit tool is hidden on an empty list.
        setToolState(items.size(), Res.id("m4399_record_id_nav_tv_edit"));

        // The record to scroll to comes from the fragment arguments; with no arguments or no match
        // the position is left as it is, and if several rows matched, the last one would win.
        String latestId = getArguments() == null ? null : getArguments().getString(RecordLauncher.KEY_RECORD_ID);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).key.equals(latestId)) {
                listView.setSelection(i);
            }
        }
    }

    protected void goBack() {
        // Pops this fragment when the back stack has an entry, otherwise closes the host activity.
        if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    /**
     * Requires the host activity to be an AbsActivity; any other host throws ClassCastException.
     */
    protected void pushFragment(AbsFragment fragment, boolean backable) {
        ((AbsActivity) activity).replaceFragment(fragment, backable);
    }

    protected void setOrientation(int orientation) {
        activity.setRequestedOrientation(orientation);
    }

    protected RecordManager recordManager() {
        return RecordManager.getInstance();
    }

    private class RecordAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public VideoRecord getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change when the list is reloaded.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VideoItemViewHolder holder;
            // A new row view gets a holder that is stored as its tag; a recycled view reuses its
            // holder, so only the binding runs again.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(getItemLayoutId(), parent, false);
                holder = (VideoItemViewHolder) Reflect.newInstance(getViewHolderClass());
                holder.owner = BaseVideoListFragment.this;
                holder.initItemView(convertView);
                convertView.setTag(holder);
            } else {
                holder = (VideoItemViewHolder) convertView.getTag();
            }
            // Set on every bind, since a recycled holder may have been bound when the list had a
            // different size.
            holder.itemCount = items.size();
            holder.bindItem(position, getItem(position));
            return convertView;
        }
    }
}
