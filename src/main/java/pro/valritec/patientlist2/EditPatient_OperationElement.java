/*
 * Plain holder for one dated operation entry: two string lists, a date string and an isOpen flag.
 */
package pro.valritec.patientlist2;

import java.util.ArrayList;

public class EditPatient_OperationElement {
    ArrayList<String> oper=new ArrayList<String>();
    ArrayList<String> values=new ArrayList<String>();
    String date="";
    boolean isOpen = false;

    EditPatient_OperationElement() {}
}
