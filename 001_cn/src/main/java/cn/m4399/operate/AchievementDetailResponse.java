/*
 * Turns the JSON data of an achievement-detail reply into two optional parts, the rarity counts
 * and the player's own progress, which AchievementListTask copies into its cached list. A reply
 * counts as successful only for code 200.
 */
package cn.m4399.operate;

import cn.m4399.operate.api.AchievementDetail;
import cn.m4399.operate.support.network.ResponseModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class AchievementDetailResponse implements ResponseModel {
    public AchievementDetail.RarityStatistics rarityStatistics;
    public AchievementDetail.PersonalAchieve personalAchieve;

    @Override
    public boolean isSuccess(int code, JSONObject data) {
        return code == 200;
    }

    @Override
    public void parse(JSONObject data) {
        JSONObject rarityJson = data.optJSONObject("achievement_rarity");
        // When an object is missing, its field stays null, and queryAchievementDetail checks for
        // that before using the result.
        if (rarityJson != null) {
            rarityStatistics = new AchievementDetail.RarityStatistics();
            rarityStatistics.countAll = rarityJson.optInt("count_all");
            rarityStatistics.countCompleted = rarityJson.optInt("count_completed");
        }
        JSONObject personalJson = data.optJSONObject("user_achievement");
        if (personalJson != null) {
            personalAchieve = new AchievementDetail.PersonalAchieve();
            // complete_time is read as seconds and multiplied by 1000 for Date. A value of 0 or a
            // missing key keeps achieveTime as "0", which queryAchievementDetail treats like an
            // empty time.
            long completeTime = personalJson.optLong("complete_time");
            int step = personalJson.optInt("step");
            String achieveTime = "0";
            if (completeTime != 0){
                Date completeDate= new Date(completeTime* 1000);
                // Formats in the device's default time zone; Locale.CHINA only picks the locale
                // symbols.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA);
                achieveTime = dateFormat.format(completeDate);
            }
            personalAchieve.achieveTime = achieveTime;
            // A missing step becomes "0".
            personalAchieve.currentSteps = String.valueOf(step);
        }
    }
}
