/*
 * Plain value holder naming one leaderboard by game, season and tag, with its score count.
 */
package cn.m4399.operate.api;

/**
 * A chart (leaderboard): the game's chart for a season and a tag, with how many scores it holds.
 */
public class ChartDescriptor {
    public String game;
    public int season;
    public int tag;
    public int size;

    @Override
    public String toString() {
        return "ChartDescriptor{game=" + game + ", season=" + season + ", tag=" + tag + ", size=" + size + '}';
    }
}
