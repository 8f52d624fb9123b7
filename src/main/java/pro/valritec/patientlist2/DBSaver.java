package pro.valritec.patientlist2;

import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;

/**
 * Key names and helpers for all data kept in the shared preferences. Patient fields are stored
 * under "patient.<id>.<field>", and id lists are strings where each id is followed by '|'.
 */
public class DBSaver {
    final String COUNT = "patientsCount";
    final String EMPTY = "empty_value";
    final String IDS = "patientsIds";
    final String ARCHIVE = "patientInArchive";
    final String NAME = "name";
    final String AGE = "age";
    final String VOZRAST = "vozrast";
    final String DATE = "date";
    final String NOW = "nowid";
    final String PATIENT = "patient";
    final String GENDER = "gender";
    final String DIAGNOSE = "diagnose";
    final String DOT = ".";
    final String LASTADD = "lastadd";
    final String ANALISES = "analises";
    final String ROOM = "room";
    final String PHOTOS = "pohotos";
    final String PHOTODATES = "photodates";
    final String ISS = "iss";
    final String ISSSPIN = "iss_spinners";
    final String OPER = "oper";
    final String NOTES = "notes";
    final String ADDRESS = "address";
    final String DATETOARCHIVE = "datetoarchive";
    final String AUTODIAG = "autocompletediagnose";
    final String AUTODIAGNOSE = "autocompletediagnosenotanalise";
    final String AUTOOPER = "autocompleteoperations";
    final String AUTOISS = "autocompleteiss";
    final String PHOTOSTOR = "photostorage";
    final String AVATAR = "patient_avatar";
    final String DEFAN = "default_analises";
    final String DEFISS = "default_iss";
    final String DEFSPIN = "default_spins";
    final String DELETEPHOTO = "delete_photo_mode";
    final String FIRSTLAUNCH = "is_first_launch";
    final String TEMPPAT = "temporary_patinet_info";
    final String CUSTOMAN = "custom_analises";
    final String CUSTOMISS = "custom_iss";
    final String COLORED = "colored_patients";

    public void save(String key, String value) {
        SharedPreferences.Editor prefEditor = MainActivity.mSettings.edit();
        prefEditor.putString(key, value);
        prefEditor.apply();
    }

    /**
     * Never returns null: a missing key, or any exception while reading, yields EMPTY.
     */
    public String get(String key) {
        String res = EMPTY;

        try {
            res = MainActivity.mSettings.getString(key, EMPTY);
        } catch (Exception e) {
        }
        return res;
    }

    public void savePatientColumn(String patNumber, String key, String value) {
        save(PATIENT + DOT + patNumber + DOT + key, value);
    }

    public String getPatientColumn(String patNumber, String key) {
        return get(PATIENT + DOT + patNumber + DOT + key);
    }

    /**
     * The display text is cut at the first '(' or newline to get the name, and the archive id list
     * is searched for a patient with exactly that name. Returns "oops" when none matches, and the
     * first id when several do.
     */
    public String getGuyFromArchive(String guyRaw) {
        String guyName = "";
        for (int f = 0; f < guyRaw.length() && guyRaw.charAt(f)!='(' && guyRaw.charAt(f)!='\n'; f++)
            guyName+=guyRaw.charAt(f);

        String archive = get(ARCHIVE);
        String str = "";
        ArrayList<String> thatArchive = new ArrayList<>();
        // A trailing piece with no closing '|' is dropped, so the list must end with the
        // separator.
        for (int i = 0; i < archive.length(); i++) {
            if (archive.charAt(i) != '|') str = str + archive.charAt(i);
            else {
                thatArchive.add(str);
                str = ""; }
        }
        for (int i = 0; i < thatArchive.size(); i++)
            if (guyName.equals(getPatientColumn(thatArchive.get(i), NAME)))
                return thatArchive.get(i);
        return "oops";
    }

    /**
     * Same as getGuyFromArchive but over active ids, and it stops only at '('.
     */
    public String getGuy(String guyRaw) {
        String guyName = "";
        for (int f = 0; f < guyRaw.length() && !(guyRaw.charAt(f)=='('); f++) {
            guyName+=guyRaw.charAt(f);
        }
        String ids = get(IDS);
        String str = "";
        ArrayList<String> activeIds = new ArrayList<>();
        for (int i=0; i<ids.length(); i++){
            if (!(ids.charAt(i)=='|'))
                str+=ids.charAt(i);
            else {
                activeIds.add(str);
                str=""; }
        }
        for (int i=0; i<activeIds.size(); i++)
            if (guyName.equals(getPatientColumn(activeIds.get(i),NAME)))
                return activeIds.get(i);
        return "oops";
    }

    /**
     * Moves an id from the active list to the end of the archive list. Nothing is saved when the
     * id is not active.
     */
    public void moveToArchive(String archivepat) {
        ArrayList<String> stringArrayList = splitList(get(IDS), '|');
        String archive = get(ARCHIVE);
        if (archive.equals(EMPTY))
            archive = "";
        String listik = "";
        int keptCount = 0;
        for (int i = 0; i < stringArrayList.size(); i++) {
            if (!stringArrayList.get(i).equals(archivepat)) {
                keptCount++;
                listik = listik + stringArrayList.get(i) + "|";
            }
        }
        // keptCount counts the ids that were kept; if it equals the size, archivepat was absent.
        if (keptCount==stringArrayList.size())
            return;
        archive+= archivepat+"|";
        save(IDS, listik);
        save(ARCHIVE, archive);
    }

    /**
     * The reverse of moveToArchive. ids is read without an EMPTY check, so an unset list would
     * start with "empty_value".
     */
    public void moveFromArchive(String archivepat) {
        ArrayList<String> stringArrayList = splitList(get(ARCHIVE), '|');
        String ids = get(IDS);
        String listik = "";
        int keptCount = 0;
        for (int i = 0; i < stringArrayList.size(); i++) {
            if (!stringArrayList.get(i).equals(archivepat)) {
                keptCount++;
                listik = listik + stringArrayList.get(i) + "|";
            }
        }
        // This is only appended locally; it is discarded when the id is not found in the archive.
        ids+=archivepat+"|";
        if (keptCount==stringArrayList.size())
            return;
        save(IDS, ids);
        save(ARCHIVE, listik);
    }

    /**
     * Counts active patients whose name matches, which lets callers detect duplicate names.
     */
    public int checkGuy(String guyRaw) {

        String guyName = "";
        for (int f = 0; f < guyRaw.length() && !(guyRaw.charAt(f)=='('); f++) {
            guyName+=guyRaw.charAt(f);
        }


        String ids = get(IDS);
        String st = "";
        ArrayList<String> activeIds = new ArrayList<>();

        for (int i=0; i<ids.length(); i++){
            if (!(ids.charAt(i)=='|'))
                st+=ids.charAt(i);
            else {
                activeIds.add(st);
                st=""; }
        }

        int matches = 0;
        for (int i=0; i<activeIds.size(); i++)
            if (guyName.trim().equals(getPatientColumn(activeIds.get(i),NAME).trim()))
                matches++;
        return matches;
    }

    /**
     * Removes an id from the active list and lowers COUNT by one. COUNT must hold an integer, or
     * parseInt throws. When DELETEPHOTO is "YESDELETE", it also deletes the avatar and stored
     * photo files. Every field is then reset to EMPTY.
     */
    public void deleteGuy(String archivepat) {
        ArrayList<String> stringArrayList = splitList(get(IDS), '|');
        String listik = "";
        for (int i=0; i<stringArrayList.size(); i++)
            if (!stringArrayList.get(i).equals(archivepat))
                listik+=stringArrayList.get(i)+"|";
        int count = Integer.parseInt(get(COUNT)) - 1;
        save(IDS, listik);
        save(COUNT, ""+count);
        if (get(DELETEPHOTO).equals("YESDELETE")) {
            ArrayList<String> photoPaths = new ArrayList<>();
            String avatarPath = getPatientColumn(archivepat, AVATAR);
            if (!avatarPath.equals(EMPTY))
                photoPaths.add(avatarPath);
            String all = getPatientColumn(archivepat, PHOTOSTOR);
            String string = "";
            for (int q=0; q<all.length(); q++){
                if (!(all.charAt(q)=='|'))
                    string+=all.charAt(q);
                else {
                    photoPaths.add(string);
                    string = ""; }
            }
            for (int q=0; q<photoPaths.size(); q++){
                File file = new File(photoPaths.get(q));
                file.delete();
            }
        }
        savePatientColumn(archivepat,NAME,EMPTY);
        savePatientColumn(archivepat,AGE,EMPTY);
        savePatientColumn(archivepat,DATE,EMPTY);
        savePatientColumn(archivepat,DIAGNOSE,EMPTY);
        savePatientColumn(archivepat,GENDER,EMPTY);
        savePatientColumn(archivepat,ROOM,EMPTY);
        savePatientColumn(archivepat,VOZRAST,EMPTY);
        savePatientColumn(archivepat,ANALISES,EMPTY);
        savePatientColumn(archivepat,ISS,EMPTY);
        savePatientColumn(archivepat,ISSSPIN,EMPTY);
        savePatientColumn(archivepat,OPER,EMPTY);
        savePatientColumn(archivepat,AVATAR,EMPTY);
        savePatientColumn(archivepat,PHOTOS,EMPTY);
        savePatientColumn(archivepat,PHOTOSTOR,EMPTY);
        savePatientColumn(archivepat,PHOTODATES,EMPTY);
        savePatientColumn(archivepat,NOTES,EMPTY);
        savePatientColumn(archivepat,ADDRESS,EMPTY);
        savePatientColumn(archivepat,DATETOARCHIVE,EMPTY);
    }

    /**
     * Splits on a terminator, not a separator: "a:b:" gives [a, b], "a:b" gives only [a], and an
     * empty segment between two separators is kept as "".
     */
    public ArrayList<String> splitList(String listik, char a){
        ArrayList<String> array = new ArrayList<>();
        String listikElem = "";
        for (int j=0; j<listik.length(); j++){
            if (listik.charAt(j)!=a)
                listikElem+=listik.charAt(j);
            else {
                array.add(listikElem);
                listikElem="";
            }
        }
        return array; }

    /**
     * Copies the patient's 18 fields, in a fixed order, into TEMPPAT as values terminated by
     * '\u0001', a character that cannot be typed into a field.
     */
    public void saveConfiguration(String pacientcounter) {
        ArrayList<String> patient = new ArrayList<>();

        String name = getPatientColumn(pacientcounter, NAME);
        patient.add(name);

        String age = getPatientColumn(pacientcounter, AGE);
        patient.add(age);

        String date = getPatientColumn(pacientcounter, DATE);
        patient.add(date);

        String diagnose = getPatientColumn(pacientcounter, DIAGNOSE);
        patient.add(diagnose);

        String gender = getPatientColumn(pacientcounter, GENDER);
        patient.add(gender);

        String room = getPatientColumn(pacientcounter, ROOM);
        patient.add(room);

        String vozrast = getPatientColumn(pacientcounter, VOZRAST);
        patient.add(vozrast);

        String analises = getPatientColumn(pacientcounter, ANALISES);
        patient.add(analises);

        String iss = getPatientColumn(pacientcounter, ISS);
        patient.add(iss);

        String issspin = getPatientColumn(pacientcounter, ISSSPIN);
        patient.add(issspin);

        String oper = getPatientColumn(pacientcounter, OPER);
        patient.add(oper);

        String firstPhoto = getPatientColumn(pacientcounter, AVATAR);
        patient.add(firstPhoto);

        String photos = getPatientColumn(pacientcounter, PHOTOS);
        patient.add(photos);

        String photostor = getPatientColumn(pacientcounter, PHOTOSTOR);
        patient.add(photostor);

        String photodates = getPatientColumn(pacientcounter, PHOTODATES);
        patient.add(photodates);

        String notes = getPatientColumn(pacientcounter, NOTES);
        patient.add(notes);

        String address = getPatientColumn(pacientcounter, ADDRESS);
        patient.add(address);

        String toarchive= getPatientColumn(pacientcounter, DATETOARCHIVE);
        patient.add(toarchive);

        String pat = "";

        for (int a=0; a<patient.size(); a++)
            pat+=patient.get(a)+"\u0001";
        save(TEMPPAT,pat);
    }

    /**
     * Reads the fields back in the order saveConfiguration wrote them. A TEMPPAT holding fewer
     * than 18 fields makes get throw IndexOutOfBoundsException.
     */
    public void restoreConfiguration (String num){
        ArrayList<String> temp = splitList(get(TEMPPAT),'\u0001');

        savePatientColumn(num,NAME,temp.get(0));
        savePatientColumn(num,AGE,temp.get(1));
        savePatientColumn(num,DATE,temp.get(2));
        savePatientColumn(num,DIAGNOSE,temp.get(3));
        savePatientColumn(num,GENDER,temp.get(4));
        savePatientColumn(num,ROOM,temp.get(5));
        savePatientColumn(num,VOZRAST,temp.get(6));
        savePatientColumn(num,ANALISES,temp.get(7));
        savePatientColumn(num,ISS,temp.get(8));
        savePatientColumn(num,ISSSPIN,temp.get(9));
        savePatientColumn(num,OPER,temp.get(10));
        savePatientColumn(num,AVATAR,temp.get(11));
        savePatientColumn(num,PHOTOS,temp.get(12));
        savePatientColumn(num,PHOTOSTOR,temp.get(13));
        savePatientColumn(num,PHOTODATES,temp.get(14));
        savePatientColumn(num,NOTES,temp.get(15));
        savePatientColumn(num,ADDRESS,temp.get(16));
        savePatientColumn(num,DATETOARCHIVE,temp.get(17));
    }
}
