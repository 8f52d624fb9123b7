/*
 * Builds one page of a patient viewer pager and the plain-text and photo-path exports of the same
 * records. onCreateView picks a patient from the static ViewerActivity.allPatient list by the page
 * number in the fragment arguments. It fills a header and a detail line, then one list row per
 * non-empty section: diagnosis, analyses, studies, operations and notes. Default SharedPreferences
 * switches decide which fields appear. The static share methods read the same lists for one
 * patient or for the first ViewerActivity.n patients. The graph button opens a picker of analysis
 * names, and the chosen index goes to buildGrapth, which plots that analysis in a dialog.
 */
package pro.valritec.patientlist2;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * A pager page fragment; the static methods below need no instance and are called with a patient
 * index or a Context.
 */
public class ViewerActivity_PageFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the page index and onCreate and onCreateView read
     * it back.
     */
    static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
    /**
     * Static, so every page instance writes the same field; the value is only dependable right
     * after this instance has reassigned it.
     */
    static int pageNumber;
    /**
     * Root of the inflated page, kept so the click listeners can take a Context from it.
     */
    View view;
    DBSaver saver = new DBSaver();

    /**
     * The page index is passed through the arguments Bundle, which the framework keeps when it
     * recreates the fragment, instead of through a constructor.
     */
    static ViewerActivity_PageFragment newInstance(int page) {
        ViewerActivity_PageFragment pageFragment = new ViewerActivity_PageFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Read again here because pageNumber is static: another page's onCreate may have
        // overwritten it between this fragment's onCreate and onCreateView.
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);

        view = inflater.inflate(R.layout.viewer_activity_fragment, null);

        TextView modeName = view.findViewById(R.id.viewModeName);
        final TextView moreInfo = view.findViewById(R.id.viewModeMoreInfo);
        ListView diagnoz = view.findViewById(R.id.viewModeList);
        ImageButton buildGraphButton = view.findViewById(R.id.buildGraph);

        // The picker uses the pager's current item, not pageNumber, so it shows the analyses of
        // the page the user is looking at when tapping.
        buildGraphButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(view.getContext());
                dialog.setTitle(getString(R.string.viewer_activity_analises));

                ArrayList<String> nameList = new ArrayList<>();

                // Entry 0 of each analysis list is its name; the names are collected in list
                // order, so a picked row position equals the analysis index.
                for (int i = 0; i < ViewerActivity.allPatient.get(ViewerActivity.pager.getCurrentItem()).analises.size(); i++) {
                    nameList.add(ViewerActivity.allPatient.get(ViewerActivity.pager.getCurrentItem()).analises.get(i).get(0));
                }
                String[] finalNameList = new String[nameList.size()];
                for (int i = 0; i < nameList.size(); i++) {
                    finalNameList[i] = nameList.get(i);
                }

                dialog.setContentView(R.layout.edit_activity_spinner_dialog);
                final ListView listView = (ListView) dialog.findViewById(R.id.listSpinnerDialog);
                ArrayAdapter adapterForDialog = new ArrayAdapter(view.getContext(), android.R.layout.simple_list_item_1, finalNameList);
                listView.setAdapter(adapterForDialog);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // position indexes the same analises list the names came from, so it is
                        // passed straight on as analisesNum.
                        buildGrapth(ViewerActivity.pager.getCurrentItem(), position);
                        dialog.cancel();
                    }
                });
                dialog.show();

            }
        });

        final ImageView avatar = view.findViewById(R.id.viewModeAvatar);
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewerActivity.start(getContext());
            }
        });
        // The value "empty_value" marks a patient without an avatar; any other value is treated as
        // a file path.
        if (!ViewerActivity.allPatient.get(pageNumber).avatar.equals("empty_value")) {
            // BitmapFactory.decodeFile returns null for a file it cannot decode, so getWidth then
            // throws; catching Error also covers OutOfMemoryError on a large image. In both cases
            // the view keeps the image from the layout.
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(ViewerActivity.allPatient.get(pageNumber).avatar);
                // Scales to a width of 512 pixels and keeps the aspect ratio: a 1024 x 768 image
                // gives a height of 768 * (512.0 / 1024) = 384.
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 512, (int) (bitmap.getHeight() * (512.0 / bitmap.getWidth())), true);
                avatar.setImageBitmap(scaled);
            } catch (Exception | Error e) {
            }
        }

        String name = ViewerActivity.allPatient.get(pageNumber).fullName;
        // age stays empty when the date-of-birth preference is on, because that branch fills age_v
        // instead.
        String gender = " (" + ViewerActivity.allPatient.get(pageNumber).gender + ")", age = "";
        String age_v = "";
        String room = getString(R.string.room) + ViewerActivity.allPatient.get(pageNumber).room + "\n";
        String date = getString(R.string.edit_activity_date_button) + ": " + ViewerActivity.allPatient.get(pageNumber).fullDate + "\n";

        String address = "";
        // A blank address, either empty or a single space, produces no address line at all.
        if (ViewerActivity.allPatient.get(pageNumber).address.length() > 0 && !ViewerActivity.allPatient.get(pageNumber).address.equals(" "))
            address = getString(R.string.Address) + ": " + ViewerActivity.allPatient.get(pageNumber).address;

        SharedPreferences mSettingsPreference = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // "Vozrast" off (the default) puts the age with a counted word into the header; on, it
        // adds a date-of-birth line to the detail text instead.
        if (mSettingsPreference.getBoolean("Vozrast", false))
            age_v = getString(R.string.Date_Of_Birth) + ": " + ViewerActivity.allPatient.get(pageNumber).age + "\n";
        else {
            String yearWord = getString(R.string.year5);
            int years = 0;
            try {
                // If vozrast is not an integer, years stays 0 and the default word is used, while
                // the raw vozrast text is still shown.
                years = Integer.parseInt(ViewerActivity.allPatient.get(pageNumber).vozrast);
            } catch (NumberFormatException e) {
            }
            // Picks one of three word forms from a fixed list. 1, 21, 31 … 101 and 121 take year1.
            // 2–4, 22–24 … 102–104 take year2. Every other number, including 0, 11–14, 111 and
            // 122, keeps year5. For example, 23 gives year2 and 25 gives year5.
            switch (years) {
                case 1:
                case 21:
                case 31:
                case 41:
                case 51:
                case 61:
                case 71:
                case 81:
                case 91:
                case 101:
                case 121:
                    yearWord = getString(R.string.year1);
                    break;
                case 2:
                case 3:
                case 4:
                case 22:
                case 23:
                case 24:
                case 32:
                case 33:
                case 34:
                case 42:
                case 43:
                case 44:
                case 52:
                case 53:
                case 54:
                case 62:
                case 63:
                case 64:
                case 72:
                case 73:
                case 74:
                case 82:
                case 83:
                case 84:
                case 92:
                case 93:
                case 94:
                case 102:
                case 103:
                case 104:
                    yearWord = getString(R.string.year2);
                    break;
            }
            age = ", " + ViewerActivity.allPatient.get(pageNumber).vozrast + " " + yearWord;
        }

        // These switches default to true, so each field is shown unless the user turned it off;
        // blanking the string removes the whole piece.
        if (!mSettingsPreference.getBoolean("Gender", true)) gender = "";
        if (!mSettingsPreference.getBoolean("room", true)) room = "";
        if (!mSettingsPreference.getBoolean("Address", true)) address = "";
        if (!mSettingsPreference.getBoolean("Monitoring", true)) date = "";

        modeName.setText(name + gender + age);
        moreInfo.setText(age_v + room + date + address);

        String mystring = getString(R.string.viewer_activity_analises); //data analises
        mystring += ":\n";
        String mR = "";
        int analisesCount = 0;
        // Each analysis becomes "name: vN->…->v1". The values run from the last index down to 1,
        // and the trailing "->" is then cut off. ["Hb","120","130"] gives "Hb: 130->120\n".
        for (int i = 0; i < ViewerActivity.allPatient.get(pageNumber).analises.size(); ++i) {
            mystring += ViewerActivity.allPatient.get(pageNumber).analises.get(i).get(0) + ": ";
            analisesCount++;
            for (int j = ViewerActivity.allPatient.get(pageNumber).analises.get(i).size() - 1; j > 0; --j) {
                mystring += ViewerActivity.allPatient.get(pageNumber).analises.get(i).get(j) + "->";
            }
            // The cut trims the end of the whole accumulated text, which is the last "->". For an
            // analysis holding only its name, it removes the ": " instead, so ["Hb"] gives "Hb\n".
            mR = mystring.substring(0, mystring.length() - 2);
            mR += '\n';
            mystring = mR;
        }
        // Saved before mystring is reused for the next section.
        String analisesText = mystring;

        mystring = getString(R.string.viewer_activity_is);
        mystring += ":\n";

        int issCount = 0;
        // issCount counts studies and spins together, so the section is shown when either list has
        // entries.
        for (int i = 0; i < ViewerActivity.allPatient.get(pageNumber).iss.size(); ++i) {
            issCount++;
            // Every entry of a study is printed on its own line, in stored order, with a blank
            // line after each study.
            for (int j = 0; j < ViewerActivity.allPatient.get(pageNumber).iss.get(i).size(); ++j) {
                mystring += ViewerActivity.allPatient.get(pageNumber).iss.get(i).get(j) + "\n";
            }
            mystring += "\n";
        }

        for (int i = 0; i < ViewerActivity.allPatient.get(pageNumber).spins.size(); ++i) {
            issCount++;
            // Index 0 is the label, printed first; the values follow from the last index down to 1.
            mystring += ViewerActivity.allPatient.get(pageNumber).spins.get(i).get(0) + ":\n";
            for (int j = ViewerActivity.allPatient.get(pageNumber).spins.get(i).size() - 1; j > 0; --j) {
                mystring += ViewerActivity.allPatient.get(pageNumber).spins.get(i).get(j) + "\n";
            }
            mystring += "\n";
        }

        // Drops the final character, which is the newline of the last blank line. With no studies
        // or spins it would cut the header's newline, but issCount is then 0 and the text is never
        // shown.
        String issText = mystring.substring(0, mystring.length() - 1);


        mystring = getString(R.string.viewer_activity_operations);  //data operations
        mystring += ":\n";

        int oper = 0;

        // Operation dates are expected in day.month.year form.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        // newCal is captured once, so every operation's day count is measured from the moment the
        // page was built.
        Calendar oldCal = Calendar.getInstance();
        // currentDate starts as now. When a date fails to parse, it keeps the previous operation's
        // date (or now for the first), so that count is repeated or 0.
        Date currentDate = new Date();
        Calendar newCal = Calendar.getInstance();

        for (int i = 0; i < ViewerActivity.allPatient.get(pageNumber).opers.size(); ++i) {
            oper++;
            // Takes the 11 characters at indexes 1–11 of the operation text. The text must be at
            // least 12 characters long or charAt throws. SimpleDateFormat.parse(String) reads from
            // the start and ignores unused trailing characters.
            String dt = Character.toString(ViewerActivity.allPatient.get(pageNumber).opers.get(i).charAt(1)) + Character.toString(ViewerActivity.allPatient.get(pageNumber).opers.get(i).charAt(2)) + Character.toString(ViewerActivity.allPatient.get(pageNumber).opers.get(i).charAt(3)) + Character.toString(ViewerActivity.allPatient.get(pageNumber).opers.get(i).charAt(4))
                    + Character.toString(ViewerActivity.allPatient.get(pageNumber).opers.get(i).charAt(5)) + Character.toString(ViewerActivity.allPatient.get(pageNumber).opers.get(i).charAt(6)) + Character.toString(ViewerActivity.allPatient.get(pageNumber).opers.get(i).charAt(7)) + Character.toString(ViewerActivity.allPatient.get(pageNumber).opers.get(i).charAt(8))
                    + Character.toString(ViewerActivity.allPatient.get(pageNumber).opers.get(i).charAt(9)) + Character.toString(ViewerActivity.allPatient.get(pageNumber).opers.get(i).charAt(10)) + Character.toString(ViewerActivity.allPatient.get(pageNumber).opers.get(i).charAt(11));

            try {
                currentDate = sdf.parse(dt);
            } catch (ParseException ex) {
                ex.printStackTrace();
            }

            // days passed from the operation date until now
            oldCal.setTime(currentDate);
            long ml = newCal.getTimeInMillis() - oldCal.getTimeInMillis();
            // A day is 86,400,000 ms, which fits an int. Integer division truncates toward zero:
            // 36 hours ago gives 1, and a date later than now gives 0 or a negative count.
            int Dey = (int) (ml / (1000 * 60 * 60 * 24));
            mR = String.valueOf(Dey);

            // The full operation text is printed, followed by the day count in parentheses.
            mystring += ViewerActivity.allPatient.get(pageNumber).opers.get(i) + " (" + mR + getString(R.string.OperDay) + ")\n";
        }

        // Rows appear in this fixed order: diagnosis, analyses, studies, operations, notes. Each
        // section's multi-line text is one list row.
        ArrayList<String> labels = new ArrayList();

        // The diagnosis row needs both non-empty text and the "diagnose" switch, which defaults to
        // on.
        if (ViewerActivity.allPatient.get(pageNumber).diagnose.length() > 0 && Boolean.valueOf(mSettingsPreference.getBoolean("diagnose", true))) {
            labels.add(getString(R.string.viewer_activity_diagnose) + ":\n" + ViewerActivity.allPatient.get(pageNumber).diagnose + "\n");
        }
        if (analisesCount != 0) {
            // The graph button is made visible only when at least one analysis exists; otherwise
            // it keeps the visibility from the layout.
            buildGraphButton.setVisibility(buildGraphButton.VISIBLE);
            labels.add(analisesText);
        }
        if (issCount != 0) labels.add(issText);
        if (oper != 0) labels.add(mystring);
        if (ViewerActivity.allPatient.get(pageNumber).notes.length() > 0)
            labels.add(getString(R.string.Notes) + ":\n" + ViewerActivity.allPatient.get(pageNumber).notes);
        // With no section at all, no adapter is set and the list stays empty.
        if (labels.size() > 0) {
            final String[] array = new String[labels.size()];
            for (int i = 0; i < labels.size(); i++) {
                array[i] = labels.get(i);
            }
            ArrayAdapter<String> arrayAdapter =
                    new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_list_item_1, array);
            diagnoz.setAdapter(arrayAdapter);
        }
        return view;
    }

    /**
     * Builds a shareable text for one patient, using the same preference switches as the page. It
     * also stores the patient's full name under "PanientsName" in the default preferences.
     */
    public static String shareIt(final int patientNumber, Context context) {

        String message;
        SharedPreferences mSettingsPreference = PreferenceManager.getDefaultSharedPreferences(context);

        message = context.getString(R.string.sys_PanientsName) + ": " + ViewerActivity.allPatient.get(patientNumber).fullName + " ";
        // apply() writes asynchronously, so the stored name is updated even though the message is
        // still being built.
        mSettingsPreference.edit().putString("PanientsName", ViewerActivity.allPatient.get(patientNumber).fullName).apply();

        if (Boolean.valueOf(mSettingsPreference.getBoolean("Gender", true)))
            message += "(" + ViewerActivity.allPatient.get(patientNumber).gender + ")\n";
        else
            message += "\n";

        if (ViewerActivity.allPatient.get(patientNumber).address.length() > 0 && Boolean.valueOf(mSettingsPreference.getBoolean("Address", true)))
            message += context.getString(R.string.Address) + ": " + ViewerActivity.allPatient.get(patientNumber).address + "\n";

        if (Boolean.valueOf(mSettingsPreference.getBoolean("room", true)))
            message += context.getString(R.string.room) + ViewerActivity.allPatient.get(patientNumber).room + "\n";

        // Unlike the page, the non-date-of-birth branch prints vozrast without the counted word.
        if (!Boolean.valueOf(mSettingsPreference.getBoolean("Vozrast", false)))
            message += context.getString(R.string.edit_activity_age_button) + ": " + ViewerActivity.allPatient.get(patientNumber).vozrast + "\n";
        else
            message += context.getString(R.string.Date_Of_Birth) + ": " + ViewerActivity.allPatient.get(patientNumber).age + "\n";


        if (Boolean.valueOf(mSettingsPreference.getBoolean("Monitoring", true)))
            message += context.getString(R.string.edit_activity_date_button) + ": " + ViewerActivity.allPatient.get(patientNumber).fullDate + "\n";

        // With the switch on, the diagnosis block is written even when the diagnosis text is
        // empty.
        if (Boolean.valueOf(mSettingsPreference.getBoolean("diagnose", true)))
            message += "\n" + context.getString(R.string.viewer_activity_diagnose) + ": " + "\n" + ViewerActivity.allPatient.get(patientNumber).diagnose + "\n\n";
        else
            message += "\n";

        String mystring, mR;

        mystring = context.getString(R.string.viewer_activity_analises) + ": \n"; //data analises
        mR = "";
        for (int i = 0; i < ViewerActivity.allPatient.get(patientNumber).analises.size(); ++i) {
            mystring += ViewerActivity.allPatient.get(patientNumber).analises.get(i).get(0) + ": ";
            for (int j = ViewerActivity.allPatient.get(patientNumber).analises.get(i).size() - 1; j > 0; --j) {
                mystring += ViewerActivity.allPatient.get(patientNumber).analises.get(i).get(j) + "->";
            }
            mR = mystring.substring(0, mystring.length() - 2);
            mR += '\n';
            mystring = mR;
        }
        // The section is appended only when its total length, header included, exceeds 22
        // characters. Whether short content passes therefore depends on the length of the
        // localized header text.
        if (mystring.length() > 22) message += mystring + "\n";

        mystring = context.getString(R.string.viewer_activity_is);
        mystring += ": \n";

        for (int i = 0; i < ViewerActivity.allPatient.get(patientNumber).iss.size(); ++i) {
            for (int j = 0; j < ViewerActivity.allPatient.get(patientNumber).iss.get(i).size(); ++j) {
                mystring += ViewerActivity.allPatient.get(patientNumber).iss.get(i).get(j) + "\n";
            }
            mystring += "\n";
        }

        for (int i = 0; i < ViewerActivity.allPatient.get(patientNumber).spins.size(); ++i) {
            mystring += ViewerActivity.allPatient.get(patientNumber).spins.get(i).get(0) + ":\n";
            for (int j = ViewerActivity.allPatient.get(patientNumber).spins.get(i).size() - 1; j > 0; --j) {
                mystring += ViewerActivity.allPatient.get(patientNumber).spins.get(i).get(j) + "\n";
            }
            mystring += "\n";
        }

        // Same length rule with a threshold of 15; studies and spins share one section, as on the
        // page.
        if (mystring.length() > 15) message += mystring;

        mystring = context.getString(R.string.viewer_activity_operations);  //data operations
        mystring += ": \n";

        for (int i = 0; i < ViewerActivity.allPatient.get(patientNumber).opers.size(); ++i) {
            mystring += ViewerActivity.allPatient.get(patientNumber).opers.get(i) + "\n";
        }
        // Operations are listed as stored, without the day count the page adds; the threshold here
        // is 26.
        if (mystring.length() > 26) message += mystring + "\n";

        if (ViewerActivity.allPatient.get(patientNumber).notes.length() > 0) {
            message += context.getString(R.string.Notes) + ": \n" + ViewerActivity.allPatient.get(patientNumber).notes + "\n";
        }

        return message;

    }

    /**
     * Concatenates the same per-patient text as shareIt for patients 0 to ViewerActivity.n - 1,
     * each followed by a separator line. It does not write the "PanientsName" preference.
     */
    public static String shareItAll(Context context) {

        String message = "";
        SharedPreferences mSettingsPreference = PreferenceManager.getDefaultSharedPreferences(context);

        // ViewerActivity.n must not exceed allPatient's size, or get throws.
        for (int patientNumber = 0; patientNumber < ViewerActivity.n; ++patientNumber) {

            message += context.getString(R.string.sys_PanientsName) + ": " + ViewerActivity.allPatient.get(patientNumber).fullName + " ";

            if (Boolean.valueOf(mSettingsPreference.getBoolean("Gender", true)))
                message += "(" + ViewerActivity.allPatient.get(patientNumber).gender + ")\n";
            else
                message += "\n";

            if (ViewerActivity.allPatient.get(patientNumber).address.length() > 0 && Boolean.valueOf(mSettingsPreference.getBoolean("Address", true)))
                message += context.getString(R.string.Address) + ": " + ViewerActivity.allPatient.get(patientNumber).address + "\n";

            if (Boolean.valueOf(mSettingsPreference.getBoolean("room", true)))
                message += context.getString(R.string.room) + ViewerActivity.allPatient.get(patientNumber).room + "\n";

            if (!Boolean.valueOf(mSettingsPreference.getBoolean("Vozrast", false)))
                message += context.getString(R.string.edit_activity_age_button) + ": " + ViewerActivity.allPatient.get(patientNumber).vozrast + "\n";
            else
                message += context.getString(R.string.Date_Of_Birth) + ": " + ViewerActivity.allPatient.get(patientNumber).age + "\n";


            if (Boolean.valueOf(mSettingsPreference.getBoolean("Monitoring", true)))
                message += context.getString(R.string.edit_activity_date_button) + ": " + ViewerActivity.allPatient.get(patientNumber).fullDate + "\n";

            if (Boolean.valueOf(mSettingsPreference.getBoolean("diagnose", true)))
                message += "\n" + context.getString(R.string.viewer_activity_diagnose) + ": " + "\n" + ViewerActivity.allPatient.get(patientNumber).diagnose + "\n\n";
            else
                message += "\n";

            String mystring, mR;

            mystring = context.getString(R.string.viewer_activity_analises) + ": \n"; //data analises
            mR = "";
            for (int i = 0; i < ViewerActivity.allPatient.get(patientNumber).analises.size(); ++i) {
                mystring += ViewerActivity.allPatient.get(patientNumber).analises.get(i).get(0) + ": ";
                for (int j = ViewerActivity.allPatient.get(patientNumber).analises.get(i).size() - 1; j > 0; --j) {
                    mystring += ViewerActivity.allPatient.get(patientNumber).analises.get(i).get(j) + "->";
                }
                mR = mystring.substring(0, mystring.length() - 2);
                mR += '\n';
                mystring = mR;
            }
            if (mystring.length() > 22) message += mystring + "\n";

            mystring = context.getString(R.string.viewer_activity_is);
            mystring += ": \n";

            for (int i = 0; i < ViewerActivity.allPatient.get(patientNumber).iss.size(); ++i) {
                for (int j = 0; j < ViewerActivity.allPatient.get(patientNumber).iss.get(i).size(); ++j) {
                    mystring += ViewerActivity.allPatient.get(patientNumber).iss.get(i).get(j) + "\n";
                }
                mystring += "\n";
            }

            for (int i = 0; i < ViewerActivity.allPatient.get(patientNumber).spins.size(); ++i) {
                mystring += ViewerActivity.allPatient.get(patientNumber).spins.get(i).get(0) + ":\n";
                for (int j = ViewerActivity.allPatient.get(patientNumber).spins.get(i).size() - 1; j > 0; --j) {
                    mystring += ViewerActivity.allPatient.get(patientNumber).spins.get(i).get(j) + "\n";
                }
                mystring += "\n";
            }

            if (mystring.length() > 15) message += mystring;

            mystring = context.getString(R.string.viewer_activity_operations);  //data operations
            mystring += ": \n";

            for (int i = 0; i < ViewerActivity.allPatient.get(patientNumber).opers.size(); ++i) {
                mystring += ViewerActivity.allPatient.get(patientNumber).opers.get(i) + "\n";
            }
            if (mystring.length() > 26) message += mystring + "\n";

            if (ViewerActivity.allPatient.get(patientNumber).notes.length() > 0) {
                message += context.getString(R.string.Notes) + ": \n" + ViewerActivity.allPatient.get(patientNumber).notes + "\n";
            }
            // Separator after each patient, including the last one.
            message += "__________________\n\n";
        }

        return message;

    }

    /**
     * Returns the avatar value first, then the photo paths in stored order.
     */
    public static ArrayList<String> shareItPhoto(final int patientNumber) {

        ArrayList<String> photoPaths = new ArrayList<>();
        // Added whatever its value, including the "empty_value" marker that onCreateView skips.
        photoPaths.add(ViewerActivity.allPatient.get(patientNumber).avatar);
        ArrayList<String> photos = ViewerActivity.allPatient.get(patientNumber).photos;
        for (int i = 0; i < photos.size(); ++i) photoPaths.add(photos.get(i));
        return photoPaths;
    }

    /**
     * Same order as shareItPhoto, repeated for patients 0 to ViewerActivity.n - 1 into one list.
     */
    public static ArrayList<String> shareItPhotoAll() {

        ArrayList<String> photoPaths = new ArrayList<>();
        for (int j = 0; j < ViewerActivity.n; ++j) {
            photoPaths.add(ViewerActivity.allPatient.get(j).avatar);
            ArrayList<String> photos = ViewerActivity.allPatient.get(j).photos;
            for (int i = 0; i < photos.size(); ++i) photoPaths.add(photos.get(i));
        }

        return photoPaths;
    }

    /**
     * Plots analysis analisesNum of patient patientNum. The x axis is built from the matching
     * andates list: the last date is 0, and earlier dates are placed relative to it. Each date
     * string must be at least 12 characters long, because characters 2–11 are passed to gatDays.
     */
    public void buildGrapth(int patientNum, int analisesNum) {
        final Dialog dialog = new Dialog(getContext());
        dialog.setTitle(getString(R.string.viewer_activity_analises));
        dialog.setContentView(R.layout.viewer_activity_graph_dialog);

        GraphView graph = (GraphView) dialog.findViewById(R.id.graph);

        ArrayList<DataPoint> dataPoints = new ArrayList<>();
        ArrayList<String> analise = ViewerActivity.allPatient.get(patientNum).analises.get(analisesNum);
        ArrayList<String> analiseDate = ViewerActivity.allPatient.get(patientNum).andates.get(analisesNum);
        ArrayList<Float> xValue = new ArrayList<>();

        DateCalculate dateCalculate = new DateCalculate();
        // Offsets are taken against the absolute gatDays value of the last date; analiseDate must
        // not be empty, or get(-1) throws.
        float max_x = Math.abs(dateCalculate.gatDays(analiseDate.get(analiseDate.size() - 1).substring(2, 12)));

        xValue.add(0f);
        // Walks the dates from the second-to-last to the first, so xValue[k] belongs to date index
        // size - 1 - k.
        for (int i = analiseDate.size() - 2; i >= 0; i--) {
            float x = Math.abs(dateCalculate.gatDays(analiseDate.get(i).substring(2, 12)));
            int hour_ = 0;
            int min_ = 0;
            // A string of 18 or more characters carries hh at 13–14 and mm at 16–17; shorter ones
            // count as midnight.
            if (analiseDate.get(i).length() >= 18) {
                hour_ = Integer.parseInt(analiseDate.get(i).substring(13, 15));
                min_ = Integer.parseInt(analiseDate.get(i).substring(16, 18));
            }
            // Turns the time into a fraction of a day: 18:00 gives 1080 / 1440 = 0.75.
            float day = (hour_ * 60f + min_) / (60f * 24f);
            // The later the time on that date, the smaller the subtraction, so the point moves
            // right within its day.
            xValue.add(max_x - (x - day));
        }

        TextView textView = (TextView) dialog.findViewById(R.id.graphText);
        textView.setText(analise.get(0));

        // Value index i is plotted at xValue[analise.size() - i - 1]. With one date per value,
        // value i pairs with date i - 1. Fewer dates than values makes the lookup throw.
        for (int i = analise.size() - 1; i > 0; i--) {
            float ay;
            // Zero readings are skipped and not plotted, and so are values that are no number,
            // such as one left empty in the edit screen.
            try { ay = Float.parseFloat(analise.get(i).replace(',', '.')); } catch (NumberFormatException e) { continue; }
            if (ay != 0) dataPoints.add(new DataPoint(xValue.get(analise.size() - i - 1), ay));
        }

        // LineGraphSeries takes an array, so the collected points are copied into one in the same
        // order.
        DataPoint[] data = new DataPoint[dataPoints.size()];
        for (int i = 0; i < dataPoints.size(); i++) {
            data[i] = dataPoints.get(i);
        }

        LineGraphSeries<DataPoint> series = new LineGraphSeries<>(data);
        graph.addSeries(series);

        dialog.show();
    }

}
