/*
 * Tests how WelberexProperties gathers settings from several sources, and how PropsHelper reads
 * and writes properties both as loose files and as entries inside zip archives. Each test builds
 * its inputs under a JUnit TemporaryFolder: zip writes archives entry by entry, and file writes
 * plain text. The @Before hook clears the three static caches of WelberexProperties by reflection.
 * loadProperties keeps what it loaded once, so without this a test would see an earlier test's
 * results. The first test also calls the hook partway through, to force a reload after it changes
 * the APK path.
 */
package com.welberex.properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PropertiesTest {
    /**
     * Entry path that the APK loader reads; the zip tests reuse it so that writes and reads agree
     * on one name.
     */
    private static final String ENTRY = "META-INF/welberex.properties";
    /**
     * An XML-format properties document with one key, used to show that the readers accept the XML
     * form as well as the key=value form.
     */
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
            + "<properties><entry key=\"kontagent_mode\">xml</entry></properties>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void forgetLoadedSources() throws Exception {
        // Each name must match a declared static field of WelberexProperties, or getDeclaredField
        // throws NoSuchFieldException and every test fails in setup.
        for (String name : new String[] {"propertiesFromAPKMetaInf", "propertiesFromManifestMetaData", "propertiesFromFile"}) {
            Field f = WelberexProperties.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * Arguments alternate entry name and entry text, so an odd count throws
     * ArrayIndexOutOfBoundsException on the missing last text; closing the stream writes the
     * central directory.
     */
    private File zip(String... namesAndTexts) throws Exception {
        File f = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    private File file(String text) throws Exception {
        File f = tmp.newFile();
        Files.writeString(f.toPath(), text);
        return f;
    }

    @Test
    public void welberexPropertiesFromMetaDataApkAndFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This archive holds only classes.dex and no properties entry, so the values asserted next
        // must come from a source other than the APK.
        app.getApplicationInfo().sourceDir = zip("classes.dex", "x").getPath();
        WelberexProperties.loadProperties(app);
        assertEquals("test", WelberexProperties.getProperty("kontagent_mode"));
        assertEquals("epicforces-kontagent-key", WelberexProperties.getProperty("kontagent_api_key"));

        // The APK source loaded empty once, so it is not read again.
        app.getApplicationInfo().sourceDir = zip(ENTRY, "kontagent_mode=apk").getPath();
        WelberexProperties.loadProperties(app);
        assertEquals("test", WelberexProperties.getProperty("kontagent_mode"));

        // Clearing the caches lets the new sourceDir be read: the APK value now wins, and
        // kontagent_api_key reads as an empty string instead of its earlier value.
        forgetLoadedSources();
        WelberexProperties.loadProperties(app);
        assertEquals("apk", WelberexProperties.getProperty("kontagent_mode"));
        assertEquals("", WelberexProperties.getProperty("kontagent_api_key"));

        // A file source overrides the APK value, and loading a missing file afterwards brings the
        // APK value back, so each file load replaces the earlier file layer instead of adding to
        // it.
        WelberexProperties.loadPropertiesFromFile(file(XML));
        assertEquals("xml", WelberexProperties.getProperty("kontagent_mode"));
        WelberexProperties.loadPropertiesFromFile(new File(tmp.getRoot(), "missing"));
        assertEquals("apk", WelberexProperties.getProperty("kontagent_mode"));

        // With the package's meta-data removed and the caches cleared, the APK entry alone still
        // supplies the value.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        forgetLoadedSources();
        WelberexProperties.loadProperties(app);
        assertEquals("apk", WelberexProperties.getProperty("kontagent_mode"));
    }

    @Test
    public void propsHelperReadsFilesAndZipEntries() throws Exception {
        assertEquals("xml", PropsHelper.loadPropertiesFromFile(file(XML)).getProperty("kontagent_mode"));
        assertEquals("b", PropsHelper.loadPropertiesFromFile(file("a=b\n")).getProperty("a"));
        // Empty text, a missing file and a null File each give an empty Properties instead of
        // throwing.
        assertTrue(PropsHelper.loadPropertiesFromFile(file("")).isEmpty());
        assertTrue(PropsHelper.loadPropertiesFromFile(new File(tmp.getRoot(), "missing")).isEmpty());
        assertTrue(PropsHelper.loadPropertiesFromFile(null).isEmpty());

        File zip = zip("a.txt", "text", ENTRY, XML);
        assertEquals("xml", PropsHelper.loadPropertiesFromZip(zip.getPath(), ENTRY).getProperty("kontagent_mode"));
        assertTrue(PropsHelper.loadPropertiesFromZip(zip.getPath(), "none.properties").isEmpty());
        // A file that is not a zip also yields an empty result instead of an exception.
        assertTrue(PropsHelper.loadPropertiesFromZip(file("not a zip").getPath(), ENTRY).isEmpty());
    }

    @Test
    public void storePropertiesToZipReplacesOrAddsTheEntry() throws Exception {
        Properties props = new Properties();
        props.setProperty("kontagent_mode", "stored");

        // The existing entry differs from ENTRY only in letter case, and the listing below shows
        // that it is replaced, not kept beside the new entry.
        File zip = zip("a.txt", "text", "meta-inf/WELBEREX.properties", "old=1");
        assertTrue(PropsHelper.storePropertiesToZip(zip, ENTRY, props));
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            z.stream().forEach(e -> names.add(e.getName()));
            assertEquals("text", new String(z.getInputStream(z.getEntry("a.txt")).readAllBytes(), StandardCharsets.UTF_8));
        }
        // Only a.txt and ENTRY remain, in that order, and a.txt keeps its contents through the
        // rewrite.
        assertEquals(List.of("a.txt", ENTRY), names);
        assertEquals(props, PropsHelper.loadPropertiesFromZip(zip.getPath(), ENTRY));

        File plain = zip("a.txt", "text");
        assertTrue(PropsHelper.storePropertiesToZip(plain, ENTRY, props));
        assertEquals("stored", PropsHelper.loadPropertiesFromZip(plain.getPath(), ENTRY).getProperty("kontagent_mode"));

        // A missing archive makes the call return false; no new archive is created in its place.
        assertEquals(false, PropsHelper.storePropertiesToZip(new File(tmp.getRoot(), "missing.zip"), ENTRY, props));

        // A damaged archive fails while it is rewritten and is put back as it was.
        File damaged = zip("a.txt", "text".repeat(500));
        // Truncating to 40 bytes cuts the archive off inside its first entry, so the rest of the
        // data and the central directory are gone.
        byte[] cut = Arrays.copyOf(Files.readAllBytes(damaged.toPath()), 40);
        Files.write(damaged.toPath(), cut);
        assertEquals(false, PropsHelper.storePropertiesToZip(damaged, ENTRY, props));
        // The file must equal the truncated bytes exactly, which shows that a failed rewrite
        // restores the original contents.
        assertArrayEquals(cut, Files.readAllBytes(damaged.toPath()));
    }
}
