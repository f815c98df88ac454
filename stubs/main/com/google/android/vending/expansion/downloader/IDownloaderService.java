/*
 * Stand-in for the expansion downloader library, which no registry reached here serves: what the
 * client asks of the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * The library's interface also declares abort, pause, continue, flag and status requests.
 */
public interface IDownloaderService {
    void onClientUpdated(Messenger clientMessenger);
}
