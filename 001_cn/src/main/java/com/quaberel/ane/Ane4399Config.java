/*
 * Global switch that lets AneFunc_CheckUpdate show its own update dialogs.
 */
package com.quaberel.ane;

public class Ane4399Config {
    /**
     * Defaults to true; it is public and mutable, so any code can change it before a check.
     */
    public static boolean _autoUpdateUIBySdk = true;
}
