/*
 * Robolectric tests that drive the main patient list the way a user would: launching MainActivity,
 * tapping rows, menu items and drawer entries, and answering the dialogs that appear. State is
 * shared through MainActivity's static fields (the list view, its search field, the sort mode and
 * the DBSaver) and through default shared preferences, so asserts read stored values straight
 * after each action. Each tap goes through click or openPatient, which idle the main looper so
 * dismissals and launches have run, and started activities are then popped one at a time with
 * next.
 */
package pro.valritec.patientlist2;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs (JOBS.md 1-7), each run as a user would. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Host default zone, saved by utc and put back by restore so later tests keep their own zone.
     */
    private TimeZone zone;
    private MainActivity main;
    /**
     * The DBSaver held statically by MainActivity; values the screens store are read back through
     * it in the asserts.
     */
    private final DBSaver saver = MainActivity.saver;

    /**
     * sortMode is a static field, so it is set to 0 before every test rather than left at what an
     * earlier test chose; UTC makes the test's Calendar dates and those the app computes use one
     * zone whatever the host uses.
     */
    @Before public void utc() { zone = TimeZone.getDefault(); TimeZone.setDefault(TimeZone.getTimeZone("UTC")); MainActivity.sortMode = 0; }
    @After public void restore() { TimeZone.setDefault(zone); }

    /**
     * Returns the date n calendar days before now in dd.MM.yyyy form, the form addPatient is
     * given; Calendar.add carries across month and year ends, so n = 3 on the second day of a
     * month gives a day of the previous month.
     */
    static String daysAgo(int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -n);
        return new SimpleDateFormat("dd.MM.yyyy").format(c.getTime());
    }

    private SharedPreferences prefs() { return PreferenceManager.getDefaultSharedPreferences(main); }

    private static List<String> rows(int line) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < MainActivity.lv.getAdapter().getCount(); i++)
            out.add(((Map<?, ?>) MainActivity.lv.getAdapter().getItem(i)).get(line == 1 ? "upline" : "downline").toString());
        return out;
    }

    /**
     * Builds a new row view with no recycled view, so its background reflects the adapter's
     * current data.
     */
    private static View rowView(int pos) { return MainActivity.lv.getAdapter().getView(pos, null, MainActivity.lv); }

    /**
     * Clicks row pos with pos as both position and id and returns the latest dialog, which the
     * tests treat as that patient's action dialog.
     */
    private static Dialog openPatient(int pos) {
        MainActivity.lv.performItemClick(rowView(pos), pos, pos);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Idling the main looper after the click lets posted work such as dismissing the dialog or
     * starting an activity finish before the caller asserts.
     */
    private static void click(Dialog d, int id) { d.findViewById(id).performClick(); shadowOf(getMainLooper()).idle(); }

    /**
     * Pops the next intent the main activity started, or null when none is queued, so each call
     * sees only the next launch.
     */
    private Intent next() { return shadowOf(main).getNextStartedActivity(); }

    /**
     * setup runs create, start and resume; idling afterwards lets any dialog posted during startup
     * appear before the caller inspects it.
     */
    private MainActivity launch() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return a;
    }

    /**
     * On a first launch the latest dialog is the licence; cancelling it must finish the activity.
     */
    @Test public void firstStartLicenceAndRatingPrompt() {
        main = launch();
        Dialog licence = ShadowDialog.getLatestDialog();
        click(licence, R.id.button_Cancel);
        assertTrue(main.isFinishing());

        main = AppDriver.startMain();
        assertEquals(1, prefs().getInt("LICENSEagree", 0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Counting shown dialogs before and after a relaunch proves that an agreed licence is not
        // asked for again.
        int shown = ShadowDialog.getShownDialogs().size();
        main = launch();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // Defaults are seeded: the iss string is every R.array.iss entry followed by ':', so
        // entries X and Y give "X:Y:".
        assertEquals("yes", saver.get("default_spins"));
        assertEquals(String.join(":", main.getResources().getStringArray(R.array.iss)) + ":", saver.get("default_iss"));

        // "Yes" is NegativeButton (store page, Vote 0), "No" is PositiveButton (Vote 2).
        int[][] answers = {{R.id.NeutralButton, 1, R.string.later}, {R.id.NegativeButton, 0, R.string.sys_Yes},
                {R.id.PositiveButton, 2, R.string.sys_No}};
        // Each triple is the button id, the Vote value expected after pressing it and the button's
        // expected label; runCount 19 with Vote 1 is set before every launch to bring the rating
        // dialog back.
        for (int[] answer : answers) {
            prefs().edit().putInt("runCount", 19).putInt("Vote", 1).apply();
            main = launch();
            Dialog vote = ShadowDialog.getLatestDialog();
            assertTrue(vote.isShowing());
            assertEquals(main.getString(answer[2]), ((TextView) vote.findViewById(answer[0])).getText().toString());
            click(vote, answer[0]);
            assertEquals(answer[1], prefs().getInt("Vote", -1));
            Intent store = next();
            // Only the answer that stores Vote 0 must start a view intent whose data ends with
            // this package's id; the other two must start no such intent.
            assertEquals(answer[1] == 0, store != null && Intent.ACTION_VIEW.equals(store.getAction())
                    && store.getDataString().endsWith("id=" + main.getPackageName()));
        }
        // With lang set to ru the search hint must start with the escaped prefix, and the next
        // started activity must be ChooseDefaultActivity.
        prefs().edit().putString("lang", "ru").apply();
        main = launch();
        assertTrue(MainActivity.editText_Search.getHint().toString().startsWith("\u041f\u043e\u0438\u0441\u043a"));
        assertEquals(ChooseDefaultActivity.class.getName(), next().getComponent().getClassName());
    }

    /**
     * True only when the row background is a ColorDrawable of exactly Color.RED; no background or
     * any other drawable counts as unmarked.
     */
    private static boolean red(int pos) {
        View v = rowView(pos);
        return v.getBackground() instanceof ColorDrawable && ((ColorDrawable) v.getBackground()).getColor() == Color.RED;
    }

    @Test public void listShowsRowsCountAndRedMark() {
        main = AppDriver.startMain();
        AppDriver.addPatient("Ann", "45", daysAgo(3), "12", "flu");
        String bob = AppDriver.addPatient("Bob", "21", daysAgo(30), "7", "");
        // colored_patients holds marked ids, each followed by '|'; setListItems rebuilds the rows
        // so the mark shows.
        saver.save("colored_patients", bob + "|");
        MainActivity.setListItems(main);
        // With sort mode 0 rows keep insertion order; the age suffix is "years" for 45 but "year"
        // for 21, and the second line gets a newline and the diagnose only when one is given, as
        // Bob's empty one shows.
        assertEquals(Arrays.asList("Ann (45 years)", "Bob (21 year)"), rows(1));
        assertEquals(Arrays.asList("Room 12 | In hospital 3 days\nflu", "Room 7 | In hospital 30 days"), rows(2));
        assertEquals("2", MainActivity.textViewPatientCount.getText().toString());
        assertFalse(red(0));
        assertTrue(red(1));
    }

    @Test public void searchByNameOrDiagnoseAndClear() {
        main = AppDriver.startMain();
        AppDriver.addPatient("Ann", "45", daysAgo(3), "12", "Flu");
        AppDriver.addPatient("Bob", "30", daysAgo(3), "7", "cold");
        AppDriver.addPatient("Fluffy", "50", daysAgo(3), "7", "cold");
        MainActivity.setListItems(main);
        // The query matches name and diagnose without regard to case: "flu" keeps Ann through her
        // diagnose "Flu" and Fluffy through the name, drops Bob, and the counter follows the
        // filtered rows.
        MainActivity.editText_Search.setText("flu");
        assertEquals(Arrays.asList("Ann (45 years)", "Fluffy (50 years)"), rows(1));
        assertEquals("2", MainActivity.textViewPatientCount.getText().toString());
        main.findViewById(R.id.imageButton_input_delete).performClick();
        assertEquals(3, rows(1).size());
        assertEquals("3", MainActivity.textViewPatientCount.getText().toString());
    }

    @Test public void sortDialogOrdersAndHidesRoomOptions() {
        main = AppDriver.startMain();
        String a = AppDriver.addPatient("Ann", "45", daysAgo(5), "10", "");
        // The lower-case "bob" and "ash" test that names and addresses are ordered without regard
        // to case.
        String b = AppDriver.addPatient("bob", "45", daysAgo(1), "9", "");
        String c = AppDriver.addPatient("Cid", "45", daysAgo(3), "30", "");
        saver.savePatientColumn(a, "address", "Elm");
        saver.savePatientColumn(b, "address", "Oak");
        saver.savePatientColumn(c, "address", "ash");
        // Expected orders are the rows' first letters. Rooms 10, 9 and 30 give "CAb" for RoomUp,
        // numeric descending, where text order would put "9" first; addresses Elm, Oak, ash give
        // "bAC" for AddressUp, possible only ignoring case, since case-sensitive descending puts
        // "ash" first.
        Object[][] orders = {{R.id.NameUp, "CbA"}, {R.id.NameDown, "AbC"}, {R.id.DateUp, "ACb"}, {R.id.DateDown, "bCA"},
                {R.id.RoomUp, "CAb"}, {R.id.RoomDown, "bAC"}, {R.id.AddressUp, "bAC"}, {R.id.AddressDown, "CAb"}};
        // Each pass reopens the sort dialog from the menu, picks one order, and expects the dialog
        // closed and the list re-sorted at once.
        for (Object[] o : orders) {
            shadowOf(main).clickMenuItem(R.id.ActionSort);
            Dialog sort = ShadowDialog.getLatestDialog();
            click(sort, (Integer) o[0]);
            assertFalse(sort.isShowing());
            StringBuilder order = new StringBuilder();
            for (String r : rows(1)) order.append(r.charAt(0));
            assertEquals(o[1], order.toString());
        }
        prefs().edit().putBoolean("room", false).apply();
        shadowOf(main).clickMenuItem(R.id.ActionSort);
        Dialog sort = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, sort.findViewById(R.id.RoomUp).getVisibility());
        assertEquals(View.GONE, sort.findViewById(R.id.RoomDown).getVisibility());
        assertEquals(View.VISIBLE, sort.findViewById(R.id.NameUp).getVisibility());
    }

    /**
     * Asserts that the next started activity is EditPatient and builds it from that exact intent,
     * so the extras it carries reach the screen.
     */
    private EditPatient openEdit() {
        Intent i = next();
        assertEquals(EditPatient.class.getName(), i.getComponent().getClassName());
        EditPatient e = Robolectric.buildActivity(EditPatient.class, i).setup().get();
        shadowOf(getMainLooper()).idle();
        return e;
    }

    @Test public void addPatientFromMenuThenPruneUnfinished() {
        main = AppDriver.startMain();
        AppDriver.addPatient("Ann", "45", daysAgo(3), "12", "flu");
        AppDriver.addPatient("Bob", "45", daysAgo(3), "12", "flu");
        saver.save("lastadd", "0");
        shadowOf(main).clickMenuItem(R.id.addOnePatient);
        // Adding from the menu stores the next id, 2, after ids 0 and 1 of the two patients added
        // before.
        assertEquals("2", saver.get("nowid"));
        EditPatient edit = openEdit();
        ((EditText) edit.findViewById(R.id.nameEdit)).setText("Cid");
        ((EditText) edit.findViewById(R.id.editText_Vozrast)).setText("33");
        shadowOf(edit).clickMenuItem(R.id.saveEdit);
        assertTrue(edit.isFinishing());
        MainActivity.setListItems(main);
        assertEquals(Arrays.asList("Ann (45 years)", "Bob (45 years)", "Cid (33 years)"), rows(1));

        // A second add takes id 3 but its editor is left unsaved; after the rebuild the list and
        // patientsIds hold only 0, 1 and 2, so the unsaved entry is not kept.
        shadowOf(main).clickMenuItem(R.id.addOnePatient);
        assertEquals("3", saver.get("nowid"));
        openEdit();
        MainActivity.setListItems(main);
        assertEquals(3, rows(1).size());
        assertEquals("0|1|2|", saver.get("patientsIds"));
    }

    /**
     * Returns now moved n days ahead with hour 10 and minute 0; seconds stay as they are, which is
     * why only year, day of year, hour and minute are compared.
     */
    private static Calendar daysAheadAtTen(int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, n);
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 0);
        return c;
    }

    /**
     * Opens the row's dialog, chooses the reminder, sets the inclusive box and the day count,
     * confirms, and returns the activity that started, or null.
     */
    private Intent remind(int pos, String days, boolean inclusive) {
        click(openPatient(pos), R.id.mainNotif);
        Dialog notif = ShadowDialog.getLatestDialog();
        ((CheckBox) notif.findViewById(R.id.checkBox_Options_Add_one_day_at_the_end)).setChecked(inclusive);
        ((EditText) notif.findViewById(R.id.itemNotifEdit)).setText(days);
        click(notif, R.id.itemNotifAdd);
        return next();
    }

    @Test public void patientDialogActions() {
        main = AppDriver.startMain();
        String ann = AppDriver.addPatient("Ann", "45", daysAgo(3), "12", "flu");
        String bob = AppDriver.addPatient("Bob", "45", daysAgo(3), "12", "flu");
        MainActivity.setListItems(main);

        Dialog d = openPatient(1);
        click(d, R.id.mainEdit);
        assertFalse(d.isShowing());
        // Edit closes the dialog, stores the row's id as nowid and starts EditPatient.
        assertEquals(bob, saver.get("nowid"));
        assertEquals(EditPatient.class.getName(), next().getComponent().getClassName());

        click(openPatient(1), R.id.mainShow);
        Intent show = next();
        assertEquals(bob, show.getStringExtra("nowId"));
        Robolectric.buildActivity(ViewerActivity.class, show).setup();
        // The viewer receives Bob's id and opens its pager on item 1, Bob's row position.
        assertEquals(1, ViewerActivity.pager.getCurrentItem());

        // The mark button toggles: the first press appends the id and '|' and paints the row red,
        // the second removes it, leaving an empty string.
        click(openPatient(0), R.id.markBut);
        assertEquals(ann + "|", saver.get("colored_patients"));
        assertTrue(red(0));
        click(openPatient(0), R.id.markBut);
        assertEquals("", saver.get("colored_patients"));
        assertFalse(red(0));

        assertNull(remind(0, "", false));
        for (int inclusive = 0; inclusive < 2; inclusive++) {
            Intent cal = remind(0, "5", inclusive == 1);
            assertEquals(Intent.ACTION_EDIT, cal.getAction());
            assertEquals("vnd.android.cursor.item/event", cal.getType());
            // With the box unchecked the event starts 5 days ahead at 10:00; checked, it starts 5
            // - 1 = 4 days ahead.
            Calendar want = daysAheadAtTen(5 - inclusive), got = Calendar.getInstance();
            got.setTimeInMillis(cal.getLongExtra("beginTime", 0));
            for (int f : new int[] {Calendar.YEAR, Calendar.DAY_OF_YEAR, Calendar.HOUR_OF_DAY, Calendar.MINUTE})
                assertEquals(want.get(f), got.get(f));
            assertTrue(cal.getStringExtra("title").endsWith(" Ann "));
        }
        // The date calculator button on the reminder dialog still showing must start a component
        // in another package.
        click(ShadowDialog.getLatestDialog(), R.id.itemDateCalculator);
        assertEquals("com.valritec.dayscalculator", next().getComponent().getPackageName());

        // Archiving moves Bob's id from patientsIds to patientInArchive and starts an editor that
        // finishes at once after storing today's date in d.M.yyyy form, without leading zeros.
        click(openPatient(1), R.id.archiveAdd);
        assertEquals(ann + "|", saver.get("patientsIds"));
        assertEquals(bob + "|", saver.get("patientInArchive"));
        EditPatient stamp = openEdit();
        assertTrue(stamp.isFinishing());
        assertEquals(new SimpleDateFormat("d.M.yyyy").format(Calendar.getInstance().getTime()),
                saver.getPatientColumn(bob, "datetoarchive"));
        assertEquals(Arrays.asList("Ann (45 years)"), rows(1));

        // The first delete is backed out with the lower button and keeps the row; the second is
        // confirmed with the upper button, labelled Delete, which empties the list and sets the
        // name column to "empty_value".
        click(openPatient(0), R.id.mainDelete);
        click(ShadowDialog.getLatestDialog(), R.id.buttonArchiveDialogDown);
        assertEquals(1, rows(1).size());
        click(openPatient(0), R.id.mainDelete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.sys_Delete), ((TextView) confirm.findViewById(R.id.buttonArchiveDialogUp)).getText().toString());
        click(confirm, R.id.buttonArchiveDialogUp);
        assertEquals(0, rows(1).size());
        assertEquals("empty_value", saver.getPatientColumn(ann, "name"));
    }

    @Test public void drawerItemsStartTheirScreens() {
        main = AppDriver.startMain();
        AppDriver.addPatient("Ann", "45", daysAgo(3), "12", "flu");
        AppDriver.addPatient("Bob", "45", daysAgo(3), "12", "flu");
        MainActivity.setListItems(main);
        ListView drawer = main.findViewById(R.id.left_drawer);
        // One entry per drawer position: a class expects that activity, null expects no intent but
        // a dialog, and an action expects a view or chooser intent.
        Object[] expected = {ViewerActivity.class, Archive.class, Backuper.class, null, MenuHelpTranslateActivity.class,
                Intent.ACTION_VIEW, Intent.ACTION_CHOOSER, SettingsActivity.class};
        for (int pos = 0; pos < expected.length; pos++) {
            drawer.performItemClick(drawer.getAdapter().getView(pos, null, drawer), pos, pos);
            shadowOf(getMainLooper()).idle();
            Intent i = next();
            // The null position opens a dialog whose backBut empties patientsIds and the whole
            // list.
            if (expected[pos] == null) {
                assertNull(i);
                click(ShadowDialog.getLatestDialog(), R.id.backBut);
                assertEquals("", saver.get("patientsIds"));
                assertEquals(0, rows(1).size());
            } else if (expected[pos] instanceof Class) {
                assertEquals(((Class<?>) expected[pos]).getName(), i.getComponent().getClassName());
                if (pos == 0) assertEquals("NO", i.getStringExtra("nowId"));
            } else {
                assertEquals(expected[pos], i.getAction());
                // Position 5 is the view intent itself; position 6 is a chooser wrapping a send
                // intent whose text, not data, ends with the package id.
                Intent inner = pos == 5 ? i : (Intent) i.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(pos == 5 ? Intent.ACTION_VIEW : Intent.ACTION_SEND, inner.getAction());
                assertTrue((pos == 5 ? inner.getDataString() : inner.getStringExtra(Intent.EXTRA_TEXT)).endsWith("id=" + main.getPackageName()));
            }
        }
    }
}
