/*
 * Turns carrier result codes into the SDK's convention, where 0 means success.
 */
package cn.m4399.operate;

/**
 * Maps a carrier's raw result code to the SDK's: China Mobile's success 103000 becomes 0, other
 * positive codes stay as they are, anything else becomes the fallback.
 */
public class ResultCodeMapper {
    static final int CMCC_SUCCESS = 103000;

    public static int map(int rawCode, int fallback) {
        if (rawCode == CMCC_SUCCESS) {
            return 0;
        }
        // Example: map(103000, -1) gives 0, map(200, -1) gives 200, and map(0, -1) or map(-5, -1)
        // gives -1.
        return rawCode > 0 ? rawCode : fallback;
    }
}
