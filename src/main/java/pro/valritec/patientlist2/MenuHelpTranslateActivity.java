/*
 * Shows a title-less screen with two buttons for helping translate the app. The download button
 * opens the URL from the helptranslate_dropbox string resource through an ACTION_VIEW intent. The
 * send button builds an email to the support address, with a subject made of the app name, the
 * runCount preference as an ID and a fixed suffix, and opens it through a chooser.
 */
package pro.valritec.patientlist2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

public class MenuHelpTranslateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws when the feature
        // is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.helptranslate);

        Button buttonDownload = (Button) findViewById(R.id.buttonDownload);
        Button buttonSend = (Button) findViewById(R.id.buttonSent);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

        buttonDownload.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String url = getString(R.string.helptranslate_dropbox);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }});

        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // The email message MIME type makes the chooser offer apps that handle mail.
                sendIntent.setType("message/rfc822");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@patientlist.example"});
                // If runCount is 7, the subject reads the app name, then " (ID7). ", then the
                // sys_helptranslate text; an unset count gives ID0.
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) +" (ID"+ String.valueOf(pref.getInt("runCount", 0)) +"). "+getString(R.string.sys_helptranslate));
                try {
                    // If no app can handle the chooser intent, the caught exception becomes a
                    // short toast instead of a crash.
                    startActivity(Intent.createChooser(sendIntent, "Send your email in:"));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getBaseContext(), "No installed email clients", Toast.LENGTH_SHORT).show();
                }}});
    }}
