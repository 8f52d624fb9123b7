/*
 * Plain holder for one dated analysis entry: two string lists, a date string and an isOpen flag.
 */
package pro.valritec.patientlist2;

import java.util.ArrayList;

//Analise
public class EditPatient_AnaliseElement {
    ArrayList<String> analises=new ArrayList<String>();
    ArrayList<String> values=new ArrayList<String>();
    String date="";
    boolean isOpen = false;

    EditPatient_AnaliseElement() {}
}
