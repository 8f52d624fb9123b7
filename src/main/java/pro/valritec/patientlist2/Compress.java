/*
 * Packs the given files into one zip archive at _zipFile, naming each entry by the part of its
 * path after the last '/'. Any exception stops the whole run and is only printed, leaving an
 * archive with the entries written so far.
 */
package pro.valritec.patientlist2;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compress {
    private static final int BUFFER = 2048;

    private String[] _files;
    private String _zipFile;

    public Compress(String[] files, String zipFile) {
        _files = files;
        _zipFile = zipFile;
    }

    public void zip() {
        try (FileOutputStream dest = new FileOutputStream(_zipFile);
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest))) {
            BufferedInputStream origin = null;
            byte data[] = new byte[BUFFER];

            // Two paths with the same last segment give duplicate entry names, which
            // ZipOutputStream rejects with an exception, ending the loop.
            for(int i = 0; i < _files.length; i++) {
                Log.v("Compress", "Adding: " + _files[i]);
                try (FileInputStream fi = new FileInputStream(_files[i])) {
                    origin = new BufferedInputStream(fi, BUFFER);

                    ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;
                    // Copies the file in chunks of up to BUFFER (2048) bytes until read returns
                    // -1.
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
