/*
 * Lets the user choose which analyses and studies are checked by default, plus whether the
 * studies' choice lists are. Stored defaults and custom names come from DBSaver as ':'-terminated
 * strings, and the rows are built as prefixed strings in a multiple-choice list, with stored names
 * checked. A switch checks or clears every row at once. Save turns checked rows back into
 * ':'-terminated names for DEFAN and DEFISS and "yes"/"no" for DEFSPIN, then closes the screen.
 */
package pro.valritec.patientlist2;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import java.util.ArrayList;

public class ChooseDefaultActivity extends Activity {
    /**
     * DBSaver reads and writes through MainActivity.mSettings, so that object must be set before
     * onCreate runs here.
     */
    DBSaver saver = new DBSaver();
    int mode = 0;
    /**
     * These four lists stay empty when their key holds EMPTY, so nothing is checked and no custom
     * rows are added.
     */
    ArrayList<String> prevAn = new ArrayList<>();
    ArrayList<String> prevIss = new ArrayList<>();
    ArrayList<String> customAn = new ArrayList<>();
    ArrayList<String> customIss = new ArrayList<>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.defaultsettings_activity_layout);
        String prevAnStr = saver.get(saver.DEFAN);
        String prevIssStr = saver.get(saver.DEFISS);
        String prevSpnStr = saver.get(saver.DEFSPIN);
        // splitList treats ':' as a terminator, which matches the save handler writing ':' after
        // every name, e.g. "A:B:" gives [A, B].
        if (!prevAnStr.equals(saver.EMPTY))
            prevAn = saver.splitList(prevAnStr,':');
        if (!prevIssStr.equals(saver.EMPTY))
            prevIss = saver.splitList(prevIssStr,':');
        String customAnStr = saver.get(saver.CUSTOMAN);
        String customIssStr = saver.get(saver.CUSTOMISS);
        if (!customAnStr.equals(saver.EMPTY))
            customAn = saver.splitList(customAnStr,':');
        if (!customIssStr.equals(saver.EMPTY))
            customIss = saver.splitList(customIssStr,':');
        Resources r = getResources();
        ArrayList<String> rows = new ArrayList<>();
        String[] analises = r.getStringArray(R.array.analises);
        for (int i=0; i<analises.length; i++)
            rows.add("*  "+analises[i]);
        for (int i=0; i<customAn.size(); i++)
            rows.add("*  "+customAn.get(i));
        // The list order is fixed: built-in analyses, custom analyses, built-in studies, custom
        // studies, then one row for the studies' choice lists. Every checked index below is an
        // offset into that order, e.g. with 5 built-in and 2 custom analyses the first study sits
        // at index 7.
        int rowCount=analises.length+customAn.size();
        String[] iss = r.getStringArray(R.array.iss);
        for (int i=0; i<iss.length; i++)
            rows.add("#  "+iss[i]);
        for (int i=0; i<customIss.size(); i++)
            rows.add("#  "+customIss.get(i));
        rowCount+=iss.length+customIss.size();
        // The choice lists' row is named by the labels of the issspin groups (each follows "END").
        String spinRow = "#  ";
        String[] issSpins = r.getStringArray(R.array.issspin);
        // For example, with issspin holding A, a1, END, B, b1, the row reads "#  A, B".
        for (int i=0; i<issSpins.length; i++)
            if (i==0 || issSpins[i-1].equals("END"))
                spinRow += (i==0 ? "" : ", ") + issSpins[i];
        rows.add(spinRow);
        rowCount++;
        // rowCount equals rows.size(), so every row of rows lands in items.
        final String[] items = new String[rowCount];
        for (int i=0; i<rows.size(); i++)
            items[i]=rows.get(i);
        final ListView listView = (ListView) findViewById(R.id.chooseList);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        ArrayAdapter adapter = new ArrayAdapter(this,android.R.layout.simple_list_item_multiple_choice,items);
        listView.setAdapter(adapter);
        // Stored names are compared with the unprefixed names. A name present in both the built-in
        // and the custom array checks both rows.
        for (int i=0; i<analises.length; i++)
            if (prevAn.contains(analises[i]))
                listView.setItemChecked(i,true);
        for (int i=0; i<customAn.size(); i++) {
            if (prevAn.contains(customAn.get(i)))
                listView.setItemChecked(i + analises.length, true);
        }
        for (int i=0; i<iss.length; i++)
            if (prevIss.contains(iss[i]))
                listView.setItemChecked(i+analises.length+customAn.size(),true);
        for (int i=0; i<customIss.size(); i++)
            if (prevIss.contains(customIss.get(i)))
                listView.setItemChecked(i+analises.length+customAn.size()+iss.length,true);
        // When DEFSPIN is "yes", the last row of the list, the choice lists' row, is checked.
        if (prevSpnStr.equals("yes"))
            listView.setItemChecked(items.length-1,true);
        Button save = (Button) findViewById(R.id.chooseSave);
        Switch switchButton = (Switch) findViewById(R.id.SwitchButton);
        // Flipping the switch overwrites the check state of every row, the choice-lists row
        // included. Rows can still be changed one by one afterwards.
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    for (int i=0; i<items.length; i++)
                        listView.setItemChecked(i,true);
                }
                else{
                    for (int i=0; i<items.length; i++)
                        listView.setItemChecked(i,false); }
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i;
                // The returned array can hold positions the user unchecked, stored as false, which
                // is why the value is tested before use.
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                String defAn = "", defIss = "";
                for(i=0;i<checked.size();i++)   {
                    if(checked.get(checked.keyAt(i)))
                    {
                        int pos = checked.keyAt(i);
                        String name = items[pos];
                        if (name.charAt(0)=='*'){
                            // Copying from index 3 drops the prefix, so "*  X" adds "X:" to defAn.
                            for (int j=3; j<name.length(); j++)
                                defAn+=name.charAt(j);
                            defAn+=":";
                        } if (name.charAt(0)=='#' && pos != items.length-1){
                            for (int j=3; j<name.length(); j++)
                                defIss+=name.charAt(j);
                            defIss+=":";
                        }
                    }
                }
                // The last row, the choice lists' row, is written to DEFSPIN.
                saver.save(saver.DEFAN,defAn);
                saver.save(saver.DEFISS,defIss);
                // get returns false for a position that was never toggled, which stores "no".
                saver.save(saver.DEFSPIN,checked.get(items.length-1) ? "yes" : "no");
                finish();
            }
        });
    }
}
