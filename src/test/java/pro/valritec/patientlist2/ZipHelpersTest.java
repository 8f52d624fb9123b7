/*
 * Tests that the app's Compress and Decompress classes move files into a zip and back. One test
 * zips files from two different folders, checks that the entries keep only their file names, and
 * unzips them to a new folder comparing contents byte for byte. The other builds a zip by hand
 * with a ../ entry and a folder entry listed after its file, and checks that only the file inside
 * the destination is written.
 */
package pro.valritec.patientlist2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ZipHelpersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void compressStoresBareNamesAndDecompressGivesTheFilesBack() throws Exception {
        File one = new File(tmp.newFolder("a"), "one.txt");
        File two = new File(tmp.newFolder("b", "c"), "two.jpg");
        Files.write(one.toPath(), "first".getBytes(StandardCharsets.UTF_8));
        // The bytes cycle through every value as the cast wraps every 256, so binary content is
        // checked, not just text.
        byte[] bytes = new byte[5000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        Files.write(two.toPath(), bytes);
        File zip = new File(tmp.getRoot(), "out.zip");

        new Compress(new String[]{one.getPath(), two.getPath()}, zip.getPath()).zip();

        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(z.entries())) names.add(e.getName());
        }
        // Entries appear in the order the paths were given, with their folders left out.
        assertEquals(List.of("one.txt", "two.jpg"), names);
        File dest = new File(tmp.getRoot(), "dest");
        // The destination folder is not created first, and the path is passed ending in a slash.
        new Decompress(zip.getPath(), dest.getPath() + "/").unzip();
        assertEquals("first", new String(Files.readAllBytes(new File(dest, "one.txt").toPath()), StandardCharsets.UTF_8));
        assertArrayEquals(bytes, Files.readAllBytes(new File(dest, "two.jpg").toPath()));
    }

    @Test
    public void decompressSkipsEntriesWithDotDot_makesFoldersBeforeTheirEntries() throws Exception {
        File zip = new File(tmp.getRoot(), "in.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The folder entry sub/ comes after sub/inside.txt, so the file's folder must be made
            // before it is written.
            for (String name : new String[]{"../outside.txt", "sub/inside.txt", "sub/"}) {
                out.putNextEntry(new ZipEntry(name));
                // Folder entries carry no data.
                if (!name.endsWith("/")) out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        // The destination is nested so that ../outside.txt would land in x, which the next check
        // looks at.
        File dest = new File(tmp.getRoot(), "x/dest");
        new Decompress(zip.getPath(), dest.getPath() + "/").unzip();
        assertFalse(new File(tmp.getRoot(), "x/outside.txt").exists());
        assertTrue(new File(dest, "sub/inside.txt").exists());
    }
}
