/*
 * Builds the main menu screen as a fragment: it inflates a grid of ten buttons inside a horizontal
 * scroller and wires each button to a screen, list, form or dialog. onCreateView must run first,
 * because the button wiring, the scroll arrows and the rounded-avatar image options all read the
 * inflated view or the fields it sets. onStart then hands the image loader and options to the
 * shared register-button setup. Permission results come back to this fragment and replay the
 * action that asked for them, such as opening the calendar or map. Two share paths build invite or
 * share content from preferences and the current day.
 */
package pt.aldalor.turismocentroportugal.menus;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import pt.aldalor.turismocentroportugal.App;
import pt.aldalor.turismocentroportugal.Contacts;
import pt.aldalor.turismocentroportugal.Indicacoes;
import pt.aldalor.turismocentroportugal.MainActivity;
import pt.aldalor.turismocentroportugal.Networking;
import pt.aldalor.turismocentroportugal.R;
import pt.aldalor.turismocentroportugal.Registry;
import pt.aldalor.turismocentroportugal.services.BackOffice;
import pt.aldalor.turismocentroportugal.weather.WeatherMain;
import pt.aldalor.turismocentroportugal.zcustoms.Utils;

import timber.log.Timber;

public class MenuXadrez extends Fragment {

    /**
     * Root of the inflated layout; every findViewById call below searches it, so it must be set
     * before initButtons or setScrollArrows run.
     */
    private View v;
    private MainActivity activity;
    private ImageLoader imageLoader;
    private DisplayImageOptions optionsRounded;
    private Handler handler ;
    private SharedPreferences preferences;
    /**
     * Kept in a field so onDestroyView can remove the same listener instance it added.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollListener;

    public static MenuXadrez newInstance() {
        return new MenuXadrez();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container no view is inflated, so v and the other fields stay unset for
        // this instance.
        if (container == null) {
            return null;
        }
        v = inflater.inflate(R.layout.menu_xadrez, container, false);
        activity = (MainActivity) getActivity();
        preferences = App.getInstance().getPreferences();
        handler = new Handler();
        initButtons();
        setScrollArrows();
        imageLoader = ImageLoader.getInstance();
        // The loader is set up here, before onStart, because onStart passes it and optionsRounded
        // to the register button.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
        optionsRounded = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(50))
                .showStubImage(R.drawable.loginbt)
                .showImageForEmptyUri(R.drawable.loginbt)
                .showImageOnFail(R.drawable.loginbt)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // When the fragment is opened with this flag set, the map is opened at once instead of
        // waiting for a tap.
        if(getArguments() !=null && getArguments().getBoolean("FROM_TRACE_SERVICE"))
                Utils.startMap(this);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        Utils.setRegisterButton(activity, preferences, imageLoader, optionsRounded);
    }


    /**
     * Shows or hides the left and right arrows as the scroller moves; the layout may lack the
     * arrows, and then no listener is added.
     */
    private void setScrollArrows() {
        final HorizontalScrollView horizontalScrollView = v.findViewById(R.id.horizontal_scroll);
        final View leftArrow = v.findViewById(R.id.left_arrow);
        final View rightArrow = v.findViewById(R.id.right_arrow);

        if(leftArrow == null || rightArrow == null)
            return;

        horizontalScrollView.getViewTreeObserver()
                .addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                    public void onScrollChanged() {
                        // Distance left to the right end, measured against a fixed content width
                        // of 750dp converted to pixels. At a density of 2 that is 1500px, so with
                        // a viewport width of 1000 and scrollX of 495 the result is 5.
                        int scrollDifference = Utils.dpToPx(getActivity(), 750) - (horizontalScrollView.getWidth() +horizontalScrollView.getScrollX());
                        int scrollX = horizontalScrollView.getScrollX(); //for horizontalScrollView

                        // The left-edge test comes first, so at scrollX 0 only the left arrow is
                        // hidden even if the right end is also in view. Each edge branch hides
                        // just one arrow; the else branch turns both back on after leaving an
                        // edge.
                        if (scrollX == 0) {
                            leftArrow.setVisibility(View.GONE);
                        }else if(scrollDifference<10){
                            rightArrow.setVisibility(View.GONE);
                        }else {
                            leftArrow.setVisibility(View.VISIBLE);
                            rightArrow.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * The scroll listener sits on the window's observer, which outlives this view, so it goes with
     * the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (scrollListener != null)
            v.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Binds each of the ten buttons to its destination. The registry, suggestion form and weather
     * buttons check for a connection first and show a no-internet dialog when offline. The other
     * buttons open their target without that check.
     */
    private void initButtons() {
        v.findViewById(R.id.bt1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the fragment, not the activity, so a permission request made on the
                // way returns to onRequestPermissionsResult here.
                Utils.startCalendar(MenuXadrez.this);
            }
        });
        v.findViewById(R.id.bt2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.performTransaction(new Contacts());
            }
        });
        v.findViewById(R.id.bt3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Utils.isOnline(activity)) {
                    activity.performTransaction(new Registry());
                }else{
                    Utils.getDialog(getActivity(), getString(R.string.no_internet), null);
                }
            }
        });
        v.findViewById(R.id.bt4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.createDetailedList(activity, getString(R.string.menu_informacoes));
            }
        });
        v.findViewById(R.id.bt5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Utils.isOnline(activity)) {
                    Utils.createForm(activity, getString(R.string.menu_sugestao));
                }else{
                    Utils.getDialog(getActivity(), getString(R.string.no_internet), null);
                }
            }
        });
        v.findViewById(R.id.bt6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.createList(activity, getString(R.string.speakers));
            }
        });
        v.findViewById(R.id.bt7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Utils.isOnline(activity)) {
                    activity.performTransaction(new WeatherMain());
                }else {
                    Utils.getDialog(getActivity(), getString(R.string.no_internet), null);
                }
            }
        });
        v.findViewById(R.id.bt8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.createList(activity, getString(R.string.apresentacoes));
            }
        });
        v.findViewById(R.id.bt9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.performTransaction(new Indicacoes());
            }
        });
        v.findViewById(R.id.bt10).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.performTransaction(new Networking());
            }
        });

    }

    /**
     * Shows a Facebook app invite with a fixed app link and preview image. When the SDK reports
     * the dialog cannot be shown, nothing happens and no message is given.
     */
    private void startAppInvites() {
        String appLinkUrl, previewImageUrl;

        appLinkUrl = "https://fb.me/YOUR_APP_LINK_ID";
        previewImageUrl = "https://media.example/filesevent/2036_Untitled-1(1).png";

        if (AppInviteDialog.canShow()) {
            AppInviteContent content = new AppInviteContent.Builder()
                    .setApplinkUrl(appLinkUrl)
                    .setPreviewImageUrl(previewImageUrl)
                    .build();
            AppInviteDialog.show(this, content);
        }
    }

    /**
     * Opens a bottom sheet with Facebook and email options, both sharing the same follow link. The
     * link is built from today's date and the stored user id.
     */
    private void showShareWithDialog(){
        final Dialog shareWith = new Dialog(getActivity(), R.style.MaterialDialogSheet);
        shareWith.setContentView(R.layout.dialog_share_with);
        shareWith.setCancelable(true);
        shareWith.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        shareWith.getWindow().setGravity(Gravity.BOTTOM);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // Date stamp in yyyyMMdd form, eight digits, so it parses as an int in the links below.
        final String idCal = sdf.format(Calendar.getInstance().getTime());
        // Defaults to 0 when no user id is stored. The link's second number then equals the date
        // stamp itself.
        final int userid = preferences.getInt("MYUSERID", 0);

        Log.e("Main", "" + userid);
        Log.e("Main",""+idCal);

        LinearLayout shareFacebook = shareWith.findViewById(R.id.share_facebook);
        shareFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                shareWith.dismiss();

                // Resets the activity window to centered gravity after the bottom-anchored sheet
                // is dismissed.
                getActivity().getWindow().setGravity(Gravity.CENTER);
                ShareDialog shareDialog = new ShareDialog(getActivity());

                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    ShareLinkContent linkContent = new ShareLinkContent.Builder()
                            .setContentTitle(getString(R.string.app_name))
                            .setContentDescription(getString(R.string.FollowMeDesc))
                            .setContentUrl(Uri.parse(getString(R.string.FollowMeLink) + idCal + (Integer.parseInt(idCal) + userid) + "?event_id=" + BackOffice.EVENT_ID))
                            .setImageUrl(Uri.parse("https://media.example/filesevent/2049_android_appicon_512.png"))
                            .build();
                    shareDialog.show(linkContent);
                }
            }
        });

        LinearLayout shareEmail = shareWith.findViewById(R.id.share_email);
        shareEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                shareWith.dismiss();

                getActivity().getWindow().setGravity(Gravity.CENTER);

                try {
                    String body = getString(R.string.FollowMeDesc) + getString(R.string.FollowMeLink) + idCal+ (Integer.parseInt(idCal)+userid) + "?event_id=" + BackOffice.EVENT_ID;
                    Intent i = new Intent(Intent.ACTION_SEND);
                    // Passes an empty recipient list, so the user fills in the address in the
                    // chosen app.
                    i.putExtra(Intent.EXTRA_EMAIL,new String[]{""});
                    i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    i.putExtra(Intent.EXTRA_TEXT, body);
                    i.setType("message/rfc822");
                    i.setType("text/plain");
                    // A chooser lists every app that handles the intent. When none exists, the
                    // catch below shows a toast instead of crashing.
                    startActivity(Intent.createChooser(i, "Send with..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        shareWith.show();


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Timber.e("requestCode " + requestCode);
        // Any denied permission shows the access-denied toast, whatever the request code.
        if(Utils.checkGrantedPermissions(grantResults)){

            // Each code replays the action that asked for the permission: 127 gallery, 122 camera,
            // 124 calendar, 125 map. A granted result with any other code does nothing.
            switch (requestCode){
                case 127:
                    Utils.startGallery(MenuXadrez.this);
                    break;
                case 122:
                    Utils.takePhoto(MenuXadrez.this);
                    break;
                case 124:
                    Utils.startCalendar(MenuXadrez.this);
                    break;
                case 125:
                    Utils.startMap(this);
                    break;
            }
        }else{
            Toast.makeText(getActivity(), getString(R.string.acess_denied), Toast.LENGTH_SHORT).show();
        }
    }



}
