/*
 * The calls FabController makes on one activity's ball: visibility, a show listener and duration
 * tracking.
 */
package cn.m4399.operate.extension.fab;

/**
 * What FabController asks of one activity's ball controller.
 */
interface FabCallback {
    void setBallVisible(boolean visible);

    void setListener(Fab.Listener listener);

    void trackDuration(boolean started, boolean resume);
}
