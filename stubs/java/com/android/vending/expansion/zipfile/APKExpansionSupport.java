/*
 * Stand-in for the APK Expansion Zip Library's APKExpansionSupport (Google Play's expansion-file support library):
 * finds the main and patch expansion files under the app's obb folder and opens them as one ZipResourceFile.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class APKExpansionSupport {
    private static final String EXP_PATH = "/Android/obb/";

    /** The expansion files present for the given versions (0 = none), main first. */
    static String[] getAPKExpansionFiles(Context ctx, int mainVersion, int patchVersion) {
        String packageName = ctx.getPackageName();
        // Builds the path without checking that external storage is mounted, unlike the library,
        // which returns no files when it is not.
        File expPath = new File(Environment.getExternalStorageDirectory() + EXP_PATH + packageName);
        ArrayList<String> ret = new ArrayList<String>();
        if (mainVersion > 0) {
            File main = new File(expPath, "main." + mainVersion + "." + packageName + ".obb");
            if (main.isFile())
                ret.add(main.getPath());
        }
        if (patchVersion > 0) {
            File patch = new File(expPath, "patch." + patchVersion + "." + packageName + ".obb");
            if (patch.isFile())
                ret.add(patch.getPath());
        }
        return ret.toArray(new String[ret.size()]);
    }

    public static ZipResourceFile getResourceZipFile(String[] expansionFiles) throws IOException {
        ZipResourceFile apkExpansionFile = null;
        for (String expansionFilePath : expansionFiles) {
            if (apkExpansionFile == null)
                apkExpansionFile = new ZipResourceFile(expansionFilePath);
            else
                apkExpansionFile.addPatchFile(expansionFilePath);
        }
        return apkExpansionFile;
    }

    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
        return getResourceZipFile(getAPKExpansionFiles(ctx, mainVersion, patchVersion));
    }
}
