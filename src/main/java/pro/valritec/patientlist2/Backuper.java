package pro.valritec.patientlist2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.github.fensalio.sugartask.SugarTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Screen for creating, restoring, uploading and downloading the patient backup. Each patient gets
 * its own folder copy of photos plus one text file, and the folder is zipped into
 * PatientManagerSource/BACKUP_PUT_HERE/backup.zip under PATH.
 */
public class Backuper extends Activity {
    File fDir;
    int okPat = 0;
    /**
     * Static because the static unzip() builds its paths from it. It is set in onCreate from the
     * storage preference, so it holds whatever root the last created screen chose.
     */
    static String PATH = "";
    int Backup_Warning = 0;
    Dialog dialog;
    TextView textViewPATH;
    DBSaver saver = new DBSaver();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backuper_layout);

        final SharedPreferences sps = PreferenceManager.getDefaultSharedPreferences(this);
        boolean useInternalMemory = sps.getBoolean("memory_internal_choosed", false);

        if (useInternalMemory == true) {
            PATH = getFilesDir().getPath();
        } else {
            PATH = Environment.getExternalStorageDirectory().getPath();
        }

        textViewPATH = (TextView) findViewById(R.id.textViewPATH);
        textViewPATH.setText(PATH);

        Button createButton = (Button) findViewById(R.id.createBack);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog = new Dialog(Backuper.this);
                dialog.setTitle(getString(R.string.backup));
                dialog.setContentView(R.layout.backup_info_dialo);
                TextView textViewID = (TextView) dialog.findViewById(R.id.backupInfoDialogText);
                textViewID.setText(getString(R.string.create_backup_text));
                Button dissButton = (Button)dialog.findViewById(R.id.backupInfoDialogBut);
                dissButton.setText(getString(R.string.sys_Next));
                dissButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        // okPat must start at zero for each run, because it is compared with the
                        // patient count to find the last finished copy task.
                        fDir = new File("");
                        okPat = 0;
                        createBackUp();
                    }
                });
                dialog.show();
            }
        });

        Button restoreButton = (Button) findViewById(R.id.restoreBack);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File fileBackup = new File(PATH+"/PatientManagerSource/BACKUP_PUT_HERE/backup.zip");
                if (fileBackup.exists() == false) {
                    Toast.makeText(Backuper.this, getString(R.string.backup_not_found) + "!", Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog = new Dialog(Backuper.this);
                dialog.setTitle(getString(R.string.backup_restore_title));
                dialog.setContentView(R.layout.backup_info_dialo);
                TextView textViewID = (TextView) dialog.findViewById(R.id.backupInfoDialogText);
                textViewID.setText(getString(R.string.backup_restore_text));
                Button dissButton = (Button)dialog.findViewById(R.id.backupInfoDialogBut);
                dissButton.setText(getString(R.string.sys_Next));
                dissButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        loadFromBackUp();
                    }
                });
                dialog.show();
            }
        });

        Button uploadButton = (Button) findViewById(R.id.loadDisk);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int upload = sps.getInt("backup_upload", 0);
                // Only the first three uses are free. After that, a user who has not bought the
                // upgrade and has run the app more than 15 times is sent to the upgrade screen and
                // the counter is not raised.
                if (upload>2 && sps.getInt("BuyProVersion", 0) == 0 && sps.getInt("runCount", 0)>15) {
                    Intent startNewActivityOpen = new Intent(Backuper.this, DialogUpgrade.class);
                    startActivity(startNewActivityOpen);
                    return;
                } else {
                    int currentVal = sps.getInt("backup_upload", 0);
                    sps.edit().putInt("backup_upload", currentVal+1).apply();
                }
                // Upload looks under PATH, where Create backup writes.
                File fileBackup = new File(PATH+"/PatientManagerSource/BACKUP_PUT_HERE/backup.zip");
                if (fileBackup.exists() == false) {
                    Toast.makeText(Backuper.this, getString(R.string.backup_not_found) + "!", Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog = new Dialog(Backuper.this);
                dialog.setTitle(getString(R.string.backup_upload_title));
                dialog.setContentView(R.layout.backup_info_dialo);
                TextView textViewID = (TextView) dialog.findViewById(R.id.backupInfoDialogText);
                textViewID.setText(getString(R.string.backup_upload_text));
                Button dissButton = (Button)dialog.findViewById(R.id.backupInfoDialogBut);
                dissButton.setText(getString(R.string.sys_Next));
                dissButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        Intent startNewActivityOpen = new Intent(Backuper.this, DriveSync.class);
                        startActivity(startNewActivityOpen);
                    }
                });
                dialog.show();
            }
        });

        Button downloadButton = (Button) findViewById(R.id.getDisk);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int upload = sps.getInt("backup_download", 0);
                if (upload>2 && sps.getInt("BuyProVersion", 0) == 0 && sps.getInt("runCount", 0)>15) {
                    Intent startNewActivityOpen = new Intent(Backuper.this, DialogUpgrade.class);
                    startActivity(startNewActivityOpen);
                    return;
                } else {
                    int currentVal = sps.getInt("backup_download", 0);
                    sps.edit().putInt("backup_download", currentVal+1).apply();
                }
                dialog = new Dialog(Backuper.this);
                dialog.setTitle(getString(R.string.backup_download_title));
                dialog.setContentView(R.layout.backup_info_dialo);
                TextView textViewID = (TextView) dialog.findViewById(R.id.backupInfoDialogText);
                textViewID.setText(getString(R.string.backup_download_text));
                Button dissButton = (Button)dialog.findViewById(R.id.backupInfoDialogBut);
                dissButton.setText(getString(R.string.sys_Next));
                dissButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        Intent startNewActivityOpen = new Intent(Backuper.this, DriveSyncDownload.class);
                        startActivity(startNewActivityOpen);
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Builds a new SOURCE_ folder and copies every patient's photos into it on background tasks.
     * When the last task finishes it writes PATIENTS_BACKUP.txt, zips the folder and puts archived
     * patients back into the archive.
     */
    public void createBackUp() {
        dialog = new Dialog(this);
        dialog.setTitle(getString(R.string.backup));
        dialog.setContentView(R.layout.backuper_process_dialog);
        TextView textViewID = (TextView) dialog.findViewById(R.id.backuperDialogText);
        textViewID.setText(getString(R.string.sys_wait));
        dialog.setCancelable(false);
        dialog.show();

        final ArrayList<String> backup = new ArrayList<String>();//В этой переменной храним все данные по резервной копии

        backup.add(saver.get(saver.COUNT));
        String patientInArchive = saver.get(saver.ARCHIVE);
        // Archived patients are moved out of the archive first so their ids appear in patientsIds
        // and get backed up. They are moved back after the file is written.
        for (String archivedId : saver.splitList(saver.get(saver.ARCHIVE),'|')) {
            saver.moveFromArchive(archivedId);
        }
        backup.add(saver.get(saver.IDS));
        backup.add(saver.get(saver.LASTADD));
        // The current root is stored so a restore can rewrite photo paths from this root to the
        // root in use at restore time.
        backup.add(PATH);

        String collections = saver.get(saver.IDS);

        final ArrayList<String> patientIds = new ArrayList<String>();//Тут храним id пациентов дял дальнейшей работы с ними

        String prom = "";
        // Only ids followed by '|' are kept. For example "3|7|" gives [3, 7], and a trailing id
        // with no '|' after it is dropped.
        for (int i = 0; i < collections.length(); i++) {
            if (collections.charAt(i) != '|') {
                prom = prom+collections.charAt(i);
            } else {
                patientIds.add(prom);
                prom = "";
            }
        }

        final int patientCount = patientIds.size();//Определяем количество пациентов для переноса
        //Теперь задаём имя папки для бекапа. В этом имени указана текущая дата и порядковый номер бекапа, который формируется исходя из того, есть ли уже папка
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        String timeString = sdf.format(calendar.getTime());

        boolean trying = true;
        int nomer = 0;
        // Picks the first free number for today's folder name, e.g. SOURCE_dd.MM.yyyy_0, then _1
        // when _0 already exists.
        while (trying == true) {
            File file = new File(PATH, "PatientManagerSource/SOURCE_"+timeString+"_"+nomer);
            if (file.exists()) {
                nomer++;
            } else {
                file.mkdirs();
                this.fDir = file;
                trying = false;
                //Теперь начинаем переносить фотографии пациентов в папку бекапа.
                //Сформировали массив, теперь с ним начинаем работа
                for (int i = 0; i < patientIds.size(); i++) {
                    final String patientId = patientIds.get(i);
                    SugarTask.with(this).assign(new SugarTask.TaskDescription() {
                        @Override
                        public Object onBackground() {
                            // Rewrites this patient's avatar and photo paths so they point at the
                            // copies inside fDir. The text file written later therefore refers to
                            // the backup folder.
                            reCopyPhotos(patientId);
                            return null;
                        }
                    }).handle(new SugarTask.MessageListener() {
                        @Override
                        public void handleMessage(@NonNull Message message) {

                        }
                    }).finish(new SugarTask.FinishListener() {
                        @Override
                        public void onFinish(@Nullable Object data) {
                            // Counts finished tasks. Only the task that brings the count up to
                            // patientCount goes on to write the file, so the file is written once,
                            // after all copies.
                            okPat = okPat+1;

                            if (okPat == patientCount) {
                                // Removes every other entry under PatientManagerSource, including
                                // BACKUP_PUT_HERE, which archiveDir creates again.
                                deletePrev();

                                // Eighteen lines per patient in this fixed order. loadFromBackUp
                                // reads them back by position, so both lists must change together.
                                for (int i = 0; i < patientIds.size(); i++) {
                                    backup.add(saver.getPatientColumn(patientIds.get(i), "name"));
                                    backup.add(saver.getPatientColumn(patientIds.get(i), "age"));
                                    backup.add(saver.getPatientColumn(patientIds.get(i), "date"));
                                    backup.add(saver.getPatientColumn(patientIds.get(i), "diagnose"));
                                    backup.add(saver.getPatientColumn(patientIds.get(i), "gender"));
                                    backup.add(saver.getPatientColumn(patientIds.get(i), "room"));
                                    backup.add(saver.getPatientColumn(patientIds.get(i), "vozrast"));
                                    backup.add(saver.getPatientColumn(patientIds.get(i), "analises"));
                                    backup.add(saver.getPatientColumn(patientIds.get(i), "iss"));
                                    backup.add(saver.getPatientColumn(patientIds.get(i), "iss_spinners"));
                                    backup.add(saver.getPatientColumn(patientIds.get(i), "oper"));
                                    backup.add(saver.getPatientColumn(patientIds.get(i), "patient_avatar"));
                                    backup.add(saver.getPatientColumn(patientIds.get(i), "pohotos"));
                                    backup.add(saver.getPatientColumn(patientIds.get(i), "photostorage"));
                                    backup.add(saver.getPatientColumn(patientIds.get(i), "photodates"));
                                    backup.add(saver.getPatientColumn(patientIds.get(i), "notes"));
                                    backup.add(saver.getPatientColumn(patientIds.get(i), "address"));
                                    backup.add(saver.getPatientColumn(patientIds.get(i), "datetoarchive"));
                                }

                                // The last two lines are the archived ids and the colored patients
                                // list. The restore reads them after the patient blocks.
                                backup.add(patientInArchive);
                                backup.add(saver.get("colored_patients"));

                                //Получилось что-то типа этого
                                //patientsCount    patientsIds
                                //lastadd   pathPhoto  name (element)
                                //age       date        diagnose            gender          room        vozrast     analises    iss
                                //iss_spinner oper  patient_avatar  pohotos   photostorage    photodates notes   address   datetoarchive
                                // column_id(element)   column_id(element)......(o_O)

                                String combined = "";

                                for (int i=0; i<backup.size(); i++) {
                                    // Every value takes one line; its backslashes and newlines
                                    // are escaped and unescaped again on restore.
                                    combined = combined+backup.get(i).replace("\\", "\\\\").replace("\n", "\\n")+"\n";
                                }

                                boolean written = false;
                                try (FileWriter fileWriter = new FileWriter(fDir.getPath()+"/PATIENTS_BACKUP.txt")) {
                                    BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                                    bufferedWriter.write(combined);
                                    bufferedWriter.close();
                                    written = true;
                                } catch (FileNotFoundException ex) {
                                    ex.printStackTrace();
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                                // Without the text file the zip would hold no patient data: none is
                                // made, and the storage warning is shown in place of Done.
                                if (written) {
                                    archiveDir();
                                } else {
                                    Toast.makeText(Backuper.this, getString(R.string.Backup_Warning) + "!", Toast.LENGTH_LONG).show();
                                    Backup_Warning = 0;
                                    dialog.cancel();
                                }
                                for (String archivedId : saver.splitList(patientInArchive,'|')) {
                                    saver.moveToArchive(archivedId);
                                }
                            }
                        }
                    }).broken(new SugarTask.BrokenListener() {
                        @Override
                        public void onBroken(@NonNull Exception e) {

                        }
                    }).execute();
                }
                // With no patients no task runs, so nothing else would close the wait dialog.
                if (patientCount == 0) {
                    dialog.cancel();
                }
            }
        }
    }
    /**
     * Deletes every folder under PatientManagerSource except BACKUP_PUT_HERE, extracts backup.zip
     * there, then loads PATIENTS_BACKUP.txt into the saver. Line 0 is the count, 1 the ids, 2
     * lastadd, 3 the old root, and from 4 come 18 lines per patient.
     */
    public void loadFromBackUp() {
        dialog = new Dialog(this);
        dialog.setTitle(getString(R.string.backup));
        dialog.setContentView(R.layout.backuper_process_dialog);
        TextView textViewID = (TextView) dialog.findViewById(R.id.backuperDialogText);
        textViewID.setText(getString(R.string.sys_wait));
        dialog.setCancelable(false);
        dialog.show();

        File backupDir = new File(PATH+"/PatientManagerSource/BACKUP_PUT_HERE");
        File[] buckups = new File(PATH, "PatientManagerSource").listFiles();
        // The earlier folders are removed first so that, after extraction, the only SOURCE_ folder
        // left is the one from the zip.
        for (int i=0; i<buckups.length; i++) {
            if (buckups[i].equals(backupDir) == false) {
                deleteDirectory(buckups[i]);
            }
        }
        //Все папки, кроме директории с файлом бэкапа, удалены
        SugarTask.with(this).assign(new SugarTask.TaskDescription() {
            @Override
            public Object onBackground() {
                unzip();
                return null;
            }
        }).handle(new SugarTask.MessageListener() {
            @Override
            public void handleMessage(@NonNull Message msg) {

            }
        }).finish(new SugarTask.FinishListener() {
            @Override
            public void onFinish(@Nullable Object data) {
                final ArrayList<String> backup = new ArrayList<String>();
                File[] ok = new File(PATH, "PatientManagerSource").listFiles();
                // If no SOURCE_ folder is found, this placeholder makes the read fail. The backup
                // list then stays empty, nothing is restored and "backup not found" is shown.
                File sourceDir = new File("aa");
                for (int i=0; i<ok.length; i++) {
                    // The last entry whose path contains SOURCE_ wins.
                    if (ok[i].getPath().contains("SOURCE_")) {//Да, он ОДИН, ошибка исключена
                        sourceDir = ok[i];
                    }
                }
                //Загружаем данные из файла бекапа
                String fileName = "PATIENTS_BACKUP.txt";
                File filePath = new File(sourceDir, fileName);

                try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
                    String st;

                    while ((st = br.readLine()) != null) {
                        backup.add(st.replace("\\\\", "\u0000").replace("\\n", "\n").replace("\u0000", "\\"));
                    }
                } catch (IOException e) {
                    Toast.makeText(Backuper.this, getString(R.string.backup_not_found) + "!", Toast.LENGTH_SHORT).show();
                }
                //Загрузил!
                if (backup.size()>0) {
                    saver.save(saver.COUNT, backup.get(0));
                    saver.save(saver.IDS, backup.get(1));
                    saver.save(saver.LASTADD, backup.get(2));
                    String oldPath = backup.get(3);

                    String collections = saver.get(saver.IDS);

                    final ArrayList<String> patientIds = saver.splitList(collections, '|');//Тут храним id пациентов дял дальнейшей работы с ними

                    // Index 4 is the first patient's name. Each patient takes 18 lines, so patient
                    // k begins at 4 + 18*k.
                    int id = 4;
                    for (int i=0; i<patientIds.size(); i++) {
                        saver.savePatientColumn(patientIds.get(i), "name", backup.get(id));
                        id++;
                        saver.savePatientColumn(patientIds.get(i), "age", backup.get(id));
                        id++;
                        saver.savePatientColumn(patientIds.get(i), "date", backup.get(id));
                        id++;
                        saver.savePatientColumn(patientIds.get(i), "diagnose", backup.get(id));
                        id++;
                        saver.savePatientColumn(patientIds.get(i), "gender", backup.get(id));
                        id++;
                        saver.savePatientColumn(patientIds.get(i), "room", backup.get(id));
                        id++;
                        saver.savePatientColumn(patientIds.get(i), "vozrast", backup.get(id));
                        id++;
                        saver.savePatientColumn(patientIds.get(i), "analises", backup.get(id));
                        id++;
                        saver.savePatientColumn(patientIds.get(i), "iss", backup.get(id));
                        id++;
                        saver.savePatientColumn(patientIds.get(i), "iss_spinners", backup.get(id));
                        id++;
                        saver.savePatientColumn(patientIds.get(i), "oper", backup.get(id));
                        id++;
                        // The old root is used as a regular expression, and each match is replaced
                        // with the current PATH so the photos point to where they were extracted.
                        saver.savePatientColumn(patientIds.get(i), "patient_avatar", backup.get(id).replaceAll(oldPath, PATH));
                        id++;
                        saver.savePatientColumn(patientIds.get(i), "pohotos", backup.get(id));
                        id++;
                        saver.savePatientColumn(patientIds.get(i), "photostorage", backup.get(id).replaceAll(oldPath, PATH));
                        id++;
                        saver.savePatientColumn(patientIds.get(i), "photodates", backup.get(id));
                        id++;
                        saver.savePatientColumn(patientIds.get(i), "notes", backup.get(id));
                        id++;
                        saver.savePatientColumn(patientIds.get(i), "address", backup.get(id));
                        id++;
                        saver.savePatientColumn(patientIds.get(i), "datetoarchive", backup.get(id));
                        id++;
                    }
                    // The file may end before these two lines. Reading past the end then lands in
                    // the catch, which clears both lists.
                    try {
                        String patientInArchive = backup.get(id);
                        id++;
                        String coloredPatients = backup.get(id);

                        // The archive list is emptied first and then rebuilt by moveToArchive, one
                        // id at a time.
                        saver.save(saver.ARCHIVE,"");
                        saver.save("colored_patients",coloredPatients);

                        for (String archivedId : saver.splitList(patientInArchive, '|')) {
                            saver.moveToArchive(archivedId);
                        }
                    } catch (Exception e) {
                        saver.save(saver.ARCHIVE,"");
                        saver.save("colored_patients","");
                    }
                }
                MainActivity.setListItems(Backuper.this);
                dialog.cancel();
            }
        }).broken(new SugarTask.BrokenListener() {
            @Override
            public void onBroken(@NonNull Exception e) {

            }
        }).execute();
    }

    /**
     * Copies the avatar and every stored photo of one patient into fDir as image_<millis>_<id>.jpg
     * and image_<millis>_<id>_<index>.jpg, so copies made at the same moment keep apart, and saves
     * the new absolute paths back to that patient.
     */
    public void reCopyPhotos(String id) {
        String avatar_photo = saver.getPatientColumn(id, "patient_avatar");
        String storage = saver.getPatientColumn(id, "photostorage");

        // "empty_value" marks a patient without an avatar.
        if (avatar_photo.equals("empty_value") == false) {
            File source = new File(avatar_photo);
            Calendar calendar = Calendar.getInstance();
            File dest = new File(this.fDir.getPath() + "/image_" + calendar.getTimeInMillis() + "_" + id + ".jpg");
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                String newPath = dest.getAbsolutePath();
                // The avatar path is replaced only when the copy succeeded. On failure the old
                // path stays.
                saver.savePatientColumn(id, "patient_avatar", newPath);
            } catch (Exception e) {

            }
        }

        // "empty_value" or a lone "|" both mean the photo list is empty.
        if (storage.equals("empty_value") || storage.trim().equals("|")) {//Нет фотографий, пропускаем этот шаг

        } else {//Фотографии найдены
            ArrayList<String> storageArr = saver.splitList(storage, '|');
            ArrayList<String> newArr = new ArrayList<String>();

            for (int i = 0; i < storageArr.size(); i++) {
                String path = storageArr.get(i);

                File source = new File(path);
                Calendar calendar = Calendar.getInstance();
                File dest = new File(this.fDir.getPath() + "/image_" + calendar.getTimeInMillis() + "_" + id + "_" + i + ".jpg");
                try (InputStream in = new FileInputStream(source);
                     OutputStream out = new FileOutputStream(dest)) {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    String newPath = dest.getAbsolutePath();
                    newArr.add(newPath);
                } catch (Exception e) {

                }
            }

            // The list is rebuilt only from the photos that copied successfully, each followed by
            // '|', for example "a.jpg|b.jpg|".
            String finalPhotoList = "";
            for (int i=0; i<newArr.size(); i++) {
                finalPhotoList = finalPhotoList+newArr.get(i)+"|";
            }

            saver.savePatientColumn(id, "photostorage", finalPhotoList);
        }
    }

    /**
     * Deletes everything in PatientManagerSource except the current backup folder.
     */
    public void deletePrev() {
        try {
            File[] sourcez = new File(PATH, "PatientManagerSource").listFiles();
            for (int i = 0; i < sourcez.length; i++) {
                if (sourcez[i].getPath().equals(fDir.getPath()) == true) {

                } else {
                    deleteDirectory(sourcez[i]);
                }
            }
        } catch (Exception e) {
            // If listing or deleting throws while internal storage is chosen, the whole backup
            // starts again on the internal files directory. Otherwise a centered warning toast is
            // shown.
            SharedPreferences sps = PreferenceManager.getDefaultSharedPreferences(this);
            boolean useInternalMemory = sps.getBoolean("memory_internal_choosed", false);
            if (useInternalMemory == true) {
                SharedPreferences.Editor ed = sps.edit();
                ed.putBoolean("memory_internal_choosed", true);
                ed.commit();
                PATH = getFilesDir().getPath();
                fDir = new File("");
                okPat = 0;
                createBackUp();
                return;
            }
            Toast toast = Toast.makeText(this, getString(R.string.Backup_Warning).toUpperCase() + "!", Toast.LENGTH_LONG);
            TextView v = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
            if( v != null) v.setGravity(Gravity.CENTER);
            toast.setGravity(Gravity.CENTER, 0, 0);

            LinearLayout toastLayout = (LinearLayout) toast.getView();

            ImageView imageSourceWarn = new ImageView(getApplicationContext());
            imageSourceWarn.setImageResource(R.drawable.ic_error);

            if (toastLayout != null) toastLayout.addView(imageSourceWarn, 0);

            toast.show();
            // This flag stops archiveDir from showing "Done" after the warning, and archiveDir
            // clears it again.
            Backup_Warning = 1;
        }
    }

    /**
     * Recursively deletes the children and then the directory itself. It returns the result of
     * deleting path, and a path that cannot be listed is left in place and reported as deleted.
     */
    public boolean deleteDirectory(File path) {
        if( path.exists() ) {
            File[] files = path.listFiles();
            if (files == null){
                return true;
            }
            for(int i=0; i<files.length; i++) {
                if(files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                }
                else {
                    files[i].delete();
                }
            }
        }
        return( path.delete() );
    }

    public void zipFiles() {
        File[] ok = fDir.listFiles();
        String[] okString = new String[ok.length];
        for (int i=0; i<okString.length; i++) {
            okString[i] = ok[i].getPath();
        }
        File fi = new File(fDir, "backup.zip");
        new Compress(okString, fi.getPath()).zip();
    }

    private void  archiveDir() {
        SugarTask.with(this).assign(new SugarTask.TaskDescription() {
            @Override
            public Object onBackground() {
                try {
                    Calendar calendar = Calendar.getInstance();
                    // The old zip is removed first so addFolder writes a fresh archive instead of
                    // adding to the previous one.
                    File dDir = new File(PATH + "/PatientManagerSource/BACKUP_PUT_HERE/backup.zip");
                    if (dDir.exists()) {
                        dDir.delete();
                    }
                    dDir = new File(PATH + "/PatientManagerSource/BACKUP_PUT_HERE");
                    if (dDir.exists() == false) {
                        dDir.mkdirs();
                    }
                    net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(PATH + "/PatientManagerSource/BACKUP_PUT_HERE/backup.zip");
                    String directoryToZip = fDir.getPath();
                    net.lingala.zip4j.model.ZipParameters parameters = new net.lingala.zip4j.model.ZipParameters();
                    parameters.setCompressionMethod(net.lingala.zip4j.util.Zip4jConstants.COMP_DEFLATE);
                    parameters.setCompressionLevel(net.lingala.zip4j.util.Zip4jConstants.DEFLATE_LEVEL_NORMAL);
                    // addFolder stores the folder name in each entry, so entries start with
                    // SOURCE_. That is why unzip extracts into PatientManagerSource itself.
                    zipFile.addFolder(directoryToZip, parameters);
                }catch(Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }).handle(new SugarTask.MessageListener() {
            @Override
            public void handleMessage(@NonNull Message msg) {

            }
        }).finish(new SugarTask.FinishListener() {
            @Override
            public void onFinish(@Nullable Object data) {
                if (Backup_Warning==0) {
                    Toast.makeText(Backuper.this, getString(R.string.sys_Done), Toast.LENGTH_SHORT).show();
                }
                Backup_Warning = 0;
                // Closes the "please wait" dialog that createBackUp made non-cancelable.
                dialog.cancel();
            }
        }).broken(new SugarTask.BrokenListener() {
            @Override
            public void onBroken(@NonNull Exception e) {
                
            }
        }).execute();
    }

    public static void unzip() {
        String zipFile = PATH + "/PatientManagerSource/BACKUP_PUT_HERE/backup.zip";
        // The zip entries already carry their SOURCE_ folder, so the target is the parent
        // directory.
        String unzipLocation = PATH + "/PatientManagerSource/";

        File f = new File(unzipLocation);
        f.mkdirs();

        try {
            net.lingala.zip4j.core.ZipFile z = new net.lingala.zip4j.core.ZipFile(zipFile);
            if (z.isEncrypted()) {
                z.setPassword("password");
            }
            for (Object header : z.getFileHeaders()) {
                net.lingala.zip4j.model.FileHeader fileHeader = (net.lingala.zip4j.model.FileHeader) header;
                // Entries whose names resolve outside PatientManagerSource, e.g. through "../",
                // are skipped.
                if (isInsideDir(f, fileHeader.getFileName())) {
                    z.extractFile(fileHeader, unzipLocation);
                }
            }
        } catch(net.lingala.zip4j.exception.ZipException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean isInsideDir(File baseDir, String entryName) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = new File(baseDir, entryName).getCanonicalPath();
        // The separator is appended so a sibling such as PatientManagerSourceX does not count as
        // inside the directory.
        return targetPath.startsWith(basePath + File.separator);
    }
}
