package pro.valritec.patientlist2;

import android.app.Dialog;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: starts the app as a user does, and stores patients in the form the edit
 * screen leaves them in.
 */
class AppDriver {

    /** Launches MainActivity and clicks the licence dialog's Agree when it shows. */
    static MainActivity startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Dialog licence = ShadowDialog.getLatestDialog();
        if (licence != null && licence.isShowing() && licence.findViewById(R.id.button_agree) != null) {
            licence.findViewById(R.id.button_agree).performClick();
        }
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    /** Stores a finished patient under the next id, as add and save do; returns the id. */
    static String addPatient(String name, String vozrast, String date, String room, String diagnose) {
        DBSaver saver = MainActivity.saver;
        String id = "" + (Integer.parseInt(saver.get(saver.LASTADD)) + 1);
        saver.save(saver.IDS, saver.get(saver.IDS) + id + "|");
        saver.save(saver.COUNT, "" + (Integer.parseInt(saver.get(saver.COUNT)) + 1));
        saver.save(saver.LASTADD, id);
        saver.savePatientColumn(id, "name", name + " ");
        saver.savePatientColumn(id, "vozrast", vozrast);
        saver.savePatientColumn(id, "age", "10.01.1980");
        saver.savePatientColumn(id, "date", date);
        saver.savePatientColumn(id, "room", room);
        saver.savePatientColumn(id, "diagnose", diagnose);
        saver.savePatientColumn(id, "address", " ");
        saver.savePatientColumn(id, "gender", "Man");
        return id;
    }
}
