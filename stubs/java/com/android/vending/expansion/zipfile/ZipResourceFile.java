/*
 * Stand-in for the APK Expansion Zip Library's ZipResourceFile (Google Play's expansion-file support library): reads
 * the central directory of real zip files and hands out the stored (uncompressed) entries as descriptors with their
 * real offset and length. Later files override entries of earlier ones (a patch file over the main file).
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

public class ZipResourceFile {
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int CENTRAL_SIGNATURE = 0x02014b50;
    private static final int LOCAL_HEADER_SIZE = 30;

    private static final class Entry {
        File zip;
        boolean stored;
        long localHeaderOffset;
        long length;
    }

    private final HashMap<String, Entry> mEntries = new HashMap<String, Entry>();

    ZipResourceFile(String zipFileName) throws IOException {
        addPatchFile(zipFileName);
    }

    void addPatchFile(String zipFileName) throws IOException {
        File file = new File(zipFileName);
        RandomAccessFile in = new RandomAccessFile(file, "r");
        try {
            long eocd = findEndOfCentralDirectory(in);
            in.seek(eocd + 10);
            int count = readShort(in);
            in.seek(eocd + 16);
            long pos = readInt(in);
            for (int i = 0; i < count; i++) {
                in.seek(pos);
                if (readInt(in) != CENTRAL_SIGNATURE)
                    throw new IOException("bad central directory in " + zipFileName);
                in.seek(pos + 10);
                int method = readShort(in);
                in.seek(pos + 20);
                long compressedSize = readInt(in);
                long size = readInt(in);
                int nameLength = readShort(in);
                int extraLength = readShort(in);
                int commentLength = readShort(in);
                in.seek(pos + 42);
                long localHeaderOffset = readInt(in);
                byte[] name = new byte[nameLength];
                in.readFully(name);
                Entry entry = new Entry();
                entry.zip = file;
                // An entry counts as stored only when its method is 0 and its two sizes match,
                // whereas the library looks at the method alone.
                entry.stored = method == 0 && compressedSize == size;
                entry.localHeaderOffset = localHeaderOffset;
                entry.length = size;
                mEntries.put(new String(name, "UTF-8"), entry);
                pos += 46 + nameLength + extraLength + commentLength;
            }
        } finally {
            in.close();
        }
    }

    /** The descriptor of a stored entry, or null when the entry is missing or compressed. */
    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
        Entry entry = mEntries.get(assetPath);
        if (entry == null || !entry.stored)
            return null;
        try {
            RandomAccessFile in = new RandomAccessFile(entry.zip, "r");
            long offset;
            try {
                in.seek(entry.localHeaderOffset + 26);
                int nameLength = readShort(in);
                int extraLength = readShort(in);
                offset = entry.localHeaderOffset + LOCAL_HEADER_SIZE + nameLength + extraLength;
            } finally {
                in.close();
            }
            return new AssetFileDescriptor(ParcelFileDescriptor.open(entry.zip, ParcelFileDescriptor.MODE_READ_ONLY),
                    offset, entry.length);
        } catch (IOException e) {
            return null;
        }
    }

    private static long findEndOfCentralDirectory(RandomAccessFile in) throws IOException {
        for (long pos = in.length() - 22; pos >= 0 && pos >= in.length() - 22 - 65535; pos--) {
            in.seek(pos);
            if (readInt(in) == EOCD_SIGNATURE)
                return pos;
        }
        throw new IOException("not a zip file");
    }

    private static int readShort(RandomAccessFile in) throws IOException {
        return in.readUnsignedByte() | (in.readUnsignedByte() << 8);
    }

    private static long readInt(RandomAccessFile in) throws IOException {
        return (readShort(in) | ((long) readShort(in) << 16)) & 0xffffffffL;
    }
}
