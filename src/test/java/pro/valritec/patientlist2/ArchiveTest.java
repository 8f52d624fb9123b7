package pro.valritec.patientlist2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

    /** Clicks a drawer item of the main screen and starts the screen it asked for. */
    static <T extends Activity> T openFromDrawer(MainActivity main, int pos, Class<T> cls) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(pos, null, drawer), pos, pos);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(cls.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(cls, started).setup().get();
    }

    /** Clicks the main list row starting with name and returns the patient dialog it opens. */
    static Dialog openPatientDialog(String name) {
        ListView lv = MainActivity.lv;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            android.view.View row = lv.getAdapter().getView(i, null, lv);
            if (((TextView) row.findViewById(android.R.id.text1)).getText().toString().startsWith(name)) {
                lv.performItemClick(row, i, i);
                return ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Archive button of the patient dialog, then the EditPatient it starts (stamps and closes). */
    static void archiveThroughDialog(MainActivity main, String name) {
        openPatientDialog(name).findViewById(R.id.archiveAdd).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EditPatient.class.getName(), edit.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(EditPatient.class, edit).setup().get().isFinishing());
        shadowOf(getMainLooper()).idle();
    }

    static String today() {
        return new SimpleDateFormat("dd.M.yyyy").format(Calendar.getInstance().getTime());
    }

    private static String[] rows(Archive archive) {
        ListView lv = archive.findViewById(R.id.archiveLv);
        String[] out = new String[lv.getAdapter().getCount()];
        for (int i = 0; i < out.length; i++) out[i] = (String) lv.getAdapter().getItem(i);
        return out;
    }

    private static void clickRow(Archive archive, int pos) {
        ListView lv = archive.findViewById(R.id.archiveLv);
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
    }

    private static String count(Archive archive) {
        return ((TextView) archive.findViewById(R.id.textViewPatientCount_archive)).getText().toString();
    }

    private static void search(Archive archive, String text) {
        ((TextView) archive.findViewById(R.id.editText_Search_archive)).setText(text);
    }

    @Test
    public void archiveListsSearchesRestoresDeletesAndReviews() {
        MainActivity main = AppDriver.startMain();
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -5);
        String date = new SimpleDateFormat("dd.MM.yyyy").format(start.getTime());
        AppDriver.addPatient("Anna", "30", date, "4", "Flu");
        String bId = AppDriver.addPatient("Boris", "41", date, "7", "Broken arm");
        AppDriver.addPatient("Clara", "50", date, "2", "Cough");
        MainActivity.setListItems(main);
        archiveThroughDialog(main, "Anna");
        archiveThroughDialog(main, "Boris");
        assertEquals(today(), MainActivity.saver.getPatientColumn(bId, "datetoarchive"));
        assertEquals(1, MainActivity.lv.getAdapter().getCount());

        Archive archive = openFromDrawer(main, 1, Archive.class);
        // Same midnight-to-midnight count the screen makes.
        Calendar a = Calendar.getInstance();
        a.setTime(start.getTime());
        Calendar b = Calendar.getInstance();
        for (Calendar c : new Calendar[]{a, b}) {
            c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        }
        long days = (b.getTimeInMillis() - a.getTimeInMillis()) / 86400000L;
        assertEquals("2", count(archive));
        assertEquals("Anna \n" + date + " - " + today() + " (" + days + " days)\nFlu", rows(archive)[0]);
        assertTrue(rows(archive)[1].startsWith("Boris \n"));

        search(archive, "ARM");
        assertEquals("1", count(archive));
        assertTrue(rows(archive)[0].startsWith("Boris"));
        search(archive, "ann");
        assertEquals("1", count(archive));
        assertTrue(rows(archive)[0].startsWith("Anna"));
        archive.findViewById(R.id.imageButton_input_delete_archive).performClick();
        assertEquals("2", count(archive));

        // Review mode of Boris: the diagnosis follows its own setting, not the notes tab's
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("notes_tab", false).apply();
        clickRow(archive, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonArchiveDialogView).performClick();
        Dialog review = ShadowDialog.getLatestDialog();
        assertEquals("Boris  (" + MainActivity.saver.getPatientColumn(bId, "gender") + "), 41 year", ((TextView) review.findViewById(R.id.textViewName)).getText().toString());
        assertEquals("Room 7", ((TextView) review.findViewById(R.id.textView_room)).getText().toString());
        assertEquals("Archived on: " + today(), ((TextView) review.findViewById(R.id.textView_datetoarchive)).getText().toString());
        assertEquals("Broken arm", ((TextView) review.findViewById(R.id.textView_diagnose)).getText().toString());
        review.dismiss();

        // Restore Anna: back in the main list
        clickRow(archive, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonArchiveDialogUp).performClick();
        assertEquals("1", count(archive));
        MainActivity.setListItems(main);
        assertEquals(2, MainActivity.lv.getAdapter().getCount());
        openPatientDialog("Anna").dismiss();

        // Delete Boris forever: asks first, Cancel keeps him
        clickRow(archive, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonArchiveDialogDown).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.buttonArchiveDialogDown).performClick();
        assertEquals("1", count(archive));
        clickRow(archive, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonArchiveDialogDown).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonArchiveDialogUp).performClick();
        assertEquals("0", count(archive));
        assertEquals("empty_value", MainActivity.saver.getPatientColumn(bId, "name"));
        assertFalse(MainActivity.saver.get("patientsIds").contains(bId + "|"));
        assertEquals("", MainActivity.saver.get("patientInArchive"));
        MainActivity.setListItems(main);
        assertEquals(2, MainActivity.lv.getAdapter().getCount());
    }

    @Test
    public void labelDayCountTruncationAndSearchRules() {
        MainActivity main = AppDriver.startMain();
        DBSaver s = MainActivity.saver;
        String longDiag = "Chronic obstructive pulmonary disease with acute exacerbation, stage three";
        String p1 = AppDriver.addPatient("Dora", "20", "1.3.2020", "1", longDiag);
        String p2 = AppDriver.addPatient("Emil", "22", "empty_value", "1", "");
        s.savePatientColumn(p1, "datetoarchive", "5.3.2020");
        s.savePatientColumn(p2, "datetoarchive", "9.3.2020");
        s.moveToArchive(p1);
        s.moveToArchive(p2);
        Archive archive = openFromDrawer(main, 1, Archive.class);
        assertEquals("Dora \n1.3.2020 - 5.3.2020 (4 days)\n" + longDiag.substring(0, 58) + "...", rows(archive)[0]);
        // An unreadable date keeps the dates line without a day count; no diagnose, no third line.
        assertEquals("Emil \nempty_value - 9.3.2020", rows(archive)[1]);
        // The full diagnose is searched, beyond the shown 58 characters.
        search(archive, "STAGE THREE");
        assertEquals("1", count(archive));
        assertTrue(rows(archive)[0].startsWith("Dora"));
        search(archive, "nobody");
        assertEquals("0", count(archive));
        assertEquals(0, rows(archive).length);
    }
}
