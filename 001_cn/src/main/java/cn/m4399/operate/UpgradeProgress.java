/*
 * Base class for upgrade step callbacks; subclasses must implement onFinished, which delivers the
 * step's code, message and typed result.
 */
package cn.m4399.operate;

/**
 * Progress and result of an upgrade step (check, download, install). onStart and onProgress do
 * nothing unless overridden. A download reports onProgress(position, total); an install reports one
 * stage value, 4 (merging a patch) or 5 (starting the installer).
 */
public abstract class UpgradeProgress<T> {

    public void onStart() {
    }

    /**
     * The variable number of arguments lets one method carry both the two download values and the
     * single install stage.
     */
    public void onProgress(long... values) {
    }

    public abstract void onFinished(int code, String message, T result);
}
