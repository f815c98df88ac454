/*
 * Stand-in for the expansion zip file library, which no registry reached here serves: the
 * entries of a zip with where each one's data starts. commons-compress reads the zip.
 */
package com.android.vending.expansion.zipfile;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ZipResourceFile {
    /**
     * Holds only the name, data offset and size. The library's entry also keeps the zip's file
     * name and compression method, and gives an AssetFileDescriptor.
     */
    public static final class ZipEntryRO {
        public final String mFileName;
        public final long mOffset;
        public final long mUncompressedLength;

        ZipEntryRO(ZipArchiveEntry entry) {
            mFileName = entry.getName();
            mOffset = entry.getDataOffset();
            mUncompressedLength = entry.getSize();
        }
    }

    private final ZipEntryRO[] mEntries;

    public ZipResourceFile(String zipFileName) throws IOException {
        List<ZipEntryRO> entries = new ArrayList<>();
        try (ZipFile zip = ZipFile.builder().setFile(zipFileName).get()) {
            for (ZipArchiveEntry entry : Collections.list(zip.getEntries())) {
                entries.add(new ZipEntryRO(entry));
            }
        }
        mEntries = entries.toArray(new ZipEntryRO[0]);
    }

    public ZipEntryRO[] getAllEntries() {
        return mEntries;
    }
}
