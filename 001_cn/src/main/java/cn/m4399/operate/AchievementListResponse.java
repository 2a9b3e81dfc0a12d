/*
 * Parses the list answer by running AchievementDetailResponse on each array item, so the rarity
 * and personal sections are read the same way as for a single detail. It then copies them, with
 * the item's id, into an AchievementDetail.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.AchievementDetail;
import cn.m4399.operate.support.network.ResponseModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The achievement list: result.achievements holds one object per achievement with its id and the
 * same sections as a detail answer (achievement_rarity, user_achievement).
 */
public class AchievementListResponse implements ResponseModel {
    public List<AchievementDetail> achievements;

    @Override
    public boolean isSuccess(int code, JSONObject data) {
        // Both the HTTP code and the code field in the body must be 200.
        return code == 200 && data.optInt("code") == 200;
    }

    @Override
    public void parse(JSONObject data) {
        // A fresh list on each parse, so a reused instance does not keep older items.
        achievements = new ArrayList<>();
        JSONArray array = data.optJSONArray("achievements");
        // A missing achievements array gives an empty list, never null.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            AchievementDetailResponse sections = new AchievementDetailResponse();
            sections.parse(item);
            AchievementDetail detail = new AchievementDetail();
            detail.id = item.optString("id");
            detail.personalAchieve = sections.personalAchieve;
            detail.rarityStatistics = sections.rarityStatistics;
            achievements.add(detail);
        }
    }
}
