/*
 * Shows each stored patient on its own swipeable page and acts on the patient on the current page.
 * onCreate reads the '|'-separated id string from DBSaver, builds one ViewerActivity_Patient per
 * id and one title per page, then opens at the page of the id passed in the "nowId" extra. Menu
 * items and the side drawer work from pager.getCurrentItem(): they delete or edit that patient, or
 * mail one patient's or all patients' reports and photos through a chooser. The id list, pager and
 * page count are static so that the static start method can reach them, and they are only set once
 * onCreate has run.
 */
package pro.valritec.patientlist2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

public class ViewerActivity extends  FragmentActivity {
	/**
	 * Replaced with an empty list on every onCreate so entries from an earlier launch are not
	 * kept; entry i belongs to page i.
	 */
	public static ArrayList<ViewerActivity_Patient> allPatient = new ArrayList<ViewerActivity_Patient>();
	DBSaver saver = new DBSaver();
	/**
	 * Ids in stored order; index i is the id shown on pager page i.
	 */
	static ArrayList<String> idss;
	/**
	 * Page count returned by the adapter's getCount; equals idss.size() after onCreate.
	 */
	public static int n = 0;
	/**
	 * Index in idss of the patient named by nowId; stays 0 when no id matches.
	 */
	int setFirst = 0;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	private String[] titles;
	String[] names;
	public static ViewPager pager;
	PagerAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer_activity_layout);
		allPatient = new ArrayList<ViewerActivity_Patient>();

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		titles = getResources().getStringArray(R.array.drawermenuview);
		mDrawerListView = (ListView) findViewById(R.id.left_drawer_view);
		mDrawerListView.setAdapter(new ArrayAdapter<String>(this,
				R.layout.drawer_list_item, titles));
		mDrawerListView.setOnItemClickListener(new DrawerItemClickListener());

		Intent myIntent = getIntent();
		// The caller must supply this extra; the value "NO" leaves the pager on its first page.
		String nowId = myIntent.getStringExtra("nowId");

		getActionBar().setHomeButtonEnabled(true);

		Integer i = 0;
		String s = "";
		// Example: "a|b|" gives ids "a" and "b", and "a||" gives "a" and an empty id. Any
		// characters after the last '|' never reach the list.
		String patientsIds = saver.get("patientsIds");
		idss = new ArrayList<String>();
		// Patient ids are stored as a '|'-terminated list
		for (i = 0; i < patientsIds.length(); i++) {
			if (patientsIds.charAt(i) != '|') {
				s += patientsIds.charAt(i);
			} else {
				// If nowId occurs more than once, the last match sets the start page.
				if (s.equals(nowId)) {
					setFirst = idss.size();
				}
				idss.add(s);
				s = "";
			}
		}

		for (i = 0; i < idss.size(); i++)
			allPatient
					.add(new ViewerActivity_Patient(idss.get(i), this));

		n = idss.size();
		names = new String[n];
		// Titles are numbered by page position from 1, e.g. the third page is "Patient №3"
		// whatever its id.
		for (i = 0; i < n; i++)
			names[i] = getString(R.string.Patient) + " №" + (i + 1);
		
		pager = (ViewPager) findViewById(R.id.pager2);
		pagerAdapter = new MyFragmentPagerAdapter(
				getSupportFragmentManager());

		pager.setAdapter(pagerAdapter);
		
		// Runs after setAdapter, so the adapter already reports n pages and setFirst is a valid
		// index when the list is not empty.
		if (!nowId.equals("NO"))
			pager.setCurrentItem(setFirst);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.viewer_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.DeletePatient:
			// idss is indexed by pager position, so page order and id order must stay the same for
			// the right patient to be deleted. With no patients there is no page and nothing to do.
			if (idss.isEmpty()) break;
			saver.deleteGuy(idss.get(pager.getCurrentItem()));
			// Writes the LoadViewerActivity flag to default preferences before the activity
			// closes.
			PreferenceManager.getDefaultSharedPreferences(this).edit()
							.putInt("LoadViewerActivity", 1).apply();
			finish();
			break;
		case R.id.Export:
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The upgrade dialog appears only when all three hold, e.g. ExportOneCount 3,
			// BuyProVersion 0 and runCount 16. In that case the counter is not incremented and
			// nothing is sent.
			if ((prefs.getInt("ExportOneCount", 0) > 2)
					&& (prefs.getInt("BuyProVersion", 0) == 0)
					&& (prefs.getInt("runCount", 0) > 15)) {
				Intent intent = new Intent(this, DialogUpgrade.class);
				startActivity(intent);
			} else {
				int exportCount = prefs.getInt("ExportOneCount", 0);
				// The counter goes up before the empty check, so an export attempt with no
				// patients still counts.
				prefs.edit().putInt("ExportOneCount", exportCount + 1).apply();
				if (idss.isEmpty()) break;
				String reports = ViewerActivity_PageFragment.shareIt(
						pager.getCurrentItem(), this);
				boolean flag = false;
				final Intent intent = new Intent(
						android.content.Intent.ACTION_SEND_MULTIPLE);

				String textEmail = reports + "\n______" + "\n"
						+ getString(R.string.app_name).toUpperCase()
						+ "\n" + getString(R.string.sys_Report_end) + "!";

				intent.setData(Uri.parse("mailto:"));
				intent.putExtra(
						Intent.EXTRA_SUBJECT,
						prefs.getString("PanientsName", "") + "("
								+ getString(R.string.app_name) + " - "
								+ getString(R.string.menu_export) + ")");
				intent.putExtra(Intent.EXTRA_TEXT, textEmail);

				ArrayList<String> photo_all = ViewerActivity_PageFragment
						.shareItPhoto(pager.getCurrentItem());
				ArrayList<Uri> imageUris = new ArrayList<Uri>();

				for (int i = 0; i < photo_all.size(); i++) {
					String photo_uri = photo_all.get(i);
					// "empty_value" marks a photo slot with no file; only real paths become file
					// Uris.
					if (!photo_uri.equals("empty_value")) {
						intent.setType("image/jpeg");
						imageUris.add(Uri.fromFile(new File(photo_uri)));
						flag = true;
					}
				}

				// Attachments are added only when at least one photo exists; otherwise the type
				// falls back to plain text.
				if (flag == true)
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
							imageUris);

				if (flag == false) {
					intent.setType("text/plain");
				}
				startActivity(Intent.createChooser(intent, "Send mail..."));
			}
		     break;
		case R.id.EditPatient:
			if (idss.isEmpty()) break;
			// The current page's id is saved under "nowid" before EditPatient starts, and this
			// viewer then closes.
			saver.save("nowid",
					idss.get(pager.getCurrentItem()));
			startActivity(new Intent(this, EditPatient.class));
			finish();
			break;

		case android.R.id.home:
			// The home button toggles the drawer in the same way as the openDrawerView item.
			if (!mDrawerLayout.isDrawerOpen(mDrawerListView)) {
				mDrawerLayout.openDrawer(mDrawerListView);
			} else {
				mDrawerLayout.closeDrawer(mDrawerListView);
			}
			break;
		case R.id.openDrawerView:
			if (!mDrawerLayout.isDrawerOpen(mDrawerListView)) {
				mDrawerLayout.openDrawer(mDrawerListView);
			} else {
				mDrawerLayout.closeDrawer(mDrawerListView);
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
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
	 * Position 0 closes the viewer. Position 1 mails all patients, gated like the single export
	 * but counted under its own ExportAllCount key. Any other position only marks the row and
	 * closes the drawer.
	 */
	private void selectItem(int position) {
		if (position == 0) {
			finish();
		}
		if (position == 1) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			if ((prefs.getInt("ExportAllCount", 0) > 2)
					&& (prefs.getInt("BuyProVersion", 0) == 0)
					&& (prefs.getInt("runCount", 0) > 15)) {
				Intent intent = new Intent(this, DialogUpgrade.class);
				startActivity(intent);
			} else {
				int exportCount = prefs.getInt("ExportAllCount", 0);
				prefs.edit().putInt("ExportAllCount", exportCount + 1).apply();
				
				String reports = ViewerActivity_PageFragment.shareItAll(this);

				boolean flag = false;
				final Intent intent = new Intent(
						android.content.Intent.ACTION_SEND_MULTIPLE);

				String textEmail = reports + "\n"
						+ getString(R.string.app_name).toUpperCase()
						+ "\n" + getString(R.string.sys_Report_end) + "!";

				intent.setData(Uri.parse("mailto:"));
				// This type is replaced by image/jpeg when a photo is found and set back to
				// text/plain when none is.
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT,
						getString(R.string.app_name) + ". "
								+ getString(R.string.Export_all));
				intent.putExtra(Intent.EXTRA_TEXT, textEmail);

				ArrayList<String> photo_all = ViewerActivity_PageFragment
						.shareItPhotoAll();
				ArrayList<Uri> imageUris = new ArrayList<Uri>();

				for (int i = 0; i < photo_all.size(); i++) {
					String photo_uri = photo_all.get(i);
					if (!photo_uri.equals("empty_value")) {
						intent.setType("image/jpeg");
						imageUris.add(Uri.fromFile(new File(photo_uri)));
						flag = true;
					}
				}
				
				if (flag == true)
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
							imageUris);

				if (flag == false) {
					intent.setType("text/plain");
				}
				startActivity(Intent.createChooser(intent, "Send mail..."));
			}
		}

		// Runs for every position, including right after finish for position 0.
		mDrawerListView.setItemChecked(position, true);
		mDrawerLayout.closeDrawer(mDrawerListView);
	}

	/**
	 * Opens PhotoActivity for the patient on the current page. It needs onCreate to have set idss
	 * and pager and needs at least one patient, or the get call throws.
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, PhotoActivity.class);
		intent.putExtra("nowId", idss.get(pager.getCurrentItem()));
		context.startActivity(intent);
	}

	private class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each fragment receives only its position, so page order must match idss and
			// allPatient order.
			return ViewerActivity_PageFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			return n;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// names holds exactly n entries, one for each position the adapter reports.
			return names[position];
		}
	}

}
