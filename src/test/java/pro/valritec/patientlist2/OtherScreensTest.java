/*
 * Robolectric tests for screens reached from the main list: settings, the choice of default
 * analyses and studies, the translation help screen, and the export limit with its upgrade screen.
 * Each test starts the main screen with AppDriver, stores patients or lists, then follows each
 * started intent into the activity built from it. Lists are written and read through DBSaver and
 * settings through default shared preferences, so the asserts check what one screen leaves behind
 * and what the next one reads.
 */
package pro.valritec.patientlist2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.Switch;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    private final DBSaver saver = new DBSaver();

    /**
     * Clicks a list row with the adapter's own item id and idles the main looper so the click's
     * posted work has run.
     */
    private static void click(ListView list, int pos) {
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Reads the second text line of a main-list row from MainActivity's static adapter.
     */
    private static String downline(int row) {
        return ((Map<?, ?>) MainActivity.adapter.getItem(row)).get("downline").toString();
    }

    @Test
    public void settingsShowEveryKeyWithItsDefault_roomOffHidesRoomInMainList() {
        MainActivity main = AppDriver.startMain();
        AppDriver.addPatient("Sidorov", "30", "01.02.2020", "R417", "Flu");
        MainActivity.setListItems(main);
        assertTrue(downline(0).contains("R417"));

        // Drawer position 7 starts settings for a result, and the activity is built from that same
        // intent.
        click((ListView) main.findViewById(R.id.left_drawer), 7);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        shadowOf(getMainLooper()).idle();
        // These keys must be switched on by default, the next three off, and lang must offer
        // exactly en and ru.
        for (String key : new String[]{"room", "Monitoring", "Address", "diagnose", "Gender", "Search",
                "analises_tab", "iss_tab", "oper_tab", "photo_tab", "notes_tab"}) {
            assertTrue(key, ((SwitchPreference) settings.findPreference(key)).isChecked());
        }
        for (String key : new String[]{"Vozrast", "Delete_photos_switch", "memory_internal_choosed"}) {
            assertFalse(key, ((SwitchPreference) settings.findPreference(key)).isChecked());
        }
        assertArrayEquals(new CharSequence[]{"en", "ru"},
                ((ListPreference) settings.findPreference("lang")).getEntryValues());

        ListView list = settings.getListView();
        int room = 0;
        while (list.getAdapter().getItem(room) != settings.findPreference("room")) room++;
        click(list, room);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("room", true));
        settings.finish();
        // Re-running the main screen's resume makes it reread the setting: the room leaves the
        // second line while the diagnose stays.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertFalse(downline(0).contains("R417"));
        assertTrue(downline(0).contains("Flu"));
    }

    @Test
    public void languageChangeOpensChooseDefaults_switchAndSaveStoreListTheEditScreenUses() {
        AppDriver.startMain();
        String id = AppDriver.addPatient("Orlov", "60", "01.02.2020", "5", "Flu");
        saver.save("custom_analises", "MyAn:");
        saver.save("custom_iss", "MyIss:");
        saver.save("default_analises", "Hemoglobin:MyAn:");
        saver.save("default_iss", "ECG:");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                InstrumentationRegistry.getInstrumentation().getTargetContext());
        // A lang that differs from previous_lang makes the next main start open
        // ChooseDefaultActivity.
        prefs.edit().putString("lang", "en").putString("previous_lang", "ru").apply();

        MainActivity again = AppDriver.startMain();
        Intent open = shadowOf(again).getNextStartedActivity();
        assertEquals(ChooseDefaultActivity.class.getName(), open.getComponent().getClassName());
        ChooseDefaultActivity choose = Robolectric.buildActivity(ChooseDefaultActivity.class, open).setup().get();
        ListView list = choose.findViewById(R.id.chooseList);
        // 6 built-in + 1 custom analyses, then 4 built-in + 1 custom studies, then the choice lists.
        assertEquals(13, list.getCount());
        assertEquals("*  MyAn", list.getItemAtPosition(6));
        assertEquals("#  MyIss", list.getItemAtPosition(11));
        for (int i = 0; i < 13; i++) {
            // Only rows 0, 6, 9 and 12 start checked, given the defaults stored above.
            assertEquals("row " + i, i == 0 || i == 6 || i == 9 || i == 12, list.isItemChecked(i));
        }

        // The switch checks all 13 rows, and a second press clears them all.
        Switch all = choose.findViewById(R.id.SwitchButton);
        all.performClick();
        assertEquals(13, list.getCheckedItemCount());
        all.performClick();
        assertEquals(0, list.getCheckedItemCount());
        // Rows 1, 6, 7 and 11 stand for Leukocytes, MyAn, Radiography and MyIss; saving writes
        // each group's chosen names in row order, each followed by ':'.
        for (int pos : new int[]{1, 6, 7, 11}) click(list, pos);
        choose.findViewById(R.id.chooseSave).performClick();
        assertTrue(choose.isFinishing());
        assertEquals("Leukocytes:MyAn:", saver.get("default_analises"));
        assertEquals("Radiography:MyIss:", saver.get("default_iss"));

        // A new analyses block takes its rows from this list, as the edit screen reads it.
        saver.save("nowid", id);
        // Built without an intent, the editor takes its patient from nowid; every page fragment
        // must carry exactly the chosen names, and seen makes sure at least one page was checked.
        EditPatient edit = Robolectric.buildActivity(EditPatient.class).setup().get();
        boolean seen = false;
        for (Fragment f : edit.getSupportFragmentManager().getFragments()) {
            EditPatient_PageFragment page = (EditPatient_PageFragment) f;
            assertEquals(Arrays.asList("Leukocytes", "MyAn"), page.allTypeAnalises);
            assertEquals(Arrays.asList("Radiography", "MyIss"), page.allTypeIss);
            seen = true;
        }
        assertTrue(seen);
    }

    @Test
    public void chooseDefaultsListsAreColonTerminated_emptyWhenNothingChecked() {
        AppDriver.startMain();
        saver.save("custom_analises", "A b:");
        saver.save("default_analises", "A b:Glucose");   // no ':' after Glucose: not a default
        saver.save("default_iss", "CT:");
        ChooseDefaultActivity choose = Robolectric.buildActivity(ChooseDefaultActivity.class).setup().get();
        ListView list = choose.findViewById(R.id.chooseList);
        // Only names followed by ':' count, so "A b" at row 6 is checked and Glucose at row 5 is
        // not; "CT:" checks row 10, three checked rows in all.
        assertEquals(12, list.getCount());
        assertTrue(list.isItemChecked(6));
        assertFalse(list.isItemChecked(5));
        assertTrue(list.isItemChecked(10));
        assertEquals(3, list.getCheckedItemCount());
        // Saving unchanged keeps the checked custom and built-in names, each still ending with
        // ':'.
        choose.findViewById(R.id.chooseSave).performClick();
        assertEquals("A b:", saver.get("default_analises"));
        assertEquals("CT:", saver.get("default_iss"));

        choose = Robolectric.buildActivity(ChooseDefaultActivity.class).setup().get();
        list = choose.findViewById(R.id.chooseList);
        // Unchecking both default rows and saving stores empty strings for both lists, not a lone
        // ':'.
        click(list, 6);
        click(list, 10);
        choose.findViewById(R.id.chooseSave).performClick();
        assertEquals("", saver.get("default_analises"));
        assertEquals("", saver.get("default_iss"));
    }

    @Test
    public void helpTranslateOpensLinkAndMailWithLaunchCount() {
        MainActivity main = AppDriver.startMain();
        // Drawer position 4 starts the help screen; its download button views the link held in a
        // string resource.
        click((ListView) main.findViewById(R.id.left_drawer), 4);
        Intent open = shadowOf(main).getNextStartedActivity();
        Activity help = Robolectric.buildActivity(MenuHelpTranslateActivity.class, open).setup().get();

        help.findViewById(R.id.buttonDownload).performClick();
        Intent link = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse(help.getString(R.string.helptranslate_dropbox)), link.getData());

        // The send button starts a chooser around a mail intent whose subject carries the "(ID1)"
        // marker.
        help.findViewById(R.id.buttonSent).performClick();
        Intent chooser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("(ID1)"));
    }

    @Test
    public void exportGateOpensUpgradeWhoseButtonOpensStoreAndGrantsNothing() {
        MainActivity main = AppDriver.startMain();
        AppDriver.addPatient("Smirnov", "45", "01.02.2020", "7", "Flu");
        click((ListView) main.findViewById(R.id.left_drawer), 0);
        Activity viewer = Robolectric.buildActivity(ViewerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        // Two exports already made, no bought version and a run count of 16 set up the state the
        // gate reads.
        prefs.edit().putInt("ExportOneCount", 2).putInt("BuyProVersion", 0).putInt("runCount", 16).apply();

        // The third export still goes ahead; the fourth meets the gate.
        shadowOf(viewer).clickMenuItem(R.id.Export);
        Intent first = shadowOf(viewer).getNextStartedActivity();
        assertNotEquals(DialogUpgrade.class.getName(), String.valueOf(first.getComponent()));
        assertEquals(3, prefs.getInt("ExportOneCount", 0));
        // This is the fourth export in all, and it starts DialogUpgrade instead of exporting.
        shadowOf(viewer).clickMenuItem(R.id.Export);
        Intent gate = shadowOf(viewer).getNextStartedActivity();
        assertEquals(DialogUpgrade.class.getName(), gate.getComponent().getClassName());

        DialogUpgrade upgrade = Robolectric.buildActivity(DialogUpgrade.class, gate).setup().get();
        // The upgrade button views the store page for this package and closes the screen, but
        // leaves BuyProVersion at 0 and the export count at 3.
        upgrade.findViewById(R.id.buttonUpgrade).performClick();
        Intent store = shadowOf(upgrade).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=pro.valritec.patientlist2"), store.getData());
        assertTrue(upgrade.isFinishing());
        assertEquals(0, prefs.getInt("BuyProVersion", -1));
        assertEquals(3, prefs.getInt("ExportOneCount", 0));
    }
}
