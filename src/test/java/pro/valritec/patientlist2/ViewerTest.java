/*
 * Tests drive the patient viewer in Robolectric the way a user reaches it: seed() starts the app
 * and stores two patients through DBSaver, Anna with encoded analyses, studies, choices and
 * operations and Boris with base fields only. show() taps a main-list row and the dialog's Show
 * button, and open() builds the started ViewerActivity from the captured intent and idles the main
 * looper so its page fragments have views. page() finds a fragment by its page-number argument and
 * text() flattens that page for substring checks. Assertions read the static fields
 * ViewerActivity.pager, ViewerActivity.idss and MainActivity.saver, so each test first starts the
 * main activity. Dates come from day() relative to the clock, so the expected headers and day
 * counts hold whenever the tests run.
 */
package pro.valritec.patientlist2;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;

import static android.os.Looper.getMainLooper;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Viewer jobs 15-17: pages, graph, export/delete/edit, and the parsing and report rules. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    /**
     * main is set by seed() or by the test itself; anna and boris hold the ids that
     * AppDriver.addPatient returned.
     */
    MainActivity main;
    String anna, boris;
    // Blocks as the edit screen stores them: newest first, headers "[ dd.MM.yyyy-HH:mm ]".
    final String an2 = "[ " + day(2) + "-09:15 ]", an9 = "[ " + day(9) + "-18:40 ]";
    /**
     * Operation headers use the same format; op5 is the newer block and is stored first.
     */
    final String op5 = "[ " + day(5) + "-11:00 ]", op8 = "[ " + day(8) + "-08:00 ]";

    /**
     * Calendar.add with a negative amount rolls months and years back too, so day(12) early in a
     * month gives a date in the month before, in the default time zone.
     */
    static String day(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        return new SimpleDateFormat("dd.MM.yyyy").format(c.getTime());
    }

    /** Whole days from midnight of a date some days ago to now, as the page counts them. */
    static int daysSince(int daysAgo) throws Exception {
        // Parsing the day alone gives its midnight in local time.
        long then = new SimpleDateFormat("dd.MM.yyyy").parse(day(daysAgo)).getTime();
        // Integer division drops the part day, so at 09:00 the count for five days ago is 5, not
        // 5.375.
        return (int) ((System.currentTimeMillis() - then) / 86400000L);
    }

    /**
     * Each stored column is a string of blocks ending in $, each block a flag, a header and
     * name:value: entries joined by |. Anna's analyses are given so that Glu is 0 in every block,
     * WBC is 0.0 in the newest, and Hb has a value in both.
     */
    void seed() {
        main = AppDriver.startMain();
        DBSaver s = MainActivity.saver;
        anna = AppDriver.addPatient("Anna", "37", day(12), "7", "Flu");
        s.savePatientColumn(anna, "gender", "Woman");
        s.savePatientColumn(anna, "address", "Oak street 5");
        s.savePatientColumn(anna, "notes", "Allergic to penicillin");
        s.savePatientColumn(anna, "analises", "1|" + an2 + "|Hb:130:|WBC:0.0:|Glu:0:|$0|" + an9 + "|Hb:120:|WBC:7,5:|Glu:0:|$");
        s.savePatientColumn(anna, "iss", "1|" + an2 + "|X-ray:clear:|ECG:0:|$");
        // Each choice entry is its name, the chosen value, then the options; Rh factor is left on
        // R.string.choose, so it counts as not chosen.
        s.savePatientColumn(anna, "iss_spinners", "Blood group:A(II):O(I):A(II):B(III):AB(IV):|Rh factor:"
                + main.getString(R.string.choose) + ":Positive:Negative:|$");
        // Two operation blocks let the page show a separate days-ago count for each.
        s.savePatientColumn(anna, "oper", "1|" + op5 + "|Appendectomy:0:|$1|" + op8 + "|Biopsy:0:|$");
        // Boris gets no analyses, studies, operations or notes, which lets the tests check that
        // empty sections are left out.
        boris = AppDriver.addPatient("Boris", "41", day(3), "12", "Fracture");
        // The list is built after both patients exist, so show() can find either row.
        MainActivity.setListItems(main);
    }

    /** Taps the patient's row on the main screen, then Show in the patient dialog. */
    ViewerActivity show(String name) {
        // Rows are matched by the start of their first text, and the first match is clicked with
        // its position as id; with no match nothing is clicked and the dialog read next is an
        // older one.
        ListView lv = main.findViewById(R.id.mainList);
        for (int i = 0; i < lv.getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            if (((TextView) row.findViewById(android.R.id.text1)).getText().toString().startsWith(name)) {
                lv.performItemClick(row, i, i);
                break;
            }
        }
        // The row click opens the patient dialog, which is the latest dialog here.
        ShadowDialog.getLatestDialog().findViewById(R.id.mainShow).performClick();
        // getNextStartedActivity takes the intent the shadow recorded for the Show click off its
        // queue, so a later call sees only newer starts.
        return open(shadowOf(main).getNextStartedActivity());
    }

    static ViewerActivity open(Intent started) {
        assertEquals(ViewerActivity.class.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume.
        ViewerActivity v = Robolectric.buildActivity(ViewerActivity.class, started).setup().get();
        // Idling runs work posted to the main looper, such as fragment transactions, so the pages
        // have views before the test reads them.
        shadowOf(getMainLooper()).idle();
        return v;
    }

    static View page(ViewerActivity v, int pos) {
        // With two pages ViewPager keeps both fragments attached, so either position is found
        // here.
        for (Fragment f : v.getSupportFragmentManager().getFragments())
            if (f.getArguments().getInt(ViewerActivity_PageFragment.ARGUMENT_PAGE_NUMBER) == pos)
                return f.getView();
        // A position with no attached fragment fails the test rather than returning null.
        throw new AssertionError("no page " + pos);
    }

    /**
     * The name, the extra info and each list item end with a newline, so an expected part can
     * cross from one section into the next.
     */
    static String text(View page) {
        StringBuilder sb = new StringBuilder();
        sb.append(((TextView) page.findViewById(R.id.viewModeName)).getText()).append('\n');
        sb.append(((TextView) page.findViewById(R.id.viewModeMoreInfo)).getText()).append('\n');
        ListView list = page.findViewById(R.id.viewModeList);
        // Pages whose list has no adapter add only the name and info lines.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            sb.append(list.getAdapter().getItem(i)).append('\n');
        return sb.toString();
    }

    static Intent chosen(ViewerActivity v) {
        // Export and report actions start a chooser; the intent the user would pick from is
        // wrapped in EXTRA_INTENT.
        Intent chooser = shadowOf(v).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static void clickDrawer(ListView lv, int pos) {
        // Clicks a drawer entry with its position as id, building the row view the same way show()
        // does.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
    }

    @Test
    public void job15_pageShowsChosenPatientAndAvatarOpensPhotos() throws Exception {
        seed();
        ViewerActivity v = show("Anna");
        // One page per patient, two after seed().
        assertEquals(2, ViewerActivity.pager.getAdapter().getCount());
        // The pager opens on the chosen patient, so pos is Anna's index in idss and not
        // necessarily 0.
        int pos = ViewerActivity.pager.getCurrentItem();
        assertEquals(anna, ViewerActivity.idss.get(pos));
        String t = text(page(v, pos));
        // Analyses are stored newest first but shown oldest to newest, so Hb from the older block
        // (120) comes before 130, and WBC keeps its stored texts 7,5 and 0.0. Each operation
        // header is followed by the whole days since that day.
        for (String part : new String[]{"Anna  (Woman), 37 years", "Room 7", "Admission date: " + day(12),
                "Address: Oak street 5", "Diagnosis:\nFlu", "Laboratory results:\nHb: 120->130\nWBC: 7,5->0.0\n",
                "Examinations:\nX-ray\n" + an2 + ": clear\n", "Blood group:\n" + an2 + ": A(II)",
                "Operations:\n" + op5 + ": Appendectomy (" + daysSince(5) + " days ago)\n"
                        + op8 + ": Biopsy (" + daysSince(8) + " days ago)", "Notes:\nAllergic to penicillin"})
            assertTrue(part + " in " + t, t.contains(part));
        // Glu has 0 in every block and ECG has only 0, so neither shows, and no Choose text
        // appears.
        assertFalse(t, t.contains("Glu") || t.contains("ECG") || t.contains("Choose"));
        // With two pages, 1 - pos is the other patient's page.
        assertTrue(text(page(v, 1 - pos)).contains("Boris"));

        // The avatar opens PhotoActivity for the patient on this page, passed as the nowId extra.
        page(v, pos).findViewById(R.id.viewModeAvatar).performClick();
        Intent photos = shadowOf(v).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals(anna, photos.getStringExtra("nowId"));
    }

    @Test
    public void job16_graphListsAnalysesAndPlotsNonZeroValues() {
        seed();
        ViewerActivity v = show("Anna");
        // Anna has analyses, so the graph button is shown on her page.
        assertEquals(View.VISIBLE, page(v, ViewerActivity.pager.getCurrentItem()).findViewById(R.id.buildGraph).getVisibility());
        // The graph button opens a list dialog with one entry per analysis name; Glu is absent
        // since it has no non-zero value.
        ListView names = reopen(v);
        assertEquals(2, names.getAdapter().getCount());
        assertEquals("Hb", names.getAdapter().getItem(0));
        assertEquals("WBC", names.getAdapter().getItem(1));

        // Hb is plotted oldest first: 120 from the an9 block, then 130.
        assertEquals(Arrays.asList(120.0, 130.0), plotted(names, 0));
        // A fresh list is taken with reopen because plotted leaves the graph dialog as the latest
        // one; WBC's 7,5 is read as 7.5 and its 0.0 is not plotted.
        assertEquals(Arrays.asList(7.5), plotted(reopen(v), 1));

        // A value left empty in the edit screen is not plotted, as a zero is not.
        MainActivity.saver.savePatientColumn(anna, "analises", "1|" + an2 + "|Hb::|$0|" + an9 + "|Hb:120:|$");
        // show("Anna") builds a new viewer so the changed column is read; the empty Hb value in
        // the newer block is dropped, leaving only 120.
        assertEquals(Arrays.asList(120.0), plotted(reopen(show("Anna")), 0));

        ViewerActivity b = show("Boris");
        // Boris has no analyses, so his graph button is hidden.
        assertEquals(View.GONE, page(b, ViewerActivity.pager.getCurrentItem()).findViewById(R.id.buildGraph).getVisibility());
    }

    static ListView reopen(ViewerActivity v) {
        // Clicks the graph button on the current page again and returns the list in the dialog it
        // opens.
        page(v, ViewerActivity.pager.getCurrentItem()).findViewById(R.id.buildGraph).performClick();
        return ShadowDialog.getLatestDialog().findViewById(R.id.listSpinnerDialog);
    }

    /** Picks an analysis in the list dialog and returns the graph's y values in x order. */
    static ArrayList<Double> plotted(ListView names, int pos) {
        // Picking a name opens the graph dialog, and idling lets posted work finish before it is
        // read.
        names.performItemClick(names.getAdapter().getView(pos, null, names), pos, pos);
        shadowOf(getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The graph title repeats the analysis name that was picked.
        assertEquals(names.getAdapter().getItem(pos), ((TextView) d.findViewById(R.id.graphText)).getText().toString());
        // Only the first series is read; the graph is expected to draw its points as one line
        // series.
        LineGraphSeries<?> s = (LineGraphSeries<?>) ((GraphView) d.findViewById(R.id.graph)).getSeries().get(0);
        ArrayList<Double> ys = new ArrayList<>();
        // Asking for the range from the lowest to the highest x returns every point, in x order.
        Iterator<? extends DataPointInterface> it = s.getValues(s.getLowestValueX(), s.getHighestValueX());
        while (it.hasNext()) ys.add(it.next().getY());
        return ys;
    }

    @Test
    public void job17_exportDeleteAndEditFromViewer() throws Exception {
        seed();
        // Empty files are enough, since only their paths are passed on as attachments.
        File avatar = new File(main.getCacheDir(), "avatar.jpg"), photo = new File(main.getCacheDir(), "p1.jpg");
        new FileOutputStream(avatar).close();
        new FileOutputStream(photo).close();
        MainActivity.saver.savePatientColumn(boris, "patient_avatar", avatar.getPath());
        // Paths in photostorage end with |, one entry here.
        MainActivity.saver.savePatientColumn(boris, "photostorage", photo.getPath() + "|");

        ViewerActivity v = show("Boris");
        // Boris has an avatar and a photo, so the export sends several files as JPEG, with only
        // his report as the text.
        shadowOf(v).clickMenuItem(R.id.Export);
        Intent mail = chosen(v);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("image/jpeg", mail.getType());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Name: Boris  (Man)") && body.contains("Fracture") && !body.contains("Anna"));
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The avatar comes first, then the photos.
        assertEquals(Arrays.asList(Uri.fromFile(avatar), Uri.fromFile(photo)), files);

        // Moving the pager switches Export to Anna, who has no files, so the mail becomes plain
        // text with no stream.
        ViewerActivity.pager.setCurrentItem(ViewerActivity.idss.indexOf(anna));
        shadowOf(v).clickMenuItem(R.id.Export);
        mail = chosen(v);
        assertEquals("text/plain", mail.getType());
        assertNull(mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Name: Anna "));

        // Drawer entry 1 of the viewer reports all patients in one mail, with Anna's sections and
        // Boris's files.
        clickDrawer(v.findViewById(R.id.left_drawer_view), 1);
        mail = chosen(v);
        body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Name: Anna ") && body.contains("Name: Boris ") && body.contains("Appendectomy")
                && body.contains("Blood group:\n" + an2 + ": A(II)"));
        assertEquals(Arrays.asList(Uri.fromFile(avatar), Uri.fromFile(photo)), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // Edit records the current patient, Anna after the pager move, as nowid in the saver,
        // starts EditPatient and closes the viewer.
        shadowOf(v).clickMenuItem(R.id.EditPatient);
        assertEquals(EditPatient.class.getName(), shadowOf(v).getNextStartedActivity().getComponent().getClassName());
        assertEquals(anna, MainActivity.saver.get("nowid"));
        assertTrue(v.isFinishing());

        // From the main screen's drawer, delete Boris, and come back to the main screen.
        clickDrawer(main.findViewById(R.id.left_drawer), 0);
        v = open(shadowOf(main).getNextStartedActivity());
        assertEquals(0, ViewerActivity.pager.getCurrentItem());
        ViewerActivity.pager.setCurrentItem(ViewerActivity.idss.indexOf(boris));
        // Deleting removes Boris from the patientsIds list and closes the viewer.
        shadowOf(v).clickMenuItem(R.id.DeletePatient);
        assertTrue(v.isFinishing());
        assertFalse(MainActivity.saver.splitList(MainActivity.saver.get("patientsIds"), '|').contains(boris));
        // Resuming main stands for coming back to it; the viewer it starts next holds only Anna.
        getInstrumentation().runOnMainSync(() -> getInstrumentation().callActivityOnResume(main));
        v = open(shadowOf(main).getNextStartedActivity());
        assertEquals(Arrays.asList(anna), ViewerActivity.idss);
        assertEquals(1, ViewerActivity.pager.getAdapter().getCount());
    }

    @Test
    public void emptyViewerMenuDeletesEditsAndExportsNothing() {
        // No patients are seeded, so the viewer opened from the drawer has no pages.
        main = AppDriver.startMain();
        clickDrawer(main.findViewById(R.id.left_drawer), 0);
        ViewerActivity v = open(shadowOf(main).getNextStartedActivity());
        assertEquals(0, ViewerActivity.pager.getAdapter().getCount());
        for (int item : new int[]{R.id.DeletePatient, R.id.EditPatient, R.id.Export})
            shadowOf(v).clickMenuItem(item);
        // With no patient, none of the three items finishes the viewer or starts anything.
        assertFalse(v.isFinishing());
        assertNull(shadowOf(v).getNextStartedActivity());
    }

    @Test
    public void patientParsesAnalysesStudiesChoicesAndOperations() {
        seed();
        // ViewerActivity_Patient parses a patient straight from the saver, without a viewer
        // screen.
        ViewerActivity_Patient a = new ViewerActivity_Patient(anna, main);
        assertEquals(Arrays.asList("Hb", "WBC"), a.anNames);
        // Each analysis list is the name followed by its values in stored order, newest first,
        // unlike the page, which shows them oldest first.
        assertEquals(Arrays.asList(Arrays.asList("Hb", "130", "120"), Arrays.asList("WBC", "0.0", "7,5")), a.analises);
        // Each analysis gets its own list of block headers, in the same order as its values.
        assertEquals(Arrays.asList(Arrays.asList(an2, an9), Arrays.asList(an2, an9)), a.andates);
        assertEquals(Arrays.asList(Arrays.asList("X-ray", an2 + ": clear")), a.iss);
        assertEquals(Arrays.asList(Arrays.asList("Blood group", an2 + ": A(II)")), a.spins);
        // Operations are kept as header: name, without the day count the page adds.
        assertEquals(Arrays.asList(op5 + ": Appendectomy", op8 + ": Biopsy"), a.opers);
        assertEquals("Allergic to penicillin", a.notes);

        // Two study blocks: each block's choices take that block's date; an unchosen one is left
        // out; an operation named in two blocks is listed once, with the first block's date.
        String choose = main.getString(R.string.choose);
        String c = AppDriver.addPatient("Clara", "50", day(20), "3", "Gout");
        DBSaver s = MainActivity.saver;
        // The newer block's X-ray value is 0 and is dropped, so only the older block's shadow
        // remains.
        s.savePatientColumn(c, "iss", "1|" + an2 + "|X-ray:0:|$0|" + an9 + "|X-ray:shadow:|$");
        // In the first block Blood group is left on R.string.choose; the expected order then puts
        // Rh factor, chosen in both blocks, ahead of Blood group, chosen only in the second.
        s.savePatientColumn(c, "iss_spinners", "Blood group:" + choose + ":O(I):B(III):|Rh factor:Negative:Positive:Negative:|$"
                + "Blood group:B(III):O(I):B(III):|Rh factor:Positive:Positive:Negative:|$");
        // The same operation in both blocks is listed once, with the first block's header.
        s.savePatientColumn(c, "oper", "1|" + op5 + "|Suture:0:|$1|" + op8 + "|Suture:0:|$");
        s.savePatientColumn(c, "photostorage", "/x/1.jpg|/x/2.jpg|/x/3.jpg");
        ViewerActivity_Patient p = new ViewerActivity_Patient(c, main);
        assertEquals(Arrays.asList(Arrays.asList("X-ray", an9 + ": shadow")), p.iss);
        assertEquals(Arrays.asList(Arrays.asList("Rh factor", an2 + ": Negative", an9 + ": Positive"),
                Arrays.asList("Blood group", an9 + ": B(III)")), p.spins);
        assertEquals(Arrays.asList(op5 + ": Suture"), p.opers);
        assertEquals(Arrays.asList("/x/1.jpg", "/x/2.jpg"), p.photos);
        // Clara has no analyses and no notes, so both come back empty.
        assertTrue(p.anNames.isEmpty() && p.notes.isEmpty());
    }

    @Test
    public void reportHasSectionsWithContentAndSettingsHideFields() {
        seed();
        ViewerActivity v = show("Anna");
        int pos = ViewerActivity.pager.getCurrentItem();
        // shareIt builds the text report for the patient at this pager position, using the
        // activity's resources and settings.
        String r = ViewerActivity_PageFragment.shareIt(pos, v);
        // Section titles in the report end with a space before the newline, except for choices,
        // and operations carry no day count.
        for (String part : new String[]{"Name: Anna  (Woman)\nAddress: Oak street 5\nRoom 7\nAge: 37\nAdmission date: " + day(12),
                "Diagnosis: \nFlu", "Laboratory results: \nHb: 120->130\nWBC: 7,5->0.0", "Examinations: \nX-ray\n" + an2 + ": clear",
                "Blood group:\n" + an2 + ": A(II)",
                "Operations: \n" + op5 + ": Appendectomy\n", "Notes: \nAllergic to penicillin"})
            assertTrue(part + " in " + r, r.contains(part));
        // Building the report also saves the patient's name in the default preferences under
        // PanientsName.
        assertEquals("Anna ", PreferenceManager.getDefaultSharedPreferences(v).getString("PanientsName", ""));
        String b = ViewerActivity_PageFragment.shareIt(1 - pos, v);
        // Boris has none of these sections, so none of their titles appear in his report.
        assertFalse(b, b.contains("Laboratory") || b.contains("Examinations") || b.contains("Operations") || b.contains("Notes"));

        // Hiding gender, address, room, monitoring and diagnosis and turning on Vozrast makes the
        // report show a date of birth in place of the age; commit writes at once, so the next
        // calls read the new values.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("Gender", false).putBoolean("Address", false)
                .putBoolean("room", false).putBoolean("Monitoring", false).putBoolean("diagnose", false)
                .putBoolean("Vozrast", true).commit();
        // The hidden fields leave only the name and the date of birth, then a blank line before
        // the analyses.
        r = ViewerActivity_PageFragment.shareIt(pos, v);
        assertTrue(r, r.startsWith("Name: Anna  \nDate of birth: 10.01.1980\n\nLaboratory results"));
        // A newly built page reads the same settings, so it starts the same way.
        String t = text(page(show("Anna"), pos));
        assertTrue(t, t.startsWith("Anna \nDate of birth: 10.01.1980\n\nLaboratory results"));
    }
}
