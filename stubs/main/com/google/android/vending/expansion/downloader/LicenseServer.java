/*
 * Stand-in for the store's licence server, which cannot be reached here: it refuses every
 * request, so no expansion file address is ever handed out.
 */
package com.google.android.vending.expansion.downloader;

final class LicenseServer {
    static boolean grantsAccess(String packageName) {
        return false;
    }
}
