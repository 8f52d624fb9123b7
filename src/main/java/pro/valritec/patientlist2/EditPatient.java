/*
 * Edits one patient record kept through DBSaver, keyed by the id parsed from the stored value
 * "nowid". onCreate snapshots the record with saveConfiguration, handles a pending archive
 * request, and builds a pager that shows only the tabs enabled in preferences, with realTabs
 * mapping page positions to tab indices. The menu save item and the save button of the back dialog
 * run the same order: storeFields copies on-screen text into the record, preCloseCheck validates
 * and normalizes it, VazrastAge_CONVERT derives the other age column, then the main list is
 * refreshed and the activity finishes. The not-save button restores the snapshot instead.
 */
package pro.valritec.patientlist2;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class EditPatient extends FragmentActivity {
    /**
     * Number of pages the adapter reports; onCreate replaces it with the count of enabled tabs, so
     * the initial 6 only matches the full tab set.
     */
    int PAGE_COUNT = 6;
    /**
     * Static, so it keeps its value across activity instances; if parsing "nowid" fails in
     * onCreate, the previous id stays in use, or 0 if none was ever set.
     */
    public static long patId;
    DBSaver saver= new DBSaver();
    /**
     * Original tab index for each visible page position, rebuilt in every onCreate; public and
     * static, so it is reachable without a reference to the activity.
     */
    public static ArrayList<Integer> realTabs = new ArrayList<>();
    /**
     * Page titles; this starts as the full editnames array and is narrowed to the visible tabs in
     * onCreate.
     */
    String[] names;

    ViewPager pager;
    PagerAdapter pagerAdapter;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_activity_layout);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // Any exception while reading or parsing the value is swallowed, leaving patId unchanged.
        try{patId= Integer.parseInt(saver.get("nowid"));}catch (Exception e){}
        // The snapshot is taken before any edit, so the not-save path in onBackPressed can roll
        // the record back with restoreConfiguration.
        saver.saveConfiguration(""+patId);//save configuration

        // A set "archive" flag means this launch only archives: the current date goes into
        // datetoarchive, the flag is cleared so the next launch edits normally, and finish() is
        // requested. finish() does not return, so the rest of onCreate still runs before the
        // activity closes.
        if (sp.getInt("archive",0)==1){
            long date = System.currentTimeMillis();
            // The day is zero-padded to two digits and the month is not, unlike the fully unpadded
            // day.month.year that preCloseCheck builds.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.M.yyyy");
            String dateString = sdf.format(date);
            saver.savePatientColumn(""+patId, "datetoarchive", dateString);
            sp.edit().putInt("archive", 0).apply();
            finish();
        }

        names=getResources().getStringArray(R.array.editnames);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Tab 0 is always present; tabs 1 to 5 are added only when their preference is true, and
        // each preference defaults to true. Example: with iss_tab and photo_tab off, realTabs is
        // [0, 1, 3, 5] and PAGE_COUNT becomes 4.
        realTabs=new ArrayList<Integer>();
        realTabs.add(0);
        if (prefs.getBoolean("analises_tab",true)) {
            realTabs.add(1);
        }if (prefs.getBoolean("iss_tab",true)) {
            realTabs.add(2);
        }if (prefs.getBoolean("oper_tab",true)) {
            realTabs.add(3);
        }if (prefs.getBoolean("photo_tab",true)) {
            realTabs.add(4);
        }if (prefs.getBoolean("notes_tab",true)) {
            realTabs.add(5);
        }
        String[] visibleNames = new String[realTabs.size()];
        for (int i = 0; i < realTabs.size(); i++) {
            // editnames must hold at least six entries, because index 5 can be looked up here.
            visibleNames[i]=names[realTabs.get(i)];
        }
        names=visibleNames;
        PAGE_COUNT = realTabs.size();

        pager = (ViewPager) findViewById(R.id.pager1);
        pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
    }

    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override public Fragment getItem(int position) {
            // This receives the visible page position, not the entry of realTabs at that position.
            return EditPatient_PageFragment.newInstance(position);
        }
        @Override public int getCount() {
            return PAGE_COUNT;
        }
        @Override public CharSequence getPageTitle(int position) {return names[position];}
    }
    /**
     * Validates and normalizes the stored record in a fixed order, stopping at the first failure
     * with an error toast and false. Defaults written before that point (gender, and later
     * diagnose, room and date) stay saved even when a later check fails. A value of "empty_value"
     * is handled as unset throughout.
     */
    public boolean preCloseCheck(){    //есть ли косяки при сохранении?
        //пол
        if (saver.getPatientColumn(""+patId,"gender").equals("empty_value")){
            // An unset gender becomes the string resource for a man rather than blocking the save.
            saver.savePatientColumn(""+patId,"gender",getString(R.string.edit_activity_gender_man));//man default
        }

        //имя
        if(saver.getPatientColumn(""+patId,"name").equals("") || saver.getPatientColumn(""+patId,"name").equals("---") || saver.getPatientColumn(""+patId,"name").equals("empty_value")){
            // The error icon is prepended to the toast's layout only when the toast has a view;
            // every failed check below repeats this toast pattern.
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.edit_activity_noname_exception).toUpperCase() + "!", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            LinearLayout toastContentView = (LinearLayout) toast.getView();
            ImageView cancelImage = new ImageView(getApplicationContext());
            cancelImage.setImageResource(R.drawable.ic_error);
            if (toastContentView != null) toastContentView.addView(cancelImage, 0);
            toast.show();
            return false;
        }
        //возраст
        Boolean age = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Vozrast",false);
        if (age){
            if (saver.getPatientColumn(""+patId,"age").equals("empty_value") || saver.getPatientColumn(""+patId,"age").equals("")){
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.Date_Of_Birth).toUpperCase() + "!", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                LinearLayout toastContentView = (LinearLayout) toast.getView();
                ImageView cancelImage = new ImageView(getApplicationContext());
                cancelImage.setImageResource(R.drawable.ic_error);
                if (toastContentView != null) toastContentView.addView(cancelImage, 0);
                toast.show();
                return false;
            }}
        if (!age){
            if (saver.getPatientColumn(""+patId,"vozrast").equals("empty_value") || saver.getPatientColumn(""+patId,"vozrast").equals("")){
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.edit_activity_age_button).toUpperCase() + "!", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                LinearLayout toastContentView = (LinearLayout) toast.getView();
                ImageView cancelImage = new ImageView(getApplicationContext());
                cancelImage.setImageResource(R.drawable.ic_error);
                if (toastContentView != null) toastContentView.addView(cancelImage, 0);
                toast.show();
                return false;
            }}
        //диагноз
        if (saver.getPatientColumn(""+patId,"diagnose").equals("empty_value")){
        saver.savePatientColumn(""+patId,"diagnose","");}
        //палата
        if (saver.getPatientColumn(""+patId,"room").equals("empty_value") || saver.getPatientColumn(""+patId,"room").trim().equals("")){
            saver.savePatientColumn(""+patId,"room","0");
        }
        //дата
        if(saver.getPatientColumn(""+patId,"date").equals("empty_value")){
            Calendar calendar = Calendar.getInstance();
            // Calendar.MONTH is zero-based, hence the +1; nothing is zero-padded, so the ninth day
            // of the third month is written "9.3." followed by the year.
            saver.savePatientColumn("" + patId, "date", calendar.get(Calendar.DAY_OF_MONTH) + "." + (calendar.get(Calendar.MONTH) + 1) + "." + calendar.get(Calendar.YEAR));}

        //ФИО
        if (saver.getPatientColumn(""+patId,"name").contains("(")){ //wrong usage of "("
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.edit_activity_wrongusage_exception).toUpperCase() + " '('", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            LinearLayout toastContentView = (LinearLayout) toast.getView();
            ImageView cancelImage = new ImageView(getApplicationContext());
            cancelImage.setImageResource(R.drawable.ic_error);
            if (toastContentView != null) toastContentView.addView(cancelImage, 0);
            toast.show();
            return false;
        }
        else {
            // The stored name is normalized to trimmed text plus one trailing space before the
            // duplicate check, for example "  Ivanov  " becomes "Ivanov ".
            saver.savePatientColumn(""+patId,"name", saver.getPatientColumn(""+patId,"name").trim()+" ");
            // A checkGuy count of 1 is accepted; only counts above 1 reject the save.
            if (saver.checkGuy(saver.getPatientColumn(""+patId,"name"))>1){ //name exist
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.edit_activity_nameexist_exception).toUpperCase() + "!", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                LinearLayout toastContentView = (LinearLayout) toast.getView();
                ImageView cancelImage = new ImageView(getApplicationContext());
                cancelImage.setImageResource(R.drawable.ic_error);
                if (toastContentView != null) toastContentView.addView(cancelImage, 0);
                toast.show();
                return false;
            }
            //Autocomplete for Diagnose
            ArrayList<String> forAutocompl = new ArrayList<>();
            String[] diagnoseHistory = new String[1];
            // The history is one string whose entries each end in "|". The loop adds an entry at
            // every "|", so "flu|cold|" yields [flu, cold], and any text after the last "|" is not
            // added.
            diagnoseHistory[0]= saver.get("autocompletediagnosenotanalise");
            String tmp = "";
            for (int i = 0; i < diagnoseHistory[0].length(); i++) {
                if (diagnoseHistory[0].charAt(i) != '|') {
                    tmp += diagnoseHistory[0].charAt(i);
                } else {
                    forAutocompl.add(tmp);
                    tmp = "";
                }
            }
            if (!saver.getPatientColumn("" + patId, "diagnose").equals("empty_value")) {
                String s = saver.getPatientColumn("" + patId, "diagnose").trim();
                // A trimmed diagnose that is already in the list is not appended again, but the
                // history is saved back in either case.
                if (!forAutocompl.contains(s)) {
                    diagnoseHistory[0]+= s + "|";
                }
                saver.save("autocompletediagnosenotanalise",diagnoseHistory[0]);
            }
            return true;
        }
    }
    /** Stores the visible fields, as a soft keyboard sends no key events to the fragment's listeners. */
    private void storeFields(){
        // Each field is looked up in the whole activity, so it is found only while its page's view
        // exists. Null fields and empty text are skipped, so clearing a field leaves the earlier
        // stored value in place.
        EditText inputName = (EditText) findViewById(R.id.nameEdit);
        if (inputName!=null){
            if (!inputName.getText().toString().equals("")){ saver.savePatientColumn("" + patId, "name", inputName.getText().toString());}}
        EditText inputRoom = (EditText) findViewById(R.id.editInfoRoom);
        if (inputRoom!=null){
            if (!inputRoom.getText().toString().equals("")){ saver.savePatientColumn("" + patId, "room", inputRoom.getText().toString());}}
        EditText inputVozrast = (EditText) findViewById(R.id.editText_Vozrast);
        if (inputVozrast!=null){
            if (!inputVozrast.getText().toString().equals("")){ saver.savePatientColumn("" + patId, "vozrast", inputVozrast.getText().toString());}}
        EditText inputDiagnose = (EditText) findViewById(R.id.diagnoseEdit);
        if (inputDiagnose!=null){
            if (!inputDiagnose.getText().toString().equals("")){ saver.savePatientColumn("" + patId, "diagnose", inputDiagnose.getText().toString());}}
        EditText inputNotes = (EditText) findViewById(R.id.notes_fragment_editText);
        if (inputNotes!=null){
            if (!inputNotes.getText().toString().equals("")){ saver.savePatientColumn("" + patId, "notes", inputNotes.getText().toString());}}
        EditText inputAddress = (EditText) findViewById(R.id.editText_Address);
        if (inputAddress != null){
            if (!inputAddress.getText().toString().equals("")){ saver.savePatientColumn("" + patId, "address", inputAddress.getText().toString());}}
    }
    @Override
    public void onBackPressed() {
        // Back only opens this dialog; dismissing it without pressing a button keeps the editor
        // open.
        Dialog d = new Dialog(this);
        d.setTitle(getString(R.string.backpressed_dialog_title));
        d.setContentView(R.layout.edit_activity_onclose_dialog);
        Button saveButton = (Button) d.findViewById(R.id.savePac);
        Button notSaveButton = (Button) d.findViewById(R.id.notSavePac);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                storeFields();
                // When validation fails, the dialog stays open and the toast from preCloseCheck
                // shows the reason.
                if (preCloseCheck()){
                EditText inputA1 = (EditText) findViewById(R.id.editText_Address);
                if (inputA1 != null) {
                    inputA1.setText(saver.getPatientColumn("" + patId, "address"));
                    // An address stored as a single space is shown as an empty field.
                    if (saver.getPatientColumn("" + patId, "address").equals(" ")){inputA1.setText("");}
                }
                VazrastAge_CONVERT();
                MainActivity.setListItems(EditPatient.this);
                d.dismiss();
                finish();}
            }
        });
        notSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This rolls the record back to the snapshot from onCreate. It then copies the
                // restored columns into whichever fields currently exist, so the visible text
                // matches the stored record.
                saver.restoreConfiguration("" + patId);//Restore configuration
                EditText inputN1 = (EditText) findViewById(R.id.nameEdit);
                if (inputN1 != null) {
                    inputN1.setText(saver.getPatientColumn("" + patId, "name"));
                }
                EditText inputR1 = (EditText) findViewById(R.id.editInfoRoom);
                if (inputR1 != null) {
                    inputR1.setText(saver.getPatientColumn("" + patId, "room"));
                }
                EditText inputV1 = (EditText) findViewById(R.id.editText_Vozrast);
                if (inputV1 != null) {
                    inputV1.setText(saver.getPatientColumn("" + patId, "vozrast"));
                }
                EditText inputD1 = (EditText) findViewById(R.id.diagnoseEdit);
                if (inputD1 != null) {
                    inputD1.setText(saver.getPatientColumn("" + patId, "diagnose"));
                }
                EditText inputN2 = (EditText) findViewById(R.id.notes_fragment_editText);
                if (inputN2 != null){
                    inputN2.setText(saver.getPatientColumn("" + patId, "notes"));
                }
                EditText inputA1 = (EditText) findViewById(R.id.editText_Address);
                if (inputA1 != null){
                    inputA1.setText(saver.getPatientColumn("" + patId, "address"));
                    if (saver.getPatientColumn("" + patId, "address").equals(" ")){
                        inputA1.setText("");}
                }
                MainActivity.setListItems(EditPatient.this);
                d.dismiss();
                finish();
            }
        });
        d.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {getMenuInflater().inflate(R.menu.edit_menu, menu);return true;}
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            //save edit medicine card
            case R.id.saveEdit:
                storeFields();
                // This is the same pipeline as the dialog's save button, without the address
                // refresh. The item is reported as handled even when validation fails and the
                // activity stays open.
                if (preCloseCheck()){
                VazrastAge_CONVERT();
                MainActivity.setListItems(EditPatient.this);
                finish();}
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;

    }

    /**
     * Keeps the two age columns in step after a successful save. It derives the column not chosen
     * by "Vozrast" from the one that preCloseCheck required.
     */
    private void VazrastAge_CONVERT() {
        //vozrast<--age or vice versa
        Boolean nowUse = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("Vozrast",false);
        if (nowUse){
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);//Возраст из года рождения
            String age1=saver.getPatientColumn(""+patId,"age");
            // The last four characters of "age" are read as the birth year. If those characters
            // are 1980, vozrast becomes the current year minus 1980; non-digits parse to 0, which
            // stores the current year itself.
            int a = age1.length() - 1;
            int b = age1.length() - 2;
            int c = age1.length() - 3;
            int d = age1.length() - 4;
            char aa = age1.charAt(a);
            char bb = age1.charAt(b);
            char cc = age1.charAt(c);
            char dd = age1.charAt(d);
            String result="";
            result+=String.valueOf(dd);
            result+=String.valueOf(cc);
            result+=String.valueOf(bb);
            result+=String.valueOf(aa);
            int rr;
            try{
                rr=Integer.parseInt(result);
            }catch(NumberFormatException nfe){rr=0;}
            String age2=String.valueOf(year-rr);
            saver.savePatientColumn("" + patId, "vozrast", age2);
        }
        if (!nowUse){
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            String vozrast=saver.getPatientColumn(""+patId,"vozrast");
            int yearz=0;
            try{
                yearz=Integer.parseInt(vozrast);
            }catch(NumberFormatException nfe){yearz=0;}
            // A plain age yields only a birth year, so day and month are fixed at 10.01. An age of
            // 44 stores "10.01." followed by the current year minus 44, and a non-numeric age
            // counts as 0.
            saver.savePatientColumn("" + patId, "age", "10.01."+String.valueOf(year-yearz));
        }
    }
}
