/*
 * Tests ResFileReader, which reads a zip stream and writes the entry of a given name to a file.
 * pack builds such an archive in memory from alternating names and contents. The tests check that
 * only the named entry is written, that a missing name writes nothing, and that a truncated
 * archive leaves no output file.
 */
package com.welberex.pack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResFileReaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Arguments alternate name and content, so an odd count throws ArrayIndexOutOfBoundsException
     * at the last name.
     */
    static byte[] pack(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Try-with-resources closes the zip so its end records are written before the bytes are
        // taken.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void extractsTheNamedResourceOnly() throws Exception {
        ResFileReader reader = new ResFileReader(new ByteArrayInputStream(pack("wall1", "first", "wall2", "second")));
        File out = new File(tmp.getRoot(), "wall2.apk");
        reader.ExtructResource("wall2", out);
        reader.Close();
        // The file holds only wall2's content, so wall1 was skipped, not written.
        assertArrayEquals("second".getBytes("UTF-8"), Files.readAllBytes(out.toPath()));

        reader = new ResFileReader(new ByteArrayInputStream(pack("wall1", "first")));
        File missing = new File(tmp.getRoot(), "wall3.apk");
        reader.ExtructResource("wall3", missing);
        reader.Close();
        // An absent name must not leave even an empty file.
        assertFalse(missing.exists());
    }

    @Test
    public void brokenPackLeavesNoFile() throws Exception {
        StringBuilder noise = new StringBuilder();
        // A fixed seed makes the noise, and so the cut, the same on every run. 500 random base-36
        // numbers keep the compressed entry well past 100 bytes.
        java.util.Random random = new java.util.Random(1);
        for (int i = 0; i < 500; i++)
            noise.append(Long.toString(random.nextLong(), 36));
        byte[] whole = pack("wall1", noise.toString());
        // Keeping only the first 100 bytes leaves the entry header but cuts off its data and the
        // archive's end.
        byte[] cut = java.util.Arrays.copyOf(whole, 100);
        ResFileReader reader = new ResFileReader(new ByteArrayInputStream(cut));
        File out = new File(tmp.getRoot(), "wall1.apk");
        reader.ExtructResource("wall1", out);
        reader.Close();
        // When an entry cannot be read to its end, no partial file may remain.
        assertFalse(out.exists());
    }
}
