package com.quaralia.doNotStarvePocket;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The service that downloads the game's expansion file.
 */
public class CustomDownloaderService extends DownloaderService {
}
