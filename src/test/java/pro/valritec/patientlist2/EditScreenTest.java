/*
 * Drives the patient edit screen through its UI under Robolectric. Each test starts the main
 * screen through AppDriver and opens EditPatient from the menu or from a list row's dialog. It
 * then types, picks dates and times in the latest dialogs, and reads back what was written through
 * DBSaver patient columns. Every helper acts on a view and then idles the main looper, so posted
 * work has run before anything is asserted. EditPatient.patId, read right after a screen starts,
 * is the id being edited. Tab blocks are checked both as list rows and as their stored column
 * strings.
 */
package pro.valritec.patientlist2;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.graphics.Bitmap;
import android.net.Uri;
import android.Manifest;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import static java.util.Arrays.asList;
import java.util.Calendar;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditScreenTest {
    /**
     * Reads and writes patient columns and keys directly, without a screen, against the same store
     * the screens use, as the assertions show.
     */
    DBSaver saver = new DBSaver();

    /**
     * Runs everything queued on the main looper, so click handlers, dialog callbacks and posted
     * saves have finished before the next line checks them.
     */
    static void idle() { shadowOf(getMainLooper()).idle(); }

    /** Starts the EditPatient the given screen started, as the system would. */
    static EditPatient started(Activity from) {
        // Under Robolectric no activity is launched for real. The intent the screen asked for is
        // taken from its shadow, which consumes it, so each call must follow exactly one start.
        Intent i = shadowOf(from).getNextStartedActivity();
        // Fails at once if the action opened some screen other than the editor.
        assertEquals(EditPatient.class.getName(), i.getComponent().getClassName());
        // setup() takes the activity through create, start and resume with the same intent, so its
        // extras reach EditPatient.
        EditPatient e = Robolectric.buildActivity(EditPatient.class, i).setup().get();
        idle();
        return e;
    }

    /**
     * Opens a blank editor for a new patient through the main menu's add item.
     */
    static EditPatient add(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.addOnePatient);
        return started(main);
    }

    /** Main list row whose upper line starts with name → patient dialog → Edit. */
    static EditPatient edit(MainActivity main, String name) {
        // Takes the first row whose text contains the name, so a short name such as "Ann" also
        // matches a longer one.
        ListView lv = main.findViewById(R.id.mainList);
        for (int p = 0; p < lv.getAdapter().getCount(); p++) {
            if (lv.getAdapter().getItem(p).toString().contains(name)) {
                // performItemClick needs a row view, so a fresh one is built with getView and a
                // null convertView.
                lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, p);
                // The row click shows the patient dialog; its Edit button is what starts
                // EditPatient.
                ShadowDialog.getLatestDialog().findViewById(R.id.mainEdit).performClick();
                return started(main);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Types into a field: the text, then a key the field's key listener sees. */
    static void type(Activity a, int id, String s) {
        EditText e = a.findViewById(id);
        e.setText(s);
        // A lone SHIFT_LEFT key-up adds no text, yet it reaches the field's key listener, which
        // stores what setText put there.
        e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
    }

    static void tab(EditPatient e, int n) {
        ((ViewPager) e.findViewById(R.id.pager1)).setCurrentItem(n);
        idle();
    }

    static void pickDate(int y, int m, int d) {
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, as in Calendar, so pickDate(2020, 2, 3) is stored as
        // "03.03.2020".
        dp.updateDate(y, m, d);
        // The positive button fires the dialog's date-set callback, which is what the screen
        // reacts to.
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void pickTime(int h, int min) {
        // Assumes the latest dialog is the time picker; addBlock calls this only after pickDate
        // has closed the date picker.
        TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
        tp.updateTime(h, min);
        tp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void save(EditPatient e) {
        // Save is a menu item. The screen finishes only when its checks pass, which the tests read
        // through isFinishing.
        shadowOf(e).clickMenuItem(R.id.saveEdit);
        idle();
    }

    MainActivity main;
    String ann, bob;

    /** The main screen with two stored patients, Ann and Bob. */
    void startWithAnnAndBob() {
        // The patients are stored directly by AppDriver, not through the editor, and their ids are
        // kept for column checks.
        main = AppDriver.startMain();
        ann = AppDriver.addPatient("Ann", "40", "01.02.2024", "1", "flu");
        bob = AppDriver.addPatient("Bob", "50", "01.02.2024", "2", "cold");
        // Rebuilds the main list, so rows for the patients just stored are there to tap.
        MainActivity.setListItems(main);
    }

    /**
     * Columns never written read back as "empty_value" in these tests.
     */
    String col(String id, String c) { return saver.getPatientColumn(id, c); }

    @Test
    public void infoTabStoresFieldsGenderAndDates() {
        MainActivity main = AppDriver.startMain();
        EditPatient e = add(main);
        // patId is static, so it must be read right after add, before another editor opens.
        String id = "" + EditPatient.patId;
        // Nothing is saved yet, so the column checks below show that each field is stored as it is
        // typed.
        type(e, R.id.nameEdit, "Ann Lee");
        type(e, R.id.editInfoRoom, "12");
        type(e, R.id.editText_Vozrast, "40");
        type(e, R.id.editText_Address, "Oak st 1");
        type(e, R.id.diagnoseEdit, "flu");
        ((Spinner) e.findViewById(R.id.genderEdit)).setSelection(1);
        idle();
        assertEquals("Ann Lee", col(id, "name"));
        assertEquals("12", col(id, "room"));
        assertEquals("40", col(id, "vozrast"));
        assertEquals("Oak st 1", col(id, "address"));
        assertEquals("flu", col(id, "diagnose"));
        assertEquals(e.getString(R.string.edit_activity_gender_woman), col(id, "gender"));

        Button date = e.findViewById(R.id.dateEdit);
        date.performClick();
        // Month 2 is March, so the column reads "03.03.2020" and the button text ends with it.
        pickDate(2020, 2, 3);
        assertEquals("03.03.2020", col(id, "date"));
        assertTrue(date.getText().toString().endsWith("03.03.2020"));
        // A date two days ahead is refused with the ErrorDate toast in upper case plus "!", and
        // the stored date stays "03.03.2020".
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_MONTH, 2);
        date.performClick();
        pickDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH));
        assertEquals(e.getString(R.string.ErrorDate).toUpperCase() + "!", ShadowToast.getTextOfLatestToast());
        assertEquals("03.03.2020", col(id, "date"));
        save(e);
        assertTrue(e.isFinishing());

        // reopened: the gender is shown again
        EditPatient again = edit(main, "Ann Lee");
        assertEquals(1, ((Spinner) again.findViewById(R.id.genderEdit)).getSelectedItemPosition());
        assertEquals("Oak st 1", ((EditText) again.findViewById(R.id.editText_Address)).getText().toString());
        assertEquals(e.getString(R.string.edit_activity_gender_woman), col(id, "gender"));
        // the saved diagnose is offered by the autocomplete
        android.widget.ListAdapter dg = ((android.widget.AutoCompleteTextView) again.findViewById(R.id.diagnoseEdit)).getAdapter();
        // The diagnose just saved is the last entry the autocomplete adapter offers.
        assertEquals("flu", dg.getItem(dg.getCount() - 1));

        // a second patient, with birth dates in place of ages
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("Vozrast", true).apply();
        EditPatient b = add(main);
        String idB = "" + EditPatient.patId;
        assertNotEquals(id, idB);
        Button age = b.findViewById(R.id.ageButton);
        age.performClick();
        // A date of 1 January, 30 years back, has always been passed this year, so the age shown
        // starts with "30 ".
        int year = Calendar.getInstance().get(Calendar.YEAR) - 30;
        pickDate(year, 0, 1);
        assertEquals("01.01." + year, col(idB, "age"));
        assertEquals(new DateCalculate().genDate("01.01." + year, b), age.getText().toString());
        assertTrue(age.getText().toString().startsWith("30 "));
    }

    /**
     * One string per adapter item, in list order; rows are compared in this form.
     */
    static List<String> rows(Activity a, int id) {
        ListView lv = a.findViewById(id);
        List<String> r = new ArrayList<>();
        for (int p = 0; p < lv.getAdapter().getCount(); p++) r.add(lv.getAdapter().getItem(p).toString());
        return r;
    }

    /** Taps a list row and returns the dialog it opened. */
    static Dialog tap(Activity a, int id, int pos) {
        ListView lv = a.findViewById(id);
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks a view inside a dialog and lets the click's work finish.
     */
    static void click(Dialog d, int id) { d.findViewById(id).performClick(); idle(); }

    /**
     * Fills a dialog's text field and then presses the button that submits it.
     */
    static void enter(Dialog d, int edit, String text, int button) {
        ((EditText) d.findViewById(edit)).setText(text);
        click(d, button);
    }

    /** Adds a dated block with the tab's add button: date picker, then time picker. */
    static void addBlock(Activity a, int button, int y, int m, int d, int h, int min) {
        // The add button opens the date picker first and the time picker after it, so the two
        // picks must come in this order.
        a.findViewById(button).performClick();
        pickDate(y, m, d);
        pickTime(h, min);
    }

    /** ':', '|', '-' and '[' are refused with a toast, and the dialog stays open. */
    static void refusesSeparators(Dialog d) {
        // These are the characters that appear in the stored block strings, in "name:value:|"
        // entries and in "[ date-time ]" headers. Each one is tried between two letters.
        for (String bad : new String[]{":", "|", "-", "["}) {
            enter(d, R.id.dialogIssEditText, "a" + bad + "b", R.id.dialogIssBt);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(d.getContext().getString(R.string.edit_activity_wrongusage_exception)));
            assertTrue(d.isShowing());
        }
    }

    /**
     * Two days ahead, for checks that refuse a future date.
     */
    static Calendar future() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 2);
        return c;
    }

    @Test
    public void saveChecksAndBackDialog() {
        startWithAnnAndBob();
        saver.savePatientColumn(bob, "name", "Bob"); // as the name field's focus listener leaves it
        EditPatient e = add(main);
        String id = "" + EditPatient.patId;
        // Each row is a name, an age and the name of the expected string resource. The cases are
        // an empty name, a name with '(', a name Bob already has and a missing age. Each save must
        // fail and keep the screen open.
        String[][] bad = {{"", "", "edit_activity_noname_exception"}, {"A(b", "33", "edit_activity_wrongusage_exception"},
                {"Bob", "33", "edit_activity_nameexist_exception"}, {"Carl", "", "edit_activity_age_button"}};
        for (String[] b : bad) {
            type(e, R.id.nameEdit, b[0]);
            type(e, R.id.editText_Vozrast, b[1]);
            save(e);
            // The message is looked up by resource name, so the table can hold names rather than
            // ids.
            int res = e.getResources().getIdentifier(b[2], "string", e.getPackageName());
            assertTrue(b[0], ShadowToast.getTextOfLatestToast().startsWith(e.getString(res).toUpperCase()));
            assertFalse(e.isFinishing());
        }
        // The last row left the name as "Carl"; adding an age is what lets the next save pass.
        type(e, R.id.editText_Vozrast, "61");
        ((EditText) e.findViewById(R.id.editInfoRoom)).setText("8"); // stored by Save itself
        save(e);
        assertTrue(e.isFinishing());
        // The name is stored with one trailing space, and the main row shows it with the age, as
        // "Carl (61".
        assertEquals("Carl ", col(id, "name"));
        assertTrue(rows(main, R.id.mainList).toString().contains("Carl (61"));

        // Back → Save keeps what was typed, also on a soft keyboard, which sends no key events
        EditPatient b = edit(main, "Bob");
        type(b, R.id.editInfoRoom, "7");
        ((EditText) b.findViewById(R.id.editText_Address)).setText("Elm 2");
        // Back does not close the screen; it opens a dialog that offers Save (savePac) and Don't
        // save (notSavePac).
        b.onBackPressed();
        click(ShadowDialog.getLatestDialog(), R.id.savePac);
        assertTrue(b.isFinishing());
        assertEquals("7", col(bob, "room"));
        assertEquals("Elm 2", col(bob, "address"));
        // Back → Don't save puts back what the patient had when the screen opened, '&' and all
        saver.savePatientColumn(bob, "notes", "Insulin 8:00 & 20:00");
        EditPatient c = edit(main, "Bob");
        type(c, R.id.editInfoRoom, "99");
        type(c, R.id.diagnoseEdit, "gout");
        c.onBackPressed();
        // The room typed as 99 was already stored by the key listener. Don't save reverts it to 7,
        // the value when the screen opened.
        click(ShadowDialog.getLatestDialog(), R.id.notSavePac);
        assertTrue(c.isFinishing());
        assertEquals("7", col(bob, "room"));
        assertEquals("cold", col(bob, "diagnose"));
        assertEquals("Insulin 8:00 & 20:00", col(bob, "notes"));
        assertEquals("Elm 2", col(bob, "address"));
        // Reverting does not write columns the patient never had; "datetoarchive" stays
        // "empty_value".
        assertEquals("empty_value", col(bob, "datetoarchive"));
        // Carl's room, set by the earlier Save, is not touched by Bob's revert.
        assertEquals("8", col(id, "room"));
    }

    @Test
    public void analysesTabBlocks() {
        startWithAnnAndBob();
        EditPatient e = edit(main, "Ann");
        String id = "" + EditPatient.patId;
        int list = R.id.analisesList;
        tab(e, 1);
        // 15 January 2024 at 09:05, zero-padded, gives the header "[ 15.01.2024-09:05 ]".
        addBlock(e, R.id.analisesButton, 2024, 0, 15, 9, 5);
        String h = "[ 15.01.2024-09:05 ]";
        List<String> r = rows(e, list);
        // A new block shows its date row and six built-in analyses, each at value 0.
        assertEquals(7, r.size());
        assertEquals(h, r.get(0));
        assertEquals("     Hemoglobin : 0", r.get(1));
        // Tapping a value row opens the value dialog; only the date row opens the block dialog.
        Dialog v = tap(e, list, 1);
        for (String bad : new String[]{"1:2", "1|2"}) { // refused, as on the other tabs
            enter(v, R.id.dialogAnaliseEditText, bad, R.id.dialogAnaliseBt);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(e.getString(R.string.edit_activity_wrongusage_exception)));
            assertTrue(v.isShowing());
        }
        enter(v, R.id.dialogAnaliseEditText, "120", R.id.dialogAnaliseBt);
        // Deletes the second built-in analysis, so it is missing from the stored string below.
        click(tap(e, list, 2), R.id.dialogAnaliseBtDelete);
        // The date row dialog's Add asks for the name of a new analysis, which joins the block at
        // value 0.
        click(tap(e, list, 0), R.id.dialogAdd);
        enter(ShadowDialog.getLatestDialog(), R.id.dialogAnaliseEditText1, "Ferritin", R.id.dialogAnaliseBt1);
        // The leading 1 marks an unfolded block, as folding turns it into 0. The header follows,
        // then one "name:value:" entry per analysis, and '$' ends the block.
        String stored = "1|" + h + "|Hemoglobin:120:|Erythrocytes:0:|Platelets:0:|ESR:0:|Glucose:0:|Ferritin:0:|$";
        assertEquals(stored, col(id, "analises"));
        // The new name is also kept outside the patient, in "custom_analises", each name ending in
        // ':'.
        assertEquals("Ferritin:", saver.get("custom_analises"));
        // fold and unfold from the date row
        click(tap(e, list, 0), R.id.dialogMore);
        assertEquals(1, rows(e, list).size());
        assertTrue(col(id, "analises").startsWith("0|"));
        click(tap(e, list, 0), R.id.dialogMore);
        assertEquals(stored, col(id, "analises"));
        // a future date is refused
        e.findViewById(R.id.analisesButton).performClick();
        Calendar f = future();
        pickDate(f.get(Calendar.YEAR), f.get(Calendar.MONTH), f.get(Calendar.DAY_OF_MONTH));
        assertEquals(e.getString(R.string.ErrorDate).toUpperCase() + "!", ShadowToast.getTextOfLatestToast());
        assertEquals(7, rows(e, list).size());
        // a later block (listed first) has the custom analysis too; its date row deletes it
        addBlock(e, R.id.analisesButton, 2024, 0, 20, 8, 0);
        r = rows(e, list);
        assertEquals("[ 20.01.2024-08:00 ]", r.get(0));
        assertEquals("     Ferritin : 0", r.get(7));
        // Deleting the newer block by its date row leaves the column exactly as before it was
        // added.
        click(tap(e, list, 0), R.id.dialogDeleteDate);
        assertEquals(stored, col(id, "analises"));
        // reopened: the block is read back from the column, unfilled values left out
        EditPatient again = edit(main, "Ann");
        tab(again, 1);
        assertEquals(stored, col(id, "analises"));
        // Read back, only the analysis with a value other than 0 gets a row.
        assertEquals(asList(h, "     Hemoglobin : 120"), rows(again, list));
        // Edits to Ann never touch Bob's columns.
        assertEquals("empty_value", col(bob, "analises"));
    }

    @Test
    public void firstCustomTypesBeforeAnyDefaultListKeepTheBuiltInTypes() {
        startWithAnnAndBob();
        // Both default lists are marked as never saved before any custom type is added.
        saver.save("default_analises", "empty_value"); // as no default list has been saved yet
        saver.save("default_iss", "empty_value");
        EditPatient e = edit(main, "Ann");
        tab(e, 1);
        addBlock(e, R.id.analisesButton, 2024, 0, 15, 9, 5);
        click(tap(e, R.id.analisesList, 0), R.id.dialogAdd);
        enter(ShadowDialog.getLatestDialog(), R.id.dialogAnaliseEditText1, "Ferritin", R.id.dialogAnaliseBt1);
        tab(e, 2);
        addBlock(e, R.id.issButton, 2024, 0, 15, 9, 5);
        click(tap(e, R.id.issList, 0), R.id.dialogAdd);
        enter(ShadowDialog.getLatestDialog(), R.id.dialogAnaliseEditText1, "MRI", R.id.dialogAnaliseBt1);
        List<String> an = new ArrayList<>(asList(e.getResources().getStringArray(R.array.analises)));
        an.add("Ferritin");
        List<String> iss = new ArrayList<>(asList(e.getResources().getStringArray(R.array.iss)));
        iss.add("MRI");
        // realTabs maps each fragment's page number to the tab kind it shows. Each list is checked
        // only on the tab where the custom type was added.
        for (Fragment f : e.getSupportFragmentManager().getFragments()) { // the tabs that took them
            EditPatient_PageFragment p = (EditPatient_PageFragment) f;
            // The built-in resource array comes first and the custom type follows, so the
            // built-ins were not lost.
            if (EditPatient.realTabs.get(p.pageNumber) == 1) assertEquals(an, p.allTypeAnalises);
            if (EditPatient.realTabs.get(p.pageNumber) == 2) assertEquals(iss, p.allTypeIss);
        }
        // After reopening, every fragment starts with both complete lists.
        for (Fragment f : edit(main, "Ann").getSupportFragmentManager().getFragments()) { // reopened
            assertEquals(an, ((EditPatient_PageFragment) f).allTypeAnalises);
            assertEquals(iss, ((EditPatient_PageFragment) f).allTypeIss);
        }
    }

    @Test
    public void studiesTabBlocksAndChoiceLists() {
        startWithAnnAndBob();
        EditPatient e = edit(main, "Ann");
        String id = "" + EditPatient.patId;
        int list = R.id.issList;
        tab(e, 2);
        // Month 4 is May, so the header is "[ 02.05.2024-14:30 ]".
        addBlock(e, R.id.issButton, 2024, 4, 2, 14, 30);
        String h = "[ 02.05.2024-14:30 ]";
        List<String> r = rows(e, list);
        assertEquals(h, r.get(0));
        assertEquals("     Radiography : 0", r.get(1));
        // A choice row shows the name, " - " and the choose string until an option is picked.
        assertEquals("     Blood group - " + e.getString(R.string.choose), r.get(5));
        assertEquals(7, r.size());
        // the choice row offers the issspin options and stores the chosen one
        Dialog d = tap(e, list, 5);
        ListView opts = d.findViewById(R.id.listSpinnerDialog);
        // Four options are offered, and the one at index 1, "A(II)", is picked.
        assertEquals(4, opts.getAdapter().getCount());
        assertEquals("A(II)", opts.getAdapter().getItem(1));
        opts.performItemClick(opts.getAdapter().getView(1, null, opts), 1, 1);
        idle();
        assertEquals("     Blood group - A(II)", rows(e, list).get(5));
        // values with separators are refused; a plain value is stored; Delete removes a study
        d = tap(e, list, 1);
        refusesSeparators(d);
        // A plain value is accepted and the dialog closes, unlike the refused ones.
        enter(d, R.id.dialogIssEditText, "clear", R.id.dialogIssBt);
        assertFalse(d.isShowing());
        click(tap(e, list, 2), R.id.dialogIssBtDelete);
        click(tap(e, list, 0), R.id.dialogAdd);
        enter(ShadowDialog.getLatestDialog(), R.id.dialogAnaliseEditText1, "X-ray", R.id.dialogAnaliseBt1);
        assertNotNull(tap(e, list, 4).findViewById(R.id.dialogIssEditText)); // a name with '-' opens the value dialog
        // The stored value rows exclude the choice rows, which are kept apart in "iss_spinners".
        String stored = "1|" + h + "|Radiography:clear:|ECG:0:|CT:0:|X-ray:0:|$";
        assertEquals(stored, col(id, "iss"));
        String choose = e.getString(R.string.choose);
        // For each choice row the stored form is the name, the chosen value, then every option,
        // each ending in ':'. Rh factor still holds the choose string.
        String spins = "Blood group:A(II):O(I):A(II):B(III):AB(IV):|Rh factor:" + choose + ":Positive:Negative:|$";
        assertEquals(spins, col(id, "iss_spinners"));
        assertEquals("X-ray:", saver.get("custom_iss"));
        click(tap(e, list, 0), R.id.dialogMore);
        assertEquals(1, rows(e, list).size());
        click(tap(e, list, 0), R.id.dialogMore);
        assertEquals(stored, col(id, "iss"));
        // The same day at 08:00 is earlier, so the new block is listed after the first one, and
        // its row index is looked up.
        addBlock(e, R.id.issButton, 2024, 4, 2, 8, 0);
        r = rows(e, list);
        assertEquals(h, r.get(0));
        int i = r.indexOf("[ 02.05.2024-08:00 ]");
        // In the new block, the custom study comes after the built-in value rows.
        assertEquals("     X-ray : 0", r.get(i + 5));
        click(tap(e, list, i), R.id.dialogDeleteDate);
        assertEquals(stored, col(id, "iss"));
        // reopened: filled studies and chosen options come back
        EditPatient again = edit(main, "Ann");
        tab(again, 2);
        // Read back, only the filled study and the picked choice are listed; the unpicked Rh
        // factor is left out.
        assertEquals(asList(h, "     Radiography : clear", "     Blood group - A(II)"), rows(again, list));
        assertEquals("empty_value", col(bob, "iss"));
    }

    @Test
    public void operationsTabBlocks() {
        startWithAnnAndBob();
        EditPatient e = edit(main, "Bob");
        String id = "" + EditPatient.patId;
        // Confirms that the row tapped by name opened Bob's record.
        assertEquals(bob, id);
        int list = R.id.operList;
        tab(e, 3);
        // Month 10 is November. An operation block starts with its date row alone.
        addBlock(e, R.id.operButton, 2023, 10, 7, 11, 45);
        String h = "[ 07.11.2023-11:45 ]";
        assertEquals(asList(h), rows(e, list));
        // Each operation is added through the date row dialog, in order, so Appendectomy is row 1
        // and Drainage row 2.
        for (String op : new String[]{"Appendectomy", "Drainage"}) {
            click(tap(e, list, 0), R.id.dialogAdd);
            enter(ShadowDialog.getLatestDialog(), R.id.dialogAnaliseEditText1, op, R.id.dialogAnaliseBt1);
        }
        Dialog d = tap(e, list, 1);
        // An operation row opens the text dialog with the name filled in, so the name itself is
        // edited.
        assertEquals("Appendectomy", ((EditText) d.findViewById(R.id.dialogIssEditText)).getText().toString());
        refusesSeparators(d);
        enter(d, R.id.dialogIssEditText, "Lap appendectomy", R.id.dialogIssBt);
        click(tap(e, list, 2), R.id.dialogIssBtDelete);
        // Each operation is stored as its name with a value of 0.
        String stored = "1|" + h + "|Lap appendectomy:0:|$";
        assertEquals(stored, col(id, "oper"));
        click(tap(e, list, 0), R.id.dialogMore);
        assertEquals("0|" + h + "|Lap appendectomy:0:|$", col(id, "oper"));
        click(tap(e, list, 0), R.id.dialogMore);
        // 1 November is earlier, so its date row comes after the first block's header and single
        // operation, at index 2.
        addBlock(e, R.id.operButton, 2023, 10, 1, 9, 0);
        assertEquals("[ 01.11.2023-09:00 ]", rows(e, list).get(2));
        click(tap(e, list, 2), R.id.dialogDeleteDate);
        assertEquals(stored, col(id, "oper"));
        EditPatient again = edit(main, "Bob");
        tab(again, 3);
        // Read back, an operation row shows only its name, with no value.
        assertEquals(asList(h, "     Lap appendectomy"), rows(again, list));
        assertEquals("empty_value", col(ann, "oper"));
    }

    /**
     * Writes a real 8 by 6 PNG to the temp directory, so the screen has an image it can decode and
     * show.
     */
    static File png(String name) throws Exception {
        File f = new File(System.getProperty("java.io.tmpdir"), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    @Test
    public void photoTabAvatarFromGalleryAndCamera() throws Exception {
        startWithAnnAndBob();
        // With the permissions granted, the avatar dialog's choices start their intents without
        // asking first.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The pattern is zero-padded, unlike the d.M.yyyy form of the "date" column checked
        // elsewhere.
        String today = new SimpleDateFormat("dd.MM.yyyy").format(Calendar.getInstance().getTime());
        // gallery, for Ann
        EditPatient e = edit(main, "Ann");
        tab(e, 4);
        e.findViewById(R.id.photoMakePhoto).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.avatarGallery);
        // The gallery is started for a result; the reply carries the file's Uri as its data.
        Intent pick = shadowOf(e).getNextStartedActivityForResult().intent;
        File f = png("gallery.png");
        shadowOf(e).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        idle();
        // The avatar column stores the picked file's path.
        assertEquals(f.getPath(), col(ann, "patient_avatar"));
        assertNotNull(((ImageView) e.findViewById(R.id.patientPhoto)).getDrawable());
        // camera, for Bob
        EditPatient b = edit(main, "Bob");
        tab(b, 4);
        b.findViewById(R.id.photoMakePhoto).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.avatarCamera);
        Intent cam = shadowOf(b).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        // The camera intent names its output file in EXTRA_OUTPUT; a PNG is moved there to stand
        // for the shot.
        Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File shot = new File(out.getPath());
        png("shot.png").renameTo(shot);
        // The camera reply has no data intent, so the screen must read the output file it chose
        // itself.
        shadowOf(b).receiveResult(cam, Activity.RESULT_OK, null);
        idle();
        assertEquals(shot.getPath(), col(bob, "patient_avatar"));
        // A camera shot adds today's date with a trailing '|' to "photodates".
        assertEquals(today + "|", col(bob, "photodates"));
        assertNotNull(((ImageView) b.findViewById(R.id.patientPhoto)).getDrawable());
        // more photos
        b.findViewById(R.id.morePhotoStart).performClick();
        Intent more = shadowOf(b).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), more.getComponent().getClassName());
        // The photo screen gets the patient id in the "nowId" extra.
        assertEquals(bob, more.getStringExtra("nowId"));
        // the screen is recreated while the camera app is open: the shot still becomes the avatar
        saver.save("nowid", ann);
        ActivityController<EditPatient> c = Robolectric.buildActivity(EditPatient.class).setup();
        tab(c.get(), 4);
        c.get().findViewById(R.id.photoMakePhoto).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.avatarCamera);
        Uri out2 = shadowOf(c.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        png("shot2.png").renameTo(new File(out2.getPath()));
        // Recreating destroys and rebuilds the screen while the camera is out. Its result is then
        // handed straight to the photo fragment with request code 100, so the output path must
        // survive the rebuild.
        c.recreate();
        idle();
        for (Fragment g : c.get().getSupportFragmentManager().getFragments())
            if (g.getView() != null && g.getView().findViewById(R.id.patientPhoto) != null) g.onActivityResult(100, Activity.RESULT_OK, null);
        assertEquals(out2.getPath(), col(ann, "patient_avatar"));
    }

    @Test
    public void notesTab() {
        startWithAnnAndBob();
        EditPatient e = edit(main, "Ann");
        tab(e, 5);
        // The notes are stored as typed, before Save.
        type(e, R.id.notes_fragment_editText, "allergic to penicillin");
        assertEquals("allergic to penicillin", col(ann, "notes"));
        save(e);
        assertTrue(e.isFinishing());
        EditPatient again = edit(main, "Ann");
        tab(again, 5);
        assertEquals("allergic to penicillin", ((EditText) again.findViewById(R.id.notes_fragment_editText)).getText().toString());
        // with the notes tab off, the tab is absent
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("notes_tab", false).apply();
        EditPatient b = edit(main, "Bob");
        ViewPager pager = b.findViewById(R.id.pager1);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("Photos", pager.getAdapter().getPageTitle(4));
        tab(b, 4);
        assertNull(b.findViewById(R.id.notes_fragment_editText));
        assertEquals("empty_value", col(bob, "notes"));
    }

    @Test
    public void saveFillsDefaultsAndConvertsAgeBothWays() {
        MainActivity main = AppDriver.startMain();
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        EditPatient e = add(main);
        String dan = "" + EditPatient.patId;
        // Surrounding spaces are trimmed to a single trailing space, as with "Carl ".
        type(e, R.id.nameEdit, "  Dan  ");
        type(e, R.id.editText_Vozrast, "30");
        save(e);
        assertTrue(e.isFinishing());
        assertEquals("Dan ", col(dan, "name"));
        // Save fills the unset fields: the man gender, room "0", an empty diagnose and today as
        // the date, in d.M.yyyy form without zero padding.
        assertEquals(e.getString(R.string.edit_activity_gender_man), col(dan, "gender"));
        assertEquals("0", col(dan, "room"));
        assertEquals("", col(dan, "diagnose"));
        assertEquals(now.get(Calendar.DAY_OF_MONTH) + "." + (now.get(Calendar.MONTH) + 1) + "." + year, col(dan, "date"));
        // A typed age of 30 becomes the birth date "10.01." plus the current year minus 30.
        assertEquals("10.01." + (year - 30), col(dan, "age"));
        // a patient whose name was never typed is refused like an erased name
        EditPatient n = add(main);
        type(n, R.id.editText_Vozrast, "20");
        save(n);
        // The toast is the message in upper case followed by "!".
        assertEquals(n.getString(R.string.edit_activity_noname_exception).toUpperCase() + "!", ShadowToast.getTextOfLatestToast());
        assertFalse(n.isFinishing());
        // with birth dates in use: none picked is refused, a picked one gives the age
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("Vozrast", true).apply();
        EditPatient v = add(main);
        String eve = "" + EditPatient.patId;
        type(v, R.id.nameEdit, "Eve");
        save(v);
        // With birth dates in use, saving before one is picked is refused with the Date_Of_Birth
        // message.
        assertEquals(v.getString(R.string.Date_Of_Birth).toUpperCase() + "!", ShadowToast.getTextOfLatestToast());
        assertFalse(v.isFinishing());
        v.findViewById(R.id.ageButton).performClick();
        pickDate(1980, 2, 5);
        save(v);
        assertTrue(v.isFinishing());
        // The age is the plain difference of years, e.g. 2024 - 1980 = 44, whatever the day of the
        // year.
        assertEquals("" + (year - 1980), col(eve, "vozrast"));
    }

    @Test
    public void storedBlocksReadBackNewestFirstAndEditByRow() {
        startWithAnnAndBob();
        // Three blocks in stored order: an open one on 10.01 at 10:00 with a 0 ESR, a folded one
        // on 12.01, and an open one on 10.01 at 18:00.
        saver.savePatientColumn(ann, "analises", "1|[ 10.01.2024-10:00 ]|Hb:12:|ESR:0:|$"
                + "0|[ 12.01.2024-07:30 ]|Hb:14:|$1|[ 10.01.2024-18:00 ]|Hb:13:|$");
        saver.savePatientColumn(bob, "oper", "1|[ 01.03.2024-10:00 ]|Stent:0:|$");
        EditPatient e = edit(main, "Ann");
        tab(e, 1);
        int list = R.id.analisesList;
        // a closed block shows its date row only; a value "0" is not read back
        assertEquals(asList("[ 12.01.2024-07:30 ]", "[ 10.01.2024-18:00 ]", "     Hb : 13",
                "[ 10.01.2024-10:00 ]", "     Hb : 12"), rows(e, list));
        // Row 4 is Hb 12 of the 10:00 block. After the edit the column is rewritten in the listed
        // order, newest first, with the ESR entry gone.
        enter(tap(e, list, 4), R.id.dialogAnaliseEditText, "11", R.id.dialogAnaliseBt);
        assertEquals("0|[ 12.01.2024-07:30 ]|Hb:14:|$1|[ 10.01.2024-18:00 ]|Hb:13:|$1|[ 10.01.2024-10:00 ]|Hb:11:|$",
                col(ann, "analises"));
        EditPatient b = edit(main, "Bob");
        tab(b, 3);
        // A stored operation is read back as its name alone.
        assertEquals(asList("[ 01.03.2024-10:00 ]", "     Stent"), rows(b, R.id.operList));
    }
}
