/*
 * Plain value holder for one leaderboard row; its toString appends ", self" only for the queried
 * player's row.
 */
package cn.m4399.operate.api;

/**
 * One row of a chart: rank (from 1), player, score and the season and tag it was uploaded for.
 */
public class ChartItem {
    public int rank;
    public String nick;
    public float score;
    public int season;
    public int tag;
    /* True for the row of the nick the query named. */
    public boolean self;

    @Override
    public String toString() {
        return "ChartItem{rank=" + rank + ", nick=" + nick + ", score=" + score + ", season=" + season
                + ", tag=" + tag + (self ? ", self" : "") + '}';
    }
}
