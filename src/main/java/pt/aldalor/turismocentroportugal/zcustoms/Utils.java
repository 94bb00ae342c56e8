/*
 * Static helpers shared by the app's screens: connectivity, background and profile images, the
 * navigation bar, simple dialogs, permission gates and fragment navigation through
 * MainActivity.performTransaction. The permission gates go through checkPermissions, which either
 * lets the action run now or requests the permissions and leaves the rest to the fragment's
 * onRequestPermissionsResult, keyed by request code. takePhoto and startGallery reuse their
 * permission request code as the activity result code, so one number identifies each flow in both
 * callbacks. Fragments built here get their title in the INFO_THEME argument.
 */
package pt.aldalor.turismocentroportugal.zcustoms;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
import pt.aldalor.turismocentroportugal.forms.SuggestionForm;
import pt.aldalor.turismocentroportugal.lists.AgendaList;
import pt.aldalor.turismocentroportugal.lists.DetailedList;
import pt.aldalor.turismocentroportugal.lists.SmallRowsList.SmallRowsList;
import pt.aldalor.turismocentroportugal.login.Login;
import pt.aldalor.turismocentroportugal.map.TraceMap;
import pt.aldalor.turismocentroportugal.network.NetworkUtil;

import timber.log.Timber;

public class Utils {

    public static final int DO_NOTHING = -1;

    public static boolean isOnline(Context context) {
        return NetworkUtil.isConnectedToInternet(context);
    }

    public static void changeBackground(ImageView imageView, String file) {
        if (file != null) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            // The loader is initialised once per process with the default configuration; later
            // calls reuse it.
            if (!imageLoader.isInited()) {
                imageLoader.init(ImageLoaderConfiguration.createDefault(imageView.getContext()));
            }
            imageLoader.displayImage("file://" + file, imageView);
        }
    }

    /**
     * root must hold titlenavbar and backnavbar views; the back button calls the activity's own
     * onBackPressed, so an override such as ContentNotification's decides where back leads.
     */
    public static void navigationBar(final View root, String title, final Activity activity) {
        ((TextView) root.findViewById(R.id.titlenavbar)).setText(title);
        root.findViewById(R.id.backnavbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    public static void navigationBar(Activity activity, String title) {
        // The decor view spans the whole window, so the bar is found in whatever content layout is
        // set on the activity.
        navigationBar(activity.getWindow().getDecorView(), title, activity);
    }

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel: with density 1.5, 15 dp is 22.5 and becomes 23; with
        // density 2, 16 dp is 32.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** A message with an OK button; onOk (may be null) runs when it is pressed. */
    public static void getDialog(Context context, String message, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }

    /** action says what OK does besides closing the dialog; DO_NOTHING is the only one in use. */
    public static void showDialog(Context context, String message, int action) {
        getDialog(context, message, null);
    }

    public static boolean checkGrantedPermissions(int[] grantResults) {
        // An empty array, which Android delivers when the permission request is interrupted,
        // counts as refused.
        if (grantResults.length == 0)
            return false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /** True when the event's end date (pref DATA_FIM) is in the past. */
    public static boolean dateEventPassed() {
        String end = App.getInstance().getPreferences().getString("DATA_FIM", null);
        if (end == null)
            return false;
        try {
            // The pattern has no zone, so the time is read in the device's time zone, and parse
            // stops after the seconds, ignoring any text after them; a value in another shape ends
            // in the catch and counts as not passed.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(end).before(new Date());
        } catch (ParseException e) {
            Timber.e("DATA_FIM " + end);
            return false;
        }
    }

    /** MediaStore.Images.Media.insertImage fails where the camera folder does not exist yet. */
    public static void fixMediaDir() {
        File mediaDir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        if (!mediaDir.exists())
            mediaDir.mkdirs();
    }

    public static void startInstalledAppDetailsActivity(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        // The flag lets a non-Activity context, such as the application, start the settings
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** True when all are granted; otherwise asks for them and the fragment's onRequestPermissionsResult goes on. */
    private static boolean checkPermissions(Fragment fragment, int requestCode, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(fragment.getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                // On the first missing permission the whole list is requested, so the calendar
                // asks for read and write in one prompt even when one is already granted.
                fragment.requestPermissions(permissions, requestCode);
                return false;
            }
        }
        return true;
    }

    public static boolean checkPhotoPermissions(Fragment fragment) {
        return checkPermissions(fragment, 122, Manifest.permission.CAMERA);
    }

    public static boolean checkStoragePermissions(Fragment fragment) {
        return checkPermissions(fragment, 126, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Photo and QR code both ask for CAMERA but with different codes, 122 and 129, so
     * onRequestPermissionsResult can tell which flow to resume.
     */
    public static boolean checkQRCodePermissions(Fragment fragment) {
        return checkPermissions(fragment, 129, Manifest.permission.CAMERA);
    }

    public static void startCalendar(Fragment fragment) {
        // AgendaList opens here only when both calendar permissions are already granted; otherwise
        // it waits for the permission result.
        if (checkPermissions(fragment, 124, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR))
            ((MainActivity) fragment.getActivity()).performTransaction(new AgendaList());
    }

    public static void startMap(Fragment fragment) {
        if (checkPermissions(fragment, 125, Manifest.permission.ACCESS_FINE_LOCATION))
            ((MainActivity) fragment.getActivity()).performTransaction(new TraceMap());
    }

    public static void startGallery(Fragment fragment) {
        // 127 is both the permission request code and the result code of the picker.
        if (checkPermissions(fragment, 127, Manifest.permission.READ_EXTERNAL_STORAGE))
            fragment.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 127);
    }

    public static void takePhoto(Fragment fragment) {
        if (checkPhotoPermissions(fragment))
            fragment.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 122);
    }

    public static void createDetailedList(MainActivity activity, String theme) {
        activity.performTransaction(withTheme(new DetailedList(), theme));
    }

    public static void createList(MainActivity activity, String theme) {
        activity.performTransaction(withTheme(new SmallRowsList(), theme));
    }

    public static void createForm(MainActivity activity, String theme) {
        activity.performTransaction(withTheme(new SuggestionForm(), theme));
    }

    /**
     * Each fragment gets a fresh Bundle holding only INFO_THEME, the same key WeatherMain fills.
     */
    private static Fragment withTheme(Fragment fragment, String theme) {
        Bundle args = new Bundle();
        args.putString("INFO_THEME", theme);
        fragment.setArguments(args);
        return fragment;
    }

    /** The user's picture (or the loginbt image when there is none) on the button that opens the profile. */
    public static void setRegisterButton(final MainActivity activity, SharedPreferences preferences,
                                         ImageLoader imageLoader, DisplayImageOptions options) {
        ImageView registerButton = activity.findViewById(R.id.register_button);
        // A missing USER_PROFILE_IMG passes a null URI, so the picture comes from the empty-URI
        // image of the caller's options.
        imageLoader.displayImage(preferences.getString("USER_PROFILE_IMG", null), registerButton, options);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.performTransaction(new Login());
            }
        });
    }
}
