/*
 * Loads one image file from the app's private files directory and shows it under a navigation bar
 * titled by the caller.
 */
package pt.aldalor.turismocentroportugal.zcustoms;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.File;

import pt.aldalor.turismocentroportugal.R;

/**
 * Shows the stored image file named by the "fileLink" extra under the "titleBar" title.
 */
public class ImageZoomDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_zoom_detail);

        Utils.navigationBar(this, getIntent().getStringExtra("titleBar"));
        String fileLink = getIntent().getStringExtra("fileLink");
        if (fileLink != null) {
            // Resolved against getFilesDir() as ContentNotification does; an unreadable file
            // decodes to null and leaves the view empty.
            File file = new File(getFilesDir(), fileLink);
            ((ImageView) findViewById(R.id.zoom_image)).setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        }
    }
}
