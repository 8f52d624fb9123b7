/*
 * Extracts a zip archive into the _location folder. The constructor creates that folder first, and
 * unzip writes each file entry, creating its parent folders as needed. _location is joined to
 * entry names as a plain string, so it must end with a path separator. Any exception stops
 * extraction and is only logged, and files already written stay.
 */
package pro.valritec.patientlist2;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
    private String _zipFile;
    private String _location;

    /**
     * Because of plain string joining, a location "/a/b" with an entry "x.txt" writes "/a/bx.txt".
     */
    public Decompress(String zipFile, String location) {
        _zipFile = zipFile;
        _location = location;
        _dirChecker("");
    }

    public void unzip() {
        try (FileInputStream fin = new FileInputStream(_zipFile);
             ZipInputStream zin = new ZipInputStream(fin)) {
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                Log.v("Decompress", "Unzipping " + ze.getName());
                // Entries that point outside the target folder are skipped
                if (ze.getName().contains("..")) {
                    continue;
                }
                if(ze.isDirectory()) {
                    _dirChecker(ze.getName());
                } else {
                    // Parent folders are created here too, as a folder entry may be missing or
                    // come later.
                    new File(_location + ze.getName()).getParentFile().mkdirs();
                    try (FileOutputStream fout = new FileOutputStream(_location + ze.getName())) {
                        int b;
                        // read returns -1 at the end of the current entry, not the archive, so
                        // each file receives only its own bytes, one byte per call.
                        while ((b = zin.read()) != -1){
                            fout.write(b);
                        }
                    }
                    zin.closeEntry();
                }
            }
        } catch(Exception e) {
            Log.e("Decompress", "unzip", e);
        }
    }

    private void _dirChecker(String dir) {
        File f = new File(_location + dir);
        // mkdirs creates any missing parent folders too, and its result is ignored, so a failure
        // shows up only when writing a file fails.
        if(!f.isDirectory()) {
            f.mkdirs();
        }}
}
