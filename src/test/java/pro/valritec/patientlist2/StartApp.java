/*
 * The app's start, outside the default test run: mvn -B test -Dtest=StartApp
 * It launches MainActivity in Robolectric (the phone here), clicks the licence dialog's Agree
 * button as a user would, prints what the main screen shows and writes target/main-screen.png.
 */
package pro.valritec.patientlist2;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Each line of the screen goes into lines and its red band into red at the same index, so every
 * lines.add is paired with a red.add. The two lists then feed both the console print and the
 * picture.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // AppDriver.startMain returns the main activity once it is showing, and everything below
        // reads MainActivity's static fields lv and textViewPatientCount from that run.
        MainActivity activity = AppDriver.startMain();

        List<String> lines = new ArrayList<>();
        List<Boolean> red = new ArrayList<>();
        lines.add(activity.getString(R.string.app_name) + ": " + MainActivity.textViewPatientCount.getText() + " patients");
        red.add(false);
        ListAdapter adapter = MainActivity.lv.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as the recycled view asks the adapter for a fresh row at position i
            // rather than one of the rows on screen.
            View row = adapter.getView(i, null, MainActivity.lv);
            // A row counts as red only when its background is a ColorDrawable of exactly
            // Color.RED; a null or other background fails the instanceof and gives false.
            boolean isRed = row.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) row.getBackground()).getColor() == android.graphics.Color.RED;
            lines.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
            red.add(isRed);
            // The second text may hold several lines; each becomes its own indented output line
            // and takes the row's red flag.
            for (String line : ((TextView) row.findViewById(android.R.id.text2)).getText().toString().split("\n")) {
                lines.add("    " + line);
                red.add(isRed);
            }
        }
        for (String line : lines) System.out.println(line);

        // Each line takes 20 pixels and 20 more are added as margin, so 4 lines give a 480 by 100
        // image.
        BufferedImage image = new BufferedImage(480, 20 * lines.size() + 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < lines.size(); i++) {
            if (red.get(i)) {
                g.setColor(Color.RED);
                // The band spans y from 20*i+5 to 20*i+25 and the baseline is at 20*i+20, so for
                // i=1 the band covers 25 to 45 behind text drawn at 40.
                g.fillRect(0, 20 * i + 5, image.getWidth(), 20);
            }
            g.setColor(Color.BLACK);
            g.drawString(lines.get(i), 10, 20 * i + 20);
        }
        g.dispose();
        // The path is relative to the working directory, and ImageIO.write fails if no target
        // folder exists there.
        File png = new File("target/main-screen.png");
        ImageIO.write(image, "png", png);
        System.out.println("Screen written to " + png.getPath());
    }
}
