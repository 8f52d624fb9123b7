package pro.valritec.patientlist2;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings on the default SharedPreferences, read by the other screens when they open.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
