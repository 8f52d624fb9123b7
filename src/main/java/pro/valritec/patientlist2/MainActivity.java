/*
 * Main screen of the patient list: it loads patient records from the shared DBSaver store, sorts
 * and filters them, shows them as two-line rows, and opens dialogs for per-patient actions.
 * onCreate applies the saved language, seeds missing store keys, counts launches for a rating
 * prompt, shows the license dialog, and wires the search box and list. Every refresh runs
 * setListItems, which calls getAllGuys to reload and prune `pats`, then sorts it with
 * CustomComparator using the static sortMode. State is shared through static fields (lv,
 * editText_Search, textViewPatientCount, pats, sortMode), so the static methods work only after
 * onCreate has assigned the views. Patients are keyed by numeric ids kept in the store key
 * "patientsIds" as a '|'-terminated list, with counters "patientsCount" and "lastadd".
 */
package pro.valritec.patientlist2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends Activity  {

	/**
	 * List filled by setListItems. It is static so the static methods can reach it, and it stays
	 * null until onCreate assigns it.
	 */
	public static ListView lv;
	public static String MY_PREF = "MY_PREF";
	/**
	 * Single store behind every persistent key in this class; a missing key is detected by
	 * comparing get() with saver.EMPTY.
	 */
	static DBSaver saver = new DBSaver(); //Создаем Save
	/**
	 * Replaced by getAllGuys on each refresh and holds only records that passed its required-field
	 * check, already sorted.
	 */
	public static ArrayList<MainActivity_Patient> pats = new ArrayList();
	public static final String APP_PREFERENCES = "patientsbase";
	public static SharedPreferences mSettings;
	/**
	 * Sort code read by CustomComparator: 0/3 name ascending/descending, 1/4 day count
	 * ascending/descending, 6/7 address ascending/descending, 2 room ascending, anything else room
	 * descending. It is static and not persisted, so it starts at 0 in a new process.
	 */
	public static int sortMode;
	public static EditText editText_Search;
	/**
	 * Launch counter after this run's increment; read by the rating prompt and by the add-patient
	 * limit check.
	 */
	int count;
	public static ImageButton imageButton_input_delete;
	public static SimpleAdapter adapter;
	public static RelativeLayout RelativeLayoutPatientCount;
	public static TextView textViewPatientCount;
	/**
	 * Number of rows that passed the search filter in the last setListItems call; it is reset to 0
	 * at the start of each call.
	 */
	public static int PatientCount;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	private String[] titles;
	private SharedPreferences preferences;
	private String lang;
	private Locale locale;
	/**
	 * Sort dialog, kept as a field so the radio button listeners can close it; it is recreated
	 * each time the sort item is chosen.
	 */
	Dialog dialog;


	

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity_layout);
		mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Written as 1 on every launch; the add-patient branch reads this key and opens
		// DialogUpgrade only when it is 0.
		preferences.edit().putInt("BuyProVersion", 1).apply();
		// Reset on every launch; the archive and edit buttons set it again just before opening
		// EditPatient.
		preferences.edit().putInt("archive", 0).apply();

			// "default" means no language has been chosen: the device locale's language is taken.
			lang = preferences.getString("lang", "default");
			if (lang.equals("default")) {
				lang = getResources().getConfiguration().locale.getLanguage();
			}
			locale = new Locale(lang);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			Log.i("Lang change", "Locale="+ locale);
			// The configuration must be updated before any getString call below, so that dialog
			// titles, hints and seeded defaults come out in the chosen language.
			getBaseContext().getResources().updateConfiguration(config, null);




		

		// These seeds make later reads of the archive and marked-patient lists return "" instead
		// of empty_value, so the '|' split never sees the missing marker.
		if (saver.get("patientInArchive").equals(saver.EMPTY)) {
			saver.save("patientInArchive", "");
		}
		
		if (saver.get("colored_patients").equals(saver.EMPTY)) {
			saver.save("colored_patients", "");
		}
		
		
		String ap = preferences.getString("previous_lang", "default");

		if(!ap.equals(lang) && preferences.getInt("LICENSEagree", 0) == 1){
			Intent intent = new Intent(this, ChooseDefaultActivity.class);
			startActivity(intent);
		}


		// The resolved value is stored back into "lang", so from the next launch "default" is no
		// longer read and the device-language lookup above is skipped.
		preferences.edit().putString("lang", lang).apply();
		preferences.edit().putString("previous_lang", lang).apply();


			count = preferences.getInt("runCount", 0); //получаем текущее значение
			// The increment comes before the rating check, so the first launch counts as 1.
			preferences.edit().putInt("runCount", ++count).apply(); // увеличиваем на единицу и сохраняем


		// Vote 1 (the default) means no answer yet, and only that case shows the prompt, on runs
		// 20, 30, ... 160. The neutral button keeps 1, so the prompt returns ten launches later; 0
		// or 2 stop it for good.
		switch (preferences.getInt("Vote", 1)){
			case 1:
			switch (count) {
				case 20:
				case 30:
				case 40:
				case 50:
				case 60:
				case 70:
				case 80:
				case 90:
				case 100:
				case 110:
				case 120:
				case 130:
				case 140:
				case 150:
				case 160:
					final Dialog dialog  = new Dialog(getContext());
					dialog.setCancelable(true);
					dialog.setTitle(getString(R.string.sys_vote));
					dialog.setContentView(R.layout.vote);
					Button buttonNegative = (Button)dialog.findViewById(R.id.NegativeButton);
					Button buttonNeutral = (Button)dialog.findViewById(R.id.NeutralButton);
					Button buttonPositive = (Button)dialog.findViewById(R.id.PositiveButton);

					buttonNegative.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Vote 0 stops the prompt; this button then opens this app's store
							// listing by package name but leaves the dialog open.
							preferences.edit().putInt("Vote", 0).apply();
							final String appPackageName = getApplicationContext().getPackageName();
							String url1 = "https://play.google.com/store/apps/details?id=" + appPackageName;
							Toast.makeText(getBaseContext(),getString(R.string.sys_choice), Toast.LENGTH_SHORT).show();
							Intent intent1 = new Intent(Intent.ACTION_VIEW);
							intent1.setData(Uri.parse(url1));
							startActivity(intent1);
						}
					});

					buttonNeutral.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							preferences.edit().putInt("Vote", 1).apply();
							dialog.cancel();
						}
					});

					buttonPositive.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							preferences.edit().putInt("Vote", 2).apply();
							dialog.cancel();
						}
					});

					dialog.show();
					break;

				}
			}

		// Seeds defaults once, keyed on "default_analises": each resource array entry is followed
		// by ':', so entries A and B become "A:B:". "default_iss" is built the same way and
		// "default_spins" is set to "yes", so the edit screen offers the issspin choice lists.
		if (saver.get("default_analises").equals(saver.EMPTY)) {
			String def_analises = "";
			Resources res = getResources();
			String[] sA = res.getStringArray(R.array.analises);
			for (int i = 0; i < sA.length;i++){
				def_analises = def_analises + sA[i] + ":";
			}
			saver.save("default_analises",def_analises);
			
			
			String def_iss = "";
			Resources res1 = getResources();
			String[] sI = res1.getStringArray(R.array.iss);
			for (int i = 0; i < sI.length;i++){

				def_iss = def_iss + sI[i] + ":";
			}
			saver.save("default_iss",def_iss);
			
			saver.save("default_spins","yes");
		}


		ActionBar actionBar = getActionBar();
		// Enables the home icon, whose android.R.id.home click toggles the drawer in
		// onOptionsItemSelected.
		actionBar.setHomeButtonEnabled(true);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		titles = getResources().getStringArray(R.array.nav_drawer_items);
		mDrawerListView = (ListView) findViewById(R.id.left_drawer);
		mDrawerListView.setAdapter(new ArrayAdapter<String>(this,R.layout.drawer_list_item, titles));
		// Clicks go by position to selectItem, so the order of nav_drawer_items must match the
		// position checks there.
		mDrawerListView.setOnItemClickListener(new DrawerItemClickListener());



			// Shown until accepted: it cannot be cancelled, Agree stores 1 and Cancel finishes the
			// activity. show() does not block, so the rest of onCreate still runs first.
			if (preferences.getInt("LICENSEagree", 0) == 0) {
				final Dialog dialog = new Dialog(getContext());
				dialog.setCancelable(false);
				dialog.setTitle(getString(R.string.sys_license_title));
				dialog.setContentView(R.layout.license);

				Button buttonCancel = (Button) dialog.findViewById(R.id.button_Cancel);
				Button buttonAgree = (Button) dialog.findViewById(R.id.button_agree);
				buttonAgree.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						preferences.edit().putInt("LICENSEagree", 1).apply();
						dialog.cancel();
					}
				});
				buttonCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
				dialog.show();
			}


		editText_Search = (EditText)findViewById(R.id.editText_Search);
		editText_Search.setHint(getString(R.string.Search) + " (" + getString(R.string.sys_PanientsName).toLowerCase() + ", "+ getString(R.string.viewer_activity_diagnose).toLowerCase() + ")");
		imageButton_input_delete = (ImageButton)findViewById(R.id.imageButton_input_delete);

		// Each edit triggers a full setListItems (reload from the store, re-sort, filter), so
		// filtering is always applied to fresh data.
		editText_Search.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				setListItems(MainActivity.this);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
		});

		imageButton_input_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires the watcher above, which restores the unfiltered list.
				editText_Search.setText("");
			}
		});
		
		
		lv = (ListView)findViewById(R.id.mainList);

		editText_Search = (EditText)findViewById(R.id.editText_Search);

		textViewPatientCount = (TextView)findViewById(R.id.textViewPatientCount);

		RelativeLayoutPatientCount = (RelativeLayout)findViewById(R.id.RelativeLayoutPatientCount);

		// The row's upper text ("name(age)", built in setListItems) is the only link back to the
		// record. Each action passes it to saver.getGuy to get the patient id.
		AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> myAdapter, View myView,
					int myItemInt, long mylng) {
				final TextView itemText = (TextView) myView.findViewById(android.R.id.text1);

				
				final Dialog dialog  = new Dialog(getContext());
				dialog.setTitle(getString(R.string.backpressed_dialog_title));
				dialog.setContentView(R.layout.main_activity_patient_dialog);
				Button buttonEdit = (Button)dialog.findViewById(R.id.mainEdit);
				Button buttonDelete = (Button)dialog.findViewById(R.id.mainDelete);
				Button buttonNotif = (Button)dialog.findViewById(R.id.mainNotif);
				Button buttonShow = (Button)dialog.findViewById(R.id.mainShow);
				Button button_mark = (Button)dialog.findViewById(R.id.markBut);

				Button buttonAddToArchive = (Button)dialog.findViewById(R.id.archiveAdd);
				buttonAddToArchive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The order matters: "archive" = 1 and "nowid" are set before EditPatient
						// starts. startActivity returns immediately, so moveToArchive and the list
						// refresh run before that screen appears.
						preferences.edit().putInt("archive", 1).apply();
						
						
						saver.save("nowid",saver.getGuy(itemText.getText().toString()));
						Intent intent = new Intent(MainActivity.this, EditPatient.class);
						startActivity(intent);
						
						
						saver.moveToArchive(saver.getGuy(itemText.getText().toString()));

						setListItems(MainActivity.this);
						dialog.cancel();
					}
				});
				
				
				// Toggles a red mark: colored_patients is a '|'-terminated id list. An absent id
				// is appended, and a present one is removed by rebuilding the list without it, so
				// toggling 7 in "3|7|" leaves "3|". The adapter paints rows red whose id is in
				// this list.
				button_mark.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						String Colored_Patients = saver.get("colored_patients");
						String polniy_spis = "";
						
						String LocalGuy = saver.getGuy(itemText.getText().toString());
						
						
						ArrayList<String> col_pat = saver.splitList(Colored_Patients, '|');
						
						if (!col_pat.contains(LocalGuy)) {
							Colored_Patients = Colored_Patients + LocalGuy + "|";
						} else { 
							for (int i_colored = 0; i_colored < col_pat.size();i_colored++){
								if (col_pat.get(i_colored).equals(LocalGuy)) {
								} else {
									polniy_spis = polniy_spis + col_pat.get(i_colored) + "|";
								}
							}
							Colored_Patients = polniy_spis;
						} 
						
						saver.save("colored_patients", Colored_Patients);
						
						
						setListItems(MainActivity.this);
						dialog.cancel();
					}
				});
				
				
				
				buttonShow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MainActivity.this, ViewerActivity.class);
						// ViewerActivity receives the id as the "nowId" extra, while the edit
						// paths pass it through the saver key "nowid" instead.
						intent.putExtra("nowId", saver.getGuy(itemText.getText().toString()));
						startActivity(intent);
						dialog.cancel();
					}
				});
				buttonEdit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Clears the flag the archive button sets, so EditPatient is opened with
						// "archive" = 0 for a plain edit.
						preferences.edit().putInt("archive", 0).apply();

						saver.save("nowid", saver.getGuy(itemText.getText().toString()));
						Intent intent = new Intent(MainActivity.this, EditPatient.class);
						startActivity(intent);
						dialog.cancel();
					}
				});
				// The confirmation reuses archive_dialog: buttonConfirm, labelled Delete, calls deleteGuy,
				// and buttonCancel, labelled Cancel, only closes.
				// The view button is hidden, and the patient dialog is closed at once.
				buttonDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Dialog dialogConfirm = new Dialog(MainActivity.this);
						dialogConfirm.setTitle(R.string.confirmation_text);
						dialogConfirm.setContentView(R.layout.archive_dialog);
						dialogConfirm.setCancelable(true);
						Button buttonConfirm = (Button) dialogConfirm.findViewById(R.id.buttonArchiveDialogUp);
						Button buttonCancel = (Button) dialogConfirm.findViewById(R.id.buttonArchiveDialogDown);
						Button buttonview = (Button) dialogConfirm.findViewById(R.id.buttonArchiveDialogView);
						buttonview.setVisibility(View.GONE);

						buttonConfirm.setText(R.string.sys_Delete);
						buttonCancel.setText(R.string.sys_Cancel);



						buttonConfirm.setOnClickListener(new View.OnClickListener() {
							@Override public void onClick(View v) {
								saver.deleteGuy(saver.getGuy(itemText.getText().toString()));
								setListItems(MainActivity.this);
								dialogConfirm.cancel();



							}});
						buttonCancel.setOnClickListener(new View.OnClickListener() {
							@Override public void onClick(View v) {
								dialogConfirm.cancel();
							}});
						dialogConfirm.show();
						dialog.cancel();
					}
				});


				buttonNotif.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Dialog dialognotif = new Dialog(getContext());
						dialognotif.setTitle(getString(R.string.main_activity_notification_title));
						dialognotif.setContentView(R.layout.main_activity_notification_dialog);
						final EditText itemNotif = (EditText) dialognotif.findViewById(R.id.itemNotifEdit);
						final CheckBox checkbox = (CheckBox)dialognotif.findViewById(R.id.checkBox_Options_Add_one_day_at_the_end);
						itemNotif.setHint(getString(R.string.days5));
						Button buttonAdd = (Button) dialognotif.findViewById(R.id.itemNotifAdd);
						Button buttonCalk = (Button) dialognotif.findViewById(R.id.itemDateCalculator);
						buttonAdd.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Opens a calendar event N days ahead at 10:00
								if (!itemNotif.getText().toString().equals("")) {
									Calendar Cal = Calendar.getInstance();
									// The checkbox makes the count inclusive by subtracting one:
									// on the 10th, 5 days gives the 15th, or the 14th when
									// checked. Calendar is lenient, so days past the month end
									// roll into the next month.
									Cal.set(Calendar.DAY_OF_MONTH, Cal.get(Calendar.DAY_OF_MONTH) + (checkbox.isChecked() ? Integer.parseInt(itemNotif.getText().toString()) - 1 : Integer.parseInt(itemNotif.getText().toString())));
									Cal.set(Calendar.HOUR_OF_DAY, 10);
									Cal.set(Calendar.MINUTE, 0);
									// ACTION_EDIT with the event item type asks a calendar app to
									// open a prefilled event editor. Seconds and milliseconds are
									// not reset, so the start keeps the current ones.
									Intent intent = new Intent(Intent.ACTION_EDIT);
									intent.setType("vnd.android.cursor.item/event");
									intent.putExtra("beginTime", Cal.getTimeInMillis());
									intent.putExtra("allDay", false);
									String itemtext = itemText.getText().toString();
									String Imja = "";
									// The event title keeps the row text up to the first '(', so
									// "Ann(45 y)" gives "Ann"; text with no '(' is used whole.
									for (int i = 0; i < itemtext.length(); i++) {
										if (itemtext.charAt(i) == '(') {
											break;
										}
										Imja = Imja + itemtext.charAt(i);
									}

									intent.putExtra("title", getString(R.string.main_activity_incalendar_notification_title) + " " + Imja);
									intent.putExtra("description", getString(R.string.app_name));
									startActivity(intent);
									dialognotif.cancel();
								}
							}
						});
						buttonCalk.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Launches another app by explicit component.
								// ActivityNotFoundException means it is not installed, and the
								// user is then offered its store page. If nothing can open that
								// URL either, only a toast is shown.
								Intent intent = new Intent(Intent.ACTION_MAIN);
								intent.setComponent(new ComponentName("com.valritec.dayscalculator",
										"com.valritec.dayscalculator.StartActivity"));
								try {
									startActivity(intent);
								} catch (ActivityNotFoundException e) {
									AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
									builder.setTitle(getString(R.string.sys_app_is_not_installed));
									builder.setMessage(getString(R.string.sys_Install_from_Google_Play) + "?");
									builder.setPositiveButton(getString(R.string.sys_Yes), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {

											Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.valritec.dayscalculator");
											Intent intent = new Intent(Intent.ACTION_VIEW, uri);
											try {
												startActivity(intent);
											} catch (ActivityNotFoundException e) {
												//Google Play is absent
												Toast.makeText(getBaseContext(), getString(R.string.sys_Google_Play_not_found) + "!", Toast.LENGTH_LONG).show();
											}
										}
									}).setNegativeButton(getString(R.string.sys_No), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									}).show();
								}
							}
						});


						// Показать диалоговое окно.
						dialognotif.show();
						// The patient dialog closes right after the notification dialog opens, so
						// only one is visible.
						dialog.cancel();
					}});

				// Показать диалоговое окно.
				dialog.show();

			}};
		lv.setOnItemClickListener(itemListener);
		
		
		// Autocomplete lists are seeded from resources only when the key is missing, so lists the
		// user has edited are kept.
		if (saver.get("autocompletediagnose").equals(saver.EMPTY)){
			saver.save("autocompletediagnose", getString(R.string.autocomplete_analises));
		}
		if (saver.get("autocompleteoperations").equals(saver.EMPTY)){
			saver.save("autocompleteoperations", getString(R.string.autocomplete_operations));
		}
		if (saver.get("autocompleteiss").equals(saver.EMPTY)){
			saver.save("autocompleteiss", getString(R.string.autocomplete_iss));
		}
		if (saver.get("autocompletediagnosenotanalise").equals(saver.EMPTY)){
			saver.save("autocompletediagnosenotanalise", getString(R.string.autocomplete_diagnose));
		}


		// First fill of the list; onResume also calls setListItems, so on start the list is built
		// twice.
		setListItems(this);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// The menu item and the home icon (below) both toggle the same drawer.
		case R.id.openDrawer:
			if (!mDrawerLayout.isDrawerOpen(mDrawerListView)) {
				mDrawerLayout.openDrawer(mDrawerListView);
			} else {
				mDrawerLayout.closeDrawer(mDrawerListView);
			}
			return true;
		case R.id.ActionSort:
			// Action sort
			dialog = new Dialog(this);
			dialog.setTitle(getString(R.string.Sorting));
			dialog.setContentView(R.layout.sort_dialog);
			RadioButton RadioButtonNameUp = (RadioButton)dialog.findViewById(R.id.NameUp);
			RadioButton RadioButtonNameDown = (RadioButton)dialog.findViewById(R.id.NameDown);
			RadioButton RadioButtonDateUp = (RadioButton)dialog.findViewById(R.id.DateUp);
			RadioButton RadioButtonDateDown = (RadioButton)dialog.findViewById(R.id.DateDown);
			RadioButton RadioButtonRoomUp = (RadioButton)dialog.findViewById(R.id.RoomUp);
			RadioButton RadioButtonRoomDown = (RadioButton)dialog.findViewById(R.id.RoomDown);
			RadioButton RadioButtonAddressUp = (RadioButton)dialog.findViewById(R.id.AddressUp);
			RadioButton RadioButtonAddressDown = (RadioButton)dialog.findViewById(R.id.AddressDown);
			
			RadioButtonNameUp.setText(getString(R.string.sys_PanientsName) + " ↑");
			RadioButtonNameDown.setText(getString(R.string.sys_PanientsName) + " ↓");
			RadioButtonDateUp.setText(getString(R.string.edit_activity_date_button) + " ↑");
			RadioButtonDateDown.setText(getString(R.string.edit_activity_date_button) + " ↓");
			RadioButtonRoomUp.setText(getString(R.string.room) + " ↑");
			RadioButtonRoomDown.setText(getString(R.string.room) + " ↓");
			RadioButtonAddressUp.setText(getString(R.string.Address) + " ↑");
			RadioButtonAddressDown.setText(getString(R.string.Address) + " ↓");
			
			// Sort options for fields turned off in settings are hidden. These are the same keys
			// setListItems reads to drop those parts from each row.
			if (Boolean.valueOf(preferences.getBoolean("room", true)) == false) {
				RadioButtonRoomUp.setVisibility(View.GONE);
				RadioButtonRoomDown.setVisibility(View.GONE);
			} else {
				RadioButtonRoomUp.setVisibility(View.VISIBLE);
				RadioButtonRoomDown.setVisibility(View.VISIBLE);
			}
			if (Boolean.valueOf(preferences.getBoolean("Monitoring", true)) == false) {
				RadioButtonDateUp.setVisibility(View.GONE);
				RadioButtonDateDown.setVisibility(View.GONE);
			} else {
				RadioButtonDateUp.setVisibility(View.VISIBLE);
				RadioButtonDateDown.setVisibility(View.VISIBLE);
			}
			if (Boolean.valueOf(preferences.getBoolean("Address", true)) == false) {
				RadioButtonAddressUp.setVisibility(View.GONE);
				RadioButtonAddressDown.setVisibility(View.GONE);
			} else {
				RadioButtonAddressUp.setVisibility(View.VISIBLE);
				RadioButtonAddressDown.setVisibility(View.VISIBLE);
			}
			
			
			// Marks the current mode. Down buttons map to 0, 1, 2, 6 and Up buttons to 3, 4, 5, 7,
			// the same codes the listeners below assign.
			switch (sortMode) {
			case 0:
				RadioButtonNameDown.setChecked(true);
				RadioButtonNameDown.setTypeface(null, Typeface.BOLD);
				RadioButtonNameDown.setTextColor(getResources().getColor(R.color.colorPrimary));
				break;
			case 1:
				RadioButtonDateDown.setChecked(true);
				RadioButtonDateDown.setTypeface(null, Typeface.BOLD);
				RadioButtonDateDown.setTextColor(getResources().getColor(R.color.colorPrimary));
				break;
			case 2:
				RadioButtonRoomDown.setChecked(true);
				RadioButtonRoomDown.setTypeface(null, Typeface.BOLD);
				RadioButtonRoomDown.setTextColor(getResources().getColor(R.color.colorPrimary));
				break;
			case 3:
				RadioButtonNameUp.setChecked(true);
				RadioButtonNameUp.setTypeface(null, Typeface.BOLD);
				RadioButtonNameUp.setTextColor(getResources().getColor(R.color.colorPrimary));
				break;
			case 4:
				RadioButtonDateUp.setChecked(true);
				RadioButtonDateUp.setTypeface(null, Typeface.BOLD);
				RadioButtonDateUp.setTextColor(getResources().getColor(R.color.colorPrimary));
				break;
			case 5:
				RadioButtonRoomUp.setChecked(true);
				RadioButtonRoomUp.setTypeface(null, Typeface.BOLD);
				RadioButtonRoomUp.setTextColor(getResources().getColor(R.color.colorPrimary));
				break;
			case 6:
				RadioButtonAddressDown.setChecked(true);
				RadioButtonAddressDown.setTypeface(null, Typeface.BOLD);
				RadioButtonAddressDown.setTextColor(getResources().getColor(R.color.colorPrimary));
				break;
				case 7:
				RadioButtonAddressUp.setChecked(true);
				RadioButtonAddressUp.setTypeface(null, Typeface.BOLD);
				RadioButtonAddressUp.setTextColor(getResources().getColor(R.color.colorPrimary));
					break;
			}

			// Each option sets the static sortMode and rebuilds at once; the choice lasts only as
			// long as the process.
			RadioButtonNameUp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sortMode = 3;
					setListItems(MainActivity.this);
					dialog.cancel();
				}
			});

			RadioButtonNameDown.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sortMode = 0;
					setListItems(MainActivity.this);
					dialog.cancel();
				}
			});
			
			

			RadioButtonDateUp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sortMode = 4;
					setListItems(MainActivity.this);
					dialog.cancel();
				}
			});			
			RadioButtonDateDown.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sortMode = 1;
					setListItems(MainActivity.this);
					dialog.cancel();
				}
			});
			
			RadioButtonRoomUp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sortMode = 5;
					setListItems(MainActivity.this);
					dialog.cancel();
				}
			});
			RadioButtonRoomDown.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sortMode = 2;
					setListItems(MainActivity.this);
					dialog.cancel();
				}
			});

			RadioButtonAddressUp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sortMode = 7;
					setListItems(MainActivity.this);
					dialog.cancel();
				}
			});
			RadioButtonAddressDown.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sortMode = 6;
					setListItems(MainActivity.this);
					dialog.cancel();
				}
			});
			dialog.show();
			return true;
		case R.id.addOnePatient:
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			// Opens DialogUpgrade instead of adding only when more than 6 rows are shown,
			// BuyProVersion is 0 and the launch count is over 15. PatientCount is the filtered row
			// count, so an active search lowers it.
			if (!(PatientCount <= 6) && prefs.getInt("BuyProVersion", 0) == 0 && count > 15) {
				Intent intent2 = new Intent(this, DialogUpgrade.class);
				startActivity(intent2);
			} else {
				int patientsCount = 0;

				//Увеличение числа пациентов
				patientsCount = Integer.parseInt(saver.get("patientsCount")) + 1;

				int Lastadd = Integer.parseInt(saver.get("lastadd")) + 1;
				int highestId = 0;

				ArrayList<String> strsPatients = saver.splitList(saver.get("patientsIds"), '|');
				for (int i = 0; i < strsPatients.size(); i++) {
					if (Integer.parseInt(strsPatients.get(i)) > highestId) {
						highestId = Integer.parseInt(strsPatients.get(i));

					}
				}

				// The new id is lastadd + 1, raised to highestId + 1 when not already
				// larger: lastadd 4 and highestId 9 give 10.
				if (Lastadd > highestId) {
				} else {
					Lastadd = highestId + 1;
				}

				// The id is stored as "nowid" and appended with its '|' terminator, and both
				// counters are saved before EditPatient opens to fill in the record.
				saver.save("nowid", ""+ Lastadd);
				saver.save("patientsIds", saver.get("patientsIds") + Lastadd + "|");
				saver.save("patientsCount", ""+ patientsCount);
				saver.save("lastadd", ""+ Lastadd);

				Intent intent = new Intent(this, EditPatient.class);
				startActivity(intent);
			}
			return true;
		case android.R.id.home:
		if (!mDrawerLayout.isDrawerOpen(mDrawerListView)) {
			mDrawerLayout.openDrawer(mDrawerListView);
		} else {
			mDrawerLayout.closeDrawer(mDrawerListView);
		}
		return true;
		default:
		return super.onOptionsItemSelected(item);
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();

		//Call ViewerActivity
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// One-shot flag: when set, ViewerActivity opens with "NO" as the id and the flag is
		// cleared, so it fires once per setting.
		if (prefs.getInt("LoadViewerActivity", 0) == 1) {
			Intent intent = new Intent(this, ViewerActivity.class);
			intent.putExtra("nowId", "NO");
			startActivity(intent);
			prefs.edit().putInt("LoadViewerActivity", 0).apply();
		}

		// photo deletion mode
			Boolean delete_photos_switch = Boolean.valueOf(prefs.getBoolean("Delete_photos_switch", false));
			// Copies the settings switch into the saver key "delete_photo_mode" as "YESDELETE" or
			// "NODELETE" on every resume.
			if (delete_photos_switch.equals(true)) {
				saver.save("delete_photo_mode", "YESDELETE");
			} else {
				saver.save("delete_photo_mode", "NODELETE");
			}






		// Refreshes on every return, so records changed, archived or deleted on other screens show
		// up here.
		setListItems(this);
	}
	
	private class DrawerItemClickListener implements
	ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
		long id) {
		selectItem(position);
		}
		}
	
	/**
	 * Positions follow nav_drawer_items: 0 viewer, 1 archive, 2 backup, 3 delete all, 4
	 * translation help, 5 store page, 6 share, 7 settings, 8 restart. Independent ifs mean one
	 * position triggers one branch.
	 */
	private void selectItem(int position) {
		if (position == 0) {
			Intent intent = new Intent(this, ViewerActivity.class);
			intent.putExtra("nowId", "NO");
			startActivity(intent);
		}
		if (position == 1) {
			Intent intent = new Intent(this, Archive.class);
			startActivity(intent);
		}
		if (position == 2) {
			Intent intent = new Intent(this, Backuper.class);
			startActivity(intent);
		}
		if (position == 3) {

			final Dialog dialogDeleteAll = new Dialog(getContext());
			dialogDeleteAll.setContentView(R.layout.main_activity_backup_text);
			dialogDeleteAll.setTitle(getString(R.string.DeleteAll));
			TextView melkiyText = (TextView) dialogDeleteAll.findViewById(R.id.backText);
			melkiyText.setText(getString(R.string.main_activity_deleteall_text));

			Button buttonDeleteAll = (Button) dialogDeleteAll.findViewById(R.id.backBut);
			buttonDeleteAll.setText(getString(R.string.DeleteAll));

			buttonDeleteAll.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Splits patientsIds on its '|' terminators, so "1|4|" yields 1 and 4, and
					// calls deleteGuy for each. An id without a closing '|' would not be
					// collected.
					String guys = saver.get("patientsIds");
					String guyId = "";
					ArrayList<String> guyIds = new ArrayList<String>();
					for (int i = 0; i < guys.length(); i++) {
						if (guys.charAt(i) != '|') {
							guyId = guyId + guys.charAt(i);
						} else {
							guyIds.add(guyId);
							guyId = "";
						}
					}
					for (int i = 0; i < guyIds.size(); i++) {
						saver.deleteGuy(guyIds.get(i));
					}
					setListItems(MainActivity.this);
					dialogDeleteAll.cancel();
				}
			});

			dialogDeleteAll.show();
		}
		if (position == 4) {
			Intent intent2 = new Intent(this, MenuHelpTranslateActivity.class);
			startActivity(intent2);
		}
		if (position == 5) {
			final String appPackageName = getApplicationContext().getPackageName();
			String url = "https://play.google.com/store/apps/details?id=" + appPackageName;
			
			Intent intent1 = new Intent(Intent.ACTION_VIEW);
			intent1.setData(Uri.parse(url));
			startActivity(intent1);
		}
		if (position == 6) {
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sys_subject_ShareWithFriend));
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sys_ShareWithFriend_Hello) + "!\n\n\t" + getString(R.string.ShareWithFriend_text) + ":\n\n" + "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
			startActivity(Intent.createChooser(sendIntent, ""));
		}

		if (position == 7) {
			Intent intent1 = new Intent(getBaseContext(), SettingsActivity.class);
			startActivityForResult(intent1, 0);
		}

		// Starts a fresh MainActivity and then ends the process with System.exit, so static state
		// such as sortMode and pats starts over and onCreate reapplies the language.
		if (position == 8) {
			Intent intent1 = new Intent(getBaseContext(), MainActivity.class);
			startActivityForResult(intent1, 0);
			System.exit(1);
		}

		// Marks the chosen entry and closes the drawer after every choice.
		mDrawerListView.setItemChecked(position, true);
		
		mDrawerLayout.closeDrawer(mDrawerListView);
	}
	
	/**
	 * Rebuilds the list: getAllGuys reloads and sorts `pats`, then each record becomes an
	 * "upline"/"downline" row, rows failing the search are dropped, the count is updated and a new
	 * adapter is set. It needs the static views from onCreate, or it throws.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void setListItems(Context t) {

		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		getAllGuys(t);
		DateCalculate dateCalculate = new DateCalculate(); // Для получения разницы между датами.
		PatientCount = 0;


		for (int i = 0; i < pats.size(); i++) {
			Map row = new HashMap();

			SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(t);
			// With "Vozrast" off, the stored vozrast number is shown with a localized year word;
			// with it on, DateCalculate.genDate formats the "age" field instead.
			Boolean Vozrast = Boolean.valueOf(prefs2.getBoolean("Vozrast", false));
			String finalvozr = "";
			if (Vozrast.equals(false)) {
				String yearWord = t.getString(R.string.year5);
				int vozr = 0;
				try{
					vozr = Integer.parseInt(pats.get(i).vozrast);
				} catch (NumberFormatException e) {}
				// Word form by value: listed numbers ending in 1 get year1 and ending in 2–4 get
				// year2; everything else, such as 11, 14, 25 or 111, keeps year5. So 23 gives
				// year2 and 41 gives year1.
				switch (vozr) {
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
						yearWord = t.getString(R.string.year1);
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
						yearWord = t.getString(R.string.year2);
						break;
				}
				finalvozr = pats.get(i).vozrast + " " + yearWord;
			} else {
				finalvozr = dateCalculate.genDate(pats.get(i).age, t);
			}

			// The "name(age)" format matters: click handlers and the adapter pass this text to
			// getGuy, and the calendar title takes the part before '('.
			row.put("upline", pats.get(i).name + "(" + finalvozr + ")");

			//По русски лучше, а по английски - хоть как...
			String daysWord = t.getString(R.string.days5);
			// Same word-form choice for the day count since "date": 21 gives days1, 23 gives days2
			// and 25 keeps days5.
			switch (dateCalculate.gatDays(pats.get(i).date)) {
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
				case 131:
				case 141:
				case 151:
				case 161:
				case 171:
				case 181:
				case 191:
				case 201:
				case 221:
				case 231:
				case 241:
				case 251:
				case 261:
				case 271:
				case 281:
				case 291:
				case 321:
				case 331:
				case 341:
				case 351:
				case 361:
				case 371:
					daysWord = t.getString(R.string.days1);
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
				case 122:
				case 123:
				case 124:
				case 132:
				case 133:
				case 134:
				case 142:
				case 143:
				case 144:
				case 152:
				case 153:
				case 154:
				case 162:
				case 163:
				case 164:
				case 172:
				case 173:
				case 174:
				case 182:
				case 183:
				case 184:
				case 192:
				case 193:
				case 194:
				case 202:
				case 203:
				case 204:
				case 222:
				case 223:
				case 224:
				case 232:
				case 233:
				case 234:
				case 242:
				case 243:
				case 244:
				case 252:
				case 253:
				case 254:
				case 262:
				case 263:
				case 264:
				case 272:
				case 273:
				case 274:
				case 282:
				case 283:
				case 284:
				case 292:
				case 293:
				case 294:
				case 302:
				case 303:
				case 304:
				case 322:
				case 323:
				case 324:
				case 332:
				case 333:
				case 334:
				case 342:
				case 343:
				case 344:
				case 352:
				case 353:
				case 354:
				case 362:
				case 363:
				case 364:
				case 372:
				case 373:
				case 374:
				case 382:
				case 383:
				case 384:
				case 392:
				case 393:
				case 394:
					daysWord = t.getString(R.string.days2);
					break;
			}



			String address = "";

			// Address is skipped when missing, empty or the single space getAllGuys writes as a
			// placeholder; otherwise it takes its own line.
			if (pats.get(i).address.equals(saver.EMPTY) || pats.get(i).address.equals(" ") || pats.get(i).address.length() <= 0) {
			} else {
				address = pats.get(i).address + "\n";
			}




			String room = t.getString(R.string.room) + pats.get(i).room;
			String monitoring = t.getString(R.string.Monitoring) + " " + dateCalculate.gatDays(pats.get(i).date)+ " " + daysWord;
			String diagnose = "";
			if (pats.get(i).diagnose.length() > 0) {
				diagnose = "\n" + pats.get(i).diagnose;
			}






			Boolean Address = Boolean.valueOf(prefs2.getBoolean("Address", true));
			if (Address.equals(false)) {
				address = "";
			}
			Boolean patient_room;
			// The assignment inside the condition keeps patient_room for the separator check
			// below.
			if ((Boolean.valueOf(patient_room = prefs2.getBoolean("room", true)).equals(false))) {
				room = "";
			}
			Boolean diagnoses;
			if ((Boolean.valueOf(diagnoses = prefs2.getBoolean("diagnose", true)).equals(false))) {
				diagnose = "";
			}
			Boolean monitorings = prefs2.getBoolean("Monitoring", true);
			if (monitorings.equals(false)) {
				monitoring = "";
			}
			// The " | " separator is added only when room and monitoring are both shown, giving
			// "<room label><room> | <monitoring label> 5 <days word>".
			if (patient_room.equals(true) && monitorings.equals(true)) {
				room = room + " | ";
			}

			row.put("downline", address + room + monitoring + diagnose);



			//Если строка поиска пуста
			if (editText_Search.getText().toString().length() == 0) {
				rows.add(row);
				PatientCount++;
			} else {
				//Иначе производим поиск по имени и диагнозу


				String StringToSearch = editText_Search.getText().toString().toLowerCase();
				String local_name = pats.get(i).name.toLowerCase();
				String diagnose2 = pats.get(i).diagnose.toLowerCase();

				if (local_name.contains(StringToSearch) || diagnose2.contains(StringToSearch)) {
					rows.add(row);
					PatientCount++;
				}
			}
		}

		textViewPatientCount.setText(String.valueOf(PatientCount));


		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(t);
		// The "Search" setting only shows or hides the count bar; filtering runs either way.
		Boolean Search = Boolean.valueOf(pref.getBoolean("Search", true));
		if (Search.equals(true)) {
			RelativeLayoutPatientCount.setVisibility(View.VISIBLE);
		} else {
			RelativeLayoutPatientCount.setVisibility(View.GONE);
		}


		 // A new adapter is created on every refresh. Each bound row is painted red if its id
		 // (getGuy on the upper text) is in colored_patients, else white; the list is re-read on
		 // every bind, so marks show without rebuilding the data.
		 adapter = new SimpleAdapter(t, rows, android.R.layout.simple_list_item_2, new String[] { "upline", "downline" }, new int[] { android.R.id.text1, android.R.id.text2 }){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Get the current item from ListView
				View view = super.getView(position, convertView, parent);
				TextView tv = (TextView) view.findViewById(android.R.id.text1);
				String itemText = tv.getText().toString();
				String Colored_Patients = saver.get("colored_patients");
				String LocalGuy = saver.getGuy(itemText);
				ArrayList<String> col_pat = saver.splitList(Colored_Patients, '|');
				if (col_pat.contains(LocalGuy)) {
					// Set the background color of list item
					view.setBackgroundColor(Color.RED);
				}else {
					// Reset the background color of list item
					view.setBackgroundColor(Color.WHITE);
				}
				// Return the view
				return view;
			}
		 };
		 
		 
		lv.setAdapter(adapter);
		((BaseAdapter)lv.getAdapter()).notifyDataSetChanged();
	}
	
	
	
	
	/**
	 * On the very first run it only seeds "patientsCount" = "0", "lastadd" = "-1" and an empty id
	 * list, leaving pats as it was. Later runs rebuild pats from the stored ids and sort it.
	 */
	public final static void getAllGuys(Context t) {
	
		if (saver.get("patientsCount").equals(saver.EMPTY)) {
			saver.save("patientsCount", "0");
			
			if (saver.get("lastadd").equals(saver.EMPTY)) {
				saver.save("lastadd", "-1");
			}
			
			if (saver.get("patientsIds").equals(saver.EMPTY)) {
				saver.save("patientsIds", "");
			}
			
			
		} else {
			int cnt = 0;

			cnt = Integer.parseInt(saver.get("patientsCount"));
			
			
			String stringFromSave = saver.get("patientsIds");
			String stringFromSave2 = "";
			ArrayList<String> str = new ArrayList();
			
			
			// Only ids followed by '|' are collected, which is why the add code always writes a
			// trailing '|'.
			for (int i = 0; i < stringFromSave.length(); i++){
				if (stringFromSave.charAt(i) != '|'){
						stringFromSave2 = stringFromSave2 + stringFromSave.charAt(i);
				} else {
					str.add(stringFromSave2);
					stringFromSave2 = "";
				}
			}
			
			//--------
			
			int i = 0;
			
			
			 // A new list is assigned rather than cleared, so any code still holding the old
			 // reference keeps the previous contents.
			 pats = new ArrayList<MainActivity_Patient>();
			
			while (i < str.size()) {

				MainActivity_Patient cd = new MainActivity_Patient();

				
				cd.date = saver.getPatientColumn(str.get(i), "date");
				cd.name = saver.getPatientColumn(str.get(i), "name");
				cd.room = saver.getPatientColumn(str.get(i), "room");
				cd.vozrast = saver.getPatientColumn(str.get(i), "vozrast");
				cd.diagnose = saver.getPatientColumn(str.get(i), "diagnose");
				cd.age = saver.getPatientColumn(str.get(i), "age");
				cd.address = saver.getPatientColumn(str.get(i), "address");
				cd.datetoarchive = saver.getPatientColumn(str.get(i), "datetoarchive");

				// A record missing its name (empty_value, "" or a fixed placeholder text), age or
				// vozrast is deleted from the store, not just hidden, so an unfinished new patient
				// disappears at the next refresh.
				if (cd.name.equals(saver.EMPTY) || cd.name.equals("") || cd.name.equals("\u041d\u0435 \u0437\u0430\u0434\u0430\u043d\u043e")){
					saver.deleteGuy(str.get(i));
				} else if (cd.age.equals(saver.EMPTY) || cd.age.equals("")) {
					saver.deleteGuy(str.get(i));
				} else if (cd.vozrast.equals(saver.EMPTY) || cd.vozrast.equals("")) {
					saver.deleteGuy(str.get(i));
				} else {
					// Missing fields are repaired in both the store and the in-memory copy: the
					// date becomes today as day.month.year without leading zeros.
					if (cd.date.equals(saver.EMPTY)) {

						Calendar c1 = Calendar.getInstance();
						c1.getTime();
						saver.savePatientColumn(str.get(i), "date", c1.get(Calendar.DAY_OF_MONTH) + "." + (c1.get(Calendar.MONTH) + 1) + "." + c1.get(Calendar.YEAR));
						cd.date = c1.get(Calendar.DAY_OF_MONTH) + "." + (c1.get(Calendar.MONTH) + 1) + "." + c1.get(Calendar.YEAR);
					}
					if (cd.room.equals(saver.EMPTY)) {
						// Room defaults to "0" so the room sort can parse it; the address default
						// is the single space the row builder treats as empty.
						saver.savePatientColumn(str.get(i), "room", "0");
						cd.room = "0";
					}
					if (cd.address.equals(saver.EMPTY)) {
						saver.savePatientColumn(str.get(i), "address", " ");
						cd.address = " ";
					}
					pats.add(cd);
				}
				i++;
			}
			
			//--------
			reSort();
		}
	}
	
	
	
	/**
	 * Orders by the static sortMode on every comparison, so changing sortMode changes the order at
	 * the next reSort. Names and addresses are compared lowercased in the default locale.
	 */
	public static class CustomComparator implements Comparator<MainActivity_Patient> {
		
		@Override
		public int compare(MainActivity_Patient a, MainActivity_Patient b) {
			
			if (sortMode == 0) { //По имени
				return a.name.toLowerCase(Locale.getDefault()).compareTo(b.name.toLowerCase(Locale.getDefault()));
			} else if (sortMode == 3) {
				return b.name.toLowerCase(Locale.getDefault()).compareTo(a.name.toLowerCase(Locale.getDefault()));
			} else if (sortMode == 6) {
				return a.address.toLowerCase(Locale.getDefault()).compareTo(b.address.toLowerCase(Locale.getDefault()));
			} else if (sortMode == 7) {
				return b.address.toLowerCase(Locale.getDefault()).compareTo(a.address.toLowerCase(Locale.getDefault()));
			} else if (sortMode == 4) {
				DateCalculate dateCalculate = new DateCalculate();
				// Mode 4 returns days(b) − days(a), putting larger day counts first; mode 1
				// returns days(a) − days(b), putting smaller ones first.
				return - dateCalculate.gatDays(a.date) + dateCalculate.gatDays(b.date);
			} else if (sortMode == 1) {
				DateCalculate dateCalculate = new DateCalculate();
				return - dateCalculate.gatDays(b.date) + dateCalculate.gatDays(a.date);
			} else if (sortMode == 2) {
				String rooma = a.room;
				String roomb = b.room;
				
				if (rooma.equals(saver.EMPTY)) {
					rooma = "0";
				}
				if (roomb.equals(saver.EMPTY)) {
					roomb = "0";
				}
				
				
				// Rooms compare numerically, with empty_value counted as 0, so "9" sorts before
				// "10"; mode 5 and any code not listed above fall to the descending branch.
				return Integer.parseInt(rooma) - Integer.parseInt(roomb);
			} else {
				String rooma = a.room;
				String roomb = b.room;
				
				if (rooma.equals(saver.EMPTY)) {
					rooma = "0";
				}
				if (roomb.equals(saver.EMPTY)) {
					roomb = "0";
				}
				
				return -(Integer.parseInt(rooma) - Integer.parseInt(roomb));
			}
		}
	}
	
	
	public static void reSort() {
		// Collections.sort is stable, so patients that compare equal keep their stored-id order.
		Collections.sort(pats, new CustomComparator()); //Сортировка
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// When the activity handles a configuration change itself, the saved language is reapplied
		// so its resources do not fall back to the system locale.
		super.onConfigurationChanged(newConfig);
		locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, null);
	}

	
	/**
	 * Anonymous listeners call this to get the activity as a Context, since `this` there refers to
	 * the listener.
	 */
	public Context getContext () {
		return MainActivity.this;
	}
}
