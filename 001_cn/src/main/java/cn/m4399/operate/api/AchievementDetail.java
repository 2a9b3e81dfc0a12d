/*
 * Holds one achievement as plain public fields: its id, the player's progress (steps and
 * completion time) and rarity counts. toString prints each nested part only when that part is set.
 */
package cn.m4399.operate.api;

/**
 * One achievement of the list: its id, the player's progress and how many players have it.
 */
public class AchievementDetail {
    public String id;
    public PersonalAchieve personalAchieve;
    public RarityStatistics rarityStatistics;

    public static class RarityStatistics {
        public int countAll;
        public int countCompleted;
    }

    public static class PersonalAchieve {
        /* "yyyy/MM/dd HH:mm:ss", or "0" while not achieved. */
        public String achieveTime;
        public String currentSteps;
    }

    @Override
    public String toString() {
        // Each nested part is left out when null, so an achievement without rarity data prints
        // only its id, steps and achieveTime.
        return "AchievementDetail{id=" + id
                + (personalAchieve != null ? ", steps=" + personalAchieve.currentSteps + ", achieveTime=" + personalAchieve.achieveTime : "")
                + (rarityStatistics != null ? ", completed=" + rarityStatistics.countCompleted + "/" + rarityStatistics.countAll : "")
                + '}';
    }
}
