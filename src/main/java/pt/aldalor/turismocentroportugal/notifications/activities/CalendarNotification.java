/*
 * Shows one agenda item, named by the "Id" extra that the agenda notification sets. onCreate sets
 * up the layout, image loader and a blocking progress dialog, then asks the back office for the
 * item when online, or reads the local database directly when offline. The back-office listener
 * reads the item from the local database on a null response and calls getErrorFromBO otherwise,
 * which also reads it locally. Each path copies the item into fields, formats the date and calls
 * setLayout, which fills the views and dismisses the dialog; with no id or no item, onBackPressed
 * returns to MainActivity.
 */
package pt.aldalor.turismocentroportugal.notifications.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import pt.aldalor.turismocentroportugal.App;
import pt.aldalor.turismocentroportugal.MainActivity;
import pt.aldalor.turismocentroportugal.R;
import pt.aldalor.turismocentroportugal.bd.BDHelper;
import pt.aldalor.turismocentroportugal.bd.ItemCalendar;
import pt.aldalor.turismocentroportugal.services.BackOffice;
import pt.aldalor.turismocentroportugal.zcustoms.ImageZoomDetailActivity;
import pt.aldalor.turismocentroportugal.zcustoms.Utils;

import timber.log.Timber;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CalendarNotification extends Activity {
    private ProgressDialog progress;
    private String title;
    private String description;
    private String descriptionDetail;
    private String date;
    /**
     * Local database helper, fetched lazily by onCreate's offline path and by getErrorFromBO; the
     * back-office listener uses its own local helper instead.
     */
    private BDHelper db;
    /**
     * File name relative to the app's files directory, read by setLayout and passed to the zoom
     * screen.
     */
    private String imageDetail;
    private String linkDetail;
    private String localDetail;
    protected DisplayImageOptions options;
    private ImageLoader imageLoader;
    private String id;
    private BackOffice BO;
    private String theme;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its custom fonts to this
        // activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_itemdetail);

        Utils.changeBackground(findViewById(R.id.background_main), MainActivity.getCurrentFile());

        //inicializar Universal Image Loader com a configuraçao defeito
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        // Empty URIs show ic_empty and failed loads ic_launcher; RGB_565 uses half the memory per
        // pixel of ARGB_8888.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_launcher)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // The non-cancelable dialog covers the screen until setLayout or onBackPressed dismisses
        // it, so every way out of loading has to reach one of them.
        progress = new ProgressDialog(this);
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();
        progress.setContentView(R.layout.wait);
        theme = getString(R.string.agenda);

        Utils.navigationBar(this, theme);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Colour 0 is fully transparent, so only the wait layout shows; the window call is
            // limited to Lollipop and later.
            progress.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }

        if (getIntent().getExtras() != null) {
            // Set by FirebaseMessagingService.buildNotification; without extras, id stays null and
            // the screen goes back to MainActivity.
            id = getIntent().getExtras().getString("Id");
        } else {
            Timber.w("NewsNotification : bundle null");
        }

        //verificar se tenho internet
        if (Utils.isOnline(this) && id != null) {
            getMyAgenda();
        } else if (id != null) {
            Timber.w("estou Offline");
            if (db == null) {
                db = BDHelper.getHelper();
            }

            //obter os dados da base de dados local através do ID
            ItemCalendar tmp = db.getCalendarItemById(id);

            if (tmp != null) {
                //Conversao da Data
                String dataConvert;
                // Fallback kept when the stored date doesn't parse as yyyy-MM-dd: time and raw
                // date joined by a space.
                dataConvert = String.format("%s %s", tmp.getTime(), tmp.getData());
                try {
                    SimpleDateFormat formatterOld = new SimpleDateFormat("yyyy-MM-dd");
                    Date oldDate = formatterOld.parse(tmp.getData());
                    // A parsed date is rewritten as "Às <time> de <day>/<short month>", the month
                    // name following the device's default locale.
                    SimpleDateFormat formatterNew = new SimpleDateFormat("dd/MMM");
                    dataConvert = "Às " + tmp.getTime() + " de ";
                    dataConvert += formatterNew.format(oldDate);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                title = tmp.getTitle();
                description = tmp.getDescription();
                localDetail = tmp.getLocalDetail();
                descriptionDetail = tmp.getDescriptionDetail();
                linkDetail = tmp.getLinkDetail();
                date = dataConvert;
                imageDetail = tmp.getImageDetail();
                // setLayout reads the fields just assigned, so they must all be set before it
                // runs.
                setLayout();
            } else {
                // No stored item for this id: leave for MainActivity, which also dismisses the
                // dialog.
                onBackPressed();
            }
        } else {
            onBackPressed();
        }
    }

    /**
     * Fetches the agenda item by id through the back office; both branches of the listener end up
     * showing the item's copy from the local database.
     */
    private void getMyAgenda() {
        BO = App.getInstance().getBO();

        // Repeats onCreate's connectivity check; offline here leaves the screen.
        if (Utils.isOnline(this)) {
            BO.getAgendaById(id, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    if (response == null) {
                        // This branch uses its own helper from BDHelper.getHelper rather than the
                        // db field.
                        BDHelper db = BDHelper.getHelper();
                        ItemCalendar item = db.getCalendarItemById(id);
                        //Conversao da Data
                        String dataConvert;
                        dataConvert = String.format("%s %s", item.getTime(), item.getData());
                        try {
                            SimpleDateFormat formatterOld = new SimpleDateFormat("yyyy-MM-dd");
                            Date oldDate = formatterOld.parse(item.getData());
                            SimpleDateFormat formatterNew = new SimpleDateFormat("dd/MMM");
                            dataConvert = "Às " + item.getTime() + " de ";
                            dataConvert += formatterNew.format(oldDate);

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        title = item.getTitle();
                        description = item.getDescription();
                        localDetail = item.getLocalDetail();
                        descriptionDetail = item.getDescriptionDetail();
                        linkDetail = item.getLinkDetail();
                        date = dataConvert;
                        imageDetail = item.getImageDetail();
                        setLayout();
                    } else {
                        getErrorFromBO();
                    }
                }
            });
        } else {
            onBackPressed();
        }
    }

    /**
     * Shows the locally stored copy of the item after the back office answered with a non-null
     * response; it repeats onCreate's offline path, date conversion included, and goes back when
     * the id or the stored item is missing.
     */
    public void getErrorFromBO() {
        if (db == null) {
            db = BDHelper.getHelper();
        }

        //obter os dados da base de dados local através do ID
        if (id != null) {
            ItemCalendar tmp = db.getCalendarItemById(id);

            if (tmp != null) {
                //Conversao da Data
                String dataConvert;
                dataConvert = String.format("%s %s", tmp.getTime(), tmp.getData());
                try {
                    SimpleDateFormat formatterOld = new SimpleDateFormat("yyyy-MM-dd");
                    Date oldDate = formatterOld.parse(tmp.getData());
                    SimpleDateFormat formatterNew = new SimpleDateFormat("dd/MMM");
                    dataConvert = "Às " + tmp.getTime() + " de ";
                    dataConvert += formatterNew.format(oldDate);

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                title = tmp.getTitle();
                description = tmp.getDescription();
                localDetail = tmp.getLocalDetail();
                descriptionDetail = tmp.getDescriptionDetail();
                linkDetail = tmp.getLinkDetail();
                date = dataConvert;
                imageDetail = tmp.getImageDetail();
                setLayout();
            } else {
                onBackPressed();
            }
        } else {
            onBackPressed();
        }
    }

    /**
     * Public with a View parameter, the form Android's layout onClick attribute calls; the flags
     * clear the task so MainActivity starts fresh and back won't return here.
     */
    public void goToMenu(View v) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        progress.dismiss();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Copies the fields into the views, hiding each part whose value is null or the literal string
     * "null", and dismisses the progress dialog at the end.
     */
    private void setLayout() {
        /*Header DataBar*/
        TextView titleNav = findViewById(R.id.title);
        titleNav.setText(title);
        /*Header DateBar*/
        TextView local = findViewById(R.id.local);
        if ((localDetail != null) && !localDetail.equals("null")) {
            local.setVisibility(View.VISIBLE);
            String localDet = "Local: " + localDetail;
            local.setText(localDet);
        } else {
            local.setVisibility(View.GONE);
        }
        /*Description HTML*/
        TextView descriptionTV = findViewById(R.id.description);
        if ((description != null) && !description.equals("null") && !description.equalsIgnoreCase("")) {
            descriptionTV.setText(description);
            descriptionTV.setVisibility(View.VISIBLE);
        } else {
            // The placeholder is set even while hidden so that, if the detail description is
            // hidden too, the box made visible below shows it.
            descriptionTV.setText(getString(R.string.semDescricaoDisponivel));
            descriptionTV.setVisibility(View.GONE);
        }
        /*Detail Description HTML*/
        TextView descriptionTV2 = findViewById(R.id.descriptiont);
        if ((descriptionDetail != null) && !descriptionDetail.equals("null") && !descriptionDetail.equalsIgnoreCase("")) {
            descriptionTV2.setText(descriptionDetail);
            descriptionTV2.setVisibility(View.VISIBLE);
        } else {
            descriptionTV2.setVisibility(View.GONE);
        }
        /*Show the description box when both descriptions are hidden*/
        if ((descriptionTV.getVisibility() == View.GONE) && (descriptionTV2.getVisibility() == View.GONE)) {
            descriptionTV.setVisibility(View.VISIBLE);
        }
        /*Image*/
        ImageButton imageTV = findViewById(R.id.image);
        String imageUri;
        // Chooses the click action: true opens the zoom screen for imageDetail, false opens
        // linkDetail through ACTION_VIEW.
        boolean listenerNewsDetail = true;
        if (imageDetail != null) {
            File file = new File(getFilesDir(), imageDetail);
            // With imageDetail set but no such file, nothing is loaded and the flag stays true, so
            // the button still opens the zoom screen.
            if (file.exists()) {
                imageUri = "file://" + file.getPath();

                if (!imageLoader.isInited()) {
                    imageLoader.init(ImageLoaderConfiguration.createDefault(this));
                }
                imageLoader.displayImage(imageUri, imageTV, options);
            }
        } else {
            imageUri = "drawable://" + R.drawable.news_branco_house;
            listenerNewsDetail = false;
            imageLoader.displayImage(imageUri, imageTV, options);
        }

        if (listenerNewsDetail) {
            imageTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.w("NewsView", "OnclickListener imageTv");
                    try {
                        Intent intent = new Intent(CalendarNotification.this, ImageZoomDetailActivity.class);
                        Bundle bundle = new Bundle();
                        // The zoom screen receives the bare file name and the agenda title text
                        // for its bar.
                        bundle.putString("fileLink", imageDetail);
                        bundle.putString("titleBar", theme);

                        intent.putExtras(bundle);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        } else {
            imageTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Any failure here, such as no app able to handle the link, is caught and
                        // only printed.
                        intent.setData(Uri.parse(linkDetail));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /*Subtitle Memory*/
        TextView subtitleTV = findViewById(R.id.date);
        if (date != null && !date.equals("null")) {
            subtitleTV.setText(date);
        } else {
            subtitleTV.setVisibility(View.GONE);
        }
        /*Link HTML*/
        TextView URLtx = findViewById(R.id.link);
        if (linkDetail != null && !linkDetail.equals("null")) {
            URLtx.setText(linkDetail);
            // Linkify.ALL makes web addresses, emails, phone numbers and map addresses in the text
            // tappable.
            Linkify.addLinks(URLtx, Linkify.ALL);
        } else {
            URLtx.setVisibility(View.GONE);
        }
        // Last step of every successful load; the dialog stays up until this point.
        if (progress != null) {
            progress.dismiss();
        }
    }
}
