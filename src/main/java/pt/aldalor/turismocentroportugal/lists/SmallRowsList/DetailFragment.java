/*
 * Shows the detail screen for one item whose text, links and image name arrive as fragment
 * arguments. onCreateView reads the arguments and, when no image link came with them and the
 * device is online, asks the back office for the image, picking the request by theme. Each reply
 * callback reads the link back from the local database and calls setLayout again. setLayout fills
 * the views and wires the zoom, browser, PDF, share and web view buttons, and it can run more than
 * once. Sharing builds an ACTION_SEND intent with text and, when the image file exists locally,
 * adds it through MediaStore.
 */
package pt.aldalor.turismocentroportugal.lists.SmallRowsList;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

import pt.aldalor.turismocentroportugal.App;
import pt.aldalor.turismocentroportugal.MainActivity;
import pt.aldalor.turismocentroportugal.R;
import pt.aldalor.turismocentroportugal.WebviewSimple;
import pt.aldalor.turismocentroportugal.bd.BDHelper;
import pt.aldalor.turismocentroportugal.services.BackOffice;
import pt.aldalor.turismocentroportugal.zcustoms.ImageZoomDetailActivity;
import pt.aldalor.turismocentroportugal.zcustoms.Utils;

public class DetailFragment extends Fragment {

    /**
     * Raw argument strings. Any of them may be null or the literal text "null", which setLayout
     * checks before showing each one.
     */
    private String title, subtitle, description, url, imageLink, thumbnail, id, subcategory, theme, option_1, option_2, option_3, option_4;
    /**
     * Root view inflated in onCreateView. setLayout and the callbacks look up child views here, so
     * neither may run before onCreateView has set it.
     */
    private View v;
    private BackOffice BO;
    private MainActivity activity;
    private BDHelper db;
    private ProgressBar progressImage;
    /**
     * Bitmap decoded for the last share; it is recycled before the next decode so only one is held
     * at a time.
     */
    private Bitmap bitmap;
    protected DisplayImageOptions options;
    private ImageLoader imageLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no container, nothing is inflated or initialised and the fragment has no view.
        if (container == null)
            return null;
        v = inflater.inflate(R.layout.detail_view, container, false);

        activity = (MainActivity) getActivity();

        // onDestroy destroys the shared loader, so isInited is checked here to initialise it again
        // for the next fragment that uses it.
        if (imageLoader == null || !imageLoader.isInited()) {
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
        }

        Utils.changeBackground(v.findViewById(R.id.background_main), MainActivity.getCurrentFile());
        db = BDHelper.getHelper();

        progressImage = v.findViewById(R.id.imageLoadingBar);

        // Empty URIs show ic_empty and failed loads show the launcher icon. RGB_565 uses 2 bytes
        // per pixel instead of 4, so a 1000x800 image takes about 1.6 MB rather than 3.2 MB.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_launcher)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // get Content
        final Bundle bundle = getArguments();
        // getArguments must be non-null here. Note that the subcategory value is read from the key
        // "subcategoria".
        id = bundle.getString("id");
        title = bundle.getString("title");
        subtitle = bundle.getString("subtitle");
        description = bundle.getString("description");
        url = bundle.getString("url");
        imageLink = bundle.getString("imageLink");
        thumbnail = bundle.getString("thumbnail");
        subcategory = bundle.getString("subcategoria");
        theme = bundle.getString("theme");
        option_1 = bundle.getString("option_1");
        option_2 = bundle.getString("option_2");
        option_3 = bundle.getString("option_3");
        option_4 = bundle.getString("option_4");

        // The key only needs to be present to turn on directions. Its value becomes the dirflg
        // parameter, and the image area is hidden.
        if (bundle.get("ComoChegar") != null) {

            View googleMapsLink = v.findViewById(R.id.google_maps);
            googleMapsLink.setVisibility(View.VISIBLE);

            googleMapsLink.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The destination comes from the COORDS_COMO_CHEGAR preference, with a fixed
                    // fallback string when it is unset. The bundle is final so the listener can
                    // read it later.
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + App.getInstance().getPreferences().getString("COORDS_COMO_CHEGAR", "38.742101,-9.152340699999968") + "&dirflg=" + bundle.getString("ComoChegar")));
                    startActivity(intent);
                }
            });

            v.findViewById(R.id.imageLayout).setVisibility(View.GONE);
        }

        // theme is required here; a missing theme argument throws before the layout is built.
        Utils.navigationBar(v, theme.toUpperCase(), activity);

        // The image is fetched only when no link came with the arguments and the device is online.
        // Otherwise setLayout falls back to the thumbnail straight away.
        if ((imageLink == null || imageLink.equals("null")) && Utils.isOnline(activity))
            getMyInfoImage();

        // This runs before any fetch finishes, so the thumbnail appears first. The callback or
        // errorMethod then calls setLayout again.
        setLayout();

        return v;
    }

    /**
     * The theme is compared case-insensitively with string resources to choose the trial,
     * registered-user or event request. A reply equal to "error" goes to errorMethod. Any other
     * reply is taken to mean the record is stored, and its image link is read from BDHelper by id.
     */
    private void getMyInfoImage() {

        progressImage.setIndeterminate(true);
        progressImage.setVisibility(View.VISIBLE);

        BO = App.getInstance().getBO();

        if (theme.equalsIgnoreCase(getString(R.string.menu_etapas))) {
            BO.getImagesTrialsById(id, new Response.Listener<Object>() {
                @Override
                public void onResponse(Object result) {

                    if (result != null && result.equals("error")) {
                        errorMethod();
                    } else {

                        progressImage.setVisibility(View.GONE);

                        // The reply can arrive after the fragment has left its activity. This
                        // guard skips the database read and the layout update, which needs an
                        // attached fragment.
                        if (isAdded()) {
                            imageLink = db.getTrialById(id).getImage();
                            setLayout();
                        }
                    }
                }
            });

        } else if (theme.equalsIgnoreCase(getString(R.string.menu_ciclistas))) {
            BO.getImageRegisteredUserById(id, new Response.Listener<Object>() {
                @Override
                public void onResponse(Object result) {

                    if (result != null && result.equals("error")) {
                        errorMethod();
                    } else {

                        progressImage.setVisibility(View.GONE);

                        if (isAdded()) {
                            imageLink = db.getRegisteredUserById(id).getImage();
                            setLayout();
                        }
                    }
                }
            });

        } else {
            BO.getEventInfoById(id, new Response.Listener<Object>() {
                @Override
                public void onResponse(Object result) {

                    if (result != null && result.equals("error")) {
                        errorMethod();
                    } else {

                        progressImage.setVisibility(View.GONE);

                        if (isAdded()) {
                            imageLink = db.getInfoById(id).getImageLink();
                            setLayout();
                        }
                    }
                }
            });
        }
    }

    /**
     * Hides the spinner, shows an error dialog, then redraws with whatever imageLink holds at that
     * point.
     */
    private void errorMethod() {

        progressImage.setVisibility(View.GONE);

        if (isAdded()) {
            Utils.showDialog(getActivity(), getString(R.string.error_message), Utils.DO_NOTHING);
            setLayout();
        }
    }

    /**
     * Clears the loader's memory and disk caches and destroys the shared instance. This is why
     * onCreateView checks isInited.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imageLoader != null && imageLoader.isInited()) {
            imageLoader.clearMemoryCache();
            imageLoader.clearDiscCache();
            imageLoader.destroy();
            System.gc();
        }
    }

    /**
     * Can run several times on the same view, so every view's visibility and listener is set on
     * each call rather than assumed from an earlier one.
     */
    private void setLayout() {

        TextView titleNav = v.findViewById(R.id.title);
        titleNav.setText(title);

        // configure image
        boolean listenerNewsDetail = true;
        final ImageView imageTV = v.findViewById(R.id.image);

        // With no real link, the thumbnail is used and tapping opens url instead of the zoom
        // screen. imageLink keeps the thumbnail, so a later call such as the one from errorMethod
        // takes the zoom branch.
        if (imageLink == null || imageLink.equals("null")) {
            imageLink = thumbnail;
            listenerNewsDetail = false;
        }

        if (imageLink != null) {
            // imageLink is a file name relative to the app's files directory. Only a file already
            // on disk is shown; otherwise the image view is hidden.
            File file = new File(activity.getFilesDir(), imageLink);
            if (file.exists()) {
                imageLoader.displayImage("file://" + file.getPath(), imageTV, options);
                imageTV.setVisibility(View.VISIBLE);

            } else {
                imageTV.setImageResource(R.drawable.ic_launcher);
                imageTV.setVisibility(View.GONE);
            }
        } else {
            imageTV.setImageResource(R.drawable.ic_launcher);
            imageTV.setVisibility(View.GONE);
        }

        if (listenerNewsDetail) {
            if (imageLink != null) {
                // The zoom activity receives the file name and the theme as its bar title. Any
                // failure while starting it is only printed.
                imageTV.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putString("fileLink", imageLink);
                            bundle.putString("titleBar", theme);

                            Intent intent = new Intent(getActivity(), ImageZoomDetailActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.slide_out_right, R.anim.close_main);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                });
            }
        } else {
            // Exceptions from parsing url or from a missing handler are caught and printed, so a
            // bad url does nothing visible.
            imageTV.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            });
        }

        // configure subTitle
        TextView subtitleTV = v.findViewById(R.id.subtitle);
        // Hidden for null, empty or any text containing "null". For example, "Rua null 5" is
        // hidden as well as "null".
        if (subtitle == null || subtitle.equals("null") || subtitle.equalsIgnoreCase("") || subtitle.contains("null"))
            subtitleTV.setVisibility(View.GONE);
        else {
            subtitleTV.setText(subtitle);
        }

        // configure description
        TextView descriptionTV = v.findViewById(R.id.description);
        // Unlike subtitle, an empty description is not hidden; only null or text containing "null"
        // hides it.
        if (description == null || description.equals("null") || description.contains("null"))
            descriptionTV.setVisibility(View.GONE);
        else {
            descriptionTV.setText(description);
            descriptionTV.setVisibility(View.VISIBLE);
        }

        // configure option 1
        TextView option_1_view = v.findViewById(R.id.option_1);
        // Each option is shown again explicitly, because an earlier setLayout call may have hidden
        // it.
        if (option_1 == null || option_1.equals("") || option_1.contains("null"))
            option_1_view.setVisibility(View.GONE);
        else {
            option_1_view.setVisibility(View.VISIBLE);
            option_1_view.setText(option_1);
        }

        // configure option 2
        TextView option_2_view = v.findViewById(R.id.option_2);
        if (option_2 == null || option_2.equals("") || option_2.contains("null"))
            option_2_view.setVisibility(View.GONE);
        else {
            option_2_view.setVisibility(View.VISIBLE);
            option_2_view.setText(option_2);
        }

        // configure option 3
        TextView option_3_view = v.findViewById(R.id.option_3);
        if (option_3 == null || option_3.equals("") || option_3.contains("null"))
            option_3_view.setVisibility(View.GONE);
        else {
            option_3_view.setVisibility(View.VISIBLE);
            option_3_view.setText(option_3);
        }

        // Exact, case-sensitive match, unlike the theme checks in getMyInfoImage. Only the
        // description and option 3 are centred.
        if (theme.equals(getString(R.string.menu_directorio))) {
            descriptionTV.setGravity(Gravity.CENTER);
            option_3_view.setGravity(Gravity.CENTER);
        }

        // configure option 4
        View pdfBT = v.findViewById(R.id.pdf_button);
        // option_4 is opened as a link. Only the exact text "null" is rejected here, not text that
        // merely contains it.
        if (option_4 == null || option_4.equals("") || option_4.equals("null")) {
            pdfBT.setVisibility(View.GONE);
        } else {
            pdfBT.setVisibility(View.VISIBLE);

            pdfBT.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(option_4));
                    startActivity(browserIntent);
                }
            });
        }

        // configure shareButton
        ImageView share = v.findViewById(R.id.share_button);
        share.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // When storage permission is not yet granted, sharing continues only through
                // onRequestPermissionsResult.
                if (Utils.checkStoragePermissions(DetailFragment.this)) {
                    shareImage();
                }
            }
        });
        share.setVisibility(View.VISIBLE);

        // open Webview
        if (url != null && !url.equals("null") && !url.equals("")) {

            ImageView openInBrowser = v.findViewById(R.id.openInBrowser);
            openInBrowser.setVisibility(View.VISIBLE);
            openInBrowser.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebviewSimple webview = new WebviewSimple();
                    Bundle b = new Bundle();
                    b.putString("INFO_THEME", theme);
                    b.putString("URL", url);
                    webview.setArguments(b);
                    ((MainActivity) getActivity()).performTransaction(webview);
                }
            });
        }
    }

    private void shareImage() {

        // setType replaces the previous type, so only the last call before sending counts:
        // "text/plain", or "image/jpeg" when an image is attached.
        Intent intent = null;
        try {
            intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + title);
            intent.setType("message/rfc822");
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, title + "\n\n" + description);

        } catch (Exception e) {
            Utils.showDialog(getActivity(), getString(R.string.error_message), Utils.DO_NOTHING);
            return;
        }

        try {
            // Any exception in this block is ignored, and the intent is sent with text only.
            if (imageLink != null && !imageLink.equals("null")) {

                File file = new File(getActivity().getFilesDir(), imageLink);
                if (file.exists()) {
                    if (bitmap != null)
                        bitmap.recycle();
                    // The file is decoded and stored through MediaStore.insertImage, which returns
                    // a content URI string. That URI is attached as EXTRA_STREAM.
                    bitmap = BitmapFactory.decodeFile(file.getPath());
                    Utils.fixMediaDir();
                    String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), bitmap, "title", null);
                    Uri screenshotUri = Uri.parse(path);
                    intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                    intent.setType("image/jpeg");
                }
            }
        } catch (Exception e) {
        }

        try {
            // With no app able to handle the share, a short toast is shown; any other failure
            // shows the error dialog.
            startActivity(Intent.createChooser(intent, getString(R.string.info_share_chooser)));
        } catch (ActivityNotFoundException ex) {
            try {
                Toast.makeText(getActivity(), getString(R.string.compatible_apps), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Utils.showDialog(getActivity(), getString(R.string.error_message), Utils.DO_NOTHING);
            }
        } catch (Exception e) {
            try {
                Utils.showDialog(getActivity(), getString(R.string.error_message), Utils.DO_NOTHING);
            } catch (Exception ex) {
                Utils.showDialog(getActivity(), getString(R.string.error_message), Utils.DO_NOTHING);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Sharing resumes only for request code 126 when Utils.checkGrantedPermissions accepts the
        // results. Anything else shows a toast and opens the app's settings screen.
        if (requestCode == 126 && Utils.checkGrantedPermissions(grantResults)) {
            shareImage();
        } else {
            Toast.makeText(getActivity(), getString(R.string.storage_permission), Toast.LENGTH_LONG).show();
            Utils.startInstalledAppDetailsActivity(getActivity());
        }
    }

    /**
     * The report body holds the device string, the API level and the full stack trace of ex.
     */
    protected void sendIntentEmail(final String function, Exception ex) {

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - Error");
        emailIntent.putExtra(Intent.EXTRA_TEXT, getDevice() + "\n\n" + getAndroidVersion() + "\n\nEXCEPTION:\n" + Log.getStackTraceString(ex));

        // setData clears the type set earlier, so the intent is matched by its mailto scheme
        // alone.
        emailIntent.setData(Uri.parse("mailto:errors@mail.example"));
        startActivity(Intent.createChooser(emailIntent, getString(R.string.info_mail_chooser)));
    }

    public static String getDevice() {
        // Joins manufacturer, model and product with spaces.
        return Build.MANUFACTURER + " " + Build.MODEL + " " + Build.PRODUCT;
    }

    public static String getAndroidVersion() {
        // For example, "API level 28" on a device running SDK 28.
        return "API level " + Build.VERSION.SDK_INT;
    }
}
