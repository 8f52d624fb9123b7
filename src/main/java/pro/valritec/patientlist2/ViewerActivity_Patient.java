/*
 * Loads one patient's record through DBSaver and turns its packed text columns into lists for
 * display. The constructor does all the work. Plain columns are copied as they are. The photo,
 * analysis, ISS, spinner and operation columns are split on '$' into records, on '|' into fields
 * and on ':' into name and value parts. Values are grouped per name into rows whose element 0 is
 * the name. The ISS section must run before the spinner section, because spinner entries take
 * their dates from the dates list that ISS fills.
 */
package pro.valritec.patientlist2;

import android.content.Context;

import java.util.ArrayList;

public class ViewerActivity_Patient {
    DBSaver saver = new DBSaver();
    /**
     * Each text field starts empty. Notes and address stay empty when the stored value is the
     * marker empty_value.
     */
    String fullName = "", age = "", room = "", vozrast = "", fullDate = "", diagnose = "", avatar = "", gender = "", notes = "", address = "";
    /**
     * anNames, analises and andates run in parallel. Row k of analises holds the name at index 0
     * and then the values. Row k of andates holds the matching dates from index 0, so the value at
     * index n pairs with the date at index n-1.
     */
    ArrayList<String> anNames = new ArrayList<>();
    ArrayList<ArrayList<String>> analises = new ArrayList<>();
    ArrayList<ArrayList<String>> andates = new ArrayList<>();
    ArrayList<String> operations = new ArrayList<>();
    ArrayList<String> opers = new ArrayList<>();
    ArrayList<String> spNames = new ArrayList<>();
    ArrayList<ArrayList<String>> spins = new ArrayList<>();
    ArrayList<String> issNames = new ArrayList<>();
    ArrayList<ArrayList<String>> iss = new ArrayList<>();
    /**
     * Holds distinct ISS dates in order of first appearance. Spinner record i is labelled with
     * entry i.
     */
    ArrayList<String> dates = new ArrayList<>();
    ArrayList<String> photos = new ArrayList<>();

    ViewerActivity_Patient(String p, Context context){
        //ЭПИКРИЗ//
        //1. Поиск данных в БД
        fullName = saver.getPatientColumn(p, "name");
        age = saver.getPatientColumn(p, "age");
        room = saver.getPatientColumn(p, "room");
        vozrast = saver.getPatientColumn(p, "vozrast");
        fullDate = saver.getPatientColumn(p, "date");
        diagnose = saver.getPatientColumn(p, "diagnose");
        avatar = saver.getPatientColumn(p, "patient_avatar");
        gender = saver.getPatientColumn(p, "gender");

        //ФОТО
        String s = saver.getPatientColumn(p, "photostorage");
        // Each photo entry must end with '|'. Text after the last '|' is never added, so "a|b|c"
        // yields only a and b.
        String tmp = "";
        for(int i = 0; i < s.length(); i++) {
            if(s.charAt(i) != '|') {
                tmp += s.charAt(i);
            }
            else{
                photos.add(tmp);
                tmp = "";
            }
        }

        //ДОПОЛНИТЕЛЬНЫЕ ПОЛЯ
        if(!saver.getPatientColumn(p, "notes").equals("empty_value")) {
            notes = saver.getPatientColumn(p, "notes");
        }
        if(!saver.getPatientColumn(p, "address").equals("empty_value")) {
            address = saver.getPatientColumn(p, "address");
        }

        //АНАЛИЗЫ
        String analysis = saver.getPatientColumn(p, "analises");
        // Records end with '$'. As with photos, an unterminated tail is dropped.
        ArrayList<String> an = new ArrayList<>();
        tmp = "";
        for(int i = 0; i < analysis.length(); i++) {
            if(analysis.charAt(i) != '$') {
                tmp += analysis.charAt(i);
            }
            else{
                an.add(tmp);
                tmp = "";
            }
        }

        for(int i = 0; i < an.size(); i++) {
            ArrayList<String> arr = new ArrayList<>();
            String znach = "";
            for(int j = 0; j < an.get(i).length(); j++) {
                if(an.get(i).charAt(j) != '|') {
                    znach += an.get(i).charAt(j);
                }
                else{
                    arr.add(znach);
                    znach = "";
                }
            }
            // Field 0 of each record is skipped and field 1 is its date. A record with fewer than
            // two '|'-terminated fields makes get(1) throw IndexOutOfBoundsException.
            String date = arr.get(1);

            for(int j = 2; j < arr.size(); j++) {
                String name = "";
                int b = 0;
                String res = "";
                // Each item is parsed as name:value:, where the first ':' closes the name and the
                // next ':' closes the value. For "Hb:120:" the name is Hb and 120 is stored. A
                // value of exactly "0" is skipped.
                for(int c = 0; c < arr.get(j).length(); c++) {

                    if(arr.get(j).charAt(c) != ':') {
                        res += arr.get(j).charAt(c);
                    }
                    else{
                        if(b != 0) {
                            if (!res.equals("0")) {
                                // A known name gets the value and date appended to its existing
                                // rows. A new name starts an analises row with the name and first
                                // value, and an andates row with the first date.
                                if (anNames.contains(name)) {
                                    for (int cc = 0; cc < analises.size(); cc++) {
                                        if (analises.get(cc).get(0).equals(name)) {
                                            analises.get(cc).add(res);
                                            andates.get(cc).add(date);
                                        }
                                    }
                                } else {
                                    anNames.add(name);
                                    analises.add(new ArrayList<>());
                                    andates.add(new ArrayList<>());
                                    andates.get(andates.size() - 1).add(date);
                                    analises.get(analises.size() - 1).add(name);
                                    analises.get(analises.size() - 1).add(res);
                                }
                            }
                        }
                        else{
                            b++;
                            name = res;
                            res = "";
                        }
                    }
                }
            }
        }

        //ISS
        String is = saver.getPatientColumn(p, "iss");
        // ISS data uses the same record, field and name:value: layout as the analyses.
        ArrayList<String> issArr = new ArrayList<>();
        tmp = "";
        for(int i = 0; i < is.length(); i++) {
            if(is.charAt(i) != '$') {
                tmp += is.charAt(i);
            }
            else{
                issArr.add(tmp);
                tmp = "";
            }
        }

        for(int i = 0; i < issArr.size(); i++) {
            ArrayList<String> arr = new ArrayList<>();
            String znach = "";
            for(int j = 0; j < issArr.get(i).length(); j++) {
                if(issArr.get(i).charAt(j) != '|') {
                    znach += issArr.get(i).charAt(j);
                }
                else{
                    arr.add(znach);
                    znach = "";
                }
            }
            String date = arr.get(1);
            // Each date is kept only once, even when several records share it, so the list index
            // counts distinct dates rather than records.
            if(!dates.contains(date)) {
                dates.add(date);
            }

            for(int j = 2; j < arr.size(); j++) {
                String name = "";
                int b = 0;
                String res = "";
                for(int c = 0; c < arr.get(j).length(); c++) {

                    if(arr.get(j).charAt(c) != ':') {
                        res += arr.get(j).charAt(c);
                    }
                    else{
                        if(b != 0) {
                            if (!res.equals("0")) {
                                if (issNames.contains(name)) {
                                    for (int cc = 0; cc < iss.size(); cc++) {
                                        if (iss.get(cc).get(0).equals(name)) {
                                            // ISS values carry their date as a prefix, e.g.
                                            // "12.03: 5", instead of using a parallel date list.
                                            iss.get(cc).add(date + ": " + res);
                                        }
                                    }
                                } else {
                                    issNames.add(name);
                                    iss.add(new ArrayList<>());
                                    iss.get(iss.size() - 1).add(name);
                                    iss.get(iss.size() - 1).add(date + ": " + res);
                                }
                            }
                        }
                        else{
                            b++;
                            name = res;
                            res = "";
                        }
                    }
                }
            }
        }
        //СПИННЕРЫ
        String spin = saver.getPatientColumn(p, "iss_spinners");
        ArrayList<String> spinArr = new ArrayList<>();
        tmp = "";
        for(int i = 0; i < spin.length(); i++) {
            if(spin.charAt(i) != '$') {
                tmp += spin.charAt(i);
            }
            else{
                spinArr.add(tmp);
                tmp = "";
            }
        }
        for(int i = 0; i < spinArr.size(); i++) {
            ArrayList<String> arr = new ArrayList<>();
            String znach = "";
            for(int j = 0; j < spinArr.get(i).length(); j++) {
                if (spinArr.get(i).charAt(j) != '|') {
                    znach += spinArr.get(i).charAt(j);
                } else {
                    arr.add(znach);
                    znach = "";
                }
            }
            // Unlike the other sections, every field from index 0 is parsed, and no field is read
            // as a date.
            for(int j = 0; j < arr.size(); j++) {
                String name = "";
                int b = 0;
                String res = "";
                for(int c = 0; c < arr.get(j).length(); c++) {

                    if(arr.get(j).charAt(c) != ':') {
                        res += arr.get(j).charAt(c);
                    }
                    else{
                        if(b == 0) {
                            b++;
                            name = res;
                            res = "";
                        }
                        else if(b == 1){
                            // Values equal to the localized choose string are skipped. b is raised
                            // to 2 afterwards, so later ':' characters in the same item are
                            // ignored.
                            if(!res.equals(context.getString(R.string.choose))) {
                                if (spNames.contains(name)){
                                    for(int d = 0; d < spins.size(); d++) {
                                        if (spins.get(d).get(0).equals(name)) {
                                            // The date is taken from dates by record position i.
                                            // ISS must therefore have produced a distinct date for
                                            // each spinner record up to the last one with a chosen
                                            // value, or get(i) throws.
                                            spins.get(d).add(dates.get(i) + ": " + res);
                                        }
                                    }
                                } else {
                                    spNames.add(name);
                                    spins.add(new ArrayList<>());
                                    spins.get(spins.size() - 1).add(name);
                                    spins.get(spins.size() - 1).add(dates.get(i) + ": " + res);
                                }
                            }
                            b++;
                        }
                    }
                }
            }
        }

        //ОПЕРАЦИИ
        String oper = saver.getPatientColumn(p, "oper");
        ArrayList<String> operArr = new ArrayList<>();
        tmp = "";
        // Operation records share the analysis layout, with field 1 as the date.
        for(int i = 0; i < oper.length(); i++) {
            if(oper.charAt(i) != '$') {
                tmp += oper.charAt(i);
            }
            else{
                operArr.add(tmp);
                tmp = "";
            }
        }
        for(int i = 0; i < operArr.size(); i++) {
            ArrayList<String> arr = new ArrayList<>();
            String znach = "";
            for(int j = 0; j < operArr.get(i).length(); j++) {
                if(operArr.get(i).charAt(j) != '|') {
                    znach += operArr.get(i).charAt(j);
                }
                else{
                    arr.add(znach);
                    znach = "";
                }
            }
            String date = arr.get(1);
            // Only the name before the first ':' is used; the text after it is never stored.
            for (int j = 2; j < arr.size(); j++) {
                String name = "";
                int b = 0;
                String res = "";
                for (int c = 0; c < arr.get(j).length(); c++) {

                    if (arr.get(j).charAt(c) != ':') {
                        res += arr.get(j).charAt(c);
                    } else {
                        if (b == 0) {
                            b++;
                            name = res;
                            res = "";
                        } else if (!operations.contains(name)) {
                            operations.add(name);
                            opers.add(date + ": " + name);
                        }
                    }
                }
            }
        }

    }

}
