/*
 * Shows the archived patients as a searchable, sorted list and lets the user restore, permanently
 * delete or review one of them. onCreate binds the views and calls setItems, which runs again
 * after every search edit and after each restore or delete. setItems reads the archived ids
 * through DBSaver, builds one multi-line label per patient, drops those that miss the search,
 * sorts the rest and installs a fresh adapter and click listener. A click opens a dialog whose
 * buttons pass the clicked label text to moveToNormal, deleteForever or a read-only detail dialog,
 * and each of these turns that text back into a patient id with DBSaver.getGuyFromArchive.
 */
package pro.valritec.patientlist2;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class Archive extends Activity
{
	/**
	 * Looked up again and given a new adapter on every setItems call.
	 */
	ListView lvMain;
	/**
	 * One DBSaver instance serves every lookup and change made by this activity.
	 */
	DBSaver saver = new DBSaver();
	/**
	 * These views are static, so they point at the views of the most recently created Archive;
	 * onCreate must assign them before setItems reads them.
	 */
	public static TextView textViewPatientCount;
	/**
	 * Reset and recounted by each setItems; it ends equal to the number of labels kept, which
	 * sizes the final array exactly.
	 */
	int PatientCount = 0;
	public static RelativeLayout RelativeLayoutPatientCount;
    public static EditText editText_Search;
    public static ImageButton imageButton_input_delete;
 
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.archive_layout);
        textViewPatientCount = (TextView) findViewById(R.id.textViewPatientCount_archive);
        editText_Search = (EditText) findViewById(R.id.editText_Search_archive);
        imageButton_input_delete = (ImageButton) findViewById(R.id.imageButton_input_delete_archive);
        // Builds the list once while the search field is still empty; later rebuilds come from the
        // text watcher added below.
        setItems();
        editText_Search .setHint( getString(R.string.Search) + " (" + getString(R.string.sys_PanientsName).toLowerCase() +  ", " + getString(R.string.viewer_activity_diagnose).toLowerCase() +")" );
        editText_Search.addTextChangedListener(new TextWatcher() 
        {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{	
			}
			
			
			@Override
			public void afterTextChanged(Editable s)
			{
				// Every edit, including clearing the field, rebuilds the whole list from storage
				// rather than filtering the current adapter.
				setItems();
			}
		});
        
        imageButton_input_delete.setOnClickListener(new OnClickListener() 
        {
           	@Override
       		public void onClick(View input_delete)
           	{
           		// Emptying the field fires afterTextChanged, so the unfiltered list comes back
           		// without a direct setItems call here.
           		editText_Search.setText("");
           	}
   		});
    }
    
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.archive_menu, menu);
		return true;
	}
    
    @SuppressWarnings("deprecation")
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only exitArchive has an action; true is returned for any item, marking it as handled.
		switch (item.getItemId())
		{
    	case R.id.exitArchive:
		{
    		finish();
    		
			break;
		}		
		
		}
		return true;
	}
    
    public void setItems()
    {
    	this.PatientCount = 0;
    	// The separator passed is '|'; labels is indexed like guys, so slot i always belongs to
    	// the same archived id until the filtering pass below.
    	ArrayList<String> guys = saver.splitList(saver.get("patientInArchive"), '|');
		String labels[] = new String[guys.size()];
		// Both date columns are parsed with this day.month.year pattern; a value that fails to
		// parse throws ParseException, which is caught, and that label then simply lacks the day
		// count.
		SimpleDateFormat sdf = new SimpleDateFormat("dd.M.yyyy");
	    Date d1,d2;

	    Calendar c1 = Calendar.getInstance();
	    Calendar c2 = Calendar.getInstance();

	   
	    d1 = new Date();
	    d2 = new Date();
    	for(int i = 0; i < guys.size(); i++)
    	{
    		String patDiagnose = saver.getPatientColumn(guys.get(i),"diagnose");
    		// A 75-character diagnose becomes its first 58 characters plus "...", 61 characters in
    		// all; only the shown label is shortened.
    		if(patDiagnose.length() > 60)
    		{
    			patDiagnose = patDiagnose.substring(0, 58) + "...";
    		}
			// With an empty search every archived patient gets a label and is counted.
			if(editText_Search .getText().toString().length() == 0)
    		{
    		labels[i] = saver.getPatientColumn(guys.get(i),"name");
    		labels[i] = labels[i] + "\n" +saver.getPatientColumn(guys.get(i),"date")+ " - "+ saver.getPatientColumn(guys.get(i),"datetoarchive");
    		
    		   try {
    				d1 = sdf.parse(saver.getPatientColumn(guys.get(i),"date"));
    				d2 = sdf.parse(saver.getPatientColumn(guys.get(i),"datetoarchive"));

    		   c1.setTime(d1);
    		   c2.setTime(d2);
    		long diff = c2.getTimeInMillis() - c1.getTimeInMillis();

    	     // The millisecond difference is cut to whole days: an archive date ten days after the
    	     // date gives 864,000,000 ms, divided by 86,400,000, so " (10 " plus the days word is
    	     // appended.
    	     int diff2 = (int) (diff/(24*60*60*1000));

    	     labels[i] = labels[i] + " (" + String.valueOf(diff2) + " " + getString(R.string.days5)+")";
    			} catch (ParseException e)
    			{
    				e.printStackTrace();
    			}
    	     
    		if(patDiagnose.length()>0)
    		{
    			labels[i] = labels[i]+"\n"+ patDiagnose;
    		}
    		
    		PatientCount++;
    		}
    		else
    		{
			// The search is case-insensitive substring matching, so typing "ann" matches a name
			// "Anna".
			String edText = editText_Search .getText().toString().toLowerCase();
			boolean containEditText = false;
			String patName = saver.getPatientColumn(guys.get(i),"name").toLowerCase(); 
			String patDiagnoseLower = saver.getPatientColumn(guys.get(i),"diagnose").toLowerCase();
			
			// Matching uses the full diagnose text, so a term found only past character 58 still
			// matches even though the label shows the shortened form.
			if(patName.contains(edText)  || patDiagnoseLower.contains(edText)  )
			{
				containEditText = true;
			}
			
			if(containEditText)
			{
				labels[i] = saver.getPatientColumn(guys.get(i),"name");
		    	labels[i] = labels[i] + "\n" +saver.getPatientColumn(guys.get(i),"date") + " - " + saver.getPatientColumn(guys.get(i),"datetoarchive");
		    	
		        try {
    				d1 = sdf.parse(saver.getPatientColumn(guys.get(i),"date"));
    				d2 = sdf.parse(saver.getPatientColumn(guys.get(i),"datetoarchive"));

    		   c1.setTime(d1);
    		   c2.setTime(d2);
    		long diff = c2.getTimeInMillis() - c1.getTimeInMillis();

    	     int diff2 = (int) (diff/(24*60*60*1000));

    	     labels[i] = labels[i] + " (" + String.valueOf(diff2) + " " + getString(R.string.days5)+")";
    			} catch (ParseException e)
    			{
    				e.printStackTrace();
    			}
    	     
		    	// The label uses the shortened patDiagnose computed above, not the full lowercased
		    	// text used for matching.
		    	if(patDiagnose.length()>0)
				{
		    		labels[i] = labels[i]+"\n"+ patDiagnose;
				}
				PatientCount++;
			}
			else
			{
				// marks an entry filtered out by the search
				labels[i] = "????????????????????????";
			}
        	}
    	}
    	// Sized by PatientCount, which counts exactly the labels that are not the marker, so j
    	// never runs past the end.
    	String str[] = new String[PatientCount];
    	int j = 0;
    	for(int i = 0; i < guys.size(); i++)
    	{
            if(!labels[i].equals("????????????????????????"))
            {
            	str[j] = labels[i];
            	j++;
            }
    	}
    	
    	// Sorting uses String's natural order, so rows order by name first (each label starts with
    	// it), with uppercase letters before lowercase ones.
    	Arrays.sort(str);
    	textViewPatientCount.setText(String.valueOf(PatientCount));
    	lvMain = (ListView) findViewById(R.id.archiveLv);
    	
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, str);
    	
    	lvMain.setAdapter(adapter);
    	
    	// The listener is set again on each rebuild and reads lvMain, so it always acts on the
    	// current adapter.
    	lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	{
    		@Override
    		public void onItemClick(AdapterView<?> parent
    								, View view
    								, int position
    								, long id)
    		{
    			// The label text, not the position, identifies the patient, because sorting and
    			// filtering break the link between list position and the index into guys.
    			final String selected = (String)lvMain.getItemAtPosition(position); // get the text from itemClick position
    		
    			//------------------------- <dialog>
    			final Dialog dialog = new Dialog(Archive.this);
    			dialog.setTitle(R.string.backpressed_dialog_title);
    			dialog.setContentView(R.layout.archive_dialog);
    			dialog.setCancelable(true);
    		
    			//------------------------- </dialog>
    			
    			//------------------------- <buttons>
    		
    			Button restoreButton = (Button) dialog.findViewById(R.id.buttonArchiveDialogUp);
    			Button deleteButton = (Button) dialog.findViewById(R.id.buttonArchiveDialogDown);
    			Button reviewButton = (Button) dialog.findViewById(R.id.buttonArchiveDialogView);
    			// ------------------------- </buttons>
    			
    			//------------------------- <dialog.text>
    			restoreButton.setText(R.string.restore_text);
    			deleteButton.setText(R.string.selete_forever_text);
    			reviewButton.setText(R.string.Review_mode);
    			//------------------------- </dialog.text>

    			// Restore
    			restoreButton.setOnClickListener(new OnClickListener() 
    			{
    				
    			 	@Override
    				public void onClick(View arg0)
    			 	{	
    			 		// The choice dialog is closed before the patient is moved back and the
    			 		// list rebuilt.
    			 		dialog.cancel();
    			 		moveToNormal(selected);
    				}
    			});

    			// Delete forever
    			deleteButton.setOnClickListener(new OnClickListener() {

    			 	@Override
    				public void onClick(View v) {
    			 		dialog.cancel();
    					
    			        // The confirmation reuses the archive_dialog layout: its first button
    			        // becomes Delete, its second Cancel, and the third is hidden.
    			        final Dialog confirmDialog = new Dialog(Archive.this);
    					confirmDialog.setTitle(R.string.confirmation_text);
    					confirmDialog.setContentView(R.layout.archive_dialog);
    					confirmDialog.setCancelable(true);
    					Button confirmButton = (Button) confirmDialog.findViewById(R.id.buttonArchiveDialogUp);
    					Button cancelButton = (Button) confirmDialog.findViewById(R.id.buttonArchiveDialogDown);
    					Button hiddenButton = (Button) confirmDialog.findViewById(R.id.buttonArchiveDialogView);
    					hiddenButton.setVisibility(View.GONE);
    					confirmButton.setText(R.string.sys_Delete);
    					cancelButton.setText(R.string.sys_Cancel);
    				        confirmButton.setOnClickListener(new OnClickListener() {
    				         public void onClick(View v) 
    				         {
    				        
    				        	 // Deletion happens only here, after the second confirmation;
    				        	 // closing either dialog leaves the data untouched.
    				        	 deleteForever(selected);
    				        	 confirmDialog.cancel();
    				         }
    				        });
    				        
    				        cancelButton.setOnClickListener(new OnClickListener() {
    				         
    				         @Override
    				         public void onClick(View v) {
    				          confirmDialog.cancel();
    				         }
    				        });
    				        confirmDialog.show();
    			
    				}
    			});

    			// View mode
    			reviewButton.setOnClickListener(new OnClickListener() {

    			 	@Override
    				public void onClick(View v) {
    			 		dialog.cancel();

    					final Dialog dialogViewMode = new Dialog(Archive.this);
    					dialogViewMode.setContentView(R.layout.archive_dialog_view);
    					dialogViewMode.setTitle(R.string.Review_mode);
    					dialogViewMode.setCancelable(true);
    					// list item
    					TextView txtViewName = (TextView) dialogViewMode.findViewById(R.id.textViewName);
    					TextView txt_birthday = (TextView) dialogViewMode.findViewById(R.id.textView_birthday);
    					TextView txt_diagnose = (TextView) dialogViewMode.findViewById(R.id.textView_diagnose);
    					TextView txt_room = (TextView) dialogViewMode.findViewById(R.id.textView_room);
    					TextView txt_view_monitoring = (TextView) dialogViewMode.findViewById(R.id.textView_monitoring);
    					TextView txt_view_address = (TextView) dialogViewMode.findViewById(R.id.textView_address);
    					TextView txt_view_notes = (TextView) dialogViewMode.findViewById(R.id.textView_notes);
    					TextView txt_view_datetoarchive = (TextView) dialogViewMode.findViewById(R.id.textView_datetoarchive);
    					
    					ListView lv_view_medications = (ListView) dialogViewMode.findViewById(R.id.viewModeList);
    		
    					// The patient id is resolved from the clicked label text, and every field
    					// below is read by that id.
    					String pID = saver.getGuyFromArchive(selected);
    					String gender = " (" + saver.getPatientColumn(pID, "gender") + ")";
    					String room = getString(R.string.room)    + saver.getPatientColumn(pID, "room");
    					String monitoring = getString(R.string.edit_activity_date_button) + ": " + saver.getPatientColumn(pID, "date");
    					String address = "";
    					String diagnose = "";
    					String textDatetoarchive = "";
    					SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(Archive.this);
    					
    					// "empty_value" marks a missing archive date, in which case the line stays
    					// blank.
    					if(!saver.getPatientColumn(pID, "datetoarchive").equals("empty_value"))
    					{	
    						textDatetoarchive = getString(R.string.DateToArchive) + ": " + saver.getPatientColumn(pID, "datetoarchive");
    					}
    					txt_view_datetoarchive.setText(textDatetoarchive);	
    					
    					// Each display preference defaults to true when never set, so these fields
    					// show unless turned off.
    					if(!Boolean.valueOf(sPref.getBoolean("Monitoring", true)))
    					{
    						txt_view_monitoring.setVisibility(View.GONE);
    					}
    					else
    					{
    						txt_view_monitoring.setText(monitoring);
    					}
    					
    					if(!Boolean.valueOf(sPref.getBoolean("room", true)))
    					{
    						txt_room.setVisibility(View.GONE);
    					}
    					else
    					{
    						txt_room.setText(room);
    					}
    					String notes = "";

						if(saver.getPatientColumn(pID, "notes").length() > 0)
						{
							notes = getString(R.string.Notes) + ": " + saver.getPatientColumn(pID, "notes");
						}
    					
    					if (Boolean.valueOf(sPref.getBoolean("notes_tab", true)))
    					{
    				 		// Notes are hidden when the preference is off or the stored value is
    				 		// empty or the "empty_value" marker.
    				 		if (saver.getPatientColumn(pID, "notes").equals("empty_value") || saver.getPatientColumn(pID, "notes").equals(""))
    				 		{
    				 			txt_view_notes.setVisibility(View.GONE);
    				 		}
    				 		else 
    				 		{
    				 			txt_view_notes.setText(notes);
    				 		}
    					}
    					else 
    					{
    						txt_view_notes.setVisibility(View.GONE);
    					}

    					if(saver.getPatientColumn(pID,"address").length() > 0)
    					{
    						if(!saver.getPatientColumn(pID,"address").equals(" "))
    						{
    							address = getString(R.string.Address) + ": " + saver.getPatientColumn(pID,"address");
    						}
    					}
    						
    					if(Boolean.valueOf(sPref.getBoolean("Address", true)))
    					{
    						// An address that is empty or a single space counts as absent and
    						// hides the line.
    						if((saver.getPatientColumn(pID,"address").length() == 0) || (saver.getPatientColumn(pID,"address").equals(" ")))
    						{
    							txt_view_address.setVisibility(View.GONE);
    						}
    						else
    						{
    							txt_view_address.setText(address);
    						}
    					}
    					else
    					{
    						txt_view_address.setVisibility(View.GONE);
    					}
    					
    					diagnose = saver.getPatientColumn(pID,"diagnose");
    					
    					// The diagnose visibility follows the "diagnose" preference, as in the row.
    					if( (!Boolean.valueOf(sPref.getBoolean("diagnose", true))) || (diagnose.equals(""))) 
    					{
    						txt_diagnose.setVisibility(View.GONE);
    					}
    					else
    					{
    						txt_diagnose.setText(diagnose);
    					}
    					
    					String ageSuffix = "";
    					// This preference defaults to false: when set, the date of birth line
    					// shows the "age" column and no age suffix is added; otherwise the line is
    					// hidden and an age suffix is built from the "vozrast" column.
    					if(Boolean.valueOf(sPref.getBoolean("Vozrast", false)))
    					{
    						String bd = getString(R.string.Date_Of_Birth) ;
    						txt_birthday.setText(bd + ": " + saver.getPatientColumn(pID, "age"));
    						
    					}
    					else
    					{
    						txt_birthday.setVisibility(View.GONE);
    						String string_year_key = getString(R.string.year5);
    						int vozrastInt = 0;
    				 		try
    				 		{
    				 			// A value that is not an integer leaves vozrastInt at 0, which
    				 			// falls to the default case and keeps the year5 word.
    				 			vozrastInt = Integer.parseInt(saver.getPatientColumn(pID, "vozrast"));
    				 		} 
    				 		catch (NumberFormatException e) {}	
    				 		// pick the grammatical form of "year" for the age
    				 		switch(vozrastInt)
    					 	{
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
    					 			string_year_key = getString(R.string.year1);
    					 	break;
    					 	default:	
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
    					 			string_year_key = getString(R.string.year2);
    					 		break;

    				 		}
    				 			// The suffix shows the raw stored text, so a non-numeric value
    				 			// still appears as is, followed by the chosen year word.
    				 			ageSuffix = ", " + saver.getPatientColumn(pID, "vozrast") 
		 				   				+ " " + string_year_key;
    					}
    					if(!Boolean.valueOf(sPref.getBoolean("Gender", true)))
    					{
    						gender = "";
    					}
    					// The title line joins name, optional gender in parentheses and the
    					// optional age suffix, e.g. name + " (" + gender + ")" + ", 23 " + the
    					// year word.
    					txtViewName.setText( saver.getPatientColumn(pID, "name") + gender + ageSuffix);
    				dialogViewMode.show();
    			 		}
    				});
    			dialog.show();
    			
    			}

			});
    	}

    public void deleteForever(String selected) 
    {
    	// The id is resolved from the label before the stored data changes; the patient is then
    	// taken out of the archive and deleted.
    	String pID = saver.getGuyFromArchive(selected);
    	saver.moveFromArchive(pID);
    	saver.deleteGuy(pID);
    	// Refreshes the main list with this activity as context, then this list is rebuilt so the
    	// removed entry disappears from both.
    	MainActivity.setListItems(Archive.this);
    	setItems();
	}
    
    public void moveToNormal(String selected) 
    {
    	String pID = saver.getGuyFromArchive(selected);
    	// Unlike deleteForever, the patient record is kept; it only leaves the archive before both
    	// lists are rebuilt.
    	saver.moveFromArchive(pID);
    	MainActivity.setListItems(Archive.this);
    	setItems();
	}


    
}
