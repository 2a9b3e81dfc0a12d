package cn.m4399.operate.api;

import cn.m4399.operate.support.data.DataListener;

/**
 * The game's listener for data calls (achievements, charts, user): code 0 on success, 3 when a
 * precondition fails.
 */
public interface OpeDataListener<T> extends DataListener<T> {
}
