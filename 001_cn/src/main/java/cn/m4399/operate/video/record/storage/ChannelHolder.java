/*
 * Binds a ChannelItem's drawable and label into one cell of the share channel list; initView looks
 * the two views up once per cell view and bindView fills them for each item.
 */
package cn.m4399.operate.video.record.storage;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlViewHolder;

/**
 * One share channel of the publish panel: its icon above its name.
 */
public class ChannelHolder extends AlViewHolder<ChannelHolder.ChannelItem> {
    private ImageView icon;
    private TextView name;

    @Override
    protected void initView(View convertView) {
        icon = (ImageView) convertView.findViewById(Res.id("m4399_ope_share_id_channel_icon"));
        name = (TextView) convertView.findViewById(Res.id("m4399_ope_share_id_channel_name"));
    }

    @Override
    protected void bindView(int position, ChannelItem data) {
        // iconRes is a drawable resource id, not a bitmap.
        icon.setImageResource(data.iconRes);
        name.setText(data.name);
    }

    /**
     * Immutable pair of a label and its icon resource.
     */
    static class ChannelItem {
        final String name;
        final int iconRes;

        ChannelItem(String name, int iconRes) {
            this.name = name;
            this.iconRes = iconRes;
        }
    }
}
