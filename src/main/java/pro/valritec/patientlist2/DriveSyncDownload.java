package pro.valritec.patientlist2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Brings a backup.zip from the user's Google Drive through the system document picker and puts it
 * where Backuper's restore reads it.
 */
public class DriveSyncDownload extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/zip");
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            File backupDir = new File(Backuper.PATH + "/PatientManagerSource/BACKUP_PUT_HERE");
            backupDir.mkdirs();
            try {
                DriveSync.copy(getContentResolver().openInputStream(data.getData()), new FileOutputStream(new File(backupDir, "backup.zip")));
                Toast.makeText(this, getString(R.string.sys_Done), Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        finish();
    }
}
