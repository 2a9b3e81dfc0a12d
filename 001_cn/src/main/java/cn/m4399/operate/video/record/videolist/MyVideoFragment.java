/*
 * Main saved-videos page, listing videos from storage under a navigation bar with Edit and Drafts
 * tools. The Drafts tool pushes a DraftsFragment. The tool's enabled state and shown state are
 * recomputed by updateDraftsTool whenever the adapter data changes and 800 ms after each resume.
 * Back restores the configured orientation and ends edit mode instead of leaving the page.
 */
package cn.m4399.operate.video.record.videolist;

import android.database.DataSetObserver;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.video.record.container.RecordManager;
import cn.m4399.operate.video.record.storage.VideoRecord;

/**
 * 视频页的 Fragment
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class MyVideoFragment extends BaseVideoListFragment {

  @Override
  protected int getLayoutId() {
    return Res.layout("m4399_record_list_my_video_fragment");
  }

  @Override
  protected void initView() {
    super.initView();
    new Navigation(activity)
        .title(Res.string("m4399_record_menu_my_video"))
        .toolsLayout(Res.layout("m4399_record_list_nav_right_multiple_text"),
            new Navigation.ToolItem(
                Res.id("m4399_record_id_nav_tv_edit"),
                new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    setEditMode(true);
                    // The Drafts tool's enabled state takes !editMode as read after setEditMode
                    // has run.
                    setToolEnabled(Res.id("m4399_record_id_nav_tv_drafts"), !editMode);
                  }
                }
            ),
            new Navigation.ToolItem(
                Res.id("m4399_record_id_nav_tv_drafts"),
                new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    DraftsFragment fragment = new DraftsFragment();
                    pushFragment(fragment, true);
                  }
                }
            )
        )
        .backAction(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            onBackPressed();
          }
        });
    // Recomputes the Drafts tool on every adapter data change, so deletions in edit mode update
    // it.
    adapter.registerDataSetObserver(new DataSetObserver() {
      @Override
      public void onChanged() {
        super.onChanged();
        updateDraftsTool();
      }
    });
    setToolState(items.size(), Res.id("m4399_record_id_nav_tv_edit"));
  }

  @Override
  public Class<? extends AlViewHolder<VideoRecord>> getViewHolderClass() {
    return VideoItemViewHolder.class;
  }

  @Override
  public boolean onBackPressed() {
    // Consumes back by returning true after restoring the configured orientation and finishing
    // edit mode.
    setOrientation(OperateCenter.getInstance().getConfig().getOrientation());
    finishEdit();

    return true;
  }

  @Override
  public void onResume() {
    super.onResume();

    // Posted through the record manager with an 800 ms delay before the Drafts tool is recomputed.
    recordManager().postDelayed(new Runnable() {
      @Override
      public void run() {
        updateDraftsTool();
      }
    }, 800);
  }

  /**
   * 视频相关方法
   */
  @Override
  public int getItemLayoutId() {
    return Res.layout("m4399_record_list_my_video_item");
  }

  @Override
  public VideoRecord[] getRecords() {
    return RecordManager.getInstance().storage.getVideos();
  }

  public void updateDraftsTool() {
    // The Drafts tool is enabled outside edit mode, or in edit mode when the list is empty.
    setToolEnabled(Res.id("m4399_record_id_nav_tv_drafts"),
        !editMode || items.size() == 0);

    // The tool state becomes 1 if at least one draft passes the storage isValid check, otherwise
    // 0. Drafts that all fail the check give 0.
    boolean bShow = false;
    for (VideoRecord draft : recordManager().storage.getDrafts()) {
      if (recordManager().storage.isValid(draft)) {
        bShow = true;
        break;
      }
    }

    setToolState(bShow ? 1 : 0, Res.id("m4399_record_id_nav_tv_drafts"));
  }

  @Override
  public int getListType() {
    // 0 identifies the saved-videos list; DraftsFragment returns 1.
    return 0;
  }
}
