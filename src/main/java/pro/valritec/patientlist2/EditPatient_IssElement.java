/*
 * Plain holder for one dated ISS entry: two string lists, a list of string lists named spinners, a
 * date and an isOpen flag.
 */
package pro.valritec.patientlist2;

import java.util.ArrayList;

//ISS
public class EditPatient_IssElement {
    ArrayList<String> iss=new ArrayList<String>();
    ArrayList<String> values=new ArrayList<String>();
    String date="";
    boolean isOpen = false;
    ArrayList<ArrayList<String>> spinners=new ArrayList<ArrayList<String>>();

    EditPatient_IssElement() {}
}
