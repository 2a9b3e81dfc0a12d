/*
 * Drafts page of the video list. It supplies the shared list base with draft records from storage,
 * its own page and item layouts, and a view holder that shows edit time. Its navigation bar has an
 * Edit tool that turns on edit mode and a back action. List type 1 marks it as the drafts list,
 * while the videos list uses 0.
 */
package cn.m4399.operate.video.record.videolist;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.video.record.container.RecordManager;
import cn.m4399.operate.video.record.storage.VideoRecord;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class DraftsFragment extends BaseVideoListFragment {
  @Override
  protected void initView() {
    super.initView();
    new Navigation(activity).title(Res.string("m4399_record_my_video_drafts"))
        .toolsLayout(Res.layout("m4399_record_list_nav_right_multiple_text"),
            new Navigation.ToolItem(
                Res.id("m4399_record_id_nav_tv_edit"),
                new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    setEditMode(true);
                  }
                }))
        .backAction(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            goBack();
          }
        });
    // The edit tool state is set from the item count as it stands before refreshData runs.
    setToolState(items.size(), Res.id("m4399_record_id_nav_tv_edit"));
    refreshData();
  }

  @Override
  protected int getLayoutId() {
    return Res.layout("m4399_record_list_drafts_fragment");
  }

  @Override
  public Class<? extends AlViewHolder<VideoRecord>> getViewHolderClass() {
    return DraftsViewHolder.class;
  }

  @Override
  public int getItemLayoutId() {
    return Res.layout("m4399_record_list_drafts_item");
  }

  /**
   * 草稿相关方法
   */

  @Override
  public VideoRecord[] getRecords() {
    // Records come from RecordManager storage drafts rather than saved videos.
    return RecordManager.getInstance().storage.getDrafts();
  }

  @Override
  public int getListType() {
    // 1 identifies the drafts list; MyVideoFragment returns 0.
    return 1;
  }

  /**
   * Extends the video item holder with the draft's modified time and a row divider.
   */
  private static class DraftsViewHolder extends VideoItemViewHolder {
    TextView editTime;
    View divider;

    @Override
    protected void initItemView(View itemView) {
      super.initItemView(itemView);
      editTime = (TextView) itemView.findViewById(Res.id("m4399_record_drafts_item_edit_time"));
      divider = itemView.findViewById(Res.id("m4399_id_divider_h"));
    }

    @Override
    protected void bindItem(int pos, VideoRecord item) {
      super.bindItem(pos, item);
      // Modified time is shown in yyyy-MM-dd HH:mm:ss form.
      editTime.setText(AlText.toDate(item.getModifiedTime(), "yyyy-MM-dd HH:mm:ss"));
      // The divider is hidden on the last row only, judged against itemCount.
      divider.setVisibility(pos == itemCount - 1 ? View.GONE : View.VISIBLE);
    }
  }
}
