/*
 * Robolectric tests of one patient's photo grid: cell 0 is the avatar and the next cells are the
 * stored photos, each labelled with the matching photodates entry. Photos are real PNG files
 * written under external storage, and patient columns are set and checked through DBSaver.
 * PhotoActivity fills its grid after a background load, so each step that changes photos is
 * followed by waitForGrid, which polls until the expected cell count appears; taps open a view
 * dialog whose buttons show or delete a photo.
 */
package pro.valritec.patientlist2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    private final DBSaver saver = new DBSaver();

    /** Writes a small PNG to a temp file, as a camera or gallery app leaves one. */
    private static String png(String name) throws Exception {
        // Files go into a shots folder under external storage; mkdirs leaves an existing folder as
        // is, and an existing file of that name is overwritten.
        File dir = new File(Environment.getExternalStorageDirectory(), "shots");
        dir.mkdirs();
        File f = new File(dir, name);
        writePng(f);
        return f.getPath();
    }

    private static void writePng(File f) throws Exception {
        // A 40 by 30 ARGB bitmap written as PNG gives a file that decodes as an image.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Stores a patient with an avatar and two photos, each with its own date. */
    private String patientWithPhotos(String[] paths) {
        String id = AppDriver.addPatient("Ivanov", "40", "01.02.2020", "12", "Flu");
        // paths[0] becomes the avatar and paths[1] and paths[2] the photos, each followed by '|';
        // the three dates pair with avatar, first and second photo in that order, and pohotos
        // holds the count 3.
        saver.savePatientColumn(id, "patient_avatar", paths[0]);
        saver.savePatientColumn(id, "photostorage", paths[1] + "|" + paths[2] + "|");
        saver.savePatientColumn(id, "photodates", "01.01.2021|02.01.2021|03.01.2021|");
        saver.savePatientColumn(id, "pohotos", "3");
        return id;
    }

    /**
     * Builds the activity from the intent and waits until the grid shows cells entries.
     */
    private static PhotoActivity open(Intent intent, int cells) throws Exception {
        PhotoActivity photos = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        return waitForGrid(photos, cells);
    }

    /** The grid is filled after SugarTask's background load posts back to the main thread. */
    private static PhotoActivity waitForGrid(PhotoActivity photos, int cells) throws Exception {
        GridView grid = photos.findViewById(R.id.gridView);
        // Polls at most 100 times, 50 ms apart, about 5 seconds in all, idling the main looper
        // each time so the posted result is applied; the loop stops once the count matches, and
        // the final assert fails when it never does.
        for (int i = 0; i < 100 && (grid.getAdapter() == null || grid.getAdapter().getCount() != cells); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(cells, grid.getAdapter().getCount());
        return photos;
    }

    private static TextView cellDate(PhotoActivity photos, int pos) {
        GridView grid = photos.findViewById(R.id.gridView);
        // Builds a fresh cell view for position pos and returns its date label.
        return grid.getAdapter().getView(pos, null, grid).findViewById(R.id.text);
    }

    private static void tap(PhotoActivity photos, int pos) {
        GridView grid = photos.findViewById(R.id.gridView);
        // Taps a cell with pos as both position and id, then idles so the dialog or intent it
        // starts is in place.
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
        shadowOf(getMainLooper()).idle();
    }

    private static String today() {
        // Today's date in the dd.MM.yyyy form the grid labels use.
        return new SimpleDateFormat("dd.MM.yyyy").format(Calendar.getInstance().getTime());
    }

    @Test
    public void viewerAvatarOpensGridOfAvatarAndPhotos_cellsOpenViewDialogAndViewer() throws Exception {
        MainActivity main = AppDriver.startMain();
        String[] paths = {png("a.png"), png("b.png"), png("c.png")};
        String id = patientWithPhotos(paths);
        ListView drawer = main.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
        Activity viewer = Robolectric.buildActivity(ViewerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The viewer's avatar button opens the grid for the patient id it was given.
        viewer.findViewById(R.id.viewModeAvatar).performClick();
        Intent toPhotos = shadowOf(viewer).getNextStartedActivity();
        assertEquals(id, toPhotos.getStringExtra("nowId"));

        PhotoActivity photos = open(toPhotos, 3);
        GridView grid = photos.findViewById(R.id.gridView);
        String[] dates = {"01.01.2021", "02.01.2021", "03.01.2021"};
        // All three cells carry a decoded image and their own date, in stored order.
        for (int i = 0; i < 3; i++) {
            android.view.View cell = grid.getAdapter().getView(i, null, grid);
            assertNotNull(((ImageView) cell.findViewById(R.id.image)).getDrawable());
            assertEquals(dates[i], ((TextView) cell.findViewById(R.id.text)).getText().toString());
        }

        tap(photos, 2);
        Dialog view = ShadowDialog.getLatestDialog();
        assertTrue(view.isShowing());
        assertNotNull(((ImageView) view.findViewById(R.id.showPhoto)).getDrawable());
        view.findViewById(R.id.showPhoto).performClick();
        Intent shown = shadowOf(photos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shown.getAction());
        assertEquals(Uri.parse("file://" + paths[2]), shown.getData());
        view.cancel();

        tap(photos, 0);
        assertEquals(photos.getString(R.string.delete_avatar_exception), ShadowToast.getTextOfLatestToast());
        Intent avatar = shadowOf(photos).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, avatar.getAction());
        assertEquals(Uri.parse("file://" + paths[0]), avatar.getData());
        assertEquals("image/*", avatar.getType());
    }

    @Test
    public void galleryAndCameraAddPhotosWithTodaysDate_sameFileTwiceRefused() throws Exception {
        MainActivity main = AppDriver.startMain();
        String id = AppDriver.addPatient("Petrov", "50", "01.02.2020", "3", "Flu");
        Intent start = new Intent(main, PhotoActivity.class).putExtra("nowId", id);
        // Opened on a patient with no avatar or photos, the grid starts empty.
        PhotoActivity photos = open(start, 0);

        // A gallery answer whose path the provider does not give is not stored.
        photos.findViewById(R.id.photoCameraBut).performClick();
        shadowOf(photos).receiveResult(shadowOf(photos).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // The avatar column keeps its empty marker "empty_value".
        assertEquals("empty_value", saver.getPatientColumn(id, "patient_avatar"));

        // With no avatar yet, the first photo from the gallery becomes the avatar.
        String first = png("g1.png");
        photos.findViewById(R.id.photoCameraBut).performClick();
        Intent pick = shadowOf(photos).getNextStartedActivityForResult().intent;
        // The gallery button starts a chooser; a file URI answer becomes the avatar since none was
        // set.
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        shadowOf(photos).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(first))));
        waitForGrid(photos, 1);
        assertEquals(first, saver.getPatientColumn(id, "patient_avatar"));

        // The camera writes into the file it was given; that file is stored as a photo.
        photos.findViewById(R.id.camerBut).performClick();
        Intent camera = shadowOf(photos).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture intent names the output file in EXTRA_OUTPUT; the test writes the image
        // there and answers with null data, so the activity must use the file it handed out.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePng(new File(out.getPath()));
        shadowOf(photos).receiveResult(camera, Activity.RESULT_OK, null);
        waitForGrid(photos, 2);
        // Only the camera file lands in photostorage, while photodates holds two entries, one for
        // the avatar and one for the photo, both today.
        assertEquals(out.getPath() + "|", saver.getPatientColumn(id, "photostorage"));
        assertEquals(today() + "|" + today() + "|", saver.getPatientColumn(id, "photodates"));
        assertEquals(today(), cellDate(photos, 1).getText().toString());

        // The same file again, as avatar or as stored photo, is refused with a toast.
        photos.findViewById(R.id.photoCameraBut).performClick();
        shadowOf(photos).receiveResult(shadowOf(photos).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(out.getPath()))));
        // Offering the stored photo again through the gallery is refused with
        // photo_exist_exception.
        assertEquals(photos.getString(R.string.photo_exist_exception), ShadowToast.getTextOfLatestToast());
        // Calling addPhoto directly with the avatar's file changes nothing: storage, avatar and
        // the count of 2 stay.
        photos.addPhoto(Uri.fromFile(new File(first)));
        assertEquals(out.getPath() + "|", saver.getPatientColumn(id, "photostorage"));
        assertEquals(first, saver.getPatientColumn(id, "patient_avatar"));
        assertEquals("2", saver.getPatientColumn(id, "pohotos"));
    }

    @Test
    public void deleteDropsPhotoAndItsDate_fileOnlyWithSwitchOn() throws Exception {
        MainActivity main = AppDriver.startMain();
        String[] paths = {png("a.png"), png("b.png"), png("c.png")};
        String id = patientWithPhotos(paths);
        Intent start = new Intent(main, PhotoActivity.class).putExtra("nowId", id);

        // Switch off (default): reference and date go, the file stays.
        PhotoActivity photos = open(start, 3);
        // Deleting cell 1 drops the first stored photo and the second date of the list, since date
        // 0 belongs to the avatar.
        tap(photos, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.deletePhoto).performClick();
        waitForGrid(photos, 2);
        assertEquals(paths[2] + "|", saver.getPatientColumn(id, "photostorage"));
        assertEquals("01.01.2021|03.01.2021|", saver.getPatientColumn(id, "photodates"));
        // The file remains, and cell 1 now shows the third date.
        assertTrue(new File(paths[1]).exists());
        assertEquals("03.01.2021", cellDate(photos, 1).getText().toString());

        // Switch on, copied by the main screen on resume: the file is deleted too.
        saver.savePatientColumn(id, "photostorage", paths[1] + "|" + paths[2] + "|");
        saver.savePatientColumn(id, "photodates", "01.01.2021|02.01.2021|03.01.2021|");
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("Delete_photos_switch", true).apply();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        photos = open(start, 3);
        // Deleting cell 2 removes the second photo from both lists and its file from disk, while
        // the first photo's file stays.
        tap(photos, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.deletePhoto).performClick();
        waitForGrid(photos, 2);
        assertEquals(paths[1] + "|", saver.getPatientColumn(id, "photostorage"));
        assertEquals("01.01.2021|02.01.2021|", saver.getPatientColumn(id, "photodates"));
        assertFalse(new File(paths[2]).exists());
        assertTrue(new File(paths[1]).exists());
    }

    @Test
    public void filesDeletedOutsideTheAppAreLeftOut_lastCellOpensItsOwnPhoto() throws Exception {
        MainActivity main = AppDriver.startMain();
        String[] paths = {png("a.png"), png("b.png"), png("c.png"), png("d.png"), png("e.png")};
        String id = patientWithPhotos(paths);
        // Four photos and five dates are stored, then the files of the second and third photo are
        // removed, leaving the avatar and two photos as three cells.
        saver.savePatientColumn(id, "photostorage", paths[1] + "|" + paths[2] + "|" + paths[3] + "|" + paths[4] + "|");
        saver.savePatientColumn(id, "photodates", "01.01.2021|02.01.2021|03.01.2021|04.01.2021|05.01.2021|");
        new File(paths[2]).delete();
        new File(paths[3]).delete();
        PhotoActivity photos = open(new Intent(main, PhotoActivity.class).putExtra("nowId", id), 3);
        // Cell 2 must open the fourth photo's file, so positions follow the cells shown rather
        // than the stored list.
        tap(photos, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.showPhoto).performClick();
        assertEquals(Uri.parse("file://" + paths[4]), shadowOf(photos).getNextStartedActivity().getData());

        // With the avatar's file gone too, cell 0 still stands for the avatar.
        new File(paths[0]).delete();
        photos = open(new Intent(main, PhotoActivity.class).putExtra("nowId", id), 3);
        tap(photos, 2);
        ShadowDialog.getLatestDialog().findViewById(R.id.showPhoto).performClick();
        assertEquals(Uri.parse("file://" + paths[4]), shadowOf(photos).getNextStartedActivity().getData());
    }

    @Test
    public void photoThatCannotBeDecodedShowsAnEmptyCell_tapOpensItAndDeleteWorks() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decode as a phone does: null for such a file
        MainActivity main = AppDriver.startMain();
        String[] paths = {png("a.png"), png("b.png"), png("c.png")};
        // The first photo's file is overwritten with text so it no longer decodes.
        try (FileOutputStream out = new FileOutputStream(paths[1])) {
            out.write("not an image".getBytes());
        }
        String id = patientWithPhotos(paths);
        PhotoActivity photos = open(new Intent(main, PhotoActivity.class).putExtra("nowId", id), 3);
        // That cell still shows its date, and it can be tapped and deleted, leaving the other
        // photo and its date.
        assertEquals("02.01.2021", cellDate(photos, 1).getText().toString());
        tap(photos, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.deletePhoto).performClick();
        waitForGrid(photos, 2);
        assertEquals(paths[2] + "|", saver.getPatientColumn(id, "photostorage"));
        assertEquals("01.01.2021|03.01.2021|", saver.getPatientColumn(id, "photodates"));
    }
}
