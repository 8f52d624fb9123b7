package pro.valritec.patientlist2;

import android.graphics.Bitmap;

/**
 * One cell of the photo grid: the thumbnail and the date it was added.
 */
public class PhotoActivity_ImageItem {
    Bitmap image;
    String date;

    public PhotoActivity_ImageItem(Bitmap image, String date) {
        this.image = image;
        this.date = date;
    }
}
