/*
 * Shows a patient's photos in a grid and lets the user add them from the camera or an image
 * picker, view them and remove them. Per-patient state lives in columns read and written through
 * saver under nowId: "patient_avatar" holds one path or "empty_value", "photostorage" holds
 * further paths each ended with '|', and "photodates" holds one '|'-ended date per photo, with
 * date 0 for the avatar and date k+1 for stored path k. getData rebuilds the grid off the main
 * thread from these columns. addPhoto and the delete dialog change the columns and then call
 * setImages to reload. Grid cell 0 is the avatar, which opens in a viewer and cannot be deleted
 * here.
 */
package pro.valritec.patientlist2;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.github.fensalio.sugartask.SugarTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class PhotoActivity extends Activity {
    /**
     * File URI the camera is asked to write to; set by takePhoto before the camera starts and read
     * back in onActivityResult, because the result for request 100 is taken from this field rather
     * than from the returned intent.
     */
    Uri nowPhoto = null;
    GridView gridView;
    GridViewAdapter gridAdapter;
    /**
     * Folder for camera shots, assigned by createDirectory; generateFileUri builds file names
     * inside it.
     */
    File directory;
    DBSaver saver = new DBSaver();
    /**
     * Patient key for every saver column read or write; taken from the "nowId" intent extra in
     * onCreate.
     */
    String nowId = "";

    @Override
    @TargetApi(23)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_activity_layout);
        nowId = getIntent().getStringExtra("nowId");
        gridView = (GridView)
                findViewById(R.id.gridView);

        // A tap on cell p goes to deletePhoto(p), which opens the avatar for p = 0 and the delete
        // dialog for a stored photo otherwise.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                deletePhoto(position);
            }
        });
        Button camera = (Button) findViewById(R.id.camerBut);
        camera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                takePhoto();
            }
        });

        Button gallery = (Button) findViewById(R.id.photoCameraBut);
        gallery.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getPhotoGal();
            }
        });
        setImages();
        // If any of camera, write storage or read storage is not granted, camera and write storage
        // are requested together under code 1131, which onRequestPermissionsResult matches.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1131);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1131) {
            // Only the first result is read, which is the camera's because CAMERA is first in the
            // requested array.
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(PhotoActivity.this, "Теперь Вы можете пользоваться камерой!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(PhotoActivity.this, "Вы не сможете использовать камеру, пока не установите разрешение!", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Shows a wait notice when an avatar is set, then starts the reload in getData, which replaces
     * the grid's adapter when it is done. Called from onCreate and again after each add or delete
     * so the grid follows the saved columns.
     */
    public void setImages(){
        if (!saver.getPatientColumn(nowId, "patient_avatar").equals("empty_value")){
            Toast.makeText(this, getString(R.string.sys_wait), Toast.LENGTH_LONG).show();
        }
        getData();
    }
    /**
     * Makes sure the PatientManagerPhotos folder under the public Pictures folder exists before a
     * camera file is named or the grid is read.
     */
    private void createDirectory() {
        directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PatientManagerPhotos");
        if (!directory.exists())
            directory.mkdirs();
    }

    /**
     * Builds one grid item per picture on a SugarTask background thread and sets the adapter when
     * the task finishes or breaks. photoItems is filled only inside onBackground and read only in
     * the finish and broken listeners.
     */
    private void getData(){
        final ArrayList<PhotoActivity_ImageItem> photoItems = new ArrayList<>();
        SugarTask.with(this)
                .assign(new SugarTask.TaskDescription() {
                    @Override
                    public Object onBackground() {
                        ArrayList<String> uris;
                        createDirectory();
                        String dates = saver.getPatientColumn(nowId, "photodates");
                        // A column holding only "|" means no dates, so it is cleared before
                        // splitting.
                        if (dates.equals("|")){
                            dates = "";
                        }
                        final ArrayList<String> itDate = saver.splitList(dates, '|');
                        uris = new ArrayList<>();
                        // Index 0 is always the avatar slot, even when it holds "empty_value", so
                        // uris index i lines up with date index i.
                        uris.add(saver.getPatientColumn(nowId, "patient_avatar"));
                        String storage = saver.getPatientColumn(nowId, "photostorage");
                        String ioItem = "";
                        // Splits at each '|'; text after the last '|' is never added, so only
                        // terminated entries count. For "a|b|" this adds a and b.
                        for (int i = 0; i < storage.length(); i++) {
                            if (storage.charAt(i) != '|')
                                ioItem = ioItem + storage.charAt(i);
                            else {
                                uris.add(ioItem);
                                ioItem = "";
                            }
                        }


                        // A path whose file is gone gets no cell, so grid positions count only
                        // existing files; deletePhoto drops missing paths in the same way before
                        // it indexes.
                        for (int i = 0; i < uris.size(); i++) {
                            if (uris.get(i).contains("file:")){
                                // The "file:" prefix is dropped, so the plain path is checked and
                                // decoded.
                                uris.set(i, uris.get(i).replace("file:", ""));
                            }
                            File imgFile = new File(uris.get(i));

                            // A set avatar keeps cell 0 even when its file is gone, as tapping
                            // cell 0 opens the avatar and cell p opens stored photo p-1.
                            if (imgFile.exists() || (i == 0 && !uris.get(0).equals("empty_value"))) {
                                try {
                                    Bitmap myBitmap;
                                    BitmapFactory.Options optionsOutWH = new BitmapFactory.Options();
                                    optionsOutWH.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                    myBitmap = BitmapFactory.decodeFile(uris.get(i));
                                    // The thumbnail is 256 px wide and keeps the aspect ratio; for
                                    // example a 4000x3000 photo becomes 256x192. decodeFile
                                    // returns null for a file it cannot decode; that cell keeps its
                                    // place and date but has no picture.
                                    if (myBitmap != null)
                                        myBitmap = Bitmap.createScaledBitmap(myBitmap, 256, (int) (myBitmap.getHeight() * (256.0 / myBitmap.getWidth())), true);
                                    // The date is taken at the same index; if photodates has fewer
                                    // entries than paths, get throws, the loop stops there and the
                                    // items built so far are shown through the broken listener.
                                    photoItems.add(new PhotoActivity_ImageItem(myBitmap, itDate.get(i)));
                                } catch (OutOfMemoryError e) {
                                    // Out of memory: drop the stored photo that failed, with its
                                    // date, and close the screen. The avatar (i = 0) is not in
                                    // "photostorage" and stays.
                                    String localStorage = saver.getPatientColumn(nowId, "photostorage");
                                    ArrayList<String> ioSaver = saver.splitList(localStorage, '|');
                                    String localStorage_ = "";
                                    String localDates_ = "";
                                    // Rewrites "photostorage" with every entry except uris index i,
                                    // which is stored entry i-1, and "photodates" without date i.
                                    // Each kept entry gets its trailing '|' back, so the format
                                    // stays the same.
                                    for (int j = 0; j < ioSaver.size(); j++) {
                                        if (j != i - 1)
                                            localStorage_ = localStorage_ + ioSaver.get(j) + "|";
                                    }
                                    for (int j = 0; j < itDate.size(); j++) {
                                        if (j != i || i == 0)
                                            localDates_ = localDates_ + itDate.get(j) + "|";
                                    }
                                    // For example, with i = 2, photostorage a|b|c| and photodates
                                    // d0|d1|d2|d3|, the columns become a|c| and d0|d1|d3|.
                                    saver.savePatientColumn(nowId, "photostorage", localStorage_);
                                    saver.savePatientColumn(nowId, "photodates", localDates_);
                                    // The screen closes after the columns are written, so the next
                                    // opening loads without the photo that failed.
                                    finish();
                                    return null;
                                }
                            }
                        }
                        return null;
                    }
                })
                .handle(new SugarTask.MessageListener() {
                    // onBackground posts no messages, so nothing arrives here.
                    @Override
                    public void handleMessage(@NonNull Message message) {
                    }
                })
                .finish(new SugarTask.FinishListener() {
                    @Override
                    public void onFinish(@Nullable Object result) {
                        // Runs on completion and shows whatever photoItems holds at that point.
                        gridAdapter = new GridViewAdapter(PhotoActivity.this, R.layout.photo_activity_grid_item, photoItems);
                        gridView.setAdapter(gridAdapter);
                    }
                })

                .broken(new SugarTask.BrokenListener() {
                    @Override
                    public void onBroken(@NonNull Exception e) {
                        // On an exception the grid still gets the items decoded before it, so an
                        // error leaves a partial grid rather than an empty one.
                        gridAdapter = new GridViewAdapter(PhotoActivity.this, R.layout.photo_activity_grid_item, photoItems);
                        gridView.setAdapter(gridAdapter);

                    }
                })
                .execute();
    }
    /**
     * Request 100 is the camera, whose picture is at the path chosen before it started; 200 is the
     * picker, whose choice comes back as the intent's data. Results other than RESULT_OK are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == RESULT_OK) {
            addPhoto(nowPhoto);
        } if (requestCode == 200 && resultCode == RESULT_OK) {
            addPhoto(data.getData());
        }
    }
    /**
     * Turns the URI into a file path, rejects a path already stored as avatar or stored photo, and
     * then saves it: as the avatar when none is set, otherwise appended to photostorage. Either
     * way one date is appended to photodates and the "pohotos" count goes up by one, so dates stay
     * in the order photos were added.
     */
    public void addPhoto(Uri uri){
        String pathStr = uri.toString();
        if (pathStr.contains("file"))
            pathStr = pathStr.replace("file://", "");
        // A content URI is looked up in MediaStore for the file path behind it.
        if (pathStr.contains("content")){
            pathStr = getRealPathFromURI(PhotoActivity.this, uri);
            // A provider that gives no file path leaves nothing that could be stored.
            if (pathStr == null)
                return;
        }
        ArrayList<String> paths = new ArrayList<>();
        paths.add(saver.getPatientColumn(nowId, "patient_avatar"));
        String storage = saver.getPatientColumn(nowId, "photostorage");
        String ioItem = "";
        for (int i = 0; i < storage.length(); i++) {
            if (storage.charAt(i) != '|')
                ioItem = ioItem + storage.charAt(i);
            else {
                paths.add(ioItem);
                ioItem = "";
            }
        }
        // The duplicate check compares exact strings against the avatar and every terminated
        // stored path.
        if (paths.contains(pathStr)){
            Toast.makeText(this, getString(R.string.photo_exist_exception), Toast.LENGTH_SHORT).show();
            return;
        }
        // With no avatar set, the new photo becomes the avatar; its date is appended just like a
        // stored photo's.
        if (saver.getPatientColumn(nowId, "patient_avatar").equals("empty_value")) {
            // The counter starts at "0" the first time, so parseInt below gets a number.
            if (saver.getPatientColumn(nowId, "pohotos").equals("empty_value"))
                saver.savePatientColumn(nowId, "pohotos", "0");
            String toPhoto = pathStr.toString();
            int val = Integer.parseInt(saver.getPatientColumn(nowId, "pohotos")) + 1;
            String dates = saver.getPatientColumn(nowId, "photodates");
            if (dates.equals("empty_value") || dates.trim().equals("|")) {
                dates = "";
            }
            // Each date is terminated with '|' to match the format that splitList and the split loops
            // read.
            dates += new DateCalculate().getDate(0) + "|";
            saver.savePatientColumn(nowId, "photodates", dates);
            saver.savePatientColumn(nowId, "pohotos", val + "");
            saver.savePatientColumn(nowId, "patient_avatar", toPhoto);
            setImages();
        } else {
            if (saver.getPatientColumn(nowId, "pohotos").equals("empty_value"))
                saver.savePatientColumn(nowId, "pohotos", "0");
            String toPhoto = pathStr.toString();
            String storageSaver = saver.getPatientColumn(nowId, "photostorage");
            if (storageSaver.equals("empty_value")) {
                storageSaver = "";
            }
            // The new path is appended with its trailing '|', which the split loops need to count
            // it; for example "a|" becomes "a|b|".
            storageSaver += toPhoto + "|";
            int val = Integer.parseInt(saver.getPatientColumn(nowId, "pohotos")) + 1;
            String dates = saver.getPatientColumn(nowId, "photodates");
            if (dates.equals("empty_value") || dates.trim().equals("|")) {
                dates = "";
            }
            dates += new DateCalculate().getDate(0) + "|";
            saver.savePatientColumn(nowId, "photodates", dates);
            saver.savePatientColumn(nowId, "pohotos", val + "");
            saver.savePatientColumn(nowId, "photostorage", storageSaver + "");
            setImages();
        }
    }

    private Uri generateFileUri(int type) {
        createDirectory();
        Calendar calendar = Calendar.getInstance();
        File file = new File(directory.getPath() + "/" + "image_" + calendar.getTimeInMillis() + ".jpg");
        return Uri.fromFile(file);
    }
    /**
     * The camera app writes the full picture to nowPhoto; the URI is kept in the field because the
     * result only arrives later in onActivityResult.
     */
    public void takePhoto(){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        nowPhoto = generateFileUri(0);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, nowPhoto);
        startActivityForResult(intent, 100);
    }

    /**
     * Opens a chooser for any image type under request code 200.
     */
    public void getPhotoGal(){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent,""), 200);
    }

    /**
     * Position 0 opens the avatar in a viewer after a centered notice that it cannot be deleted.
     * Otherwise the stored paths are split, those whose file is missing are dropped so that pos -
     * 1 indexes the same photo as the grid cell, and a dialog shows a preview with a delete
     * button.
     */
    public void deletePhoto(final int pos){
        if (pos == 0){
            Toast toast = Toast.makeText(PhotoActivity.this, getString(R.string.delete_avatar_exception), Toast.LENGTH_LONG);
            // Toast.getView can return null, so the text is centered only when the view exists.
            TextView v = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
            if (v != null) {
                v.setGravity(Gravity.CENTER);
            }
            toast.setGravity(Gravity.CENTER, 0, 0);
            LinearLayout toastLayout;
            toastLayout = (LinearLayout) toast.getView();
            toast.show();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" +
                    saver.getPatientColumn(nowId, "patient_avatar")), "image/*");
            startActivity(intent);
            return;
        }
        String storage = saver.getPatientColumn(nowId, "photostorage");
        final String sDates = saver.getPatientColumn(nowId, "photodates");
        final ArrayList<String> itPhotos = new ArrayList<>();
        // Date indexes (stored photo i has date i+1) of the photos dropped below.
        final ArrayList<Integer> missing = new ArrayList<>();
        String ioItem = "";
        for (int i = 0; i < storage.length(); i++) {
            if (storage.charAt(i) != '|')
                ioItem = ioItem + storage.charAt(i);
            else {
                // Without its "file:" prefix, as the grid checks it.
                itPhotos.add(ioItem.replace("file:", ""));
                ioItem = "";
            }
        }
        // Paths whose file no longer exists are removed before indexing, so pos-1 counts only
        // files that exist. The loop runs from the end, so a removal shifts no unchecked item.
        for (int i = itPhotos.size() - 1; i >= 0; i--){
            File f = new File(itPhotos.get(i));
            if (!f.exists()) {
                itPhotos.remove(i);
                // i + 1 is the date index, since date 0 belongs to the avatar; for example a
                // missing third stored path (i = 2) marks date 3.
                missing.add(i + 1);
            }
        }
        final File imgFile = new File(itPhotos.get(pos - 1));
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(getString(R.string.photo_activity_photodialog_title));
        dialog.setContentView(R.layout.photo_activity_view_dialog);
        ImageView imageView = (ImageView) dialog.findViewById(R.id.showPhoto);
        Button button = (Button) dialog.findViewById(R.id.deletePhoto);
        if (imgFile.exists()) {
            Bitmap myBitmap;
            BitmapFactory.Options optionsOutWH = new BitmapFactory.Options();
            optionsOutWH.inPreferredConfig = Bitmap.Config.ARGB_8888;
            myBitmap = BitmapFactory.decodeFile(itPhotos.get(pos - 1));
            // The preview is 512 px wide and keeps the aspect ratio, for example 4000x3000 becomes
            // 512x384. A file that cannot be decoded gives null and no preview.
            if (myBitmap != null)
                myBitmap = Bitmap.createScaledBitmap(myBitmap, 512, (int)(myBitmap.getHeight() * (512.0 / myBitmap.getWidth())), true);
            imageView.setImageBitmap(myBitmap);
        }
        // Tapping the preview opens the full file in an external viewer.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("file://" +
                        imgFile), "image/*");
                startActivity(intent);
            }
        });
        // Deletion writes photostorage without entry pos - 1, writes photodates without the
        // matching date, deletes the file only in one setting, then reloads the grid and closes
        // the dialog.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String toSaver = "";
                for (int i = 0; i < itPhotos.size(); i++){
                    if (i != pos - 1) {
                        toSaver = toSaver + itPhotos.get(i) + "|";
                    }
                }
                // The storage list saved here is the filtered one, so entries whose files were
                // missing are also dropped from the column, and their dates below.
                saver.savePatientColumn(nowId, "photostorage", toSaver);
                String dates = sDates;
                String sDate = "";
                ArrayList<String> itDate = new ArrayList<>();
                // Same split as for paths: only '|'-terminated dates are kept.
                for (int i = 0; i < dates.length(); i++) {
                    if (dates.charAt(i) != '|')
                        sDate = sDate + dates.charAt(i);
                    else {
                        itDate.add(sDate);
                        sDate = "";
                    }
                }
                // The dates of the dropped photos go too; of the rest, the one at pos (counted
                // without them) is the deleted photo's.
                String datesToSave = "";
                int kept = 0;
                // kept grows only for dates not in missing, because && skips kept++ for them, and
                // the avatar's date has kept = 0. For example, with a|b|c|, d0|d1|d2|d3|, b
                // missing and pos = 2 (c): d0 and d1 stay, d2 is skipped as missing, d3 has kept =
                // 2 and is dropped, giving d0|d1|.
                for (int i = 0; i < itDate.size(); i++){
                    if (!missing.contains(i) && kept++ != pos) {
                        datesToSave += itDate.get(i) + "|";
                    }
                }
                // The image file itself is removed from storage only when the "delete_photo_mode"
                // setting is "YESDELETE"; otherwise just its path and date leave the columns.
                if (saver.get("delete_photo_mode").equals("YESDELETE")) {
                    File photoFile = new File(itPhotos.get(pos - 1));
                    photoFile.delete();
                }
                saver.savePatientColumn(nowId, "photodates", datesToSave);
                // The reload reads the columns just saved, so the grid loses the deleted cell.
                setImages();
                dialog.cancel();
            }
        });
        dialog.show();
    }
    /**
     * Returns the DATA column of the first row, or null when the query gives no cursor or no row.
     * The cursor is closed on every path, including when getColumnIndexOrThrow throws.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            // Only the DATA column, which holds the image's file-system path, is asked for.
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            if (cursor == null)
                return null;
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (!cursor.moveToFirst())
                return null;
            return cursor.getString(columnIndex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
