package pro.valritec.patientlist2;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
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
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditScreenTest {
    DBSaver saver = new DBSaver();

    static void idle() { shadowOf(getMainLooper()).idle(); }

    /** Starts the EditPatient the given screen started, as the system would. */
    static EditPatient started(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(EditPatient.class.getName(), i.getComponent().getClassName());
        EditPatient e = Robolectric.buildActivity(EditPatient.class, i).setup().get();
        idle();
        return e;
    }

    static EditPatient add(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.addOnePatient);
        return started(main);
    }

    /** Main list row whose upper line starts with name → patient dialog → Edit. */
    static EditPatient edit(MainActivity main, String name) {
        ListView lv = main.findViewById(R.id.mainList);
        for (int p = 0; p < lv.getAdapter().getCount(); p++) {
            if (lv.getAdapter().getItem(p).toString().contains(name)) {
                lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, p);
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
        e.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
    }

    static void tab(EditPatient e, int n) {
        ((ViewPager) e.findViewById(R.id.pager1)).setCurrentItem(n);
        idle();
    }

    static void pickDate(int y, int m, int d) {
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dp.updateDate(y, m, d);
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void pickTime(int h, int min) {
        TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
        tp.updateTime(h, min);
        tp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void save(EditPatient e) {
        shadowOf(e).clickMenuItem(R.id.saveEdit);
        idle();
    }

    String col(String id, String c) { return saver.getPatientColumn(id, c); }

    @Test
    public void infoTabStoresFieldsGenderAndDates() {
        MainActivity main = AppDriver.startMain();
        EditPatient e = add(main);
        String id = "" + EditPatient.patId;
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
        pickDate(2020, 2, 3);
        assertEquals("03.03.2020", col(id, "date"));
        assertTrue(date.getText().toString().endsWith("03.03.2020"));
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

        // a second patient, with birth dates in place of ages
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("Vozrast", true).apply();
        EditPatient b = add(main);
        String idB = "" + EditPatient.patId;
        assertNotEquals(id, idB);
        Button age = b.findViewById(R.id.ageButton);
        age.performClick();
        int year = Calendar.getInstance().get(Calendar.YEAR) - 30;
        pickDate(year, 0, 1);
        assertEquals("01.01." + year, col(idB, "age"));
        assertEquals(new DateCalculate().genDate("01.01." + year, b), age.getText().toString());
        assertTrue(age.getText().toString().startsWith("30 "));
    }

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

    static void click(Dialog d, int id) { d.findViewById(id).performClick(); idle(); }

    static void enter(Dialog d, int edit, String text, int button) {
        ((EditText) d.findViewById(edit)).setText(text);
        click(d, button);
    }

    /** Adds a dated block with the tab's add button: date picker, then time picker. */
    static void addBlock(Activity a, int button, int y, int m, int d, int h, int min) {
        a.findViewById(button).performClick();
        pickDate(y, m, d);
        pickTime(h, min);
    }

    /** ':', '|', '-' and '[' are refused with a toast, and the dialog stays open. */
    static void refusesSeparators(Dialog d) {
        for (String bad : new String[]{":", "|", "-", "["}) {
            enter(d, R.id.dialogIssEditText, "a" + bad + "b", R.id.dialogIssBt);
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(d.getContext().getString(R.string.edit_activity_wrongusage_exception)));
            assertTrue(d.isShowing());
        }
    }

    static Calendar future() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 2);
        return c;
    }

    @Test
    public void saveChecksAndBackDialog() {
        MainActivity main = AppDriver.startMain();
        String bob = AppDriver.addPatient("Bob", "50", "01.02.2024", "3", "cold");
        MainActivity.setListItems(main);
        EditPatient e = add(main);
        String id = "" + EditPatient.patId;
        String[][] bad = {{"", "", "edit_activity_noname_exception"}, {"A(b", "33", "edit_activity_wrongusage_exception"},
                {"Bob", "33", "edit_activity_nameexist_exception"}, {"Carl", "", "edit_activity_age_button"}};
        for (String[] b : bad) {
            type(e, R.id.nameEdit, b[0]);
            type(e, R.id.editText_Vozrast, b[1]);
            save(e);
            int res = e.getResources().getIdentifier(b[2], "string", e.getPackageName());
            assertTrue(b[0], ShadowToast.getTextOfLatestToast().startsWith(e.getString(res).toUpperCase()));
            assertFalse(e.isFinishing());
        }
        type(e, R.id.editText_Vozrast, "61");
        type(e, R.id.editInfoRoom, "8");
        save(e);
        assertTrue(e.isFinishing());
        assertEquals("Carl ", col(id, "name"));
        assertTrue(rows(main, R.id.mainList).toString().contains("Carl (61"));

        // Back → Save keeps what was typed
        EditPatient b = edit(main, "Bob");
        type(b, R.id.editInfoRoom, "7");
        b.onBackPressed();
        click(ShadowDialog.getLatestDialog(), R.id.savePac);
        assertTrue(b.isFinishing());
        assertEquals("7", col(bob, "room"));
        // Back → Don't save puts back what the patient had when the screen opened
        EditPatient c = edit(main, "Bob");
        type(c, R.id.editInfoRoom, "99");
        type(c, R.id.diagnoseEdit, "gout");
        c.onBackPressed();
        click(ShadowDialog.getLatestDialog(), R.id.notSavePac);
        assertTrue(c.isFinishing());
        assertEquals("7", col(bob, "room"));
        assertEquals("cold", col(bob, "diagnose"));
        assertEquals("8", col(id, "room"));
    }

    @Test
    public void analysesTabBlocks() {
        MainActivity main = AppDriver.startMain();
        AppDriver.addPatient("Ann", "40", "01.02.2024", "1", "flu");
        String bob = AppDriver.addPatient("Bob", "50", "01.02.2024", "2", "cold");
        MainActivity.setListItems(main);
        EditPatient e = edit(main, "Ann");
        String id = "" + EditPatient.patId;
        int list = R.id.analisesList;
        tab(e, 1);
        addBlock(e, R.id.analisesButton, 2024, 0, 15, 9, 5);
        String h = "[ 15.01.2024-09:05 ]";
        List<String> r = rows(e, list);
        assertEquals(7, r.size());
        assertEquals(h, r.get(0));
        assertEquals("     Hemoglobin : 0", r.get(1));
        enter(tap(e, list, 1), R.id.dialogAnaliseEditText, "120", R.id.dialogAnaliseBt);
        click(tap(e, list, 2), R.id.dialogAnaliseBtDelete);
        click(tap(e, list, 0), R.id.dialogAdd);
        enter(ShadowDialog.getLatestDialog(), R.id.dialogAnaliseEditText1, "Ferritin", R.id.dialogAnaliseBt1);
        String stored = "1|" + h + "|Hemoglobin:120:|Erythrocytes:0:|Platelets:0:|ESR:0:|Glucose:0:|Ferritin:0:|$";
        assertEquals(stored, col(id, "analises"));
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
        click(tap(e, list, 0), R.id.dialogDeleteDate);
        assertEquals(stored, col(id, "analises"));
        // reopened: the block is read back from the column, unfilled values left out
        EditPatient again = edit(main, "Ann");
        tab(again, 1);
        assertEquals(stored, col(id, "analises"));
        assertEquals(java.util.Arrays.asList(h, "     Hemoglobin : 120"), rows(again, list));
        assertEquals("empty_value", col(bob, "analises"));
    }
}
