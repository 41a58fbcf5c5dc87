/*
 * Tests the pack manager on its own: after Init, the GL extension list and a resolution check on a
 * 1280x720 activity, it decides which remote pack URLs are still needed, picks the game language,
 * splits file names and tidies the external data folders. The download tests rely on these rules.
 * Packs.clear runs before and after each test so no manager state or switched feature passes
 * between tests.
 */
package com.welberex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** The pack manager's rules that the downloads rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
public class PackFilesManagerTest {
    /**
     * A URL in this resolution's folder; IsNeedFile below only keeps URLs of this folder or the
     * host root.
     */
    static final String URL = "http://packs.epicforces.example/1280x720/uni/";
    PackFilesManager pm = new PackFilesManager();

    @Before
    public void setUp() throws Exception {
        Packs.clear();
        pm.Init(RuntimeEnvironment.getApplication());
        pm.SetUpGLExtensionsString(Packs.GL_EXTENSIONS);
        // Fails the setup unless the manager accepts the activity's screen as one it has packs
        // for.
        assertTrue(pm.SetUpAndCheckResolutions(Robolectric.buildActivity(Activity.class).setup().get()));
    }

    @After
    public void tearDown() throws Exception {
        Packs.clear();
    }

    @Test
    @Config(qualifiers = "+de-rDE")
    public void neededFilesAreThoseOfThisResolutionAndLanguageNotYetThere() throws Exception {
        assertTrue(pm.IsNeedFile(URL + "data.afgpack"));
        assertTrue(pm.IsNeedFile(URL + "localization.de.afgpack"));
        // English localization packs are skipped under a German locale, yet "localization.en" with
        // no pack extension and "notes.en.txt" are still wanted.
        assertFalse(pm.IsNeedFile(URL + "localization.en.afgpack"));
        assertTrue(pm.IsNeedFile(URL + "localization.en"));
        assertTrue(pm.IsNeedFile(URL + "notes.en.txt"));
        // Packs at the host root are needed at every resolution.
        assertTrue(pm.IsNeedFile("http://packs.epicforces.example/dataAudio.afgpack"));
        // A folder of another resolution is not wanted.
        assertFalse(pm.IsNeedFile("http://packs.epicforces.example/800x480/uni/data.afgpack"));
        new File(pm.GetDataFolder()).mkdirs();
        Files.write(new File(pm.GetDestinationFileName("data.afgpack")).toPath(), new byte[1]);
        // A single byte at the destination is enough: presence, not size, makes a file no longer
        // needed.
        assertFalse(pm.IsNeedFile(URL + "data.afgpack"));
    }

    @Test
    @Config(qualifiers = "+fr-rFR")
    public void languageWithoutPacksFallsBackToEnglish() {
        // French has no packs, so English is chosen and only English localization packs are
        // wanted.
        assertEquals("en", pm.GetSupportedLanguage());
        assertTrue(pm.IsNeedFile(URL + "localization.en.afgpack"));
        assertFalse(pm.IsNeedFile(URL + "localization.de.afgpack"));
    }

    @Test
    public void languageCheckClosesThePackItFinds() throws Exception {
        String[] features = SupportedFeaturesHelper.getSupportedFeatures();
        // Switches the feature list through reflection, so the language check takes its
        // "obb_packs" path.
        GameRun.set(SupportedFeaturesHelper.class, "mSupportedFeatures", new String[] {"obb_packs"});
        new File(pm.GetDataFolder()).mkdirs();
        Files.write(new File(pm.GetDestinationFileName("localization.en.afgpack")).toPath(), new byte[1]);
        // Counts the process's open file descriptors, a Linux view.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++)
            assertTrue(pm.IsLanguageSupported("en"));
        // Fifty checks must open fewer than 25 lasting descriptors, so each check has to close the
        // pack it opens.
        assertTrue(new File("/proc/self/fd").list().length < open + 25);
        // Puts the shipped feature list back for later tests.
        GameRun.set(SupportedFeaturesHelper.class, "mSupportedFeatures", features);
    }

    @Test
    public void namesAndExtensions() {
        assertEquals("localization.en", pm.GetFileNameWithoutExtension("localization.en.afgpack"));
        // With no dot, a leading dot or a trailing dot the base name is "", while
        // GetFileExtension(".afgpack") still gives "afgpack".
        assertEquals("", pm.GetFileNameWithoutExtension("data"));
        assertEquals("", pm.GetFileNameWithoutExtension(".afgpack"));
        assertEquals("", pm.GetFileNameWithoutExtension("data."));
        // Only the last dot splits, as "localization.en.afgpack" keeps "localization.en" above.
        assertEquals("a", pm.GetFileNameWithoutExtension("a.b"));
        assertEquals("obb", pm.GetFileExtension("main.obb"));
        assertEquals("", pm.GetFileExtension("data"));
        assertEquals("afgpack", pm.GetFileExtension(".afgpack"));
    }

    @Test
    public void cleanUpRemovesOnlyVersionFolders() throws Exception {
        File base = new File(Environment.getExternalStorageDirectory(), "android/data/com.sellarix.epicforces");
        for (String dir : new String[] {"0.9/Epic Forces/data", "1.0", "1.02", "1.0.1", "updatable_resources"})
            new File(base, dir).mkdirs();
        Files.write(new File(base, "0.9/Epic Forces/data/data.afgpack").toPath(), new byte[1]);
        // Removes "0.9" with its nested files and "1.0", and keeps "1.02", "1.0.1" and
        // "updatable_resources".
        pm.CleanUpDataDirectory();
        assertFalse(new File(base, "0.9").exists());
        assertFalse(new File(base, "1.0").exists());
        assertTrue(new File(base, "1.02").exists());
        assertTrue(new File(base, "1.0.1").exists());
        assertTrue(new File(base, "updatable_resources").exists());
    }

    @Test
    public void databaseIsCopiedToPrivateStorage() throws Exception {
        new File(pm.GetDataFolder()).mkdirs();
        Files.write(new File(pm.GetDestinationFileName("TOMBLITZ2.db")).toPath(), new byte[] {1, 2, 3});
        // The database found in the data folder ends up in the app's private files, readable
        // through openFileInput.
        pm.PrepareDataDirectory();
        assertArrayEquals(new byte[] {1, 2, 3}, RuntimeEnvironment.getApplication().openFileInput("TOMBLITZ2.db").readAllBytes());
    }
}
