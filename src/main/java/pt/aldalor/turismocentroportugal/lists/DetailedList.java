/*
 * Shows one information theme as a list of items read from the local database, with
 * pull-to-refresh and a refresh button that ask the back office for changes and then reload the
 * list. onCreateView reads the theme from the fragment arguments, fills the adapter from the
 * database and wires the refresh controls. onViewCreated tunes the list and, for the contacts
 * theme, adds an email form as a footer. update() is the shared refresh path: it asks BO for the
 * first page of changes and, when the callback arrives, re-reads the database and pushes the rows
 * into the same adapter. The inner adapter binds each ItemInfo to a reused row, hiding empty
 * fields and loading the item's image from app storage through the shared image loader.
 */
package pt.aldalor.turismocentroportugal.lists;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pt.aldalor.turismocentroportugal.App;
import pt.aldalor.turismocentroportugal.MainActivity;
import pt.aldalor.turismocentroportugal.R;
import pt.aldalor.turismocentroportugal.bd.BDHelper;
import pt.aldalor.turismocentroportugal.bd.ItemInfo;
import pt.aldalor.turismocentroportugal.services.BackOffice;
import pt.aldalor.turismocentroportugal.zcustoms.ImageZoomDetailActivity;
import pt.aldalor.turismocentroportugal.zcustoms.SwipeRefreshCustom;
import pt.aldalor.turismocentroportugal.zcustoms.Utils;

import timber.log.Timber;

public class DetailedList extends ListFragment {
    private ViewGroup container;
    private Activity activity;
    private LayoutInflater inflater;
    private OrderDetailedListAdapter orderAdapter;
    private ImageLoader imageLoader;
    /**
     * Row image settings: ic_empty when the URI is empty, the launcher icon when loading fails,
     * and RGB_565 decoding, which uses two bytes per pixel instead of four.
     */
    protected DisplayImageOptions options;
    private SharedPreferences preferences;
    /**
     * Theme key taken from the arguments; it selects the database rows, builds the refresh
     * preference key "botao"+theme and titles the navigation bar and zoom screen.
     */
    private String theme;
    private SwipeRefreshCustom swipeLayout;
    private BackOffice BO;
    private ImageView refresh;
    private ProgressDialog progress;
    private View v;

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is built and none of the
        // fields below are set.
        if (container == null) {
            return null;
        }
        this.inflater = inflater;
        this.container = container;

        v = inflater.inflate(R.layout.detailed_list, container, false);
        activity = getActivity();
        ImageView imageView = v.findViewById(R.id.background_main);
        Utils.changeBackground(imageView, MainActivity.getCurrentFile());

        imageLoader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton, so this configures the instance that the
        // adapter rows also use.
        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_launcher)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        preferences = App.getInstance().getPreferences();
        // The arguments must carry INFO_THEME; theme is used below without a null check.
        theme = getArguments().getString("INFO_THEME");

        refresh = v.findViewById(R.id.bt_refresh);
        swipeLayout = v.findViewById(R.id.swipe_container);
        BO = App.getInstance().getBO();

        // On a first creation progress is still null here, so update() runs without showing a
        // dialog and the else branch has nothing to dismiss; the dialog is only built a few lines
        // later.
        if (Utils.isOnline(activity)) {
            update();
        } else {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
        }

        // Newlines in the theme text become spaces so the bar title stays on one line.
        Utils.navigationBar(v, theme.replace("\n", " "), activity);
        setRefreshButton();
        progress = new ProgressDialog(container.getContext());
        progress.setIndeterminate(true);
        progress.setCancelable(false);

        // Filling from the local database first means cached rows show at once, even offline; if
        // the query throws, no adapter is set and update() creates one later.
        BDHelper db = BDHelper.getHelper();
        try {
            List<ItemInfo> items = db.getInfo(theme);
            orderAdapter = new OrderDetailedListAdapter(activity);
            orderAdapter.updateData(items);
            setListAdapter(orderAdapter);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setItemsCanFocus(true);
        // Removing the divider and its height leaves row spacing entirely to the row layout.
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                try {
                    // Top edge of the first visible child, or 0 when the list has no children yet.
                    int topRowVerticalPosition =
                            (getListView() == null || getListView().getChildCount() == 0) ?
                                    0 : getListView().getChildAt(0).getTop();
                    // Pull-to-refresh is only allowed at the very top, for example
                    // firstVisibleItem 0 with a top of 0 enables it, while a top of -12 means the
                    // first row is partly scrolled off, so it stays disabled and the gesture
                    // scrolls the list instead.
                    swipeLayout.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0));
                } catch (Exception e) {
                }
            }
        });
        // Only the contacts theme gets the email form, added as a footer so it scrolls after the
        // last item.
        if (theme.equals(getString(R.string.menu_contactos))) {
            LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.sendemail, container, false);
            final EditText emailMessage = linearLayout.findViewById(R.id.editMessage);
            final Button sendEmail = linearLayout.findViewById(R.id.sendSubmitEmail);
            sendEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendEmail(emailMessage.getText().toString());
                }
            });
            getListView().addFooterView(linearLayout);
        }
    }

    /**
     * Shared by first load, the refresh button and the swipe gesture; the result arrives
     * asynchronously in the listener.
     */
    private void update() {
        if (progress != null) {
            progress.show();
            progress.setContentView(R.layout.wait);
        }

        // Requests the first page of BackOffice.RECORDS changes for this theme; the callback
        // re-reads the database and uses the response only to detect failure.
        BO.getUpdatesAndDeletesInfo("false", theme, BackOffice.FIRST_PAGE, BackOffice.RECORDS, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                // Both spinner and button rotation are stopped whichever control started the
                // refresh.
                swipeLayout.setRefreshing(false);
                refresh.clearAnimation();
                if (progress != null) {
                    progress.dismiss();
                }
                // A response equal to the string "error" marks a failed request.
                if (response != null && response.equals("error")) {
                    showErrorDialog();
                } else if (isAdded()) {
                    BDHelper db = BDHelper.getHelper();
                    // Starts empty so a failed query clears the list instead of passing null to
                    // the adapter.
                    List<ItemInfo> items = new ArrayList<>();
                    try {
                        items = db.getInfo(theme);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    // The adapter is missing only when the initial database read in onCreateView
                    // failed.
                    if (orderAdapter != null) {
                        orderAdapter.updateData(items);
                    } else {
                        orderAdapter = new OrderDetailedListAdapter(activity);
                        orderAdapter.updateData(items);
                        getListView().setAdapter(orderAdapter);
                    }
                }
            }
        });
    }

    private void setRefreshButton() {
        Timber.w("Estado do butao de refresh  " + preferences.getBoolean("botao" + theme, false));
        // The button is shown and pulses only when the device is online, the stored flag for this
        // theme is true and the event date has not passed; otherwise it keeps the visibility set
        // in the layout.
        if (Utils.isOnline(activity) && preferences.getBoolean("botao" + theme, false)
                && !Utils.dateEventPassed()) {
            v.findViewById(R.id.bt_refresh).setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.alpha);
            refresh.startAnimation(animation);
        }
        // The click handler is attached whatever the visibility result above.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (Utils.isOnline(activity)) {
                    Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.refresh_rotation);
                    refresh.startAnimation(rotation);
                    // The dialog is shown here before update(), which shows it again and sets the
                    // wait layout.
                    progress.setIndeterminate(true);
                    progress.setCancelable(false);
                    progress.show();
                    progress.setContentView(R.layout.wait);
                    update();
                } else {
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                    }
                    // Offline, no request is made and only a message dialog appears.
                    Utils.getDialog(activity, getString(R.string.erro_message_first_time), null);
                }
            }
        });
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (Utils.isOnline(activity)) {
                    update();
                } else {
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                    }
                    Utils.getDialog(activity, getString(R.string.erro_message_first_time), null);
                    // Without this the swipe spinner would keep turning, since no callback will
                    // arrive to stop it.
                    swipeLayout.setRefreshing(false);
                }

            }
        });
        // getColor(int) on Resources resolves the four colours the spinner cycles through.
        swipeLayout.setColorSchemeColors(getResources().getColor(android.R.color.black), getResources().getColor(android.R.color.white),
                getResources().getColor(R.color.medium_gray), getResources().getColor(android.R.color.white));
    }

    private void showErrorDialog() {
        // Skipped when the fragment has been detached before the response arrived, since getString
        // needs an attached fragment.
        if (isAdded()) {
            Utils.showDialog(activity, getString(R.string.error_message), Utils.DO_NOTHING);
        }
    }

    private void sendEmail(String bodyEmailMessage) {
        // Only an exactly empty body is rejected; text of spaces passes through.
        if (bodyEmailMessage.equals("")) {
            Toast.makeText(getActivity(), "Insira texto para enviar o email", Toast.LENGTH_LONG).show();

        } else {
            Intent i = new Intent(Intent.ACTION_SEND);
            // Recipient comes from the stored MAIL_CONTACTO preference, falling back to a built-in
            // address.
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{preferences.getString("MAIL_CONTACTO", "info@contact.example")});
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            i.putExtra(Intent.EXTRA_TEXT, bodyEmailMessage);
            // The message/rfc822 type limits the chooser to apps that handle email.
            i.setType("message/rfc822");
            try {
                startActivity(Intent.createChooser(i, getString(R.string.info_mail_chooser)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), getString(R.string.compatible_apps), Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Inner class so rows can reach the fragment's theme, loader, options and progress dialog.
     */
    public class OrderDetailedListAdapter extends BaseAdapter {

        private List<ItemInfo> items;
        private Context context;

        public OrderDetailedListAdapter(Context context) {
            this.context = context;
        }

        /**
         * Keeps the list reference as given and redraws; passing null makes the count 0.
         */
        public void updateData(List<ItemInfo> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public int getCount() {
            return items != null ? items.size() : 0;
        }

        public Object getItem(int position) {
            return items != null ? items.get(position) : null;
        }

        public long getItemId(int position) {
            // Ids are positions, so they are not stable across updateData calls.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.row_detailed_list, parent, false);
            }
            // Binding any row means data is ready, so the wait dialog is closed here.
            if (progress != null) {
                progress.dismiss();
            }

            // Reused rows may carry a previous row's image state, so both images start hidden.
            v.findViewById(R.id.imageBottom).setVisibility(View.GONE);
            v.findViewById(R.id.imageTop).setVisibility(View.GONE);

            ItemInfo item = (ItemInfo) getItem(position);
            final String title = item.getTitle();
            String description = item.getDescription();
            String url = item.getUrl();
            final String imageLink = item.getImageLink();

            String option_1 = item.getOption_1();
            String option_2 = item.getOption_2();
            String option_3 = item.getOption_3();


            ImageView image = v.findViewById(R.id.imageTop);
            if (imageLink != null) {
                try {
                    File file = new File(activity.getFilesDir(), imageLink);
                    // onDestroy destroys the shared loader, so it may need a new init before use.
                    if (!imageLoader.isInited()) {
                        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
                    }
                    // Images are stored by relative name under the app files directory and loaded
                    // as a file URI.
                    imageLoader.displayImage("file://" + file.getPath(), image, options);
                    image.setVisibility(View.VISIBLE);
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Bundle bundle = new Bundle();
                                bundle.putString("fileLink", imageLink);
                                // The zoom screen gets the stored file name and the theme as its
                                // bar title.
                                bundle.putString("titleBar", theme);
                                Intent intent = new Intent(getActivity(), ImageZoomDetailActivity.class);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                image.setVisibility(View.GONE);
            }

            TextView titleNav = v.findViewById(R.id.title);
            // Every theme except the one matching menu_regulamento (case-insensitive) shows a bold
            // title.
            if (!theme.equalsIgnoreCase(getString(R.string.menu_regulamento))) {
                titleNav.setText(title);
                titleNav.setTypeface(titleNav.getTypeface(), Typeface.BOLD);
                titleNav.setVisibility(View.VISIBLE);
            } else {
                titleNav.setVisibility(View.GONE);
            }

            TextView descriptionTV = v.findViewById(R.id.description);
            // Description is hidden when null or when its text contains "null" anywhere; an empty
            // string is still shown.
            if (description == null || description.equals("null") || description.contains("null")) {
                descriptionTV.setVisibility(View.GONE);
            } else {
                descriptionTV.setText(description);
                descriptionTV.setVisibility(View.VISIBLE);
            }

            TextView option_1_view = v.findViewById(R.id.option_1);
            // Each option, like the URL below, is hidden when null, empty or containing "null".
            if (option_1 == null || option_1.equals("") || option_1.contains("null")) {
                option_1_view.setVisibility(View.GONE);
            } else {
                option_1_view.setVisibility(View.VISIBLE);
                option_1_view.setText(option_1);
            }

            TextView option_2_view = v.findViewById(R.id.option_2);
            if (option_2 == null || option_2.equals("") || option_2.contains("null")) {
                option_2_view.setVisibility(View.GONE);
            } else {
                option_2_view.setVisibility(View.VISIBLE);
                option_2_view.setText(option_2);
            }

            TextView option_3_view = v.findViewById(R.id.option_3);
            if (option_3 == null || option_3.equals("") || option_3.contains("null")) {
                option_3_view.setVisibility(View.GONE);
            } else {
                option_3_view.setVisibility(View.VISIBLE);
                option_3_view.setText(option_3);
            }


            TextView link = v.findViewById(R.id.link);
            if (url == null || url.equals("") || url.contains("null")) {
                link.setVisibility(View.GONE);
            } else {
                link.setVisibility(View.VISIBLE);
                link.setText(url);
            }

            return v;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears memory and disc caches and destroys the shared loader when the fragment ends,
        // which is why getView re-initialises it.
        if (imageLoader != null && imageLoader.isInited()) {
            imageLoader.clearMemoryCache();
            imageLoader.clearDiscCache();
            imageLoader.destroy();
            System.gc();
        }
    }


    @Override
    public void onDestroyView() {
        // Dismissed before the view goes away so the dialog does not outlive the window it belongs
        // to.
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        super.onDestroyView();
    }
}
