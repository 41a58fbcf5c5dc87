/*
 * Wraps the input in a ZipInputStream and walks its entries forward only. ExtructResource copies
 * the first entry whose name equals the id into a file, and Close closes the zip stream together
 * with the stream it wraps.
 */
package com.welberex.pack;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads resources out of a resource pack (such as dataWallpapers.afgpack). A pack is a zip archive
 * whose entries are named by resource id, read as a stream so a pack inside a larger file works too.
 */
public class ResFileReader {
	private static final String LOG_TAG = "ResFileReader";

	private final ZipInputStream mZip;

	public ResFileReader(InputStream in) {
		mZip = new ZipInputStream(in);
	}

	/**
	 * Writes the entry named resId to outFile. The stream is read forward only, so each reader
	 * finds one resource; a missing resource or a read error is logged and leaves no file.
	 */
	public void ExtructResource(String resId, File outFile) {
		try {
			ZipEntry entry;
			// Entries before the match are skipped and cannot be read again from this reader.
			while ((entry = mZip.getNextEntry()) != null) {
				if (!entry.getName().equals(resId))
					continue;
				OutputStream out = new FileOutputStream(outFile);
				try {
					byte[] buf = new byte[8192];
					int n;
					// read returns -1 at the end of the current entry, so this loop copies exactly
					// one entry.
					while ((n = mZip.read(buf)) > 0)
						out.write(buf, 0, n);
				} finally {
					out.close();
				}
				return;
			}
			Log.e(LOG_TAG, "No resource " + resId + " in the pack");
		} catch (IOException e) {
			Log.e(LOG_TAG, "Can not extract " + resId + ": " + e);
			// Removes a partly written file; if the error came before the file was created, there
			// is nothing to delete.
			outFile.delete();
		}
	}

	public void Close() {
		try {
			mZip.close();
		} catch (IOException e) {
			Log.e(LOG_TAG, "Close: " + e);
		}
	}
}
