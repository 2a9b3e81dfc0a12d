/*
 * Fills a list row from a VideoRecord and reads the edit state from its fragment. The AlViewHolder
 * entry points are final and forward to initItemView and bindItem, which subclasses override and
 * which the list adapter calls directly.
 */
package cn.m4399.operate.video.record.videolist;

import android.graphics.BitmapFactory;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.video.record.container.RecordManager;
import cn.m4399.operate.video.record.storage.VideoRecord;

/**
 * One video row: thumbnail, length, and in edit mode whether it is selected. The list sets
 * {@link #owner} and {@link #itemCount} before each bind.
 */
@RequiresApi(api = 21)
public class VideoItemViewHolder extends AlViewHolder<VideoRecord> {
    /**
     * Must be set before bindItem, which reads editMode and the selection from it.
     */
    BaseVideoListFragment owner;
    int itemCount;

    private ImageView thumbnail;
    private TextView duration;
    private ImageView check;

    @Override
    protected final void initView(View convertView) {
        initItemView(convertView);
    }

    @Override
    protected final void bindView(int position, VideoRecord data) {
        bindItem(position, data);
    }

    protected void initItemView(View itemView) {
        thumbnail = (ImageView) itemView.findViewById(Res.id("m4399_record_id_item_thumb"));
        duration = (TextView) itemView.findViewById(Res.id("m4399_record_id_item_duration"));
        check = (ImageView) itemView.findViewById(Res.id("m4399_record_id_item_check"));
    }

    protected void bindItem(int pos, VideoRecord item) {
        // A missing thumbnail path shows the placeholder; otherwise the file is decoded in full on
        // every bind, and a file that cannot be decoded gives a null bitmap, which leaves the
        // image empty.
        if (TextUtils.isEmpty(item.thumbnail)) {
            thumbnail.setImageResource(Res.drawable("m4399_record_video_placeholder"));
        } else {
            thumbnail.setImageBitmap(BitmapFactory.decodeFile(item.thumbnail));
        }
        duration.setText(RecordManager.getInstance().storage.formatDuration(item.duration));
        // The check mark shows only in edit mode, and its image follows the fragment's selection
        // set.
        check.setVisibility(owner.editMode ? View.VISIBLE : View.GONE);
        check.setImageResource(owner.isSelected(item) ? Res.drawable("m4399_record_item_checked")
                : Res.drawable("m4399_record_item_unchecked"));
    }
}
