/*
 * Stand-in for the expansion downloader library, which no registry reached here serves: the
 * download's progress in bytes.
 */
package com.google.android.vending.expansion.downloader;

/**
 * Unlike the library's class, it carries no time remaining or current speed.
 */
public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;

    public DownloadProgressInfo(long overallTotal, long overallProgress) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
    }
}
