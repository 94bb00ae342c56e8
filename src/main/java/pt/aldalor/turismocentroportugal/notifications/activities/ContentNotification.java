/*
 * Displays a single stored info or news item on the screen opened by a notification. onCreate sets
 * up the image loader and a non-cancellable progress dialog, then either falls back at once when
 * there is no id, asks the back office for the item and reads it in the response listener, or
 * reads it straight away when offline. readItem copies the item's fields into this activity's
 * fields and setLayout draws them. Any path that ends in onBackPressed dismisses the progress
 * dialog and replaces this screen with MainActivity.
 */
package pt.aldalor.turismocentroportugal.notifications.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

import pt.aldalor.turismocentroportugal.App;
import pt.aldalor.turismocentroportugal.MainActivity;
import pt.aldalor.turismocentroportugal.R;
import pt.aldalor.turismocentroportugal.bd.BDHelper;
import pt.aldalor.turismocentroportugal.bd.ItemInfo;
import pt.aldalor.turismocentroportugal.bd.ItemNew;
import pt.aldalor.turismocentroportugal.zcustoms.ImageZoomDetailActivity;
import pt.aldalor.turismocentroportugal.zcustoms.Utils;

import timber.log.Timber;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows an info item, or a news item when "isNew" is set, opened from a notification with its id
 * in the "Id" extra. Online it refreshes the item from the back office first; either way it is
 * then read from the local database. Without an id or a stored item it goes back to MainActivity.
 */
public class ContentNotification extends Activity {
    /**
     * Shown from onCreate until setLayout or onBackPressed dismisses it; being non-cancellable, it
     * blocks the screen while the refresh runs.
     */
    private ProgressDialog progress;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private String id;
    private boolean isNew;
    private String theme;
    private String title;
    private String description;
    /**
     * A file name relative to getFilesDir(), the same base ImageZoomDetailActivity uses for its
     * fileLink extra.
     */
    private String imageLink;
    private String url;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_notification);

        Utils.changeBackground(findViewById(R.id.background_main), MainActivity.getCurrentFile());

        imageLoader = ImageLoader.getInstance();
        // Utils.changeBackground above may already have initialised the shared loader with a
        // default configuration.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_launcher)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        progress = new ProgressDialog(this);
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();
        // The wait layout is set after show(), once the dialog has built its own content, so it
        // replaces that content.
        progress.setContentView(R.layout.wait);

        id = getIntent().getStringExtra("Id");
        isNew = getIntent().getBooleanExtra("isNew", false);
        // The same string titles the navigation bar here and, through the titleBar extra, the zoom
        // screen's bar.
        theme = getString(isNew ? R.string.noticias : R.string.menu_informacoes);
        Utils.navigationBar(this, theme);

        // A missing Id skips all loading and goes straight back to MainActivity.
        if (id == null) {
            onBackPressed();
        } else if (Utils.isOnline(this)) {
            // Success and error both end in the local read: a failed refresh shows the stored item.
            Response.Listener listener = new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    readItem();
                }
            };
            // News and info items use separate back-office calls and separate tables, chosen by
            // the isNew extra.
            if (isNew) {
                App.getInstance().getBO().getNewById(id, listener);
            } else {
                App.getInstance().getBO().getEventInfoById(id, listener);
            }
        } else {
            Timber.w("estou Offline");
            readItem();
        }
    }

    /**
     * Returns to MainActivity when the table has no row for id; for example an offline start with
     * an id never stored leaves found false.
     */
    private void readItem() {
        BDHelper db = BDHelper.getHelper();
        boolean found;
        if (isNew) {
            ItemNew item = db.getNewsById(id);
            found = item != null;
            if (found) {
                title = item.getTitle();
                description = item.getDescription();
                imageLink = item.getImagelink();
                url = item.getUrl();
            }
        } else {
            ItemInfo item = db.getInfoById(id);
            found = item != null;
            if (found) {
                title = item.getTitle();
                description = item.getDescription();
                imageLink = item.getImageLink();
                url = item.getUrl();
            }
        }
        if (found) {
            setLayout();
        } else {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Dismissing before finish keeps the dialog's window from outliving this activity.
        progress.dismiss();
        // The back button set up by Utils.navigationBar also lands here, so every way out starts a
        // MainActivity and then finishes this one.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void setLayout() {
        ((TextView) findViewById(R.id.title)).setText(title);

        TextView descriptionTV = findViewById(R.id.description);
        // The literal text "null" counts as missing, like null and empty, so all three show
        // semDescricaoDisponivel.
        if (description != null && !description.equals("null") && !description.isEmpty()) {
            descriptionTV.setText(description);
        } else {
            descriptionTV.setText(getString(R.string.semDescricaoDisponivel));
        }

        ImageButton imageTV = findViewById(R.id.image);
        File image = imageLink != null ? new File(getFilesDir(), imageLink) : null;
        // The image is shown and made clickable only when the file exists on disk; otherwise the
        // button is removed from the layout with GONE.
        if (image != null && image.exists()) {
            imageLoader.displayImage("file://" + image.getPath(), imageTV, options);
            imageTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ContentNotification.this, ImageZoomDetailActivity.class);
                    intent.putExtra("fileLink", imageLink);
                    intent.putExtra("titleBar", theme);
                    startActivity(intent);
                }
            });
        } else {
            imageTV.setVisibility(View.GONE);
        }

        TextView link = findViewById(R.id.link);
        if (url != null && !url.equals("null") && !url.isEmpty()) {
            link.setText(url);
            // Linkify.ALL turns web addresses, e-mail addresses, phone numbers and map addresses
            // in the text into links.
            Linkify.addLinks(link, Linkify.ALL);
        } else {
            link.setVisibility(View.GONE);
        }

        if (progress != null) {
            progress.dismiss();
        }
    }
}
