/*
 * Builds one page of the patient editor: onCreateView reads the value EditPatient.realTabs holds
 * for this page's number and inflates the info form, the analyses, ISS or operations list, the
 * photo page or the notes page. Every edit is written straight to the patient's columns through
 * the static DBSaver, keyed by EditPatient.patId as a string. The three list tabs share one
 * pattern: a '$'-separated string is parsed into element objects, sorted by their "[
 * dd.MM.yyyy-HH:mm ]" header, flattened into display rows (a header per block plus a row per entry
 * when the block is open), and rewritten whole after each change. A tapped row position is mapped
 * back to an element by recounting those rows, so the counting in the edit, delete and find
 * methods must match the row building exactly. onCreate prepares the type name lists that new
 * blocks are filled from, and the photo page starts camera and gallery intents whose results
 * arrive in onActivityResult.
 */
package pro.valritec.patientlist2;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * Holds per-page state: the type lists filled in onCreate, the parsed allAnalises, allIss and
 * allOper lists, and the cursor fields an, is and op, which many methods reassign while looping,
 * so after any save or edit they refer to whatever element was handled last, not to a chosen one.
 * The list helpers find their ListView through the view field, so they only work once onCreateView
 * has inflated the matching layout.
 */
public class EditPatient_PageFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the page index and onCreate reads it back.
     */
    static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
    /**
     * Static, so every page fragment in this process shares one DBSaver; all patient reads and
     * writes go through it with EditPatient.patId converted to a string.
     */
    static DBSaver saver = new DBSaver();
    /**
     * Index of this page within EditPatient.realTabs; the value stored there, not this index
     * itself, decides which tab the page shows.
     */
    int pageNumber;
    /**
     * Root view returned from onCreateView; reassigned for each tab layout, and the later helpers
     * look up lists and the photo ImageView inside it.
     */
    View view;
    /**
     * File URI handed to the camera as its output; onActivityResult reads the picture back from
     * it, so it has to survive until the camera returns.
     */
    Uri nowPhoto = null;
    Uri x;
    /**
     * Folder for camera pictures, set by createDirectory just before a file name is built inside
     * it.
     */
    File directory;
    /**
     * Type names a new analyses block is filled with, one row each at value "0"; built in onCreate
     * and extended by addToBlock.
     */
    ArrayList<String> allTypeAnalises = new ArrayList<>();
    /**
     * Type names copied into each new ISS block; built in onCreate and extended by addToBlockIss.
     */
    ArrayList<String> allTypeIss = new ArrayList<>();
    /**
     * Names copied into each new operations block by createNewEmptyDateOper.
     */
    ArrayList<String> allTypeOper = new ArrayList<>();
    /**
     * Spinner templates for new ISS blocks. Elsewhere index 0 of each inner list is shown as the
     * label, index 1 as the current choice and indices from 2 on as the selectable options, so
     * every template has to follow that layout.
     */
    ArrayList<ArrayList<String>> spinersIss = new ArrayList<>();
    /**
     * Last text read from the name field, and on the next line from the diagnose field, by their
     * key listeners.
     */
    String name = "";
    String diagnose = "";


    /**
     * Creates a page with its index stored in the arguments Bundle, which the framework keeps when
     * it recreates the fragment, unlike a constructor parameter.
     */
    static EditPatient_PageFragment newInstance(int page) {
        EditPatient_PageFragment pageFragment = new EditPatient_PageFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    /**
     * Handles the answer to the request the camera button makes with code 1131; any other request
     * code falls through the switch without a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1131:
                // Only the first result is read, which is the camera permission because it comes
                // first in the requested array; the two storage results do not change which toast
                // is shown. The camera is not started here, so the user has to tap the camera
                // button again.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getContext(), "Теперь Вы можете пользоваться камерой!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), "Вы не сможете использовать камеру, пока не установите разрешение!", Toast.LENGTH_SHORT).show();
                }
        }
    }

    /**
     * Builds the type lists before any view exists, because the list tabs and the block creators
     * copy from them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was not made through newInstance, so this line
        // then throws.
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);
        // The camera's output file outlives a recreation while the camera app is open.
        if (savedInstanceState != null) nowPhoto = savedInstanceState.getParcelable("nowPhoto");
        // When "default_analises" has not been saved (the code treats "empty_value" as not
        // stored), the lists come from resources plus any custom names; otherwise the saved
        // default lists replace the resource lists entirely.
        if (saver.get("default_analises").equals("empty_value")) {
            Resources res = getResources();
            String[] analisesToArray = res.getStringArray(R.array.analises);                 //Default analises
            for (int j = 0; j < analisesToArray.length; j++) {
                allTypeAnalises.add(analisesToArray[j]);
            }
            // Custom names are appended after the resource names, so resource entries come first
            // in every new block.
            if (!saver.get("custom_analises").equals("empty_value")) {                    //custom analiyes
                ArrayList<String> customAnalises = new ArrayList<>();
                customAnalises = saver.splitList(saver.get("custom_analises"), ':');
                for (int j = 0; j < customAnalises.size(); j++) {
                    allTypeAnalises.add(customAnalises.get(j));
                }
            }
            String[] issToArray = res.getStringArray(R.array.iss);                           //Default Iss
            for (int j = 0; j < issToArray.length; j++) {
                allTypeIss.add(issToArray[j]);
            }
            if (!saver.get("custom_iss").equals("empty_value")) {                         //custom Iss
                ArrayList<String> customIss = new ArrayList<>();
                customIss = saver.splitList(saver.get("custom_iss"), ':');
                for (int j = 0; j < customIss.size(); j++) {
                    allTypeIss.add(customIss.get(j));
                }
            }
            // Splits the flat resource array into templates: "CHOOSE" becomes the localized choose
            // text, "END" closes the current spinner and starts a new one, anything else is
            // appended. For example label, CHOOSE, a, b, END gives one spinner [label, choose
            // text, a, b]; items after the last END are never added.
            String[] issSpins = res.getStringArray(R.array.issspin);                         //Default Spinner Iss
            ArrayList<String> spin = new ArrayList<>();
            for (int j = 0; j < issSpins.length; j++) {
                if (issSpins[j].equals("CHOOSE")) {
                    spin.add(res.getString(R.string.choose));
                } else if (issSpins[j].equals("END")) {
                    spinersIss.add(spin);
                    spin = new ArrayList<>();
                } else {
                    spin.add(issSpins[j]);
                }
            }
        } else {
            // With saved defaults, custom names are not appended here, because addToBlock writes
            // each new name into "default_analises" itself.
            allTypeAnalises = saver.splitList(saver.get("default_analises"), ':');
            Resources res = getResources();
            allTypeIss = saver.splitList(saver.get("default_iss"), ':');
            // Templates are only loaded when "default_spins" is "yes"; otherwise spinersIss stays
            // empty and new ISS blocks get no spinner rows.
            if (saver.get("default_spins").equals("yes")) {
                String[] issSpins = res.getStringArray(R.array.issspin);                         //Default Spinner Iss
                ArrayList<String> spin = new ArrayList<>();
                for (int j = 0; j < issSpins.length; j++) {
                    if (issSpins[j].equals("CHOOSE")) {
                        spin.add(res.getString(R.string.choose));
                    } else if (issSpins[j].equals("END")) {
                        spinersIss.add(spin);
                        spin = new ArrayList<>();
                    } else {
                        spin.add(issSpins[j]);
                    }
                }
            }
        }

    }

    /**
     * Created once with the fragment, so the date pickers open on the day the page was created,
     * not on the moment of the click.
     */
    Calendar dateAndTime=Calendar.getInstance();
    /**
     * Each branch below inflates its own layout and wires its listeners; a realTabs value outside
     * 0 to 5 returns the info layout inflated first, with no listeners attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated before the branches so a view is always returned; the info branch inflates the
        // same layout a second time.
        view = inflater.inflate(R.layout.edit_activity_info_fragment, null);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Info tab: personal fields, each saved to its own patient column as it changes.
        if (EditPatient.realTabs.get(pageNumber) == 0) {
            // Seeds "pohotos" with "0" and "photodates" with "|" when missing; onActivityResult
            // treats a lone "|" as an empty date list.
            if (saver.getPatientColumn(EditPatient.patId + "", "pohotos").equals("empty_value")) {
                saver.savePatientColumn(EditPatient.patId + "", "pohotos", "0");
            }
            if (saver.getPatientColumn(EditPatient.patId + "", "photodates").equals("empty_value")) {
                saver.savePatientColumn(EditPatient.patId + "", "photodates", "|");
            }
            // Listeners below are attached to this second copy, which is the one the method
            // returns.
            view = inflater.inflate(R.layout.edit_activity_info_fragment, null);
            String[] genders = getResources().getStringArray(R.array.gender);
            // Position 0 of this adapter is saved as the man label and every other position as the
            // woman label.
            ArrayAdapter adapter = new ArrayAdapter(view.getContext(), android.R.layout.simple_spinner_item, genders);   //Gender spinner
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            final Spinner genderSpin = (Spinner) view.findViewById(R.id.genderEdit);
            genderSpin.setAdapter(adapter);
            genderSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Stores the localized label rather than the position, so the saved value
                    // depends on the app language when it was chosen, and restoring compares
                    // against the current woman string.
                    if (position == 0) {
                        saver.savePatientColumn(EditPatient.patId + "","gender", getString(R.string.edit_activity_gender_man));
                    } else {
                        saver.savePatientColumn(EditPatient.patId + "","gender", getString(R.string.edit_activity_gender_woman));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Only a stored woman label moves the spinner; anything else, including "empty_value",
            // leaves position 0.
            if (saver.getPatientColumn(EditPatient.patId + "","gender").equals(getString(R.string.edit_activity_gender_woman))) {
                genderSpin.setSelection(1);
            }

            final Button dateBt = (Button) view.findViewById(R.id.dateEdit);                 //calendar
            // The button label carries the stored date after a colon; "empty_value" shows the bare
            // label.
            if (saver.getPatientColumn(EditPatient.patId + "", "date").equals("empty_value")) {
                dateBt.setText(getString(R.string.edit_activity_date_button));
            } else {
                dateBt.setText(getString(R.string.edit_activity_date_button)+": "+saver.getPatientColumn(EditPatient.patId + "", "date"));
            }
            dateBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts the picker on the stored date when one exists, otherwise on
                    // dateAndTime.
                    int dayd=0,monthd=0,yeard=0;
                    if(saver.getPatientColumn(EditPatient.patId + "","date").equals("empty_value")) {
                        dayd = dateAndTime.get(Calendar.DAY_OF_MONTH);
                        monthd = dateAndTime.get(Calendar.MONTH);
                        yeard = dateAndTime.get(Calendar.YEAR);
                    }else {
                        String dd = saver.getPatientColumn(EditPatient.patId + "", "date");
                        int tst=0;
                        String vs = "";
                        // Splits the stored "dd.MM.yyyy" text on '.', appending the last character
                        // before the final flush so the year is kept; piece 0 is the day, piece 1
                        // the month and piece 2 the year. With "05" as day and "03" as month it
                        // yields dayd 5 and monthd 2.
                        for (int ww = 0; ww < dd.length(); ww++) {
                            if (dd.charAt(ww) != '.' && ww != dd.length() - 1) {
                                vs = vs + dd.charAt(ww);
                            } else {
                                if (ww == dd.length() - 1) {
                                    vs = vs + dd.charAt(ww);
                                }
                                if (tst == 0) {
                                    dayd = Integer.parseInt(vs);
                                }
                                if (tst == 1) {
                                    // DatePickerDialog counts months from 0, so the stored month
                                    // is reduced by one.
                                    monthd = Integer.parseInt(vs) - 1;
                                }
                                if (tst == 2) {
                                    yeard = Integer.parseInt(vs);
                                }
                                tst++;
                                vs = "";
                            }
                        }
                    }
                    DatePickerDialog dpd = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // monthOfYear is zero-based, so one is added back; day and month are
                            // left-padded to two digits, so day 5 of month index 2 becomes
                            // "05.03." followed by the year.
                            String month = ""+(monthOfYear + 1);
                            String day =""+dayOfMonth;
                            if(month.length() == 1){
                                month = "0" + month;
                            }
                            if(day.length() == 1){
                                day = "0" + day;
                            }
                            String result = "";
                            result += day;
                            result += ".";
                            result += month;
                            result += ".";
                            result += year;
                            // c1 is the chosen day at the current time of day and c2 is now; c1 is
                            // created first, so picking today never counts as later than c2, while
                            // any later day does.
                            Calendar c1 = Calendar.getInstance();
                            Calendar c2 = Calendar.getInstance();
                            c1.set(Calendar.YEAR, year);
                            c1.set(Calendar.MONTH, monthOfYear);
                            c1.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            if(c1.getTimeInMillis()>c2.getTimeInMillis()){
                                Toast tt = Toast.makeText(getActivity(),getString(R.string.ErrorDate).toUpperCase()+"!",Toast.LENGTH_SHORT);
                                tt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,0,0);
                                // getView can return null, and then the toast shows without the
                                // icon; otherwise the icon is inserted as the first child of the
                                // toast's layout.
                                LinearLayout toastLayout = (LinearLayout) tt.getView();
                                ImageView phototoImage = new ImageView(getActivity());
                                phototoImage.setImageResource(R.drawable.ic_error);
                                if (toastLayout != null) toastLayout.addView(phototoImage, 0);
                                tt.show();
                                // A future date is not saved, and the button falls back to its
                                // bare label even if a date was stored before.
                                dateBt.setText(getString(R.string.edit_activity_date_button));
                            }else {
                                // Only a date up to today is written to the "date" column and
                                // shown after the label.
                                saver.savePatientColumn(EditPatient.patId + "","date", result);
                                dateBt.setText(getString(R.string.edit_activity_date_button)+": "+ result);
                            }
                        }
                    }, yeard, monthd, dayd);
                    dpd.setTitle(getString(R.string.edit_activity_date_button));
                    dpd.show();
                }
            });

            final EditText nameIn = (EditText) view.findViewById(R.id.nameEdit);            //Name
            if (!saver.getPatientColumn(EditPatient.patId + "", "name").equals("empty_value")) {
                nameIn.setText(saver.getPatientColumn(EditPatient.patId + "", "name"));
            }
            // Returning false lets the EditText still handle the key. The listener runs before the
            // key changes the text, so the saved value can trail the last keystroke; the focus
            // listener below saves the final text when focus moves.
            nameIn.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    name = nameIn.getText().toString();
                    saver.savePatientColumn(EditPatient.patId + "","name", name);
                    return false;
                }
            });
            // Saves on both gaining and losing focus, so leaving the field writes what it holds.
            nameIn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    name = nameIn.getText().toString();
                    saver.savePatientColumn(EditPatient.patId + "","name", name);
                }
            });

            // Room, age and address follow the same key-plus-focus saving pattern, each to its own
            // column.
            final EditText editInfoRoom = (EditText) view.findViewById(R.id.editInfoRoom);      //Room
            if (!saver.getPatientColumn(EditPatient.patId + "", "room").equals("empty_value")) {
                editInfoRoom.setText(saver.getPatientColumn(EditPatient.patId + "", "room"));
            }
            editInfoRoom.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    String room = editInfoRoom.getText().toString();
                    saver.savePatientColumn(EditPatient.patId + "","room", room);
                    return false;
                }
            });
            editInfoRoom.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    String room = editInfoRoom.getText().toString();
                    saver.savePatientColumn(EditPatient.patId + "","room", room);
                }
            });

            final EditText editText_Vozrast = (EditText) view.findViewById(R.id.editText_Vozrast);      //Vozrast
            if (!saver.getPatientColumn(EditPatient.patId + "", "vozrast").equals("empty_value")) {
                editText_Vozrast.setText(saver.getPatientColumn(EditPatient.patId + "", "vozrast"));
            }
            editText_Vozrast.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    String vozrast = editText_Vozrast.getText().toString();
                    saver.savePatientColumn(EditPatient.patId + "","vozrast", vozrast);
                    return false;
                }
            });
            editText_Vozrast.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    String vozrast = editText_Vozrast.getText().toString();
                    saver.savePatientColumn(EditPatient.patId + "","vozrast", vozrast);
                }
            });

            final EditText editText_Address = (EditText) view.findViewById(R.id.editText_Address);      //Address
            if (!saver.getPatientColumn(EditPatient.patId + "", "address").equals("empty_value")) {
                editText_Address.setText(saver.getPatientColumn(EditPatient.patId + "", "address"));
                // A stored single space is shown as an empty field, so the field opens blank
                // although the column counts as set.
                if (saver.getPatientColumn(EditPatient.patId + "","address").equals(" ")) {           //Dirty Hack
                    editText_Address.setText("");
                }
            }
            editText_Address.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    String address = editText_Address.getText().toString();
                    saver.savePatientColumn(EditPatient.patId + "","address", address);
                    return false;
                }
            });
            editText_Address.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    String address = editText_Address.getText().toString();
                    saver.savePatientColumn(EditPatient.patId + "","address", address);
                }
            });

            // Visibility preferences default to shown; hiding a field only hides the view, and its
            // stored value stays untouched.
            Boolean Genderprefs = prefs.getBoolean("Gender", true);
            if (Genderprefs) {
                genderSpin.setVisibility(View.VISIBLE);
            } else {
                genderSpin.setVisibility(View.GONE);
            }

            Boolean Roomprefs = prefs.getBoolean("room", true);
            LinearLayout roomL = (LinearLayout) view.findViewById(R.id.LinearLayout_Room);
            if (Roomprefs) {
                roomL.setVisibility(View.VISIBLE);
            } else {
                roomL.setVisibility(View.GONE);
            }

            Boolean Addressprefs = prefs.getBoolean("Address", true);
            if (Addressprefs) {
                editText_Address.setVisibility(View.VISIBLE);
            } else {
                editText_Address.setVisibility(View.GONE);
            }

            // The "Monitoring" preference controls the monitoring date button.
            Boolean Datesprefs = prefs.getBoolean("Monitoring", true);
            if (Datesprefs) {
                dateBt.setVisibility(View.VISIBLE);
            } else {
                dateBt.setVisibility(View.GONE);
            }

            final Button ageButton = (Button) view.findViewById(R.id.ageButton);                //Age
            RelativeLayout vozrastR = (RelativeLayout) view.findViewById(R.id.RelativeLayout_Vozrast);
            // With "Vozrast" on, the birth-date button replaces the free-text age field; by
            // default the text field is shown.
            Boolean dateAsAge = prefs.getBoolean("Vozrast", false);
            if (dateAsAge) {
                vozrastR.setVisibility(View.GONE);
                ageButton.setVisibility(View.VISIBLE);
            } else {
                ageButton.setVisibility(View.GONE);
                vozrastR.setVisibility(View.VISIBLE);
            }

            //main diagnose
            final AutoCompleteTextView diagnoseIn = (AutoCompleteTextView) view.findViewById(R.id.diagnoseEdit);
            TextView dtx = (TextView) view.findViewById(R.id.textView2);
            Boolean diagnoseV = prefs.getBoolean("diagnose", true);
            if (diagnoseV) {
                diagnoseIn.setVisibility(View.VISIBLE);
                dtx.setVisibility(View.VISIBLE);
            } else {
                diagnoseIn.setVisibility(View.GONE);
                dtx.setVisibility(View.GONE);
            }
            // A one-element array so the anonymous focus listener can replace the '|'-separated
            // suggestion string, which a captured local could not be reassigned for.
            final String[] all = {saver.get("autocompletediagnosenotanalise")};
            final ArrayList<String> auto = saver.splitList(all[0], '|');
            String[] autots = new String[auto.size()];
            for (int y = 0; y < auto.size(); y++) {
                autots[y] = auto.get(y);
            }
            ArrayAdapter adapter1 = new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, autots);
            diagnoseIn.setAdapter(adapter1);
            // Suggestions appear from the first typed character.
            diagnoseIn.setThreshold(1);
            if (!saver.getPatientColumn(EditPatient.patId + "", "diagnose").equals("empty_value")) {
                diagnoseIn.setText(saver.getPatientColumn(EditPatient.patId + "", "diagnose"));
            }
            diagnoseIn.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    diagnose = diagnoseIn.getText().toString();
                    saver.savePatientColumn(EditPatient.patId + "","diagnose", diagnose);
                    return false;
                }
            });
            // Besides saving the column, appends a diagnose not yet in the suggestion list and
            // stores the whole list again, so it is offered on later pages too.
            diagnoseIn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    String diagnose = diagnoseIn.getText().toString();
                    saver.savePatientColumn(EditPatient.patId + "","diagnose", diagnose);
                    if (!auto.contains(diagnose)) {
                        all[0] = all[0] + diagnose + "|";
                        auto.add(diagnose);
                    }
                    saver.save("autocompletediagnosenotanalise", all[0]);
                }
            });
            //age get
            DateCalculate countAge = new DateCalculate();
            // Shows the bare birth-date label when none is stored, otherwise the age label
            // followed by what DateCalculate.genDate returns for the stored date.
            if (saver.getPatientColumn(EditPatient.patId + "", "age").equals("empty_value")) {
                ageButton.setText(getString(R.string.Date_Of_Birth));
            } else {
                ageButton.setText(getString(R.string.edit_activity_age_button)+": "+countAge.genDate(saver.getPatientColumn(EditPatient.patId + "", "age"), view.getContext()));
            }
            ageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Parses the stored birth date the same way as the monitoring date above, with
                    // the month made zero-based.
                    int dayd=0,monthd=0,yeard=0;
                    if(saver.getPatientColumn(EditPatient.patId + "","age").equals("empty_value")) {
                        dayd = dateAndTime.get(Calendar.DAY_OF_MONTH);
                        monthd = dateAndTime.get(Calendar.MONTH);
                        yeard = dateAndTime.get(Calendar.YEAR);
                    }else {
                        String dd = saver.getPatientColumn(EditPatient.patId + "", "age");
                        int tst=0;
                        String vs = "";
                        for (int ww = 0; ww < dd.length(); ww++) {
                            if (dd.charAt(ww) != '.' && ww != dd.length() - 1) {
                                vs = vs + dd.charAt(ww);
                            } else {
                                if (ww == dd.length() - 1) {
                                    vs = vs + dd.charAt(ww);
                                }
                                if (tst == 0) {
                                    dayd = Integer.parseInt(vs);
                                }
                                if (tst == 1) {
                                    monthd = Integer.parseInt(vs) - 1;
                                }
                                if (tst == 2) {
                                    yeard = Integer.parseInt(vs);
                                }
                                tst++;
                                vs = "";
                            }
                        }
                    }
                    DatePickerDialog dpd = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            String month = ""+(monthOfYear + 1);
                            String day =""+dayOfMonth;
                            if(month.length() == 1){
                                month = "0" + month;
                            }
                            if(day.length() == 1){
                                day = "0" + day;
                            }

                            String result = "";
                            result += day;
                            result += ".";
                            result += month;
                            result += ".";
                            result += year;
                            Calendar c1 = Calendar.getInstance();
                            Calendar c2 = Calendar.getInstance();
                            c1.set(Calendar.YEAR, year);
                            c1.set(Calendar.MONTH, monthOfYear);
                            c1.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            // Future birth dates are refused like future monitoring dates and
                            // leave the stored value unchanged.
                            if(c1.getTimeInMillis()>c2.getTimeInMillis()){
                                Toast tt = Toast.makeText(getActivity(),getString(R.string.ErrorDate).toUpperCase()+"!",Toast.LENGTH_SHORT);
                                tt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,0,0);
                                LinearLayout toastLayout = (LinearLayout) tt.getView();
                                ImageView phototoImage = new ImageView(getActivity());
                                phototoImage.setImageResource(R.drawable.ic_error);
                                if (toastLayout != null) toastLayout.addView(phototoImage, 0);
                                tt.show();
                                ageButton.setText(getString(R.string.Date_Of_Birth));
                            }else {
                            // Saves the birth date and replaces the button text with genDate's
                            // output for it.
                            saver.savePatientColumn(EditPatient.patId + "","age", result);
                            DateCalculate countAge = new DateCalculate();
                            ageButton.setText(countAge.genDate(result, view.getContext()));
                            }
                        }
                    }, yeard, monthd, dayd);
                    dpd.setTitle(getString(R.string.edit_activity_age_button));
                    dpd.show();
                }
            });
        }

        // Analyses tab: getAlltoSet loads the saved blocks into allAnalises before
        // setDateAndAnalises builds the rows, and the rows are rebuilt after every change.
        if (EditPatient.realTabs.get(pageNumber) == 1) {
            view = inflater.inflate(R.layout.edit_activity_analise_fragment, null);
            ListView analList = (ListView) view.findViewById(R.id.analisesList);
            getAlltoSet();
            setDateAndAnalises();
            // Chooses by the row text whether a header or an analysis was tapped; the position is
            // passed on so editAnalise and deleteAnalise can map it back to a block and entry.
            analList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                public void onItemClick(android.widget.AdapterView<?> parent, final View view, final int position, long id) {
                    final TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                    String dated[] = new String[1];
                    dated[0] = text1.getText().toString();
                    // Headers are the "[ ... ]" strings, while entry rows start with five spaces,
                    // so the first character tells them apart.
                    if (dated[0].charAt(0) == '[') {
                        final Dialog dialogEditDate = new Dialog(EditPatient_PageFragment.this.view.getContext());
                        dialogEditDate.setTitle(text1.getText().toString());
                        dialogEditDate.setContentView(R.layout.edit_activity_date_dialog);
                        Button more = (Button) dialogEditDate.findViewById(R.id.dialogMore);
                        final Button addTo = (Button) dialogEditDate.findViewById(R.id.dialogAdd);
                        Button dateD = (Button) dialogEditDate.findViewById(R.id.dialogDeleteDate);
                        // More toggles the block open or closed, Add opens the add-name dialog and
                        // Delete removes the whole block; each finds the block by its exact header
                        // text.
                        more.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                resizeBlock(text1.getText().toString());
                                dialogEditDate.cancel();
                            }
                        });
                        addTo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                addToBlock(text1.getText().toString());
                                dialogEditDate.cancel();
                            }
                        });
                        dateD.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteDate(text1.getText().toString());
                                dialogEditDate.cancel();
                            }
                        });
                        dialogEditDate.show();

                    } else {
                        // Value dialog for one row of the form "     name : value".
                        final Dialog dialogAn = new Dialog(EditPatient_PageFragment.this.view.getContext());
                        dialogAn.setTitle(text1.getText().toString());
                        dialogAn.setContentView(R.layout.edit_activity_analise_dialog);
                        Button bt = (Button) dialogAn.findViewById(R.id.dialogAnaliseBt);
                        final EditText valueIn = (EditText) dialogAn.findViewById(R.id.dialogAnaliseEditText);
                        String value = text1.getText().toString();
                        String key = "";
                        String value1 = "";
                        int tst = 0;
                        // Splits the row on ':' and keeps piece 1, appending the last character
                        // before the final flush; for "     K : 4" the pieces are "     K " and "
                        // 4", so value1 is " 4" and the field shows "4".
                        for (int h = 0; h < value.length(); h++) {
                            if (value.charAt(h) != ':' && h != value.length() - 1) {
                                key = key + value.charAt(h);
                            } else {
                                if (h == value.length() - 1) {
                                    key = key + value.charAt(h);
                                }
                                if (tst == 1) {
                                    value1 = key;
                                }
                                tst++;
                                key = "";
                            }
                        }
                        valueIn.setHint(getString(R.string.Enter_Value));
                        // A value of "0", which new blocks start with, leaves the field empty so
                        // the hint shows instead.
                        if (!value1.trim().equals("0")) {
                            valueIn.setText(value1.trim());
                        }
                        bt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // ':' and '|' are refused because they delimit names, values and
                                // fields in the string saveAnalises writes.
                                if (valueIn.getText().toString().contains(":")) {
                                    Toast.makeText(EditPatient_PageFragment.this.view.getContext(), getString(R.string.edit_activity_wrongusage_exception) + " :", Toast.LENGTH_SHORT).show();
                                } else if (valueIn.getText().toString().contains("|")) {
                                    Toast.makeText(EditPatient_PageFragment.this.view.getContext(), getString(R.string.edit_activity_wrongusage_exception) + " |", Toast.LENGTH_SHORT).show();
                                } else {
                                    // position is the tapped row's index in the flattened list
                                    // that setDateAndAnalises built.
                                    editAnalise(position, valueIn.getText().toString());
                                    dialogAn.cancel();
                                }
                            }
                        });
                        Button al = (Button) dialogAn.findViewById(R.id.dialogAnaliseBtDelete);
                        al.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteAnalise(position, valueIn.getText().toString());
                                dialogAn.cancel();
                            }
                        });
                        dialogAn.show();
                    }
                }
            });
            // Adding a date opens a date picker and, for a day up to today, a time picker; the
            // pair becomes the header of a new block.
            Button addDateBt = (Button) view.findViewById(R.id.analisesButton);
            addDateBt.setText(getString(R.string.edit_activity_analisefrgag_adddate));
            addDateBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatePickerDialog dpd = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            String month = ""+(monthOfYear + 1);
                            String day =""+dayOfMonth;
                            if(month.length() == 1){
                                month = "0" + month;
                            }
                            if(day.length() == 1){
                                day = "0" + day;
                            }

                            Calendar c1 = Calendar.getInstance();
                            Calendar c2 = Calendar.getInstance();
                            c1.set(Calendar.YEAR, year);
                            c1.set(Calendar.MONTH, monthOfYear);
                            c1.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            if(c1.getTimeInMillis()>c2.getTimeInMillis()){
                                Toast tt = Toast.makeText(getActivity(),getString(R.string.ErrorDate).toUpperCase()+"!",Toast.LENGTH_SHORT);
                                tt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,0,0);
                                LinearLayout toastLayout = (LinearLayout) tt.getView();
                                ImageView phototoImage = new ImageView(getActivity());
                                phototoImage.setImageResource(R.drawable.ic_error);
                                if (toastLayout != null) toastLayout.addView(phototoImage, 0);
                                tt.show();
                            }else {
                                // checkTime is 1 while a time picker from getTimeAn1 is open, so a
                                // second date pick cannot open another one.
                                if (checkTime == 0) {
                                    getTimeAn1(day, month, year);
                                }
                            }
                        }
                    }, dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH), dateAndTime.get(Calendar.DAY_OF_MONTH));
                    // Not cancelable, so the picker closes only through its buttons.
                    dpd.setCancelable(false);
                    dpd.show();
                }
            });
        }
        // ISS tab: same flow as analyses, but open blocks also show spinner rows, and the data is
        // saved across two columns.
        if (EditPatient.realTabs.get(pageNumber) == 2) {            //ISS
            view = inflater.inflate(R.layout.edit_activity_iss_fragment, null);
            ListView issList = (ListView) view.findViewById(R.id.issList);
            getAlltoSetIss();
            setDateAndIss();
            issList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                public void onItemClick(android.widget.AdapterView<?> parent, final View view, final int position, long id) {
                    final TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                    String dated[] = new String[1];
                    dated[0] = text1.getText().toString();
                    if (dated[0].charAt(0) == '[') {
                        final Dialog dialogEditDate = new Dialog(EditPatient_PageFragment.this.view.getContext());
                        dialogEditDate.setTitle(text1.getText().toString());
                        dialogEditDate.setContentView(R.layout.edit_activity_date_dialog);
                        Button more = (Button) dialogEditDate.findViewById(R.id.dialogMore);
                        final Button addTo = (Button) dialogEditDate.findViewById(R.id.dialogAdd);
                        addTo.setText(getString(R.string.edit_activity_addiss_button));
                        Button dateD = (Button) dialogEditDate.findViewById(R.id.dialogDeleteDate);
                        more.setOnClickListener(new View.OnClickListener() {                    //Show Data
                            @Override
                            public void onClick(View v) {
                                resizeBlockIss(text1.getText().toString());
                                dialogEditDate.cancel();
                            }
                        });
                        addTo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                addToBlockIss(text1.getText().toString());
                                dialogEditDate.cancel();
                            }
                        });
                        dateD.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteDateIss(text1.getText().toString());
                                dialogEditDate.cancel();
                            }
                        });
                        dialogEditDate.show();

                    } else if (findSpin(position) != null) {//Spinner open Dialog
                        // A spinner still on the choose text shows "label - " plus that text;
                        // removing the suffix leaves the label for the title.
                        if (text1.getText().toString().contains(getString(R.string.choose))) {
                            final Dialog dialogSp = new Dialog(EditPatient_PageFragment.this.view.getContext());
                            String valuet = text1.getText().toString();
                            final String label = valuet.replace(" - " + getString(R.string.choose), "").trim();
                            ArrayList<String> dat = findSpin(position);
                            dialogSp.setTitle(label);
                            // Options start at index 2, after the label and the current choice, so
                            // each spinner list has to hold at least those two entries.
                            final String[] valueSpines = new String[dat.size() - 2];
                            for (int h = 2; h < dat.size(); h++) {
                                valueSpines[h - 2] = dat.get(h);
                            }
                            dialogSp.setContentView(R.layout.edit_activity_spinner_dialog);
                            ListView spnd = (ListView) dialogSp.findViewById(R.id.listSpinnerDialog);
                            ArrayAdapter adr = new ArrayAdapter(EditPatient_PageFragment.this.view.getContext(), android.R.layout.simple_list_item_1, valueSpines);
                            spnd.setAdapter(adr);
                            spnd.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(android.widget.AdapterView<?> parent, View view, int positiond, long id) {
                                    // Writes the picked option as the spinner's current choice by
                                    // row position; saveSpin then redraws and saves.
                                    saveSpin(label, valueSpines[positiond], position);
                                    dialogSp.cancel();
                                }
                            });
                            dialogSp.show();
                        } else {
                            final Dialog dialogSp = new Dialog(EditPatient_PageFragment.this.view.getContext());
                            String valuet = text1.getText().toString();
                            String vsd = "";
                            // Takes the text before the first '-', so "     label - value" gives
                            // the title "label"; a label that itself contains '-' is cut at that
                            // point.
                            for (int tp = 0; tp < valuet.length(); tp++) {
                                if (valuet.charAt(tp) != '-') {
                                    vsd = vsd + valuet.charAt(tp);
                                } else {
                                    break;
                                }
                            }
                            final String label = vsd.trim();
                            final ArrayList<String> dat = findSpin(position);
                            dialogSp.setTitle(label);
                            final String[] valueSpines = new String[dat.size() - 2];
                            for (int h = 2; h < dat.size(); h++) {
                                valueSpines[h - 2] = dat.get(h);
                            }
                            dialogSp.setContentView(R.layout.edit_activity_spinner_dialog);
                            ListView spnd = (ListView) dialogSp.findViewById(R.id.listSpinnerDialog);
                            ArrayAdapter adr = new ArrayAdapter(EditPatient_PageFragment.this.view.getContext(), android.R.layout.simple_list_item_1, valueSpines);
                            spnd.setAdapter(adr);
                            spnd.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(android.widget.AdapterView<?> parent, View view, int positiond, long id) {
                                    saveSpin(label, valueSpines[positiond], position);
                                    dialogSp.cancel();
                                }
                            });
                            dialogSp.show();
                        }

                    } else {                                                                    //ISS open Dialog
                        // Value dialog for an ISS row, parsed the same way as analyses rows.
                        final Dialog dialogAn = new Dialog(EditPatient_PageFragment.this.view.getContext());
                        dialogAn.setTitle(text1.getText().toString());
                        String value = text1.getText().toString();
                        String key = "";
                        String value1 = "";
                        int tst = 0;
                        for (int h = 0; h < value.length(); h++) {
                            if (value.charAt(h) != ':' && h != value.length() - 1) {
                                key = key + value.charAt(h);
                            } else {
                                if (h == value.length() - 1) {
                                    key = key + value.charAt(h);
                                }
                                if (tst == 1) {
                                    value1 = key;
                                }
                                tst++;
                                key = "";
                            }
                        }
                        dialogAn.setContentView(R.layout.edit_activity_iss_dialog);
                        Button bt = (Button) dialogAn.findViewById(R.id.dialogIssBt);
                        final EditText valueIn = (EditText) dialogAn.findViewById(R.id.dialogIssEditText);
                        if (!value1.trim().equals("0")) {
                            valueIn.setText(value1.trim());
                        }
                        valueIn.setHint(getString(R.string.Enter_Value));
                        bt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Besides the ':' and '|' delimiters, '-' and '[' are also refused
                                // in ISS values.
                                if (valueIn.getText().toString().contains(":")) {
                                    Toast.makeText(EditPatient_PageFragment.this.view.getContext(), getString(R.string.edit_activity_wrongusage_exception) + " :", Toast.LENGTH_SHORT).show();
                                } else if (valueIn.getText().toString().contains("|")) {
                                    Toast.makeText(EditPatient_PageFragment.this.view.getContext(), getString(R.string.edit_activity_wrongusage_exception) + " |", Toast.LENGTH_SHORT).show();
                                } else if (valueIn.getText().toString().contains("-")) {
                                    Toast.makeText(EditPatient_PageFragment.this.view.getContext(), getString(R.string.edit_activity_wrongusage_exception) + " -", Toast.LENGTH_SHORT).show();
                                } else if (valueIn.getText().toString().contains("[")) {
                                    Toast.makeText(EditPatient_PageFragment.this.view.getContext(), getString(R.string.edit_activity_wrongusage_exception) + " []", Toast.LENGTH_SHORT).show();
                                } else {
                                    editIss(position, valueIn.getText().toString());
                                    dialogAn.cancel();
                                }
                            }
                        });
                        Button al = (Button) dialogAn.findViewById(R.id.dialogIssBtDelete);
                        al.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteIss(position, valueIn.getText().toString());
                                dialogAn.cancel();
                            }
                        });
                        dialogAn.show();
                    }
                }
            });
            Button addDateBt = (Button) view.findViewById(R.id.issButton);
            addDateBt.setText(getString(R.string.edit_activity_analisefrgag_adddate));
            addDateBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatePickerDialog dpd = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            String month = ""+(monthOfYear + 1);
                            String day =""+dayOfMonth;
                            if(month.length() == 1){
                                month = "0" + month;
                            }
                            if(day.length() == 1){
                                day = "0" + day;
                            }

                            Calendar c1 = Calendar.getInstance();
                            Calendar c2 = Calendar.getInstance();
                            c1.set(Calendar.YEAR, year);
                            c1.set(Calendar.MONTH, monthOfYear);
                            c1.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            if(c1.getTimeInMillis()>c2.getTimeInMillis()){
                                Toast tt = Toast.makeText(getActivity(),getString(R.string.ErrorDate).toUpperCase()+"!",Toast.LENGTH_SHORT);
                                tt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,0,0);
                                LinearLayout toastLayout = (LinearLayout) tt.getView();
                                ImageView phototoImage = new ImageView(getActivity());
                                phototoImage.setImageResource(R.drawable.ic_error);
                                if (toastLayout != null) toastLayout.addView(phototoImage, 0);
                                tt.show();
                            }else {
                            if (checkTime1 == 0) {
                                getTimeIss1(day, month, year);
                            }
                            }
                        }
                    }, dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH), dateAndTime.get(Calendar.DAY_OF_MONTH));
                    dpd.setCancelable(false);
                    dpd.show();
                }
            });
        }
        // Operations tab: rows hold only a name, and the row dialog edits that name.
        if (EditPatient.realTabs.get(pageNumber) == 3) {            //Operations
            view = inflater.inflate(R.layout.edit_activity_operations_fragment, null);
            ListView operList = (ListView) view.findViewById(R.id.operList);
            getAlltoSetOper();
            setDateAndOper();
            operList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                public void onItemClick(android.widget.AdapterView<?> parent, final View view, final int position, long id) {
                    final TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                    String dated[] = new String[1];
                    dated[0] = text1.getText().toString();
                    if (dated[0].charAt(0) == '[') {
                        final Dialog dialogEditDate = new Dialog(EditPatient_PageFragment.this.view.getContext());
                        dialogEditDate.setTitle(text1.getText().toString());
                        dialogEditDate.setContentView(R.layout.edit_activity_date_dialog);
                        Button more = (Button) dialogEditDate.findViewById(R.id.dialogMore);
                        final Button addTo = (Button) dialogEditDate.findViewById(R.id.dialogAdd);
                        addTo.setText(getString(R.string.edit_activity_addoperation_button));
                        Button dateD = (Button) dialogEditDate.findViewById(R.id.dialogDeleteDate);
                        more.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                resizeBlockOper(text1.getText().toString());
                                dialogEditDate.cancel();
                            }
                        });
                        addTo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                addToBlockOper(text1.getText().toString());
                                dialogEditDate.cancel();
                            }
                        });
                        dateD.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteDateOper(text1.getText().toString());
                                dialogEditDate.cancel();
                            }
                        });
                        dialogEditDate.show();

                    } else {
                        final Dialog dialogAn = new Dialog(EditPatient_PageFragment.this.view.getContext());
                        dialogAn.setTitle(text1.getText().toString());
                        dialogAn.setContentView(R.layout.edit_activity_iss_dialog);
                        Button bt = (Button) dialogAn.findViewById(R.id.dialogIssBt);
                        final EditText valueIn = (EditText) dialogAn.findViewById(R.id.dialogIssEditText);
                        String value = text1.getText().toString();
                        String key = "";
                        String value1 = "";
                        int tst = 0;
                        // Keeps piece 0; operation rows contain no ':', so the whole row text is
                        // kept up to its last character and then trimmed of the leading spaces.
                        for (int h = 0; h < value.length(); h++) {
                            if (value.charAt(h) != ':' && h != value.length() - 1) {
                                key = key + value.charAt(h);
                            } else {
                                if (h == value.length() - 1) {
                                    key = key + value.charAt(h);
                                }
                                if (tst == 0) {
                                    value1 = key;
                                }
                                tst++;
                                key = "";
                            }
                        }
                        valueIn.setHint(getString(R.string.Enter_Value));
                        // Prefills the field with the current name unless it is blank.
                        if (!value1.trim().equals("")) {
                            valueIn.setText(value1.trim());
                        }
                        // Replaces the hint set a few lines above.
                        valueIn.setHint(getString(R.string.edit_add_hint));
                        bt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (valueIn.getText().toString().contains(":")) {
                                    Toast.makeText(EditPatient_PageFragment.this.view.getContext(), getString(R.string.edit_activity_wrongusage_exception) + " :", Toast.LENGTH_SHORT).show();
                                } else if (valueIn.getText().toString().contains("|")) {
                                    Toast.makeText(EditPatient_PageFragment.this.view.getContext(), getString(R.string.edit_activity_wrongusage_exception) + " |", Toast.LENGTH_SHORT).show();
                                } else if (valueIn.getText().toString().contains("-")) {
                                    Toast.makeText(EditPatient_PageFragment.this.view.getContext(), getString(R.string.edit_activity_wrongusage_exception) + " -", Toast.LENGTH_SHORT).show();
                                } else if (valueIn.getText().toString().contains("[")) {
                                    Toast.makeText(EditPatient_PageFragment.this.view.getContext(), getString(R.string.edit_activity_wrongusage_exception) + " []", Toast.LENGTH_SHORT).show();
                                } else {
                                    // Renames the operation at this position; its stored value is
                                    // left as it was.
                                    editOper(position, valueIn.getText().toString());
                                    dialogAn.cancel();
                                }
                            }
                        });
                        Button al = (Button) dialogAn.findViewById(R.id.dialogIssBtDelete);
                        al.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteOper(position, valueIn.getText().toString());
                                dialogAn.cancel();
                            }
                        });
                        dialogAn.show();
                    }
                }
            });
            Button addDateBt = (Button) view.findViewById(R.id.operButton);
            addDateBt.setText(getString(R.string.edit_activity_analisefrgag_adddate));
            addDateBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DatePickerDialog dpd = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // Unlike the other date pickers, this one does not refuse future
                            // dates.
                            String month = "" + (monthOfYear + 1);
                            String day = "" + dayOfMonth;
                            if (month.length() == 1) {
                                month = "0" + month;
                            }
                            if (day.length() == 1) {
                                day = "0" + day;
                            }

                            // checkTime2 guards the operations time picker the same way checkTime
                            // does for analyses.
                            if (checkTime2 == 0) {
                                getTimeOper1(day, month, year);
                            }
                        }
                    }, dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH), dateAndTime.get(Calendar.DAY_OF_MONTH));
                    dpd.setCancelable(false);
                    dpd.show();
                }
            });
        }
        // Photo tab: the avatar button offers camera or gallery, the current avatar is shown
        // scaled, and a second button opens PhotoActivity for this patient.
        if (EditPatient.realTabs.get(pageNumber) == 4) {
                view = inflater.inflate(R.layout.edit_activity_photo_fragment, null);
                Button makePhotoBt = (Button) view.findViewById(R.id.photoMakePhoto);
                makePhotoBt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Dialog avatarDialog = new Dialog(EditPatient_PageFragment.this.view.getContext());
                        avatarDialog.setTitle(getString(R.string.backpressed_dialog_title));
                        avatarDialog.setContentView(R.layout.edit_activty_create_avatar);
                        final Button camera = (Button) avatarDialog.findViewById(R.id.avatarCamera);
                        final Button galery = (Button) avatarDialog.findViewById(R.id.avatarGallery);
                        camera.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int PERMISSION_ALL = 1131;
                                // The camera starts only when camera, write-storage and
                                // read-storage permissions are all granted; otherwise all three
                                // are requested and the dialog closes without a picture.
                                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                                        && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                        && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // A new timestamped file is made for each shot and kept in
                                    // nowPhoto before the camera starts.
                                    nowPhoto = generateFileUri(0);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, nowPhoto);
                                    // Request code 100 is the camera; onActivityResult treats
                                    // every other code with RESULT_OK as a gallery pick.
                                    startActivityForResult(intent, 100);
                                    avatarDialog.cancel();
                                } else {
                                    String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                                    // The fragment's own requestPermissions is used, so the answer
                                    // reaches this fragment's onRequestPermissionsResult with code
                                    // 1131.
                                    requestPermissions(PERMISSIONS, PERMISSION_ALL);
                                    avatarDialog.cancel();
                                }
                            }
                        });
                        galery.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_PICK);
                                // Gallery picks use request code 200 and return the picked image
                                // as the result Intent's data.
                                startActivityForResult(Intent.createChooser(intent, ""), 200);
                                avatarDialog.cancel();
                            }
                        });
                        avatarDialog.show();
                    }
                });
                // Shows the stored avatar, if any, as soon as the photo layout exists.
                setAvatar();
                Button morePhotosBt = (Button) view.findViewById(R.id.morePhotoStart);
                morePhotosBt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the patient id as a string under "nowId".
                        Intent intent = new Intent(getContext(), PhotoActivity.class);
                        intent.putExtra("nowId", EditPatient.patId + "");
                        startActivity(intent);
                    }
                });
        }
        // Notes tab: one text field saved to the "notes" column with the same key and focus
        // pattern as the info fields.
        if (EditPatient.realTabs.get(pageNumber) == 5) {
            view = inflater.inflate(R.layout.edit_activity_notes_fragment, null);
            final EditText notes = (EditText) view.findViewById(R.id.notes_fragment_editText);
            if (!saver.getPatientColumn(EditPatient.patId + "", "notes").equals("empty_value")) {
                notes.setText(saver.getPatientColumn(EditPatient.patId + "", "notes"));
            }
            notes.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    String note = notes.getText().toString();
                    saver.savePatientColumn(EditPatient.patId + "","notes", note);
                    return false;
                }
            });
            notes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    String note = notes.getText().toString();
                    saver.savePatientColumn(EditPatient.patId + "","notes", note);
                }
            });
        }
        // Returns the last inflated layout; for an info page that is the second inflation, which
        // carries the listeners.
        return view;
    }
//-----------------------------------------------------ANALYSES--------------------------------------------------------------------------------------//
    ArrayList<EditPatient_AnaliseElement> allAnalises = new ArrayList<>();
    /**
     * Cursor element reassigned by createNewEmptyDate, saveAnalises, getAlltoSet, addToBlock and
     * the edit methods.
     */
    EditPatient_AnaliseElement an = new EditPatient_AnaliseElement();

    /**
     * Sorts allAnalises, flattens it into rows (one header per block, plus one "     name : value"
     * row per entry when the block is open) and gives the ListView a new adapter. Because the
     * adapter is replaced, the scroll position is worked out first and restored with setSelection.
     */
    public void setDateAndAnalises() {
        reSort();
        ArrayList<String> sortDates = new ArrayList<>();
        for (int n = 0; n < allAnalises.size(); n++) {
            EditPatient_AnaliseElement te = allAnalises.get(n);
            if (!te.isOpen) {
                sortDates.add(te.date);
            } else {
                sortDates.add(te.date);
                for (int fs = 0; fs < te.analises.size(); fs++) {
                    String sa = "     " + te.analises.get(fs) + " : " + te.values.get(fs);
                    sortDates.add(sa);
                }
            }
        }
        String[] dates = new String[sortDates.size()];
        for (int y = 0; y < sortDates.size(); y++) {
            dates[y] = sortDates.get(y);
        }
        ListView analList = (ListView) this.view.findViewById(R.id.analisesList);
        // keep the scroll position unless the list still shows its first row on top
        int cl = 0;
        try {
            // Takes the position of the second visible child; any exception while finding it
            // resets the position to the top.
            int visible = analList.getPositionForView(analList.getChildAt(1));
            try {
                // If reading the top row fails, for example when the new row list is empty, the
                // second-row position is kept anyway.
                String topRow = (String) analList.getItemAtPosition(analList.getPositionForView(analList.getChildAt(0)));
                if (!topRow.equals(sortDates.get(0))) {
                    cl = visible;
                }
            } catch (Exception e) {
                cl = visible;
            }
        } catch (Exception e) {
            cl = 0;
        }
        ArrayAdapter adapterd = new ArrayAdapter<String>(this.view.getContext(), android.R.layout.simple_list_item_1, dates);
        analList.setAdapter(adapterd);
        analList.setSelection(cl);
    }

    /**
     * Time picker opened by getTimeAn1, kept in a field so timeSettedAn1 can close it.
     */
    TimePickerDialog tp;
    /**
     * 1 while that picker is open, 0 otherwise; read by the analyses date picker.
     */
    int checkTime;

    /**
     * Second step of adding a date: opens a 24-hour time picker at the current time and passes the
     * chosen time on together with the already padded day and month.
     */
    public void getTimeAn1(final String day, final String month, final int year) {
        checkTime = 1;
        Calendar tc = Calendar.getInstance();
        int hour = tc.get(Calendar.HOUR_OF_DAY);
        int minute = tc.get(Calendar.MINUTE);
        tp = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                timeSettedAn1(day, month, year, hourOfDay, minute);
            }
        }, hour, minute, true);
        tp.setCancelable(false);
        tp.show();

    }

    /**
     * Closes the picker, clears checkTime and pads hour and minute, so 9 and 7 become "09:07",
     * then builds the block from "dd.MM.yyyy" and "HH:mm".
     */
    public void timeSettedAn1(String day, String month, int year, int hour, int min) {
        tp.cancel();
        checkTime = 0;
        String hourt = "" + hour;
        if (hourt.length() == 1) {
            hourt = "0" + hourt;
        }
        String mint = "" + min;
        if (mint.length() == 1) {
            mint = "0" + mint;
        }
        createNewEmptyDate(day + "." + month + "." + year, hourt + ":" + mint);
    }

    public void createNewEmptyDate(String value, String time) {
        // Header format "[ dd.MM.yyyy-HH:mm ]", 20 characters with a four-digit year; the
        // comparators read the date at indexes 2 to 11, the hour at 13 and the minutes at 16.
        String v = "[ " + value + "-" + time + " ]";
        // An identical header means that date and time already have a block, so nothing is added
        // or saved.
        for (int i = 0; i < allAnalises.size(); i++) {
            if (v.equals(allAnalises.get(i).date)) {
                return;
            }
        }
        an = new EditPatient_AnaliseElement();
        an.date = v;
        an.isOpen = true;
        // Every current type name gets a row at "0"; getAlltoSet skips rows valued "0" when
        // reading back, so unfilled analyses are gone after the page is loaded again.
        for (int i = 0; i < allTypeAnalises.size(); i++) {
            an.analises.add(allTypeAnalises.get(i));
            an.values.add("0");
        }
        allAnalises.add(an);
        // Redraws first so the new header has a row, then scrolls to it, then saves the whole
        // list.
        setDateAndAnalises();
        forceMoveToDateAnalises(v);
        saveAnalises();
    }

    /**
     * Rebuilds the same row list as setDateAndAnalises to find the header's index; it relies on
     * allAnalises already being sorted, which the preceding redraw did.
     */
    public void forceMoveToDateAnalises(String v) {
        ArrayList<String> sortDates = new ArrayList<>();
        for (int n = 0; n < allAnalises.size(); n++) {
            EditPatient_AnaliseElement te = allAnalises.get(n);
            if (!te.isOpen) {
                sortDates.add(te.date);
            } else {
                sortDates.add(te.date);
                for (int fs = 0; fs < te.analises.size(); fs++) {
                    String sa = "     " + te.analises.get(fs) + " : " + te.values.get(fs);
                    sortDates.add(sa);
                }
            }
        }
        // A header that is not found leaves the list at the top.
        int position = 0;
        for (int j = 0; j < sortDates.size(); j++) {
            if (sortDates.get(j).equals(v)) {
                position = j;
                break;
            }
        }
        ListView analList = (ListView) this.view.findViewById(R.id.analisesList);
        analList.setSelection(position);
    }

    /**
     * Serialises each block as open flag, header and entries, each followed by '|', closing the
     * block with '$'; an open block with entry K valued 4 becomes "1|[ dd.MM.yyyy-HH:mm ]|K:4:|$".
     * The whole column is rewritten on each call.
     */
    public void saveAnalises() {
        String save = "";
        for (int l = 0; l < allAnalises.size(); l++) {
            an = allAnalises.get(l);
            if (an.isOpen) {
                save = save + "1" + "|";
            } else {
                save = save + "0" + "|";
            }
            save = save + an.date + "|";
            for (int n = 0; n < an.analises.size(); n++) {
                save = save + an.analises.get(n) + ":" + an.values.get(n) + ":" + "|";
            }
            save = save + "$";
        }
        saver.savePatientColumn(EditPatient.patId + "", "analises", save);
    }

    /**
     * Rebuilds allAnalises from the "analises" column; with nothing stored it returns and keeps
     * the current list.
     */
    public void getAlltoSet() {
        if (saver.getPatientColumn(EditPatient.patId + "", "analises").equals("empty_value")) {
            return;
        }
        an = new EditPatient_AnaliseElement();
        allAnalises = new ArrayList<>();
        String analises = saver.getPatientColumn(EditPatient.patId + "", "analises");
        ArrayList<String> dateBlocks = saver.splitList(analises, '$');
        for (int l = 0; l < dateBlocks.size(); l++) {
            an = new EditPatient_AnaliseElement();
            String value = "";
            int tst = 0;
            // Within a block, '|' ends each field: field 0 is the open flag ("1" means open),
            // field 1 the header and each later field a "name:value:" pair; text after the last
            // '|' is ignored.
            for (int z = 0; z < dateBlocks.get(l).length(); z++) {
                if (dateBlocks.get(l).charAt(z) != '|') {
                    value = value + dateBlocks.get(l).charAt(z);
                } else {
                    if (tst == 0) {
                        if (value.equals("1")) {
                            an.isOpen = true;
                        } else {
                            an.isOpen = false;
                        }
                    }
                    if (tst == 1) {
                        an.date = value;
                    }
                    if (tst > 1) {
                        String key = "";
                        String value1 = "";
                        int tst1 = 0;
                        // Reads "name:value:" by remembering the previous piece: the first ':'
                        // stores the name, the second adds the pair unless the value is "0". So
                        // "K:4:" adds K with 4, while "K:0:" adds nothing.
                        for (int h = 0; h < value.length(); h++) {
                            if (value.charAt(h) != ':') {
                                key = key + value.charAt(h);
                            } else {
                                if (tst1 != 0) {
                                    if (!key.equals("0")) {
                                        an.analises.add(value1);
                                        an.values.add(key);
                                    }
                                    key = value1;
                                }
                                tst1++;
                                value1 = key;
                                key = "";
                            }
                        }
                    }
                    tst++;
                    value = "";
                }
            }
            allAnalises.add(an);
        }
    }

    /**
     * Sorted in place before every redraw, so row positions always follow this order.
     */
    public void reSort() {
        Collections.sort(allAnalises, new CustomComparator());
    }

    /**
     * Orders blocks by the difference of DateCalculate.gatDays values for their "dd.MM.yyyy"
     * parts; when that difference is zero and both headers are 20 characters long, the hour and
     * then the minutes decide.
     */
    public class CustomComparator implements Comparator<EditPatient_AnaliseElement> {

        @Override
        public int compare(EditPatient_AnaliseElement o1, EditPatient_AnaliseElement o2) {
            String date1 = o1.date;
            String date2 = o2.date;
            String date11 = "";
            // Copies characters 2 to 11, the "dd.MM.yyyy" part after "[ ", so every header must be
            // at least 12 characters long.
            for (int i = 2; i < 12; i++) {
                date11 = date11 + date1.charAt(i);
            }
            String date22 = "";
            for (int i = 2; i < 12; i++) {
                date22 = date22 + date2.charAt(i);
            }
            DateCalculate count = new DateCalculate();

            if (count.gatDays(date11) - count.gatDays(date22) == 0 && date1.length() == 20 && date2.length() == 20) {
                String d1 = date1.substring(13, 15);
                String d2 = date1.substring(16, 18);
                String d3 = date2.substring(13, 15);
                String d4 = date2.substring(16, 18);
                int dd1 = Integer.parseInt(d1);
                int dd2 = Integer.parseInt(d2);
                int dd3 = Integer.parseInt(d3);
                int dd4 = Integer.parseInt(d4);
                // Within one day the later time comes first: for 09:30 against 14:00 the result is
                // 14 - 9 = 5, so the 09:30 block sorts after the 14:00 one.
                if (dd1 != dd3) {
                    return (dd3 - dd1);
                } else {
                    return (dd4 - dd2);
                }
            }
            return (count.gatDays(date11) - count.gatDays(date22));
        }
    }

    /**
     * Dialog for adding a named analysis to the block whose header equals blockDate; the name is
     * also kept for future blocks and for suggestions.
     */
    public void addToBlock(String blockDate) {
        final String date = blockDate;
        final Dialog addToCurrentBlock = new Dialog(EditPatient_PageFragment.this.view.getContext());
        addToCurrentBlock.setTitle(getString(R.string.add_analise));
        addToCurrentBlock.setContentView(R.layout.edit_activity_analise_add_dialog);
        Button bt = (Button) addToCurrentBlock.findViewById(R.id.dialogAnaliseBt1);
        final AutoCompleteTextView et = (AutoCompleteTextView) addToCurrentBlock.findViewById(R.id.dialogAnaliseEditText1);
        et.setHint(getString(R.string.edit_add_hint));
        // Suggestions come from the '|'-separated "autocompletediagnose" string; the one-element
        // array lets the click listener extend it.
        final String[] all = {saver.get("autocompletediagnose")};
        final ArrayList<String> auto = saver.splitList(all[0], '|');
        String[] autots = new String[auto.size()];
        for (int y = 0; y < auto.size(); y++) {
            autots[y] = auto.get(y);
        }
        ArrayAdapter adapter1 = new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, autots);
        et.setAdapter(adapter1);
        et.setThreshold(1);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = et.getText().toString();
                if (name.contains(":") || name.contains("|") || name.contains("$")) { // the stored lists' separators
                    Toast.makeText(EditPatient_PageFragment.this.view.getContext(), getString(R.string.edit_activity_wrongusage_exception) + " : | $", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Builds the new "custom_analises" string: a first name becomes "name:", and a
                // later name is appended only if missing, so "A:B:" plus C gives "A:B:C:".
                String ss = "";
                if (saver.get("custom_analises").equals("empty_value")) {
                    ss = ss + et.getText().toString() + ":";
                } else {
                    // A new name is added to both the custom list and the default list (when one
                    // is saved), and then becomes part of the types used for every later block.
                    if (!saver.splitList(saver.get("custom_analises"), ':').contains(et.getText().toString())) {
                        ss = saver.get("custom_analises") + et.getText().toString() + ":";
                    } else {
                        ss = saver.get("custom_analises");
                    }
                }
                String default_analises = saver.get("default_analises");
                // With no default list saved, the types are the resources plus the custom list
                // (see onCreate), which is saved below with the new name; only the shown list
                // takes it here.
                if (default_analises.equals("empty_value")) {
                    if (!allTypeAnalises.contains(name)) allTypeAnalises.add(name);
                } else {
                    if (!saver.splitList(default_analises, ':').contains(et.getText().toString())) {
                        default_analises = saver.get("default_analises") + et.getText().toString() + ":";
                    }
                    saver.save("default_analises", default_analises);
                    allTypeAnalises = saver.splitList(default_analises, ':');
                }
                saver.save("custom_analises", ss);

                // Adds the row at "0" to the matching block; with no matching block nothing is
                // added and the suggestion string is not saved.
                for (int i = 0; i < allAnalises.size(); i++) {
                    an = allAnalises.get(i);
                    if (an.date.equals(date)) {
                        an.analises.add(name);
                        an.values.add("0");
                        if (!auto.contains(name)) {
                            all[0] = all[0] + name + "|";
                        }
                        saver.save("autocompletediagnose", all[0]);
                        setDateAndAnalises();
                        saveAnalises();
                        break;
                    }
                }
                addToCurrentBlock.cancel();
            }
        });

        addToCurrentBlock.show();
    }

    /**
     * Toggles the open flag of the first block with this header, then redraws and saves, so the
     * open state persists.
     */
    public void resizeBlock(String bb) {
        for (int i = 0; i < allAnalises.size(); i++) {
            if (bb.equals(allAnalises.get(i).date)) {
                allAnalises.get(i).isOpen = !allAnalises.get(i).isOpen;
                break;
            }
        }
        setDateAndAnalises();
        saveAnalises();
    }

    /**
     * Removes the first block with this header; with no match the unchanged list is still redrawn
     * and saved.
     */
    public void deleteDate(String b) {
        for (int i = 0; i < allAnalises.size(); i++) {
            if (b.equals(allAnalises.get(i).date)) {
                allAnalises.remove(i);
                break;
            }
        }
        setDateAndAnalises();
        saveAnalises();
    }

    /**
     * Maps a flattened row position back to an entry by counting rows in display order, one per
     * header and one per entry of open blocks. With the first block open holding three entries,
     * position 2 is its second entry; headers and closed blocks never match.
     */
    public void editAnalise(int pos, String val) {
        int istartIndex = -1;
        for (int j = 0; j < allAnalises.size(); j++) {
            an = allAnalises.get(j);
            istartIndex++;
            if (an.isOpen) {
                for (int k = 0; k < an.analises.size(); k++) {
                    istartIndex++;
                    if (pos == istartIndex) {
                        an.values.set(k, val);
                        setDateAndAnalises();
                        saveAnalises();
                        return;
                    }

                }
            }
        }
    }

    /**
     * Uses the same row count as editAnalise and removes name and value at the same index, keeping
     * the two lists aligned.
     */
    public void deleteAnalise(int pos, String val) {
        int istartIndex = -1;
        for (int j = 0; j < allAnalises.size(); j++) {
            an = allAnalises.get(j);
            istartIndex++;
            if (an.isOpen) {
                for (int k = 0; k < an.analises.size(); k++) {
                    istartIndex++;
                    if (pos == istartIndex) {
                        an.values.remove(k);
                        an.analises.remove(k);
                        setDateAndAnalises();
                        saveAnalises();
                        return;
                    }

                }
            }
        }
    }
//-----------------------------------------------------ISS     --------------------------------------------------------------------------------------//
    ArrayList<EditPatient_IssElement> allIss = new ArrayList<>();
    /**
     * Cursor element for the ISS methods, reassigned the same way as an.
     */
    EditPatient_IssElement is = new EditPatient_IssElement();

    /**
     * Like setDateAndAnalises, but each open block lists its value rows first and then its spinner
     * rows as "     label - choice"; findSpin, saveSpin, editIss and deleteIss count rows in that
     * same order.
     */
    public void setDateAndIss() {
        reSortIss();
        ArrayList<String> sortDates = new ArrayList<>();
        for (int n = 0; n < allIss.size(); n++) {
            EditPatient_IssElement te = allIss.get(n);
            if (!te.isOpen) {
                sortDates.add(te.date);
            } else {
                sortDates.add(te.date);
                for (int fs = 0; fs < te.iss.size(); fs++) {
                    String sa = "     " + te.iss.get(fs) + " : " + te.values.get(fs);
                    sortDates.add(sa);
                }
                for (int fs = 0; fs < te.spinners.size(); fs++) {
                    String sa = "     " + te.spinners.get(fs).get(0) + " - " + te.spinners.get(fs).get(1);
                    sortDates.add(sa);
                }
            }
        }
        String[] dates = new String[sortDates.size()];
        for (int y = 0; y < sortDates.size(); y++) {
            dates[y] = sortDates.get(y);
        }
        ListView issList = (ListView) this.view.findViewById(R.id.issList);
        // keep the scroll position unless the list still shows its first row on top
        int cl = 0;
        try {
            int visible = issList.getPositionForView(issList.getChildAt(1));
            try {
                String topRow = (String) issList.getItemAtPosition(issList.getPositionForView(issList.getChildAt(0)));
                if (!topRow.equals(sortDates.get(0))) {
                    cl = visible;
                }
            } catch (Exception e) {
                cl = visible;
            }
        } catch (Exception e) {
            cl = 0;
        }
        ArrayAdapter adapterd = new ArrayAdapter<String>(this.view.getContext(), android.R.layout.simple_list_item_1, dates);
        issList.setAdapter(adapterd);
        issList.setSelection(cl);
    }

    /**
     * Time picker for ISS dates, used as tp is for analyses.
     */
    TimePickerDialog tp1;
    /**
     * Open flag for that picker, read by the ISS date picker.
     */
    int checkTime1;

    /**
     * Second step of adding an ISS date, working as getTimeAn1 does.
     */
    public void getTimeIss1(final String day, final String month, final int year) {
        checkTime1 = 1;
        Calendar tc = Calendar.getInstance();
        int hour = tc.get(Calendar.HOUR_OF_DAY);
        int minute = tc.get(Calendar.MINUTE);
        tp1 = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                timeSettedIss1(day, month, year, hourOfDay, minute);
            }
        }, hour, minute, true);
        tp1.setCancelable(false);
        tp1.show();

    }

    /**
     * Pads hour and minute and builds the ISS block, as timeSettedAn1 does.
     */
    public void timeSettedIss1(String day, String month, int year, int hour, int min) {
        tp1.cancel();
        checkTime1 = 0;
        String hourt = "" + hour;
        if (hourt.length() == 1) {
            hourt = "0" + hourt;
        }
        String mint = "" + min;
        if (mint.length() == 1) {
            mint = "0" + mint;
        }
        createNewEmptyDateIss(day + "." + month + "." + year, hourt + ":" + mint);
    }

    /**
     * Creates an open ISS block for a new header, unless one already exists, with each ISS type at
     * "0" and a copy of each spinner template.
     */
    public void createNewEmptyDateIss(String value, String time) {
        String v = "[ " + value + "-" + time + " ]";
        for (int i = 0; i < allIss.size(); i++) {
            if (v.equals(allIss.get(i).date)) {
                return;
            }
        }
        is = new EditPatient_IssElement();
        is.date = v;
        is.isOpen = true;
        for (int i = 0; i < allTypeIss.size(); i++) {
            is.iss.add(allTypeIss.get(i));
            is.values.add("0");
        }
        // Each template is copied into a new list, so choosing a value in one block changes
        // neither spinersIss nor other blocks.
        is.spinners = new ArrayList<ArrayList<String>>();
        for (int d = 0; d < spinersIss.size(); d++) {
            is.spinners.add(new ArrayList<String>());
            for (int f = 0; f < spinersIss.get(d).size(); f++) {
                is.spinners.get(d).add(spinersIss.get(d).get(f));
            }
        }
        allIss.add(is);
        setDateAndIss();
        forceMoveToDateIss(v);
        saveIss();
    }

    /**
     * Finds the new header's row index over the same value-then-spinner layout as setDateAndIss.
     */
    public void forceMoveToDateIss(String v) {
        ArrayList<String> sortDates = new ArrayList<>();
        for (int n = 0; n < allIss.size(); n++) {
            EditPatient_IssElement te = allIss.get(n);
            if (!te.isOpen) {
                sortDates.add(te.date);
            } else {
                sortDates.add(te.date);
                for (int fs = 0; fs < te.iss.size(); fs++) {
                    String sa = "     " + te.iss.get(fs) + " : " + te.values.get(fs);
                    sortDates.add(sa);
                }
                for (int fs = 0; fs < te.spinners.size(); fs++) {
                    String sa = "     " + te.spinners.get(fs).get(0) + " - " + te.spinners.get(fs).get(1);
                    sortDates.add(sa);
                }
            }
        }
        int position = 0;
        for (int j = 0; j < sortDates.size(); j++) {
            if (sortDates.get(j).equals(v)) {
                position = j;
                break;
            }
        }
        ListView issList = (ListView) this.view.findViewById(R.id.issList);
        issList.setSelection(position);
    }

    /**
     * Writes two parallel strings: "iss" in the analyses layout, and "iss_spinners" with one
     * '$'-ended block per ISS block, each spinner written as its entries followed by ':' and then
     * '|'. A block with spinner [L, v, a, b] gives "L:v:a:b:|$", one without spinners gives "$",
     * so the n-th block of each column belongs to the same ISS block.
     */
    public void saveIss() {
        String save = "";
        String savesp = "";
        for (int l = 0; l < allIss.size(); l++) {
            is = allIss.get(l);
            if (is.isOpen) {
                save = save + "1" + "|";
            } else {
                save = save + "0" + "|";
            }
            save = save + is.date + "|";
            for (int n = 0; n < is.iss.size(); n++) {
                save = save + is.iss.get(n) + ":" + is.values.get(n) + ":" + "|";
            }
            save = save + "$";
            ArrayList<ArrayList<String>> find = is.spinners;
            for (int p = 0; p < find.size(); p++) {
                for (int h = 0; h < find.get(p).size(); h++) {
                    savesp = savesp + find.get(p).get(h) + ":";
                }
                savesp = savesp + "|";
            }
            savesp = savesp + "$";
        }
        saver.savePatientColumn(EditPatient.patId + "", "iss", save);
        saver.savePatientColumn(EditPatient.patId + "", "iss_spinners", savesp);
    }

    /**
     * Loads both columns; if either is missing it returns before touching allIss.
     */
    public void getAlltoSetIss() {
        if (saver.getPatientColumn(EditPatient.patId + "", "iss").equals("empty_value")) {
            return;
        }
        if (saver.getPatientColumn(EditPatient.patId + "", "iss_spinners").equals("empty_value")) {
            return;
        }
        is = new EditPatient_IssElement();
        allIss = new ArrayList<>();
        String iss = saver.getPatientColumn(EditPatient.patId + "", "iss");
        ArrayList<String> dateBlocks = saver.splitList(iss, '$');
        String spin = saver.getPatientColumn(EditPatient.patId + "", "iss_spinners");
        ArrayList<String> spinnerBlocks = new ArrayList<>();
        String valued = "";
        // Splits "iss_spinners" on '$' by hand; each '$' adds a block, empty ones included, and
        // text after the last '$' is dropped.
        for (int g = 0; g < spin.length(); g++) {
            if (spin.charAt(g) != '$') {
                valued = valued + spin.charAt(g);
            } else {
                spinnerBlocks.add(valued);
                valued = "";
            }
        }

        for (int l = 0; l < dateBlocks.size(); l++) {
            is = new EditPatient_IssElement();
            String value = "";
            int tst = 0;
            for (int z = 0; z < dateBlocks.get(l).length(); z++) {
                if (dateBlocks.get(l).charAt(z) != '|') {
                    value = value + dateBlocks.get(l).charAt(z);
                } else {
                    if (tst == 0) {
                        if (value.equals("1")) {
                            is.isOpen = true;
                        } else {
                            is.isOpen = false;
                        }
                    }
                    if (tst == 1) {
                        is.date = value;
                    }
                    if (tst > 1) {
                        String key = "";
                        String value1 = "";
                        int tst1 = 0;
                        for (int h = 0; h < value.length(); h++) {
                            if (value.charAt(h) != ':') {
                                key = key + value.charAt(h);
                            } else {
                                if (tst1 != 0) {
                                    if (!key.equals("0")) {
                                        is.iss.add(value1);
                                        is.values.add(key);
                                    }
                                    key = value1;
                                }
                                tst1++;
                                value1 = key;
                                key = "";
                            }
                        }
                    }
                    tst++;
                    value = "";
                }
            }
            value = "";
            tst = 5;
            // Reads the spinner row that shares index l with the ISS row, so spinnerBlocks must hold at
            // least as many '$'-terminated blocks as dateBlocks, or get throws. tst starts above 1, so
            // every '|'-terminated group is read as a spinner.
            for (int z = 0; z < spinnerBlocks.get(l).length(); z++) {
                if (spinnerBlocks.get(l).charAt(z) != '|') {
                    value = value + spinnerBlocks.get(l).charAt(z);
                } else {
                    if (tst > 1) {
                        String key = "";
                        String value1 = "";
                        int tst1 = 0;
                        for (int h = 0; h < value.length(); h++) {
                            if (value.charAt(h) != ':') {
                                key = key + value.charAt(h);
                            } else {
                                // Each spinner group reads as label, choice, options: piece 0 is
                                // held as the label, piece 1 opens a new list with label and
                                // choice, later pieces are added as options. A spinner whose
                                // choice is still the choose text stops at piece 1 and is not
                                // loaded, so "L:v:a:|" yields [L, v, a] while an unchosen one
                                // yields nothing.
                                if (tst1 == 0) {
                                    value1 = key;
                                }
                                if (tst1 == 1) {
                                    if (!key.equals(getString(R.string.choose))) {
                                        is.spinners.add(new ArrayList<String>());
                                        is.spinners.get(is.spinners.size() - 1).add(value1);
                                        is.spinners.get(is.spinners.size() - 1).add(key);
                                    } else {
                                        break;
                                    }
                                }
                                if (tst1 > 1) {
                                    is.spinners.get(is.spinners.size() - 1).add(key);
                                }
                                tst1++;
                                key = "";
                            }
                        }
                    }
                    tst++;
                    value = "";
                }
            }
            allIss.add(is);
        }
    }

    /**
     * Returns the spinner shown at a flattened row position, counting header, value rows and then
     * spinner rows of open blocks; header and value positions give null. With one open block
     * holding two values and one spinner, position 3 returns that spinner.
     */
    public ArrayList<String> findSpin(int pos) {
        int istartIndex = -1;
        for (int j = 0; j < allIss.size(); j++) {
            is = allIss.get(j);
            istartIndex++;
            if (is.isOpen) {
                for (int k = 0; k < is.iss.size(); k++) {
                    istartIndex++;
                }
                for (int s = 0; s < is.spinners.size(); s++) {
                    istartIndex++;
                    if (pos == istartIndex) {
                        return is.spinners.get(s);
                    }

                }
            }
        }
        return null;
    }

    /**
     * Sets index 1, the current choice, of the spinner found by the same row count as findSpin,
     * then redraws and saves.
     */
    public void saveSpin(String val1, String val2, int pos) {
        int istartIndex = -1;
        for (int j = 0; j < allIss.size(); j++) {
            is = allIss.get(j);
            istartIndex++;
            if (is.isOpen) {
                for (int k = 0; k < is.iss.size(); k++) {
                    istartIndex++;
                }
                for (int s = 0; s < is.spinners.size(); s++) {
                    istartIndex++;
                    if (pos == istartIndex) {
                        is.spinners.get(s).set(1, val2);
                        setDateAndIss();
                        saveIss();
                        return;
                    }

                }
            }
        }
        // When no spinner matches, the list is still redrawn and saved unchanged.
        setDateAndIss();
        saveIss();
    }

    public void reSortIss() {
        Collections.sort(allIss, new CustomComparator1());
    }

    /**
     * Same ordering as CustomComparator, applied to ISS blocks.
     */
    public class CustomComparator1 implements Comparator<EditPatient_IssElement> {

        @Override
        public int compare(EditPatient_IssElement o1, EditPatient_IssElement o2) {
            String date1 = o1.date;
            String date2 = o2.date;
            String date11 = "";
            for (int i = 2; i < 12; i++) {
                date11 = date11 + date1.charAt(i);
            }
            String date22 = "";
            for (int i = 2; i < 12; i++) {
                date22 = date22 + date2.charAt(i);
            }
            DateCalculate count = new DateCalculate();

            if (count.gatDays(date11) - count.gatDays(date22) == 0 && date1.length() == 20 && date2.length() == 20) {
                String d1 = date1.substring(13, 15);
                String d2 = date1.substring(16, 18);
                String d3 = date2.substring(13, 15);
                String d4 = date2.substring(16, 18);
                int dd1 = Integer.parseInt(d1);
                int dd2 = Integer.parseInt(d2);
                int dd3 = Integer.parseInt(d3);
                int dd4 = Integer.parseInt(d4);
                if (dd1 != dd3) {
                    return (dd3 - dd1);
                } else {
                    return (dd4 - dd2);
                }
            }
            return (count.gatDays(date11) - count.gatDays(date22));
        }
    }

    /**
     * Works like addToBlock, but updates "custom_iss", "default_iss", allTypeIss and the
     * "autocompleteiss" suggestions.
     */
    public void addToBlockIss(String blockDate) {
        final String date = blockDate;
        final Dialog addToCurrentBlock = new Dialog(EditPatient_PageFragment.this.view.getContext());
        addToCurrentBlock.setTitle(getString(R.string.edit_activity_addiss_button));
        addToCurrentBlock.setContentView(R.layout.edit_activity_analise_add_dialog);
        Button bt = (Button) addToCurrentBlock.findViewById(R.id.dialogAnaliseBt1);
        final AutoCompleteTextView et = (AutoCompleteTextView) addToCurrentBlock.findViewById(R.id.dialogAnaliseEditText1);
        et.setHint(getString(R.string.edit_add_hint));
        final String[] all = {saver.get("autocompleteiss")};
        final ArrayList<String> auto = saver.splitList(all[0], '|');
        String[] autots = new String[auto.size()];
        for (int y = 0; y < auto.size(); y++) {
            autots[y] = auto.get(y);
        }
        ArrayAdapter adapter1 = new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, autots);
        et.setAdapter(adapter1);
        et.setThreshold(1);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = et.getText().toString();
                if (name.contains(":") || name.contains("|") || name.contains("$")) { // the stored lists' separators
                    Toast.makeText(EditPatient_PageFragment.this.view.getContext(), getString(R.string.edit_activity_wrongusage_exception) + " : | $", Toast.LENGTH_SHORT).show();
                    return;
                }
                String ss = "";
                if (saver.get("custom_iss").equals("empty_value")) {
                    ss = ss + et.getText().toString() + ":";
                } else {
                    if (!saver.splitList(saver.get("custom_iss"), ':').contains(et.getText().toString())) {
                        ss = saver.get("custom_iss") + et.getText().toString() + ":";
                    } else {
                        ss = saver.get("custom_iss");
                    }
                }
                String default_iss = saver.get("default_iss");
                // With no default list saved, the types are the resources plus the custom list
                // (see onCreate), which is saved below with the new name; only the shown list
                // takes it here.
                if (default_iss.equals("empty_value")) {
                    if (!allTypeIss.contains(name)) allTypeIss.add(name);
                } else {
                    if (!saver.splitList(default_iss, ':').contains(et.getText().toString())) {
                        default_iss = saver.get("default_iss") + et.getText().toString() + ":";
                    }
                    saver.save("default_iss", default_iss);
                    allTypeIss = saver.splitList(default_iss, ':');
                }
                saver.save("custom_iss", ss);

                for (int i = 0; i < allIss.size(); i++) {
                    is = allIss.get(i);
                    // Adds the new row at "0"; getAlltoSetIss drops rows valued "0" on reload, as
                    // the analyses loader does.
                    if (is.date.equals(date)) {
                        is.iss.add(name);
                        is.values.add("0");
                        if (!auto.contains(name)) {
                            all[0] = all[0] + name + "|";
                        }
                        saver.save("autocompleteiss", all[0]);
                        setDateAndIss();
                        saveIss();
                        break;
                    }
                }
                addToCurrentBlock.cancel();
            }
        });
        addToCurrentBlock.show();
    }

    /**
     * Toggles the ISS block; its value and spinner rows appear or disappear together.
     */
    public void resizeBlockIss(String bb) {
        for (int i = 0; i < allIss.size(); i++) {
            if (bb.equals(allIss.get(i).date)) {
                allIss.get(i).isOpen = !allIss.get(i).isOpen;
                break;
            }
        }
        setDateAndIss();
        saveIss();
    }

    /**
     * Removes the block; its spinners go with it because saveIss rebuilds both columns from
     * allIss.
     */
    public void deleteDateIss(String b) {
        for (int i = 0; i < allIss.size(); i++) {
            if (b.equals(allIss.get(i).date)) {
                allIss.remove(i);
                break;
            }
        }
        setDateAndIss();
        saveIss();
    }

    /**
     * Counts rows like findSpin but matches only value rows; spinner rows are still counted after
     * each open block's values so later blocks keep the right offsets.
     */
    public void editIss(int pos, String val) {
        int istartIndex = -1;
        for (int j = 0; j < allIss.size(); j++) {
            is = allIss.get(j);
            istartIndex++;
            if (is.isOpen) {
                for (int k = 0; k < is.iss.size(); k++) {
                    istartIndex++;
                    if (pos == istartIndex) {
                        is.values.set(k, val);
                        setDateAndIss();
                        saveIss();
                        return;
                    }
                }
                for (int s = 0; s < is.spinners.size(); s++) {
                    istartIndex++;
                }
            }
        }
    }

    /**
     * Removes name and value at the position found by the editIss count.
     */
    public void deleteIss(int pos, String val) {
        int istartIndex = -1;
        for (int j = 0; j < allIss.size(); j++) {
            is = allIss.get(j);
            istartIndex++;
            if (is.isOpen) {
                for (int k = 0; k < is.iss.size(); k++) {
                    istartIndex++;
                    if (pos == istartIndex) {
                        is.values.remove(k);
                        is.iss.remove(k);
                        setDateAndIss();
                        saveIss();
                        return;
                    }

                }
                for (int s = 0; s < is.spinners.size(); s++) {
                    istartIndex++;
                }
            }
        }
    }

//-----------------------------------------------------OPERATION--------------------------------------------------------------------------------------//
    ArrayList<EditPatient_OperationElement> allOper = new ArrayList<>();
    /**
     * Cursor element for the operations methods.
     */
    EditPatient_OperationElement op = new EditPatient_OperationElement();

    /**
     * Same flattening as the other tabs, but entry rows show only the operation name; values stay
     * in the element and are not displayed.
     */
    public void setDateAndOper() {
        reSortOper();
        ArrayList<String> sortDates = new ArrayList<>();
        for (int n = 0; n < allOper.size(); n++) {
            EditPatient_OperationElement te = allOper.get(n);
            if (!te.isOpen) {
                sortDates.add(te.date);
            } else {
                sortDates.add(te.date);
                for (int fs = 0; fs < te.oper.size(); fs++) {
                    String sa = "     " + te.oper.get(fs);
                    sortDates.add(sa);
                }
            }
        }
        String[] dates = new String[sortDates.size()];
        for (int y = 0; y < sortDates.size(); y++) {
            dates[y] = sortDates.get(y);
        }
        // keep the scroll position unless the list still shows its first row on top
        int cl = 0;
        ListView operList = (ListView) this.view.findViewById(R.id.operList);
        try {
            int visible = operList.getPositionForView(operList.getChildAt(1));
            try {
                String topRow = (String) operList.getItemAtPosition(operList.getPositionForView(operList.getChildAt(0)));
                if (!topRow.equals(sortDates.get(0))) {
                    cl = visible;
                }
            } catch (Exception e) {
                cl = visible;
            }
        } catch (Exception e) {
            cl = 0;
        }
        ArrayAdapter adapterd = new ArrayAdapter<String>(this.view.getContext(), android.R.layout.simple_list_item_1, dates);
        operList.setAdapter(adapterd);
        operList.setSelection(cl);
    }

    /**
     * Time picker for operation dates, used as tp is for analyses.
     */
    TimePickerDialog tp2;
    /**
     * Open flag for that picker, read by the operations date picker.
     */
    int checkTime2;

    /**
     * Second step of adding an operation date, working as getTimeAn1 does.
     */
    public void getTimeOper1(final String day, final String month, final int year) {
        checkTime2 = 1;
        Calendar tc = Calendar.getInstance();
        int hour = tc.get(Calendar.HOUR_OF_DAY);
        int minute = tc.get(Calendar.MINUTE);
        tp2 = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                timeSettedOper1(day, month, year, hourOfDay, minute);
            }
        }, hour, minute, true);
        tp2.setCancelable(false);
        tp2.show();

    }

    /**
     * Pads the time and builds the operations block.
     */
    public void timeSettedOper1(String day, String month, int year, int hour, int min) {
        tp2.cancel();
        checkTime2 = 0;
        String hourt = "" + hour;
        if (hourt.length() == 1) {
            hourt = "0" + hourt;
        }
        String mint = "" + min;
        if (mint.length() == 1) {
            mint = "0" + mint;
        }
        createNewEmptyDateOper(day + "." + month + "." + year, hourt + ":" + mint);
    }

    /**
     * Creates an open operations block for a new header unless one exists, with each name from
     * allTypeOper at "0".
     */
    public void createNewEmptyDateOper(String value, String time) {
        String v = "[ " + value + "-" + time + " ]";
        for (int i = 0; i < allOper.size(); i++) {
            if (v.equals(allOper.get(i).date)) {
                return;
            }
        }
        op = new EditPatient_OperationElement();
        op.date = v;
        op.isOpen = true;
        for (int i = 0; i < allTypeOper.size(); i++) {
            op.oper.add(allTypeOper.get(i));
            op.values.add("0");
        }
        allOper.add(op);
        setDateAndOper();
        forceMoveToDateOper(v);
        saveOper();
    }

    /**
     * Finds the new header's row index over the operations row layout.
     */
    public void forceMoveToDateOper(String v) {
        ArrayList<String> sortDates = new ArrayList<>();
        for (int n = 0; n < allOper.size(); n++) {
            EditPatient_OperationElement te = allOper.get(n);
            if (!te.isOpen) {
                sortDates.add(te.date);
            } else {
                sortDates.add(te.date);
                for (int fs = 0; fs < te.oper.size(); fs++) {
                    String sa = "     " + te.oper.get(fs);
                    sortDates.add(sa);
                }
            }
        }
        int position = 0;
        for (int j = 0; j < sortDates.size(); j++) {
            if (sortDates.get(j).equals(v)) {
                position = j;
                break;
            }
        }
        ListView operList = (ListView) this.view.findViewById(R.id.operList);
        operList.setSelection(position);
    }

    /**
     * Same layout as saveAnalises, with operation names and their values, written to the "oper"
     * column.
     */
    public void saveOper() {
        String save = "";
        for (int l = 0; l < allOper.size(); l++) {
            op = allOper.get(l);
            if (op.isOpen) {
                save = save + "1" + "|";
            } else {
                save = save + "0" + "|";
            }
            save = save + op.date + "|";
            for (int n = 0; n < op.oper.size(); n++) {
                save = save + op.oper.get(n) + ":" + op.values.get(n) + ":" + "|";
            }
            save = save + "$";
        }
        saver.savePatientColumn(EditPatient.patId + "", "oper", save);
    }

    /**
     * Rebuilds allOper from "oper"; unlike the analyses loader, every "name:value:" pair is kept,
     * including those valued "0".
     */
    public void getAlltoSetOper() {
        if (saver.getPatientColumn(EditPatient.patId + "", "oper").equals("empty_value")) {
            return;
        }
        op = new EditPatient_OperationElement();
        allOper = new ArrayList<>();
        String oper = saver.getPatientColumn(EditPatient.patId + "", "oper");
        ArrayList<String> dateBlocks = saver.splitList(oper, '$');
        for (int l = 0; l < dateBlocks.size(); l++) {
            op = new EditPatient_OperationElement();
            String value = "";
            int tst = 0;
            for (int z = 0; z < dateBlocks.get(l).length(); z++) {
                if (dateBlocks.get(l).charAt(z) != '|') {
                    value = value + dateBlocks.get(l).charAt(z);
                } else {
                    if (tst == 0) {
                        if (value.equals("1")) {
                            op.isOpen = true;
                        } else {
                            op.isOpen = false;
                        }
                    }
                    if (tst == 1) {
                        op.date = value;
                    }
                    if (tst > 1) {
                        String key = "";
                        int tst1 = 0;
                        for (int h = 0; h < value.length(); h++) {
                            if (value.charAt(h) != ':') {
                                key = key + value.charAt(h);
                            } else {
                                // Piece 0 is the name and each later piece goes to values, so
                                // "Op:0:" adds Op with "0".
                                if (tst1 == 0) {
                                    op.oper.add(key);
                                } else {
                                    op.values.add(key);
                                }
                                tst1++;
                                key = "";
                            }
                        }
                    }
                    tst++;
                    value = "";
                }
            }
            allOper.add(op);
        }
    }

    public void reSortOper() {
        Collections.sort(allOper, new CustomComparator2());
    }

    /**
     * Same ordering again, applied to operation blocks.
     */
    public class CustomComparator2 implements Comparator<EditPatient_OperationElement> {

        @Override
        public int compare(EditPatient_OperationElement o1, EditPatient_OperationElement o2) {
            String date1 = o1.date;
            String date2 = o2.date;
            String date11 = "";
            for (int i = 2; i < 12; i++) {
                date11 = date11 + date1.charAt(i);
            }
            String date22 = "";
            for (int i = 2; i < 12; i++) {
                date22 = date22 + date2.charAt(i);
            }
            DateCalculate count = new DateCalculate();

            if (count.gatDays(date11) - count.gatDays(date22) == 0 && date1.length() == 20 && date2.length() == 20) {
                String d1 = date1.substring(13, 15);
                String d2 = date1.substring(16, 18);
                String d3 = date2.substring(13, 15);
                String d4 = date2.substring(16, 18);
                int dd1 = Integer.parseInt(d1);
                int dd2 = Integer.parseInt(d2);
                int dd3 = Integer.parseInt(d3);
                int dd4 = Integer.parseInt(d4);
                if (dd1 != dd3) {
                    return (dd3 - dd1);
                } else {
                    return (dd4 - dd2);
                }
            }
            return (count.gatDays(date11) - count.gatDays(date22));
        }
    }

    /**
     * Adds a named operation to the block and to the "autocompleteoperations" suggestions; unlike
     * the analyses and ISS versions it changes no type list, so the name is not copied into later
     * blocks.
     */
    public void addToBlockOper(String blockDate) {
        final String date = blockDate;
        final Dialog addToCurrentBlock = new Dialog(EditPatient_PageFragment.this.view.getContext());
        addToCurrentBlock.setTitle(getString(R.string.edit_activity_addoperation_button));
        addToCurrentBlock.setContentView(R.layout.edit_activity_analise_add_dialog);
        Button bt = (Button) addToCurrentBlock.findViewById(R.id.dialogAnaliseBt1);
        final AutoCompleteTextView et = (AutoCompleteTextView) addToCurrentBlock.findViewById(R.id.dialogAnaliseEditText1);
        et.setHint(getString(R.string.edit_add_hint));
        final String[] all = {saver.get("autocompleteoperations")};
        final ArrayList<String> auto = saver.splitList(all[0], '|');
        String[] autots = new String[auto.size()];
        for (int y = 0; y < auto.size(); y++) {
            autots[y] = auto.get(y);
        }
        ArrayAdapter adapter1 = new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, autots);
        et.setAdapter(adapter1);
        et.setThreshold(1);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = et.getText().toString();
                if (name.contains(":") || name.contains("|") || name.contains("$")) { // the stored lists' separators
                    Toast.makeText(EditPatient_PageFragment.this.view.getContext(), getString(R.string.edit_activity_wrongusage_exception) + " : | $", Toast.LENGTH_SHORT).show();
                    return;
                }
                for (int i = 0; i < allOper.size(); i++) {
                    op = allOper.get(i);
                    if (op.date.equals(date)) {
                        op.oper.add(name);
                        op.values.add("0");
                        if (!auto.contains(name)) {
                            all[0] = all[0] + name + "|";
                        }
                        // The suggestion string is saved only when the block was found.
                        saver.save("autocompleteoperations", all[0]);
                        setDateAndOper();
                        saveOper();
                        break;
                    }
                }
                addToCurrentBlock.cancel();
            }
        });
        addToCurrentBlock.show();
    }

    /**
     * Toggles the operation block and saves the open state.
     */
    public void resizeBlockOper(String bb) {
        for (int i = 0; i < allOper.size(); i++) {
            if (bb.equals(allOper.get(i).date)) {
                allOper.get(i).isOpen = !allOper.get(i).isOpen;
                break;
            }
        }
        setDateAndOper();
        saveOper();
    }

    /**
     * Removes the operation block and saves.
     */
    public void deleteDateOper(String b) {
        for (int i = 0; i < allOper.size(); i++) {
            if (b.equals(allOper.get(i).date)) {
                allOper.remove(i);
                break;
            }
        }
        setDateAndOper();
        saveOper();
    }

    /**
     * Replaces the name at the row position, found by the same header-plus-entry count as
     * editAnalise.
     */
    public void editOper(int pos, String val) {
        int istartIndex = -1;
        for (int j = 0; j < allOper.size(); j++) {
            op = allOper.get(j);
            istartIndex++;
            if (op.isOpen) {
                for (int k = 0; k < op.oper.size(); k++) {
                    istartIndex++;
                    if (pos == istartIndex) {
                        op.oper.set(k, val);
                        setDateAndOper();
                        saveOper();
                        return;
                    }

                }
            }
        }
    }

    /**
     * Removes name and value at the row position, keeping both lists aligned.
     */
    public void deleteOper(int pos, String val) {
        int istartIndex = -1;
        for (int j = 0; j < allOper.size(); j++) {
            op = allOper.get(j);
            istartIndex++;
            if (op.isOpen) {
                for (int k = 0; k < op.oper.size(); k++) {
                    istartIndex++;
                    if (pos == istartIndex) {
                        op.values.remove(k);
                        op.oper.remove(k);
                        setDateAndOper();
                        saveOper();
                        return;
                    }

                }
            }
        }
    }

//-----------------------------------------------------PHOTOS--------------------------------------------------------------------------------------//
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the pending camera file under the key that onCreate reads back.
        outState.putParcelable("nowPhoto", nowPhoto);
    }

    /**
     * Only RESULT_OK results are handled; a cancelled camera or gallery leaves the avatar and
     * dates as they were.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 100) {
                String x = nowPhoto.toString().replace("file://", "");
                Bitmap bitmap;
                bitmap = BitmapFactory.decodeFile(x);
                if (bitmap == null) return; // nothing was written, or not an image
                double width = (double) bitmap.getWidth();
                double height = (double) bitmap.getHeight();
                // Scales to 256 pixels wide keeping the aspect ratio: a 1024 by 768 picture gets
                // factor 0.25 and becomes 256 by 192.
                double koffic = 256.00 / width;
                height = height * koffic;
                Bitmap scaled;
                scaled = Bitmap.createScaledBitmap(bitmap, 256, (int) height, true);
                ImageView img = (ImageView) view.findViewById(R.id.patientPhoto);
                img.setImageBitmap(scaled);
                // The avatar column holds a file path, which setAvatar decodes later.
                saver.savePatientColumn(EditPatient.patId + "", "patient_avatar", x);

                String correct = saver.getPatientColumn(EditPatient.patId + "","photodates");
                // Treats a missing column or the lone "|" seeded by the info tab as an empty list,
                // then appends DateCalculate.getDate(0) followed by '|'.
                if (correct.equals("empty_value") || correct.trim().equals("|")) {
                    correct = "";
                }
                String date = new DateCalculate().getDate(0);
                correct = correct + date + "|";
                saver.savePatientColumn(EditPatient.patId + "", "photodates", correct);

            } else {
                Uri nowp = data.getData();
                String x = nowp.toString().replace("file://", "");
                if (x.contains("content")) {
                    x = getRealPathFromURI(view.getContext(), nowp);
                }
                // Collects the current avatar and every '|'-ended path in "photostorage" to refuse
                // an image already in use; text after the last '|' is not included.
                ArrayList<String> allPhotos = new ArrayList<>();
                String mainS = saver.getPatientColumn(EditPatient.patId + "", "patient_avatar");
                allPhotos.add(mainS);
                String Storage = saver.getPatientColumn(EditPatient.patId + "", "photostorage");
                String sl = "";
                for (int i = 0; i < Storage.length(); i++) {
                    if (Storage.charAt(i) != '|') {
                        sl = sl + Storage.charAt(i);
                    } else {
                        allPhotos.add(sl);
                        sl = "";
                    }
                }
                if (allPhotos.contains(x)) {
                    Toast.makeText(view.getContext(), getString(R.string.photo_exist_exception), Toast.LENGTH_SHORT).show();
                    return;
                }
                Bitmap bitmap;
                bitmap = BitmapFactory.decodeFile(x);
                // A path that cannot be decoded gives a null bitmap whose use throws inside this
                // try; the exception is swallowed and nothing is saved.
                try {
                    double width = (double) bitmap.getWidth();
                    double height = (double) bitmap.getHeight();
                    double koffic = 256.00 / width;
                    height = height * koffic;
                    Bitmap scaled;
                    scaled = Bitmap.createScaledBitmap(bitmap, 256, (int) height, true);
                    ImageView img = (ImageView) view.findViewById(R.id.patientPhoto);
                    img.setImageBitmap(scaled);
                    saver.savePatientColumn(EditPatient.patId + "", "patient_avatar", x);

                    String correct = saver.getPatientColumn(EditPatient.patId + "","photodates");
                    if (correct.equals("empty_value") || correct.trim().equals("|")) {
                        correct = "";
                    }
                    String date = new DateCalculate().getDate(0);
                    correct = correct + date + "|";
                    saver.savePatientColumn(EditPatient.patId + "", "photodates", correct);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Returns a file URI in the photo folder named from the current time in milliseconds, as
     * image_<millis>.jpg.
     */
    private Uri generateFileUri(int type) {
        createDirectory();
        Calendar tc = Calendar.getInstance();
        // Built from directory's path, so createDirectory must run first, which the line above
        // ensures.
        File file = new File(directory.getPath() + "/image_" + tc.getTimeInMillis() + ".jpg");
        return Uri.fromFile(file);
    }

    /**
     * Points directory at a "PatientManagerPhotos" folder inside the public Pictures directory and
     * creates it when absent.
     */
    private void createDirectory() {
        directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PatientManagerPhotos");
        if (!directory.exists())
            directory.mkdirs();
    }

    /**
     * Decodes the stored avatar path and shows it scaled to 512 pixels wide; with no stored path
     * it returns, and any Exception or Error while loading leaves the image view as it was.
     */
    public void setAvatar() {
        String x = saver.getPatientColumn(EditPatient.patId + "", "patient_avatar");
        if (x.equals("empty_value")) {
            return;
        } else {
            try {
                Bitmap bitmap;
                bitmap = BitmapFactory.decodeFile(x);
                double width = (double) bitmap.getWidth();
                double height = (double) bitmap.getHeight();
                double koffic = 512.00 / width;
                height = height * koffic;
                Bitmap scaled;
                scaled = Bitmap.createScaledBitmap(bitmap, 512, (int) height, true);
                ImageView img = (ImageView) view.findViewById(R.id.patientPhoto);
                img.setImageBitmap(scaled);
            } catch (Error ex) {

            } catch (Exception e) {
            }
        }
    }

    /**
     * Queries the MediaStore data column for a content URI and returns the first row's value; the
     * finally block closes the cursor whether the lookup returns or throws.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent, and
            // that exception reaches onActivityResult.
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
