/*
 * Checks the storage and date rules behind the main screen by calling DBSaver, DateCalculate,
 * MainActivity's comparator and getAllGuys directly, without opening a screen. Before each test,
 * store() points MainActivity.mSettings at the app preferences, empties the patient lists and sets
 * the default zone to UTC. Afterwards, restore() puts back the zone and the static sortMode, since
 * both are shared statics that would carry over into later tests.
 */
package pro.valritec.patientlist2;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.*;

/** The rules the main screen's jobs rest on: DBSaver's id lists, DateCalculate, the sort, the pruning. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRulesTest {
    private TimeZone zone;
    /**
     * The same static instance MainActivity's code uses, so both read and write one set of keys.
     */
    private final DBSaver saver = MainActivity.saver;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void store() {
        zone = TimeZone.getDefault();
        // A fixed zone keeps the day arithmetic in these checks from depending on the machine that
        // runs them.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // mSettings must be set before the first saver call below.
        MainActivity.mSettings = app.getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
        saver.save("patientsCount", "0");
        saver.save("lastadd", "-1");
        saver.save("patientsIds", "");
        saver.save("patientInArchive", "");
    }

    @After public void restore() { TimeZone.setDefault(zone); MainActivity.sortMode = 0; }

    private static String daysAgo(int n) { return MainScreenTest.daysAgo(n); }

    @Test public void idListsGetGuyAndArchiveMoves() {
        // A last piece with no separator after it is dropped, while an empty piece between two
        // separators is kept as "".
        assertEquals(Arrays.asList("3", "7"), saver.splitList("3|7|", '|'));
        assertEquals(Arrays.asList("3"), saver.splitList("3|7", '|'));
        assertEquals(Arrays.asList("3", ""), saver.splitList("3||", '|'));
        String ann = AppDriver.addPatient("Ann", "45", daysAgo(1), "1", "");
        String bob = AppDriver.addPatient("Bob", "45", daysAgo(1), "1", "");
        // getGuy needs the exact "name (age years)" text; a missing space or an unknown name gives
        // "oops".
        assertEquals(bob, saver.getGuy("Bob (45 years)"));
        assertEquals("oops", saver.getGuy("Bob(45 years)"));
        assertEquals("oops", saver.getGuy("Eve (45 years)"));

        // The id leaves "patientsIds" and is appended to "patientInArchive", after which only
        // getGuyFromArchive finds it.
        saver.moveToArchive(ann);
        assertEquals(bob + "|", saver.get("patientsIds"));
        assertEquals(ann + "|", saver.get("patientInArchive"));
        assertEquals("oops", saver.getGuy("Ann (45 years)"));
        assertEquals(ann, saver.getGuyFromArchive("Ann (45 years)"));
        // An id in neither list leaves both lists unchanged in both directions.
        saver.moveToArchive("9");
        saver.moveFromArchive("9");
        assertEquals(bob + "|", saver.get("patientsIds"));
        assertEquals(ann + "|", saver.get("patientInArchive"));
        // A restored id is appended after the ids already active.
        saver.moveFromArchive(ann);
        assertEquals(bob + "|" + ann + "|", saver.get("patientsIds"));
        assertEquals("", saver.get("patientInArchive"));
    }

    @Test public void deleteGuyDropsIdFieldsAndPhotosWhenAsked() throws Exception {
        String[] ids = {AppDriver.addPatient("Ann", "45", daysAgo(1), "1", ""), AppDriver.addPatient("Bob", "45", daysAgo(1), "1", "")};
        File[] photos = new File[4];
        for (int i = 0; i < 4; i++) {
            photos[i] = File.createTempFile("photo", ".jpg");
        }
        for (int p = 0; p < 2; p++) {
            saver.savePatientColumn(ids[p], "patient_avatar", photos[2 * p].getPath());
            saver.savePatientColumn(ids[p], "photostorage", photos[2 * p + 1].getPath() + "|");
        }
        // With NODELETE the photo files stay, while the id leaves the list, the count drops by one
        // and the listed fields reset to "empty_value".
        saver.save("delete_photo_mode", "NODELETE");
        saver.deleteGuy(ids[0]);
        assertTrue(photos[0].exists() && photos[1].exists());
        assertEquals(ids[1] + "|", saver.get("patientsIds"));
        assertEquals("1", saver.get("patientsCount"));
        for (String f : new String[] {"name", "vozrast", "date", "room", "diagnose", "address", "patient_avatar"})
            assertEquals("empty_value", saver.getPatientColumn(ids[0], f));

        // With YESDELETE both the avatar and each path in "photostorage" are deleted.
        saver.save("delete_photo_mode", "YESDELETE");
        saver.deleteGuy(ids[1]);
        assertFalse(photos[2].exists() || photos[3].exists());
        assertEquals("", saver.get("patientsIds"));
        assertEquals("0", saver.get("patientsCount"));
    }

    @Test public void dayCountsMonthsAndDateBack() {
        DateCalculate dc = new DateCalculate();
        assertEquals(0, dc.gatDays(daysAgo(0)));
        assertEquals(400, dc.gatDays(daysAgo(400)));
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -40);
        Calendar now = Calendar.getInstance();
        // Whole months, minus one when this month's day is earlier than the start day. From 10
        // March, 40 days back is 29 January: 2 - 1 = 1 month.
        int months = (now.get(Calendar.YEAR) - c.get(Calendar.YEAR)) * 12 + now.get(Calendar.MONTH) - c.get(Calendar.MONTH);
        if (now.get(Calendar.DATE) < c.get(Calendar.DATE)) months--;
        assertEquals(months + (months == 1 ? " month" : " months"), dc.genDate(daysAgo(40), app));
        // getDate(n) gives the date n days back, in the same form as daysAgo.
        assertEquals(daysAgo(3), dc.getDate(3));
        // A date that cannot be read counts as today, as a missing one does.
        assertEquals("0 " + app.getString(R.string.days5), dc.genDate("", app));
    }

    /**
     * days shifts the anniversary: -1 puts the birthday yesterday, so the years are complete; +1
     * puts it tomorrow, one year short.
     */
    private static String yearsAgo(int years, int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -years);
        c.add(Calendar.DATE, days);
        return new SimpleDateFormat("dd.MM.yyyy").format(c.getTime());
    }

    @Test @Config(qualifiers = "ru") public void russianWordFormsAndBirthdayNotYetCome() {
        DateCalculate dc = new DateCalculate();
        // Russian forms follow the last digit, except 11 to 14: days1 for 1 and 21, days2 for 3
        // and 23, days5 for 11.
        String d1 = app.getString(R.string.days1), d2 = app.getString(R.string.days2), d5 = app.getString(R.string.days5);
        assertEquals("1 " + d1, dc.genDate(daysAgo(1), app));
        assertEquals("3 " + d2, dc.genDate(daysAgo(3), app));
        assertEquals("11 " + d5, dc.genDate(daysAgo(11), app));
        assertEquals("21 " + d1, dc.genDate(daysAgo(21), app));
        assertEquals("23 " + d2, dc.genDate(daysAgo(23), app));
        assertEquals("1 " + app.getString(R.string.year1), dc.genDate(yearsAgo(1, -1), app));
        assertEquals("43 " + app.getString(R.string.year2), dc.genDate(yearsAgo(43, -1), app));
        // The 45th birthday is tomorrow, so the age is still 44.
        assertEquals("44 " + app.getString(R.string.year2), dc.genDate(yearsAgo(45, 1), app));
        assertEquals("45 " + app.getString(R.string.year5), dc.genDate(yearsAgo(45, 0), app));
    }

    @Test public void comparatorRoomsAreNumericWithMissingAsZero() {
        MainActivity_Patient a = new MainActivity_Patient(), b = new MainActivity_Patient();
        a.room = "9";
        b.room = "10";
        MainActivity.CustomComparator cmp = new MainActivity.CustomComparator();
        // Mode 2 compares rooms as numbers, so 9 comes before 10 where text order would put "10"
        // first; mode 5 reverses it.
        MainActivity.sortMode = 2;
        assertTrue(cmp.compare(a, b) < 0);
        MainActivity.sortMode = 5;
        assertTrue(cmp.compare(a, b) > 0);
        // "empty_value" counts as 0, so the order of 9 and it flips between the two modes the
        // other way round.
        b.room = "empty_value";
        assertTrue(cmp.compare(a, b) < 0);
        MainActivity.sortMode = 2;
        assertTrue(cmp.compare(a, b) > 0);
    }

    @Test public void getAllGuysSeedsThenPrunesUnfinishedAndRepairsMissingFields() {
        // From cleared settings, getAllGuys seeds a count of "0", "lastadd" of "-1" and an empty
        // id list.
        MainActivity.mSettings.edit().clear().commit();
        MainActivity.getAllGuys(app);
        assertEquals("0", saver.get("patientsCount"));
        assertEquals("-1", saver.get("lastadd"));
        assertEquals("", saver.get("patientsIds"));

        String good = AppDriver.addPatient("Ann", "45", daysAgo(1), "1", "");
        String noName = AppDriver.addPatient("", "45", daysAgo(1), "1", "");
        String noAge = AppDriver.addPatient("Bob", "45", daysAgo(1), "1", "");
        saver.savePatientColumn(noAge, "age", "");
        String noVozrast = AppDriver.addPatient("Cid", "", daysAgo(1), "1", "");
        // An id one past "lastadd", listed but never written, stands for an add that never
        // finished.
        String unfinished = "" + (Integer.parseInt(saver.get("lastadd")) + 1);
        saver.save("patientsIds", saver.get("patientsIds") + unfinished + "|");
        saver.save("patientsCount", "5");
        for (String f : new String[] {"date", "room", "address"})
            saver.savePatientColumn(good, f, "empty_value");
        saver.savePatientColumn(noName, "name", "");

        // A patient with an empty name, an empty age, no age in years or no record at all is
        // removed, and the count is rewritten to "1" from the "5" stored.
        MainActivity.getAllGuys(app);
        assertEquals(good + "|", saver.get("patientsIds"));
        assertEquals("1", saver.get("patientsCount"));
        assertEquals(1, MainActivity.pats.size());
        Calendar c = Calendar.getInstance();
        String today = c.get(Calendar.DAY_OF_MONTH) + "." + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR);
        // Missing fields of a kept patient are repaired: the date becomes today in d.M.yyyy, the
        // room "0" and the address a single space.
        assertEquals(today, saver.getPatientColumn(good, "date"));
        assertEquals("0", MainActivity.pats.get(0).room);
        assertEquals(" ", saver.getPatientColumn(good, "address"));
        // A removed patient's fields are cleared to "empty_value".
        assertEquals("empty_value", saver.getPatientColumn(noVozrast, "name"));
    }
}
