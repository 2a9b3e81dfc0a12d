package cn.m4399.operate;

import android.support.v4.content.FileProvider;

/**
 * The SDK's file provider, under the authority "<package>.operate.FileProvider" (the startup
 * lint checks it). It shares files from the paths its manifest entry names.
 */
public class OpeFileProvider extends FileProvider {
}
