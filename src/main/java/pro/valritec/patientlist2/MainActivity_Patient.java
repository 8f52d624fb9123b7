/*
 * Plain holder for one patient's columns as public fields: an int id plus string fields, which are
 * null until assigned.
 */
package pro.valritec.patientlist2;

public class MainActivity_Patient {
    public String room;
    public String name;
    public String address;
    public int id;
    public String date;
    public String age;
    public String vozrast;
    public String datetoarchive;
    public String diagnose;

    MainActivity_Patient() {}
}
