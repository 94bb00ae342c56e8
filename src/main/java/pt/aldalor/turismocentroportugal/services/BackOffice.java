package pt.aldalor.turismocentroportugal.services;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.util.Base64;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.turismocentroportugal.App;
import pt.aldalor.turismocentroportugal.R;
import pt.aldalor.turismocentroportugal.ThemesName;
import pt.aldalor.turismocentroportugal.bd.BDHelper;
import pt.aldalor.turismocentroportugal.bd.ItemBeacon;
import pt.aldalor.turismocentroportugal.bd.ItemCalendar;
import pt.aldalor.turismocentroportugal.bd.ItemCategory;
import pt.aldalor.turismocentroportugal.bd.ItemCategoryTrialRel;
import pt.aldalor.turismocentroportugal.bd.ItemCountry;
import pt.aldalor.turismocentroportugal.bd.ItemFile360;
import pt.aldalor.turismocentroportugal.bd.ItemInfo;
import pt.aldalor.turismocentroportugal.bd.ItemNew;
import pt.aldalor.turismocentroportugal.bd.ItemPoint;
import pt.aldalor.turismocentroportugal.bd.ItemPublicity;
import pt.aldalor.turismocentroportugal.bd.ItemRanking;
import pt.aldalor.turismocentroportugal.bd.ItemRegisteredUser;
import pt.aldalor.turismocentroportugal.bd.ItemSubcategory;
import pt.aldalor.turismocentroportugal.bd.ItemTeam;
import pt.aldalor.turismocentroportugal.bd.ItemTrial;
import pt.aldalor.turismocentroportugal.beacons.BeaconsMonitoringService;
import pt.aldalor.turismocentroportugal.services.object_requests.ArrayRequest;
import pt.aldalor.turismocentroportugal.services.object_requests.ObjectRequest;
import pt.aldalor.turismocentroportugal.services.object_requests.StringRequest;
import pt.aldalor.turismocentroportugal.services.object_requests.TokenRequest;
import pt.aldalor.turismocentroportugal.socialNetworks.facebook.IFacebook;

import timber.log.Timber;

/**
 * Each instance binds one Context, which is used for the calendar content resolver, the files
 * directory, string resources and the activity manager. Preferences, the database helper and the
 * request queue come from application-wide singletons, so every instance shares the same cached
 * token, sync dates and stored user profile.
 */
public class BackOffice {

    /**
     * Preference key for the agenda's last sync date. Each incremental sync method reads a key
     * like this one, falls back to OLDER_DATE when the key is absent, and writes back the
     * response's "date" once its work is done.
     */
    private static final String AGENDA_DATA = "agendaData";
    /**
     * Preference key for the beacon sync date; getUpdatesAndDeletesBeacons advances it only when
     * no update row failed, and it writes it with commit rather than apply.
     */
    private static final String BEACON_DATA = "beaconData";
    /**
     * Preference key for the ranking rows' sync date. getClassifications moves the stored value
     * back 10 seconds before sending it, while every other key is sent exactly as stored.
     */
    private static final String CLASSIFICATIONS = "classificationsData";
    /**
     * Preference key for the classification categories' sync date, which getClassificationCategory
     * writes after its last page.
     */
    private static final String CLASSIFICATION_CATEGORY = "categoriesData";
    /**
     * Preference key for the countries' sync date. getClassificationCountries also prefixes the
     * same text with "botao" to build a flag key, giving "botaocountrisData".
     */
    private static final String CLASSIFICATION_COUNTRIES = "countrisData";
    /**
     * Preference key for the sync date of registered users, written by
     * getClassificationRegisteredUsers after its last page.
     */
    private static final String CLASSIFICATION_REGISTERED_USERS = "registeredUsersData";
    /**
     * Preference key for the teams' sync date, written by getClassificationTeams after its last
     * page.
     */
    private static final String CLASSIFICATION_TEAMS = "teamsData";
    /**
     * Preference key for the trials' sync date, written by getClassificationTrials after its last
     * page.
     */
    private static final String CLASSIFICATION_TRIALS = "trialsData";
    /**
     * Sent in write requests as CREATED_BY, emp_id, EMP_ID or empId, depending on the endpoint,
     * and in the PostImage query string.
     */
    private static final int EMPLOYEE_ID = 2219;
    /**
     * Page number that starts every paged chain. The publicity sync also uses it to post its click
     * and print counters only once per chain, on the first page.
     */
    public static final int FIRST_PAGE = 0;
    private static final String NEWS_DATA = "newsData";
    /**
     * Date sent when no sync date is stored yet, so a first sync asks for every row changed since
     * then. dateFormat.parse reads only the leading pattern, so the trailing ".000Z" is ignored
     * when getClassifications parses this value.
     */
    public static final String OLDER_DATE = "2004-02-11T00:00:00.000Z";
    private static final String POINTS_DATA = "pointsData";
    private static final String PUB_DATA = "pubData";
    /**
     * Page size, and also the threshold that ends a chain. A page with 20 or more "updates" causes
     * a request for page + 1, and a page with fewer is treated as the last one. For example, pages
     * of 20, 20 and 3 rows give three requests.
     */
    public static final int RECORDS = 20;
    /**
     * Base for the news, feed, code and agenda endpoints; the other endpoints build their full
     * addresses inline.
     */
    private static final String SERVICE_URL = "https://serviceevent.example/api/";
    /**
     * Graph API base shared by the three Facebook calls. Those calls send no back-end token.
     */
    private static final String URL_FACEBOOK = "https://graph.facebook.com/";
    /**
     * Public and not final, so its value is read each time a URL or body is built. A change
     * affects only the requests built after it.
     */
    public static int EVENT_ID = 2102;
    /**
     * Read once, during class initialisation, to build ADMIN. Nothing in the shown code writes to
     * it afterwards.
     */
    private static boolean FLAG = false;
    /**
     * Built when the class initialises from FLAG's value at that moment, so it is "?admin=false".
     * Later changes to FLAG would not change this string.
     */
    static final String ADMIN = "?admin=" + BackOffice.FLAG;
    /**
     * Shared by every instance. It parses the "T"-separated server dates and formats the UTC
     * CREATED stamp. Its zone starts as the device default; getItemCalendar and
     * postClicksAndPrintsOfPublicity set it to UTC, and it then stays UTC for every later parse or
     * format, including those in getClassifications, getItemPublicity and formatMyDate.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
            Locale.getDefault());
    /**
     * The shown code never changes this formatter's zone, so it renders instants as HH:mm in the
     * device's default zone. getItemCalendar and formatMyHour both use it.
     */
    private static final SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Like hourFormat, it keeps the default zone, so a UTC agenda instant is stored under the
     * local calendar day.
     */
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * getItemPublicity copies dateFormat's zone into this formatter before using it, so dates are
     * rewritten in the zone in which they were parsed.
     */
    private static final SimpleDateFormat dateAndTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
            Locale.getDefault());
    /**
     * Initial timeout in milliseconds for every policy() object. Changing it affects only the
     * policies created afterwards.
     */
    private int socketTimeout = 5000;
    /**
     * The timeout starts at 5000 ms, with up to 3 retries. With a multiplier of 1.0, Volley
     * doubles the timeout on each retry: 5 s, 10 s, 20 s, 40 s. Volley counts the retries and
     * grows the timeout on the policy object, so each request gets a new one.
     */
    private RetryPolicy policy() {
        return new DefaultRetryPolicy(socketTimeout, 3, 1.0F);
    }

    /**
     * Needed for the calendar provider, getFilesDir, string resources, ThemesName and
     * getSystemService; a missing context breaks image saving and agenda calendar updates.
     */
    private Context context;

    /**
     * Application singleton. Every request in this class reaches the network through its
     * addToRequestQueue.
     */
    private App staticInstance;

    /**
     * Holds the cached token and its expiry, all sync dates and flags, the stored user profile
     * (MYUSERID and related keys), the registration id and the values fetched by getParamByEvent.
     */
    private SharedPreferences preferences;
    /**
     * Sent as PLATFORM in code, social sign-up and publicity bodies, and as the platform query in
     * getCodesByUser.
     */
    private static final String PLATFORM = "android";

    /**
     * Taken from BDHelper.getHelper(); the beacon sync replaces it with a new BDHelper(context)
     * only when it is null.
     */
    private BDHelper db;

    /**
     * Starts no network work. App.getInstance() must already exist, since the constructor takes
     * the preferences and the request queue owner from it.
     */
    public BackOffice(Context c) {
        this.context = c;
        preferences = App.getInstance().getPreferences();
        db = BDHelper.getHelper();
        staticInstance = App.getInstance();
    }

    /**
     * Posts to the token endpoint. On success it stores the token and an absolute expiry, then
     * hands the token string to the callback. If the body lacks "access_token", the callback is
     * never called. A network failure goes through errorListener("getToken", callback), which
     * hands the callback the text "error" in place of a token, and the callers here pass whatever
     * they receive on as the token.
     */
    private void getTokenFromService(final Response.Listener callback) {

        TokenRequest tr = new TokenRequest(Request.Method.POST, "https://serviceevent.example/token", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    // The body is parsed as JSON; only its "access_token" field is used.
                    JSONObject jsonObject = new JSONObject(response);
                    String token = jsonObject.getString("access_token");

                    // The stored value is an absolute epoch time in milliseconds, not a duration.
                    // A token fetched at time t is reused by getToken until currentTimeMillis
                    // reaches t + 1,800,000.
                    long hourExpire = System.currentTimeMillis() + 1800000; // expires in 30 minutes
                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putString("MYTOKEN", token);
                    editor.putLong("MYTOKENDATE", hourExpire);
                    // apply writes to disk later, but the in-memory preferences change at once, so
                    // a getToken call straight after this sees the new token.
                    editor.apply();

                    // The 401 handlers call this method with a null callback only to refresh the
                    // cache, so the null check is required.
                    if (callback != null)
                        callback.onResponse(token);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, errorListener("getToken", callback));

        // A new policy object for each request, because Volley keeps the retry count and the grown
        // timeout on the policy.
        tr.setRetryPolicy(policy());
        staticInstance.addToRequestQueue(tr);
    }

    /**
     * Entry point that every back-end request goes through. The callback receives the token as an
     * Object, which the callers cast to String. Two calls made while the token is expired each
     * start their own token request; nothing merges them.
     */
    public void getToken(final Response.Listener callback) {
        // A missing expiry reads as 0, so the first call on a fresh install always goes to the
        // network.
        long date = preferences.getLong("MYTOKENDATE", 0);
        final String token = preferences.getString("MYTOKEN", null);

        // Both conditions must hold: a token stored with a past expiry, or an expiry with no
        // token, leads to a new request.
        if (System.currentTimeMillis() < date && token != null) {
            if (callback != null)
                callback.onResponse(token);
        } else {
            // The callback fires later, from the token response, and not before this method
            // returns.
            getTokenFromService(callback);
        }
    }

    //
    // /GetUpdatesAndDeletes/{EVENT_ID}?date=...&page=...&records=...&lang=...
    //
    public void getUpdatesAndDeletesNewsByPage(final int page, final int records, final Response.Listener listener) {

        //get last date or default date
        final String date = preferences.getString(NEWS_DATA, OLDER_DATE);

        // Every page of one chain sends the same date, because NEWS_DATA is rewritten only after
        // the last page. The language comes from the "language" preference, defaulting to "pt".
        final String url = SERVICE_URL + "News/GetUpdatesAndDeletes/" + EVENT_ID
                + "?date=" + date
                + "&page=" + page
                + "&records=" + records
                + "&lang=" + preferences.getString("language", "pt");

        // The request is built inside the token callback, so the URL was already fixed, from the
        // date and page, before any token request.
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {

                // Passing null as the body makes this a plain GET. The token goes in the last
                // argument.
                ObjectRequest newsUpdateByDate = new ObjectRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject response) {

                                try {
                                    // Deletes are applied before updates. A row id present in both
                                    // lists of one page therefore ends up stored.
                                    JSONArray deletes = response.getJSONArray("deletes");

                                    Log.e("noticias updates", response.toString(4));

                                    if (deletes.length() > 0) {
                                        for (int i = 0; i < deletes.length(); i++) {
                                            JSONObject object = deletes.getJSONObject(i);
                                            // A row without DELETED_ROW_ID throws, which skips the
                                            // rest of the page and reaches the "error" branch
                                            // below.
                                            db.deleteNewsRow(object.getString("DELETED_ROW_ID"));
                                        }
                                    }

                                    // Each update becomes an ItemNew carrying only its thumbnail;
                                    // getNewById fetches and saves the full image for one item.
                                    JSONArray updates = response.getJSONArray("updates");

                                    if (updates.length() > 0) {
                                        for (int i = 0; i < updates.length(); i++) {
                                             JSONObject object = updates.getJSONObject(i);
                                            // Decodes IMAGES_MINI into "newsThumb" + id + ".jpg",
                                            // or falls back to "newsDefault.jpg" when the field is
                                            // empty or "null".
                                            ItemNew new_ = getItemNewWithoutImage(object);
                                            db.createOrUpdateItemNew(new_);
                                            // Replaces the handled row with null to drop the
                                            // reference. The array length stays the same, so the
                                            // page-size check below still counts every row.
                                            updates.put(i, null);
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Neither the next page nor the new date: the next sync asks
                                    // again from the old date.
                                    if (listener != null)
                                        listener.onResponse("error");
                                    return;
                                }

                                try {

                                    // A full page, meaning 20 or more rows, asks for the next one;
                                    // a page of exactly 20 therefore costs one more request, which
                                    // may return no rows and then ends the chain.
                                    if (response.getJSONArray("updates").length() >= RECORDS) {

                                        // The recursion passes RECORDS, not the caller's records,
                                        // so only the first page can use a different size.
                                        getUpdatesAndDeletesNewsByPage(page + 1, RECORDS, listener);

                                    } else {

                                        // getString throws if "date" is missing; that lands in the
                                        // catch below and the listener is never called.
                                        String newsNewDate = response.getString("date");

                                        // org.json's getString turns a JSON null into the text
                                        // "null", which is why this comparison is there; getString
                                        // never returns a Java null.
                                        if (newsNewDate != null && !newsNewDate.equals("null")) {
                                            SharedPreferences.Editor editor = preferences.edit();
                                            // The flags are written together with the new date,
                                            // and only when the server sent one.
                                            editor.putBoolean("getNews", true);
                                            editor.putBoolean("botaoNews", false);
                                            editor.putString(NEWS_DATA, newsNewDate);
                                            editor.apply();
                                        }

                                        // Only the last page reports success, and it does so with
                                        // null.
                                        if (listener != null) {
                                            listener.onResponse(null);
                                        }
                                    }

                                } catch (Exception e) {
                                    // Failures at this stage are only logged. The caller's
                                    // listener then receives neither null nor "error".
                                    e.printStackTrace();
                                }

                            }
                        }, errorListener("getUpdatesAndDeletesNewsByPage", listener),
                        (String) token);
                // A new retry policy per request; see policy().
                newsUpdateByDate.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(newsUpdateByDate);
            }
        });
    }

    /**
     * A one-shot feed query rather than a sync. rowNum is sent as "last" and records as the page
     * size, and nothing is stored locally.
     */
    public void getFeedByEvent(final int rowNum, final int records, final String date, final Response.Listener listener) {

        // The date argument is sent exactly as given; this method reads no preference.
        final String url = SERVICE_URL + "Feed/FeedByEvent/" + EVENT_ID + "?date=" + date + "&last="
                + rowNum + "&records=" + records;

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                Log.e("FEED", "URL " + url);
                // No retry policy is set on this request, unlike most others in the class.
                ArrayRequest feedByEvent = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        // An empty array reaches the listener as null, and a non-empty one is
                        // passed through unchanged.
                        if (response.length() > 0) {

                            if (listener != null) {
                                listener.onResponse(response);
                            }

                        } else {
                            if (listener != null) {
                                listener.onResponse(null);
                            }
                        }
                    }
                }, errorListener("getFeedByEvent", listener), (String) token);
                // The request goes to the queue directly, with whatever retry policy ArrayRequest
                // sets itself.
                staticInstance.addToRequestQueue(feedByEvent);
            }
        });
    }

    /**
     * Checks whether the device's stored registration id is already registered on the server for
     * this user, and posts it through postCode when it is missing.
     */
    public void getCodesByUser(final int user, final Response.Listener listener) {

        // The query carries the platform, so the server can filter by it.
        final String url = SERVICE_URL + "Code/GetCodesByUser/" + user + "?platform=" + PLATFORM;

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ArrayRequest listOfRegistrationIds = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        // Read when the response arrives, not when the call was made, so a
                        // registration id saved in between is the one checked.
                        final String registrationId = preferences.getString("registration_id", null);

                        boolean putCode = false;

                        if (response != null) {
                            // Scans the CODE fields and stops at the first one equal to the stored
                            // id. A row without CODE throws, is logged, and the scan moves on to
                            // the next row.
                            for (int i = 0; i != response.length(); i++) {
                                try {
                                    // The stored id is the receiver of equals, so the stored
                                    // value, not the server row, decides the match.
                                    if (registrationId.equals(response.getJSONObject(i).getString("CODE"))) {
                                        putCode = true;
                                        break;
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // postCode saves the id again and posts it with this event, the
                            // platform and, when known, the user id.
                            if (!putCode)
                                postCode(preferences.getString("registration_id", null));

                            // The listener hears "" once the check is done, whether or not a post
                            // was started; with a null response it is not called at all.
                            if (listener != null)
                                listener.onResponse("");

                        }
                    }
                }, errorListener("getCodesByUser", listener), (String) token);

                listOfRegistrationIds.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(listOfRegistrationIds);
            }
        });
    }

    /**
     * Registers a device code with the back end. The success callback only logs, and errors go to
     * errorListener with no listener, so the caller never learns the outcome.
     */
    public void postCode(final String registrationId) {

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {

                JSONObject user = new JSONObject();

                // Saved before the body is built, so the id is kept locally even if the request
                // then fails.
                preferences.edit().putString("registration_id", registrationId).apply();

                try {

                    // MYUSERID defaults to 0, and 0 leaves USER_ID out of the body entirely.
                    int userId = preferences.getInt("MYUSERID", 0);

                    // Only a stored non-zero user id is attached, tying the code to that user on
                    // the server.
                    if (userId != 0)
                        user.put("USER_ID", userId);

                    user.put("EVENT_ID", EVENT_ID);
                    user.put("CODE", registrationId);
                    user.put("PLATFORM", PLATFORM);
                    user.put("CREATED_BY", EMPLOYEE_ID);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Returning here means a body that failed to build is never sent.
                    return;
                }

                Timber.w("URL " + SERVICE_URL + "Code/PostCode" + " json: " + user);
                // The extra final argument (true) is an ObjectRequest option that is also used by
                // postInfo, postImageToFiles and putUser.
                ObjectRequest postCode = new ObjectRequest(Request.Method.POST, SERVICE_URL + "Code/PostCode", user,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Timber.w("URL " + SERVICE_URL + "Code/PostCode" + " response: " + response);
                            }
                        },
                        errorListener("postCode", null), (String) token, true);
                // Same per-request retry policy as the other calls.
                postCode.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(postCode);
            }
        });
    }

    /*
     * UPDATES / DELETES AGENDA
     * /agenda/GetUpdatesAndDeletes/{EVENT_ID}?date=...&lang=...
     * */
    public void getUpdateAgendaByDate(final Response.Listener listener) {

        // The agenda sync has no paging: one request returns every change since the stored date.
        final String date = preferences.getString(AGENDA_DATA, OLDER_DATE);

        // The language comes from the "language" preference, defaulting to "pt", and is sent with
        // the date.
        final String url = SERVICE_URL + "agenda/GetUpdatesAndDeletes/" + EVENT_ID + "?date="
                + date + "&lang=" + preferences.getString("language", "pt");

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                Log.e("BO", "URL " + url);
                ObjectRequest agendaUpdateByDate = new ObjectRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject response) {

                                // The database and calendar provider writes run off the callback
                                // thread. AsyncTask.execute runs tasks one at a time, in the order
                                // they were submitted.
                                new AsyncTask<JSONObject, Void, Void>() {

                                    // The response is kept in a field so that onPostExecute can
                                    // read "date" after the background work.
                                    JSONObject response = null;
                                    // Set by the catch block. It keeps the date unchanged and
                                    // makes the listener receive "error".
                                    boolean failed = false;

                                    @Override
                                    protected Void doInBackground(JSONObject... params) {
                                        try {

                                            // Holds up to two lists, under the keys "deletes" and
                                            // "updates". A key exists only when the matching array
                                            // was non-empty.
                                            TreeMap<String, ArrayList<ItemCalendar>> listOfEventsToChange = new TreeMap<>();
                                            this.response = params[0];
                                            JSONArray deletes = this.response.getJSONArray("deletes");

                                            if (deletes.length() > 0) {

                                                ArrayList<ItemCalendar> listOfEventsToDelete = new ArrayList<ItemCalendar>();

                                                for (int i = 0; i < deletes.length(); i++) {

                                                    JSONObject object = deletes.getJSONObject(i);
                                                    // The local row is read before it is deleted,
                                                    // because its calendar event id is needed afterwards
                                                    // to remove the system calendar event; after
                                                    // deleteAgendaRow that id would be gone.
                                                    ItemCalendar toDelete = db.getCalendarItemById(object.getString("DELETED_ROW_ID"));
                                                    if (toDelete != null)
                                                        listOfEventsToDelete.add(toDelete);

                                                    // The database row is deleted whether or not a local
                                                    // copy was found.
                                                    db.deleteAgendaRow(object.getString("DELETED_ROW_ID"));
                                                }

                                                listOfEventsToChange.put("deletes", listOfEventsToDelete);
                                            }

                                            final JSONArray updates = this.response.getJSONArray("updates");

                                            if (updates.length() > 0) {
                                                ArrayList<ItemCalendar> listOfEventsToUpdate = new ArrayList<ItemCalendar>();

                                                for (int i = 0; i < updates.length(); i++) {

                                                    JSONObject object = updates.getJSONObject(i);

                                                    ItemCalendar newItem = getItemCalendar(object);
                                                    // The stored row is looked up before
                                                    // createOrUpdateItemAgenda overwrites it, so its
                                                    // calendar event id can be carried over.
                                                    ItemCalendar agenda = db.getCalendarItemById(newItem.getId());

                                                    // Only rows that already exist and carry a non-zero
                                                    // calendar event id are queued for a calendar
                                                    // update. New rows, and rows never added to the
                                                    // calendar, get only the database write.
                                                    if (agenda != null) {
                                                        if (agenda.getCalendarEventId() != 0) {
                                                            newItem.setCalendarEventId(agenda.getCalendarEventId());
                                                            listOfEventsToUpdate.add(newItem);
                                                        }
                                                    }
                                                    // Saves the new row; for carried-over rows this
                                                    // keeps the calendar event id, which getItemCalendar
                                                    // leaves unset.
                                                    db.createOrUpdateItemAgenda(newItem);
                                                    // Nulls the handled entry; the later steps use the
                                                    // collected lists, not this array.
                                                    updates.put(i, null);
                                                }

                                                listOfEventsToChange.put("updates", listOfEventsToUpdate);
                                            }

                                            // Calendar deletions run after all database deletions,
                                            // using the event ids captured above.
                                            if (listOfEventsToChange.containsKey("deletes")) {
                                                ArrayList<ItemCalendar> deletesCal = listOfEventsToChange.get("deletes");
                                                for (int i = 0; i != deletesCal.size(); i++) {
                                                    // An event id of 0 means no calendar event is
                                                    // linked, so there is nothing to remove.
                                                    if (deletesCal.get(i).getCalendarEventId() != 0) {
                                                        ContentResolver cr = context.getContentResolver();
                                                        // Builds the event's row URI from the events table
                                                        // URI. For example, event id 42 gives that URI with
                                                        // "/42" appended.
                                                        Uri deleteUri = ContentUris.withAppendedId(android.provider.CalendarContract.Events.CONTENT_URI, deletesCal.get(i).getCalendarEventId());
                                                        cr.delete(deleteUri, null, null);
                                                    }
                                                }
                                            }

                                            if (listOfEventsToChange.containsKey("updates")) {
                                                ArrayList<ItemCalendar> updatesCal = listOfEventsToChange.get("updates");

                                                for (int i = 0; i != updatesCal.size(); i++) {

                                                    final ItemCalendar item = updatesCal.get(i);

                                                    ContentResolver cr = context.getContentResolver();
                                                    ContentValues values = new ContentValues();
                                                    values.put(CalendarContract.Events.TITLE, item.getTitle());
                                                    values.put(CalendarContract.Events.DESCRIPTION, item.getDescription());
                                                    // The calendar id is fixed at 1, so every updated
                                                    // event is moved into that calendar.
                                                    values.put(CalendarContract.Events.CALENDAR_ID, 1);
                                                    values.put(CalendarContract.Events.EVENT_LOCATION, context.getString(R.string.Location));

                                                    // The event is tagged with the device's current
                                                    // default zone.
                                                    values.put(android.provider.CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

                                                    Uri updateUri = ContentUris.withAppendedId(android.provider.CalendarContract.Events.CONTENT_URI, item.getCalendarEventId());
                                                    // Start and end times are not among the values
                                                    // written here, so the calendar event keeps the
                                                    // times it already has.
                                                    cr.update(updateUri, values, null, null);
                                                    // Marks the row as synced with the calendar and
                                                    // saves it a second time, after the save made in the
                                                    // update loop above.
                                                    item.setCalendarCheck("true");
                                                    db.createOrUpdateItemAgenda(item);
                                                }
                                            }

                                            // JSONObject.length counts keys. Reaching this line
                                            // means "deletes" and "updates" were both read, so the
                                            // flag is set whenever the background work finished
                                            // without an exception.
                                            if (this.response.length() > 0) {
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putBoolean("getAgenda", true);
                                                editor.apply();
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            // Any exception, from JSON, a date parse or the
                                            // provider, stops the remaining steps; rows already
                                            // handled stay changed.
                                            failed = true;
                                        }

                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);

                                        try {

                                            // Runs on the main thread after the background work.
                                            // The new date is saved only when that work completed,
                                            // so a partial sync is asked again from the old date.
                                            String agendaNewDate = this.response.getString("date");

                                            if (!failed && agendaNewDate != null && !agendaNewDate.equals("null")) {
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putString(AGENDA_DATA, agendaNewDate);
                                                editor.apply();
                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // The listener gets null, or "error" when the work failed.
                                        if (listener != null) {
                                            listener.onResponse(failed ? "error" : null);
                                        }
                                    }

                                }.execute(response);

                            }
                        }, errorListener("getUpdateAgendaByDate", listener),
                        (String) token);
                agendaUpdateByDate.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(agendaUpdateByDate);
            }
        });
    }

    //
    // /Agenda/GetAgendaById/{id}?admin=false
    //
    public void getAgendaById(final String agendaId, final Response.Listener listener) {

        // Fetches a single agenda row. ADMIN appends "?admin=false" to the URL.
        final String url = SERVICE_URL + "Agenda/GetAgendaById/"
                + agendaId + ADMIN;

        Log.e("Backoffice", "URL: " + url);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {

                ObjectRequest getAgendaById = new ObjectRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject response) {
                                // A null response skips all work, and the listener is then never
                                // called.
                                if (response != null) {
                                    // The work runs through the same serial AsyncTask path as the
                                    // agenda sync.
                                    new AsyncTask<JSONObject, Void, Void>() {

                                        @Override
                                        protected Void doInBackground(JSONObject... params) {
                                            JSONObject response = params[0];

                                            try {
                                                ItemCalendar newItem = getItemCalendar(response);
                                                ItemCalendar agenda = db.getCalendarItemById(newItem.getId());

                                                // Values from the stored row are copied onto the
                                                // fetched one, because the fetched row fully
                                                // replaces the stored one.
                                                if (agenda != null) {
                                                    if (agenda.getCalendarEventId() != 0)
                                                        newItem.setCalendarEventId(agenda.getCalendarEventId());

                                                    // Copies the stored thumbnail name unconditionally,
                                                    // replacing any thumbnail that getItemCalendar
                                                    // decoded from this response.
                                                    newItem.setThumbnail(agenda.getThumbnail());
                                                }

                                                // Exceptions are only logged, and onPostExecute
                                                // still reports success with null even if nothing
                                                // was saved.
                                                db.createOrUpdateItemAgenda(newItem);

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void aVoid) {
                                            super.onPostExecute(aVoid);
                                            // Null is the only value this method passes to the
                                            // listener on success.
                                            if (listener != null) {
                                                listener.onResponse(null);
                                            }
                                        }
                                    }.execute(response);
                                }
                            }
                        }, errorListener("getAgendaById", listener),
                        (String) token);
                getAgendaById.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(getAgendaById);
            }
        });
    }

    // /News/GetNewsById/{id}?admin=false
    public void getNewById(final String newId, final Response.Listener listener) {

        // Fetches one full news item. Unlike the sync, which stores only thumbnails, getItemNew
        // also saves IMAGES as "news" + id + ".jpg".
        final String url = SERVICE_URL + "News/GetNewsById/"
                + newId + ADMIN;

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {

                ObjectRequest aNew = new ObjectRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject response) {

                                // There is no null check on the response here, unlike
                                // getAgendaById.
                                new AsyncTask<JSONObject, Void, Void>() {

                                    @Override
                                    protected Void doInBackground(JSONObject... params) {
                                        JSONObject response = params[0];

                                        try {
                                            // Only JSONException is caught; the listener is
                                            // notified with null after the background work either
                                            // way.
                                            ItemNew item = getItemNew(response);
                                            db.createOrUpdateItemNew(item);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void aVoid) {
                                        super.onPostExecute(aVoid);
                                        if (listener != null) {
                                            listener.onResponse(null);
                                        }
                                    }
                                }.execute(response);
                            }
                        }, errorListener("getNewById", listener),
                        (String) token);
                aNew.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(aNew);
            }
        });
    }


    public void getUpdatesAndDeletesInfo(final String imageOnly, final String themeUnparsed, final int page, final int records, final Response.Listener listener) {
        // ThemesName maps the caller's theme name to the back-end category name, which is used
        // both as the query value and as the preference key.
        final ThemesName themesName = new ThemesName(context);
        // The mapped name doubles as the sync-date key and, with "get" and "botao" prefixes, as
        // the flag keys.
        final String theme = themesName.getBOName(themeUnparsed);
        // getUpdatesAndDeletesGallery reads and writes the same key for a theme, so the two syncs
        // share one date.
        String date = preferences.getString(theme, OLDER_DATE);
        // imageOnly is sent unchanged as thumbnailsOnly; getAllInfosFirstTime passes "true" or
        // "false".
        final String url = "https://backend.example/api/EventInfo/GetUpdatesAndDeletes/" + EVENT_ID + "?date=" + date + "&category=" + theme + "&thumbnailsOnly=" + imageOnly + "&page=" + page + "&records=" + records + "&lang=" + preferences.getString("language", "pt");

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                Timber.e("URL " + url);

                final ObjectRequest infoUpdateByDate = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        // doInBackground returns hasChanges as well, but onPostExecute reports the
                        // field rather than the parameter it is given.
                        new AsyncTask<JSONObject, Void, Boolean>() {

                            JSONObject response = null;
                            // True when this page had any delete or update row; each page gets its
                            // own task and therefore its own flag.
                            boolean hasChanges = false;

                            @Override
                            protected Boolean doInBackground(JSONObject... params) {

                                response = params[0];
                                // Inserir, atualizar dados
                                try {


                                    // Deletes are applied first, then updates, as in the other
                                    // syncs.
                                    JSONArray deletes = response.getJSONArray("deletes");
                                    if (deletes.length() > 0) {
                                        hasChanges = true;
                                        for (int i = 0; i < deletes.length(); i++) {
                                            JSONObject row = deletes.getJSONObject(i);
                                            // eliminar registo existente
                                            db.deleteInfoRow(row.getString("DELETED_ROW_ID"));
                                        }
                                    }

                                    // Rows are converted by getItemInfo, which also writes their
                                    // Base64 images to files.
                                    JSONArray updates = response.getJSONArray("updates");

                                    if (updates.length() > 0) {

                                        hasChanges = true;

                                        for (int i = 0; i < updates.length(); i++) {
                                            JSONObject row = updates.getJSONObject(i);
                                            ItemInfo newItem = getItemInfo(row);
                                            db.createOrUpdateItemInfo(newItem);
                                            // Nulls handled rows; the array length is unchanged,
                                            // so the page checks still count them.
                                            updates.put(i, null);
                                        }
                                    }


                                } catch (Exception e) {
                                    // An exception skips the rest of the page, but onPostExecute
                                    // still runs.
                                    e.printStackTrace();
                                }
                                // The flag is true even if an exception stopped the page part-way
                                // through.
                                return hasChanges;
                            }

                            @Override
                            protected void onPostExecute(Boolean changed) {
                                super.onPostExecute(changed);

                                try {
                                    // Only a short page, the last one, stores the date and
                                    // notifies the listener. The listener gets that page's
                                    // hasChanges only: pages of 20 then 0 rows report false even
                                    // though the first page changed rows.
                                    if (response.getJSONArray("updates").length() < RECORDS) {

                                        String themeInfoNewDate = response.getString("date");

                                        if (themeInfoNewDate != null && !themeInfoNewDate.equals("null")) {

                                            // Flag keys are built from the mapped name, for
                                            // example "get" + name and "botao" + name.
                                            String infoFlag = "get" + theme;
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putBoolean(infoFlag, true);
                                            editor.putString(theme, themeInfoNewDate);
                                            // The "botao" flag for this theme is cleared in the
                                            // same apply as the date.
                                            editor.putBoolean("botao" + theme, false);
                                            editor.apply();
                                        }

                                        // The listener may be null, as in getAllInfosFirstTime.
                                        if (listener != null) listener.onResponse(hasChanges);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }.execute(response);


                        // PAGINAÇÃO

                        try {
                            // The next page is requested from here, right after execute, so its
                            // network request overlaps this page's database work.
                            if (response.getJSONArray("updates").length() >= RECORDS) {
                                // Each page carries the unmapped theme, which is mapped again on
                                // the next call.
                                getUpdatesAndDeletesInfo(imageOnly, themeUnparsed, page + 1, RECORDS, listener);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }, errorListener("getUpdatesAndDeletesInfo", listener), (String) response);

                infoUpdateByDate.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(infoUpdateByDate);

            }
        });

    }


    /**
     * Posts user-submitted info under a fixed category. The body is built before the token is
     * fetched. The listener must not be null, because success calls it without a check.
     */
    public void postInfo(String title, String description, String image, final Response.Listener listener) {


        final JSONObject object = new JSONObject();

        try {
            object.put("Title", title);
            object.put("Description", description);
            // With no image, the "Image" key is simply left out of the body.
            if (image != null) object.put("Image", image);
            object.put("emp_id", EMPLOYEE_ID);
            object.put("event_id", EVENT_ID);
            // The category and language are fixed at call time, from the constant and the
            // "language" preference.
            object.put("category", "2705");
            object.put("lang", preferences.getString("language", "pt"));

        } catch (Exception e) {
            e.printStackTrace();
        }


        String url = "https://backend.example/api/EventInfo/PostInfo";
        Timber.e("URL :  " + url + " " + object);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                // The extra final argument (true) is the same ObjectRequest option used by
                // postCode.
                ObjectRequest objectRequest = new ObjectRequest(Request.Method.POST, url, object, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Called with null on success; errors reach the listener as "error"
                        // through errorListener.
                        listener.onResponse(null);
                    }
                }, errorListener("postInfo", listener), (String) response, true);

                objectRequest.setRetryPolicy(policy());

                // Add the request to the RequestQueue.
                staticInstance.addToRequestQueue(objectRequest);
            }
        });


    }

    /**
     * Same as getUpdatesAndDeletesInfo but for the gallery endpoint, with no thumbnailsOnly flag
     * and no change report.
     */
    public void getUpdatesAndDeletesGallery(final String themeUnparsed, final int page, final int records, final Response.Listener listener) {
        final ThemesName themesName = new ThemesName(context);
        final String theme = themesName.getBOName(themeUnparsed);

        // Shares the theme's date key with the info sync.
        String date = preferences.getString(theme, OLDER_DATE);


        // Paging and language work the same way as in the info sync.
        final String url = "https://backend.example/api/EventInfo/GetUpdatesAndDeletesGallery/" + EVENT_ID + "?date=" + date + "&category=" + theme + "&page=" + page + "&records=" + records + "&lang=" + preferences.getString("language", "pt");


        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                Timber.e("URL " + url);

                final ObjectRequest infoUpdateByDate = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        // The background task writes rows through getItemInfo, the same converter
                        // used for info rows.
                        new AsyncTask<JSONObject, Void, Void>() {

                            JSONObject response = null;

                            @Override
                            protected Void doInBackground(JSONObject... params) {

                                response = params[0];
                                // Inserir, atualizar dados
                                try {

                                    JSONArray deletes = response.getJSONArray("deletes");

                                    if (deletes.length() > 0) {

                                        for (int i = 0; i < deletes.length(); i++) {
                                            JSONObject row = deletes.getJSONObject(i);
                                            // eliminar registo existente
                                            db.deleteInfoRow(row.getString("DELETED_ROW_ID"));
                                        }
                                    }

                                    JSONArray updates = response.getJSONArray("updates");

                                    if (updates.length() > 0) {

                                        for (int i = 0; i < updates.length(); i++) {
                                            JSONObject row = updates.getJSONObject(i);
                                            Log.e("BO", row.toString(4));
                                            ItemInfo newItem = getItemInfo(row);
                                            db.createOrUpdateItemInfo(newItem);
                                            updates.put(i, null);
                                        }

                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);

                                try {

                                    // Only the last, short page stores the date and calls the
                                    // listener, with null.
                                    if (response.getJSONArray("updates").length() < RECORDS) {

                                        String themeInfoNewDate = response.getString("date");

                                        if (themeInfoNewDate != null && !themeInfoNewDate.equals("null")) {

                                            String infoFlag = "get" + theme;
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putBoolean(infoFlag, true);
                                            editor.putString(theme, themeInfoNewDate);
                                            editor.putBoolean("botao" + theme, false);
                                            editor.apply();
                                        }
                                        // A null listener is allowed, as in
                                        // getUpdatesAndDeletesSubcategory's chaining.
                                        if (listener != null) listener.onResponse(null);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }.execute(response);


                        // PAGINAÇÃO

                        try {
                            // A full page queues the next page at once, in parallel with this
                            // page's database work.
                            if (response.getJSONArray("updates").length() >= RECORDS) {
                                getUpdatesAndDeletesGallery(themeUnparsed, page + 1, RECORDS, listener);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }, errorListener("getUpdatesAndDeletesGallery", listener), (String) response);

                infoUpdateByDate.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(infoUpdateByDate);

            }
        });

    }

    /**
     * Fetches one info row with the ADMIN query and upserts it.
     */
    public void getEventInfoById(final String id, final Response.Listener listener) {

        // The id is appended to the path unencoded.
        final String url = "https://backend.example/api/EventInfo/GetEventInfoById/" + id + ADMIN;

        Timber.e("getEventInfoById " + url);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                ObjectRequest eventTheme = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // Runs serially with the other AsyncTask writes.
                        new AsyncTask<JSONObject, Void, Void>() {
                            @Override
                            protected Void doInBackground(JSONObject... params) {
                                try {


                                    JSONObject response = params[0];
                                    ItemInfo newItem = getItemInfo(response);
                                    db.createOrUpdateItemInfo(newItem);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                // Reports null after the background work, whether or not the row
                                // was saved.
                                if (listener != null) listener.onResponse(null);
                            }
                        }.execute(response);


                    }
                }, errorListener("getEventInfoById", listener), (String) response);

                eventTheme.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(eventTheme);

            }
        });


    }


    /**
     * Unlike the info syncs, themeID is used raw, both as the query value and as the preference
     * key, with no ThemesName mapping.
     */
    public void getFilesByTheme(final String themeID, final int page, final int records, final Response.Listener listener) {

        // Each theme id has its own date key.
        String date = preferences.getString(themeID, OLDER_DATE);

        // The language comes from the "language" preference, defaulting to "pt".
        final String url = "https://backend.example/api/File/GetFileByTheme/" + EVENT_ID + "?date=" + date + "&theme=" + themeID + "&page=" + page + "&records=" + records + "&lang=" + preferences.getString("language", "pt");

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                Timber.e("URL " + url);


                final ObjectRequest getFilesByTheme = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        // The response is kept in a field for onPostExecute.
                        new AsyncTask<JSONObject, Void, Void>() {

                            JSONObject response;

                            @Override
                            protected Void doInBackground(JSONObject... params) {

                                response = params[0];
                                // Inserir, atualizar dados
                                try {


                                    JSONArray deletes = response.getJSONArray("deletes");

                                    if (deletes.length() > 0) {

                                        for (int i = 0; i < deletes.length(); i++) {
                                            JSONObject row = deletes.getJSONObject(i);
                                            // eliminar ficheiro existente
                                            db.deleteFileRow(row.getString("DELETED_ROW_ID"));
                                        }
                                    }

                                    JSONArray updates = response.getJSONArray("updates");

                                    if (updates.length() > 0) {

                                        Timber.e("URL updates" + updates);
                                        for (int i = 0; i < updates.length(); i++) {
                                            JSONObject row = updates.getJSONObject(i);
                                            // getItemFile360 stores only the IMAGE field as a
                                            // thumbnail; getFileById saves the FILE field
                                            // separately.
                                            ItemFile360 newItem = getItemFile360(row);
                                            db.createOrUpdateItemFile(newItem);
                                            updates.put(i, null);
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);

                                try {

                                    // Only the last, short page stores the date and notifies the
                                    // listener.
                                    if (response.getJSONArray("updates").length() < RECORDS) {

                                        String fileNewDate = response.getString("date");

                                        if (fileNewDate != null && !fileNewDate.equals("null")) {

                                            // Flag keys are "get" + themeID and "botao" + themeID.
                                            String infoFlag = "get" + themeID;
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putBoolean(infoFlag, true);
                                            editor.putString(themeID, fileNewDate);
                                            editor.putBoolean("botao" + themeID, false);
                                            editor.apply();
                                        }
                                        if (listener != null) listener.onResponse(null);


                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }.execute(response);


                        // PAGINAÇÃO

                        try {
                            // Each full page queues the next one right away.
                            if (response.getJSONArray("updates").length() >= RECORDS) {
                                getFilesByTheme(themeID, page + 1, RECORDS, listener);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }, errorListener("getFilesByTheme", listener), (String) response);

                getFilesByTheme.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(getFilesByTheme);
            }
        });


    }

    /**
     * Downloads the FILE image for a row that is already stored locally. An unknown ROW_ID saves
     * nothing, and the listener still receives null.
     */
    public void getFileById(final String id, final Response.Listener listener) {

        // No ADMIN query and no encoding of the id.
        final String url = "https://backend.example/api/File/GetFileById/" + id;

        Timber.e("URL " + url);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                ObjectRequest getFileById = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        new AsyncTask<JSONObject, Void, Void>() {
                            @Override
                            protected Void doInBackground(JSONObject... params) {

                                try {


                                    JSONObject response = params[0];

                                    // The ROW_ID from the response, not the id argument, decides
                                    // which local row is updated.
                                    String id = response.getString("ROW_ID");
                                    ItemFile360 item = db.getFileById(id);

                                    // The row must already exist, normally inserted by
                                    // getFilesByTheme.
                                    if (item != null) {
                                        String imgBaseFile = "";
                                        // A missing FILE key leaves the value empty, so the row is
                                        // saved unchanged.
                                        if (response.has("FILE"))
                                            imgBaseFile = response.getString("FILE");
                                        if (!imgBaseFile.equals("") && !imgBaseFile.equals("null")) {
                                            // Base64.DEFAULT tolerates line breaks in the encoded
                                            // text.
                                            byte[] bte = Base64.decode(imgBaseFile, Base64.DEFAULT);
                                            // Names are plain concatenations: ROW_ID "9" gives
                                            // "file3609.jpg".
                                            String imgLink = "file360" + id + ".jpg";
                                            saveImageBytesOnSDCard(bte, imgLink);
                                            item.setImageFile360(imgLink);
                                        }
                                        // The row is saved even when no image was written.
                                        db.createOrUpdateItemFile(item);

                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                // The listener gets null on success.
                                if (listener != null) listener.onResponse(null);
                            }
                        }.execute(response);


                    }
                }, errorListener("getFileById", listener), (String) response);

                getFileById.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(getFileById);

            }
        });


    }

    /**
     * Copies event parameters into preferences. Each PARAM_ID maps to its own key, and ids not
     * listed are ignored.
     */
    public void getParamByEvent(final Response.Listener listener) {

        // The event id goes in the path; there is no date, so every call returns the full list.
        final String url = "https://backend.example/api/Param/GetParamsByEvent/" + EVENT_ID;

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                ArrayRequest getParamByEvent = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        // A null array skips the copy, but the listener is still called.
                        if (response != null) {

                            try {
                                for (int i = 0; i != response.length(); i++) {
                                    JSONObject obj = response.getJSONObject(i);
                                    // A new editor per row, applied at the end of each iteration.
                                    // A JSONException stops the loop, so the rows before it stay
                                    // saved and the rest are skipped.
                                    SharedPreferences.Editor editor = preferences.edit();

                                    // PARAM_ID 6 stores the row's DATA_FIM field, while every
                                    // other mapped id stores VALOR_PARAM.
                                    if (obj.getInt("PARAM_ID") == 6) {
                                        editor.putString("DATA_FIM", obj.getString("DATA_FIM"));
                                    } else if (obj.getInt("PARAM_ID") == 7) {
                                        editor.putString("TIME_GPS", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 8) {
                                        // PARAM_ID 8 is stored only when the row's own EVENT_ID
                                        // equals this event's.
                                        if (obj.getInt("EVENT_ID") == EVENT_ID) {
                                            editor.putString("MAIL_CONTACTO", obj.getString("VALOR_PARAM"));
                                        }
                                    } else if (obj.getInt("PARAM_ID") == 9) {
                                        editor.putString("FACEBOOK", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 10) {
                                        editor.putString("PLAYSTORE", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 11) {
                                        editor.putString("APPLESTORE", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 12) {
                                        editor.putString("NUMERO_CONTACTO", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 13) {
                                        editor.putString("TWITTER", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 14) {
                                        editor.putString("INSTAGRAM", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 15) {
                                        editor.putString("YOUTUBE", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 16) {
                                        editor.putString("LINKEDIN", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 20) {
                                        editor.putString("POLL_LINK", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 21) {
                                        editor.putString("GOOGLE+", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 22) {
                                        editor.putString("PASSFORUM", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 23) {
                                        editor.putString("SUGESTAOMAIL", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 24) {
                                        editor.putString("SATISFACAOMAIL", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 25) {
                                        editor.putString("QUIZ_LINK", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 31) {
                                        editor.putString("BUS_PACKAGE_NAME", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 32) {
                                        editor.putString("BUS_WEB_SITE", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 33) {
                                        editor.putString("RAILWAY_WEB_SITE", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 28) {
                                        editor.putString("Stream_Link", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 29) {
                                        editor.putString("TwitterName", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 38) {
                                        editor.putString("TwitterHashtag", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 1044) {
                                        editor.putString("IS_FRIENDS_TRACE", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 1045) {
                                        editor.putString("YOUTUBE_CHANNEL", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 1046) {
                                        editor.putString("YOUTUBE_PLAYLIST", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 1049) {
                                        editor.putString("RESULTS_LINK", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 1051) {
                                        editor.putString("NOME_EVENTO", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 1047) {
                                        editor.putString("CURRENT_LOCATION", obj.getString("VALOR_PARAM"));
                                    } else if (obj.getInt("PARAM_ID") == 1052) {
                                        editor.putString("COORDS_COMO_CHEGAR", obj.getString("VALOR_PARAM"));
                                    }

                                    // An id with no branch writes nothing, and the empty editor is
                                    // still applied.
                                    editor.apply();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        // Always called with null here, even after a parse failure.
                        if (listener != null) listener.onResponse(null);


                    }

                }, errorListener("getParamByEvent", listener), (String) response);

                getParamByEvent.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(getParamByEvent);

            }
        });


    }


    /**
     * Reads one parameter for this event. The first row's VALOR_PARAM is stored under
     * preferencesName and also passed to the listener.
     */
    public void getParamById(final int paramId, final String preferencesName, final Response.Listener listener) {
        // The parameter id goes in the query string.
        final String url = "https://backend.example/api/Param/GetParamByID/" + EVENT_ID + "?paramID=" + paramId;

        Timber.e("URL " + url);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {


                ArrayRequest getParamById = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        try {
                            // Only the first row is used; any further rows are ignored.
                            if (response.length() > 0) {
                                JSONObject object = response.getJSONObject(0);

                                // The preference is written before the listener is called, so the
                                // listener can read it back.
                                preferences.edit().putString(preferencesName, object.getString("VALOR_PARAM")).apply();
                                if (listener != null)
                                    listener.onResponse(object.getString("VALOR_PARAM"));
                            } else {
                                // An empty array gives "", which keeps a missing parameter apart
                                // from a failure.
                                if (listener != null) listener.onResponse("");

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A row without VALOR_PARAM gives "error" and leaves the preference
                            // unchanged.
                            if (listener != null) listener.onResponse("error");
                        }

                    }
                }, errorListener("getParamById", listener), (String) response);

                getParamById.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(getParamById);
            }
        });


    }

    /**
     * Same as the overload above, but for any event id passed as text, and against a different
     * host.
     */
    public void getParamById(int paramId, final String preferencesName, final Response.Listener listener, String eventId) {
        // The URL is built from the eventId argument rather than from EVENT_ID.
        String url = "https://backoffice.example/api/Param/GetParamByID/" + eventId + "?paramID=" + paramId;

        Timber.e("URL " + url);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                ArrayRequest getParamById = new ArrayRequest(url,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(final JSONArray response) {

                                try {

                                    if (response.length() > 0) {
                                        JSONObject object = response.getJSONObject(0);
                                        preferences.edit().putString(preferencesName, object.getString("VALOR_PARAM")).apply();
                                        if (listener != null) {
                                            listener.onResponse(object.getString("VALOR_PARAM"));
                                        }
                                    } else if (listener != null) {
                                        listener.onResponse("");
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    if (listener != null) {
                                        listener.onResponse("error");
                                    }
                                }

                            }
                        }, errorListener("getParamById", listener), (String) response);

                getParamById.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(getParamById);
            }
        });
    }

    /**
     * POINTS
     */

    public void getUpdatesAndDeletesPointsByEvent(final int page, final int records, final Response.Listener listener) {

        // The point sync parses on the callback thread, with no AsyncTask.
        String date = preferences.getString(POINTS_DATA, OLDER_DATE);

        // No language parameter is sent for points.
        String url = "https://backoffice.example/api/Point/GetUpdatesAndDeletes/" + EVENT_ID + "?date=" + date + "&page=" + page + "&records=" + records;

        Timber.e("URL " + url);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {


                // A StringRequest, parsed here into a JSONObject.
                StringRequest getUpdatesPointsByEvent = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(final String res) {

                                try {
                                    // A non-JSON body throws a JSONException, and only the final
                                    // listener call below still runs.
                                    JSONObject response = new JSONObject(res);
                                    JSONArray deletes = response.getJSONArray("deletes");
                                    if (deletes.length() > 0) {
                                        for (int i = 0; i < deletes.length(); i++) {

                                            JSONObject row = deletes.getJSONObject(i);
                                            db.deletePointRow(row.getString("DELETED_ROW_ID"));
                                        }
                                    }

                                    JSONArray updates = response.getJSONArray("updates");
                                    if (updates.length() > 0) {

                                        for (int i = 0; i < updates.length(); i++) {
                                            JSONObject row = updates.getJSONObject(i);
                                            ItemPoint itempoint = getItemPoint(row);

                                            // getItemPoint may write several image files per row
                                            // before this save.
                                            db.createOrUpdateItemPoint(itempoint);
                                            updates.put(i,null);
                                        }
                                    }


                                    // This threshold uses the records argument, not RECORDS as in
                                    // the other syncs; with records 20 they match.
                                    if (response.getJSONArray("updates").length() >= records) {
                                        getUpdatesAndDeletesPointsByEvent(page + 1, records, listener);
                                    } else {
                                        // The date is stored only after the last, short page.
                                        String newdate = response.getString("date");
                                        if (newdate != null && !newdate.equals("null")) {
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putString(POINTS_DATA, newdate);
                                            editor.apply();
                                        }
                                    }


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Called after every page, including the middle ones and failed
                                // parses: pages of 20, 20 and 5 rows call the listener three
                                // times.
                                if (listener != null) {
                                    listener.onResponse(null);
                                }

                            }
                        }, errorListener("getUpdatesAndDeletesPointsByEvent", listener), (String) response);

                getUpdatesPointsByEvent.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(getUpdatesPointsByEvent);
            }
        });

    }

    /**
     * Fetches one point with images sized by width and height, and upserts it.
     */
    public void getPointById(String id_point, int width, int height, final Response.Listener listener) {
        // The width and height go in the query string.
        String url = "https://backoffice.example/api/Point/GetPointById/" + id_point + "?width=" + width + "&height=" + height;

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {


                ObjectRequest getPointById = new ObjectRequest(Request.Method.GET, url,
                        null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A null response skips the work, and the listener is then never called.
                        if (response != null) {

                            AsyncTask task = new AsyncTask<JSONObject, Void, Void>() {
                                @Override
                                protected Void doInBackground(JSONObject... params) {
                                    JSONObject response = params[0];

                                    try {
                                        ItemPoint itemPoint = getItemPoint(response);
                                        db.createOrUpdateItemPoint(itemPoint);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);

                                    if (listener != null) {
                                        listener.onResponse(null);
                                    }
                                }
                            };

                            // The response is passed as a one-element array, because
                            // doInBackground takes varargs.
                            task.execute(new JSONObject[]{response});
                        }
                    }
                }, errorListener("getPointById", listener), (String) response);

                getPointById.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(getPointById);
            }
        });

    }

    /**
     * EVENT INFORMATION
     */

    public void getUpdatesAndDeletesSubcategory(String onlyImage, String themeUnparsed, final int page, final int records, final Response.Listener listener) {

        // Maps the caller's theme and appends "SUBCATS". For example, a mapped name of "X" gives
        // the key and category "XSUBCATS", so the subcategory date is kept apart from the info
        // date.
        ThemesName themesName = new ThemesName(context);
        // The suffix is part of both the preference key and the category sent to the server.
        final String theme = themesName.getBOName(themeUnparsed) + "SUBCATS"; //Rename Theme

        //Take values from Share Prefs based on Theme
        String date = preferences.getString(theme, OLDER_DATE);

        // The category in the query carries the "SUBCATS" suffix.
        String url = "https://backoffice.example/api/EventInfo/GetUpdatesAndDeletesSubcategory/" + EVENT_ID + "?date=" + date + "&category=" + theme + "&page=" + page + "&records=" + records + "&lang=" + preferences.getString("language", "pt");

         /*Authentication*/
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                    Log.e("BO", "URL " + url);

                ObjectRequest getUpdatesSubcategory = new ObjectRequest(Request.Method.GET, url,
                        null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Uses the same serial background path as the other syncs.
                        AsyncTask task = new AsyncTask<JSONObject, Void, Void>() {
                            JSONObject response = null;

                            @Override
                            protected Void doInBackground(JSONObject... params) {
                                response = params[0];
                                try {

                                    Log.e("BO","Response BO "+response.toString(4));
                                    JSONArray deletes = response.getJSONArray("deletes");
                                    if (deletes.length() > 0) {
                                        for (int i = 0; i < deletes.length(); i++) {

                                            JSONObject row = deletes.getJSONObject(i);
                                            db.deleteSubcategoryRow(row.getString("DELETED_ROW_ID"));
                                        }
                                    }

                                    JSONArray updates = response.getJSONArray("updates");
                                    if (updates.length() > 0) {

                                        for (int i = 0; i < updates.length(); i++) {
                                            JSONObject row = updates.getJSONObject(i);
                                            // Each update row wraps the subcategory in a nested
                                            // "subcat" object; a row without it throws and ends
                                            // the page.
                                            ItemSubcategory itemsubcat = getItemSubcategory(row.getJSONObject("subcat"));
                                            // The event id is stored as text on every subcategory.
                                            itemsubcat.setEvent_id(EVENT_ID + "");
                                            db.createOrUpdateItemSubcategory(itemsubcat);
                                            updates.put(i,null);
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                try {
                                    // After the last subcategory page, this stores the date and
                                    // then starts the related content chain.
                                    if (response.getJSONArray("updates").length() < RECORDS) {

                                        String themeInfoNewDate = response.getString("date");
                                        if (themeInfoNewDate != null && !themeInfoNewDate.equals("null")) {
                                            SharedPreferences.Editor editor = preferences.edit();
                                            // Only the date is written here; no "get" or "botao"
                                            // flags are set.
                                            editor.putString(theme, themeInfoNewDate);
                                            editor.apply();
                                        }



                                        // A null onlyImage chains into the gallery sync, and
                                        // anything else into the info sync with that value as
                                        // thumbnailsOnly. Both start from page 0 with the same
                                        // listener, so the listener hears from that chain, not
                                        // from this one.
                                        if (onlyImage==null) {
                                            getUpdatesAndDeletesGallery(themeUnparsed, FIRST_PAGE, RECORDS, listener);
                                        } else {
                                            // onlyImage is passed on as thumbnailsOnly.
                                            getUpdatesAndDeletesInfo(onlyImage,themeUnparsed, FIRST_PAGE, RECORDS,listener);
                                        }

                                    }
                                }catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        };
                        task.execute(new JSONObject[]{response});
                        try {
                            // A full page queues the next subcategory page at once.
                            if (response.getJSONArray("updates").length() >= RECORDS) {
                                getUpdatesAndDeletesSubcategory(onlyImage,themeUnparsed, page + 1, RECORDS, listener);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, errorListener("getUpdatesAndDeletesSubcategory", listener), (String) response);

                getUpdatesSubcategory.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(getUpdatesSubcategory);
            }
        });


    }

    /**
     * Posts an answer to a subcategory question and maps errors into listener values itself,
     * instead of using errorListener.
     */
    public void postAnswerEventInfo(final String category, String subCategoryId, String username, String answer, final Response.Listener listener) {

        JSONObject obj = new JSONObject();
        try {
            // subCategoryId is sent as question_id.
            obj.put("question_id", subCategoryId);
            obj.put("name", username);
            obj.put("answer", answer);

            // MYUSERID defaults to -1 when no user is stored.
            obj.put("user_id", preferences.getInt("MYUSERID", -1));
            obj.put("emp_id", EMPLOYEE_ID);

            Timber.w("empID " + EMPLOYEE_ID);

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        Timber.w("JSON " + obj);

        // The category and language go in the query string.
        String url = "https://backoffice.example/api/EventInfo/PostAnswer/" + EVENT_ID + "?category=" + category + "&lang=" + preferences.getString("language","pt");

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                ObjectRequest postAnswer = new ObjectRequest(Request.Method.POST, url,
                        obj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (listener != null) {
                                listener.onResponse(null);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // No HTTP response (e.g. timeout or no connection)
                        if (error.networkResponse == null) {
                            if (listener != null) {
                                listener.onResponse("null");
                            }
                            return;
                        }
                         // The error body is decoded with the platform's default charset.
                         String erro = new String(error.networkResponse.data);
                        Timber.e("Erro " + erro);
                        // 401 refreshes the cached token for later calls, but does not repeat this
                        // post; the listener gets the text "null".
                        if (error.networkResponse.statusCode==401) {
                            getTokenFromService(null);
                            if (listener != null) {
                                listener.onResponse("null");
                            }
                        }
                        else if (error.networkResponse.statusCode==400) {
                            try {
                                // The body is parsed only in this branch.
                                JSONObject j = new JSONObject(erro);
                                Timber.e("Erro " + erro);
                            if (listener != null) {
                                listener.onResponse(j.getString("Message"));
                            }
                            }catch (JSONException e) {
                                e.printStackTrace();
                                if (listener != null) {
                                    listener.onResponse("null");
                                }
                            }
                        }
                            else {
                            // Any other status gives the text "null", the same value as a timeout.
                            if (listener != null) {
                                listener.onResponse("null");
                            }
                        }

                    }
                }, (String) response);

                postAnswer.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(postAnswer);
            }
        });

    }


    /**
     *
     * USER
     *
     */

    public void postUser(final String name, final String email, final int traced, final Response.Listener listener) {

         // Creates a user on the back end. On success it stores the returned ROW_ID as MYUSERID,
         // together with the name, email and trace setting as they were sent.
         final JSONObject user = new JSONObject();
        try {
            user.put("EVENT_ID", EVENT_ID);
            user.put("CREATED_BY", EMPLOYEE_ID);
            user.put("NAME", name);
            user.put("EMAIL", email);
            user.put("TRACED", traced);
            // LOCATION_ID is sent as the fixed value 5.
            user.put("LOCATION_ID", 5);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // The URL is final so the token callback can use it.
        final String url = "https://backoffice.example/api/User/PostUser";

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {


                    ObjectRequest postUser = new ObjectRequest(Request.Method.POST, url, user, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {

                            try {

                                // A response without ROW_ID throws, nothing is stored, and the
                                // listener is not called.
                                final int userID = response.getInt("ROW_ID");
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putInt("MYUSERID", userID);
                                // The name and email stored are the caller's values, not values
                                // from the response.
                                editor.putString("MYUSERNAME", name);
                                editor.putString("MYUSEREMAIL", email);
                                editor.putInt("TRACEVISIBLE", traced);
                                editor.apply();

                                // Null signals success.
                                if (listener != null) {
                                    listener.onResponse(null);
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Timber.w("postUser response: " + response);

                        }
                    }, errorListener("postUser", listener), (String) response);

                postUser.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(postUser);

            }
        });

    }

    /**
     * Updates the current user. The caller's JSONObject is changed in place, gaining EMP_ID. The
     * listener must not be null, because success calls it without a check.
     */
    public void putUser(final JSONObject traced, final Response.Listener listener) {

        // With no stored user, -1 ends up in the path.
        final int userID = preferences.getInt("MYUSERID", -1);

        try {
            // A put failure is only logged, and the request is sent without EMP_ID.
            traced.put("EMP_ID", EMPLOYEE_ID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The user id goes in the path.
        String url  = "https://backoffice.example/api/User/PutUserV2/" +userID;

        Timber.e("URL :  " + url + traced );

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                ObjectRequest putUser = new ObjectRequest(Request.Method.PUT, url, traced, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        Log.e("Backoffice","PutUser response");

                        // If postImageToFiles left a temporary image name, it becomes
                        // USER_PROFILE_IMG only now. Uploading the image and then calling this
                        // method is the order that updates the profile picture.
                        if (!preferences.getString("USER_PROFILE_IMG_TEMP","").equals("")) {
                            // Copies the value and then removes the temporary key in a separate
                            // apply.
                            preferences.edit().putString("USER_PROFILE_IMG", preferences.getString("USER_PROFILE_IMG_TEMP", "")).apply();
                            preferences.edit().remove("USER_PROFILE_IMG_TEMP").apply();
                        }

                        // Null signals success.
                        listener.onResponse(null);

                    }
                }, errorListener("putUser", listener), (String) response,true);

                putUser.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(putUser);
            }
        });


    }

    /**
     * Uploads a Base64 image as a file named after the user id. Success only stores the server's
     * image name under USER_PROFILE_IMG_TEMP, and the listener is called only on error.
     */
    public void postImageToFiles(final int userID, final String image, final Response.Listener listener) {

        // The user id is sent as "name", along with the employee id.
        final String url = "https://backoffice.example/api/File/PostImage/"+EVENT_ID+"?name=" + userID + "&emp_id=" + EMPLOYEE_ID;
        final JSONObject tmp = new JSONObject();
        try {
            tmp.put("image", image);
        }catch (Exception e) {
            e.printStackTrace();
        }
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                Timber.e("URL :  " + url  );


                ObjectRequest postImage = new ObjectRequest(Request.Method.POST, url, tmp, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // putUser later moves this value into USER_PROFILE_IMG.
                            preferences.edit().putString("USER_PROFILE_IMG_TEMP",response.getString("image")).apply();
                        }catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }, errorListener("postImageToFiles", listener), (String) response,true);

                postImage.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(postImage);
            }
        });
    }

    /**
     *
     * REGISTER
     *
     */

    public void postUserByRegister(final String name, final String email,final String pass, final int traced,final Response.Listener listener) {

        // Registers a user with a password. errorListener turns a body containing "Email already
        // exist" into that text for the listener, instead of "error".
        final JSONObject user = new JSONObject();
        try {
            user.put("EVENT_ID", EVENT_ID);
            user.put("CREATED_BY", EMPLOYEE_ID);
            user.put("NAME", name);
            user.put("EMAIL", email);
            user.put("PASS", pass);
            user.put("TRACED", traced);
            user.put("LOCATION_ID", 5);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Although this URL names a get, the request is a POST of the user body.
        final String url = "https://backoffice.example/api/User/GetUserByRegister";

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {


                ObjectRequest getUser = new ObjectRequest(Request.Method.POST, url, user, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            // The ROW_ID becomes MYUSERID; a missing id throws and stops
                            // everything below.
                            final int userID = response.getInt("ROW_ID");
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("MYUSERID", userID);
                            editor.putString("MYUSERNAME", name);
                            editor.putString("MYUSEREMAIL", email);
                            editor.putString("MYPASSWORD", pass);
                            editor.putInt("TRACEVISIBLE", traced);
                            // FRONTAL starts at 0, and the map's first-time flag is set.
                            editor.putInt("FRONTAL", 0);
                            editor.putBoolean("FIRSTTIMEMAP", true);
                            // X_VARCHAR_1 to X_VARCHAR_3 are copied to OPTION1 to OPTION3; a
                            // missing key throws before apply, leaving nothing stored.
                            editor.putString("OPTION1",response.getString("X_VARCHAR_1"));
                            editor.putString("OPTION2",response.getString("X_VARCHAR_2"));
                            editor.putString("OPTION3",response.getString("X_VARCHAR_3"));


                            editor.apply();

                            // The listener gets the new id as text before the friends update is
                            // sent.
                            if (listener != null) {
                                listener.onResponse(userID + "");
                            }

                            // With TRACED 0, the user is added to their own friends list with one
                            // entry.
                            if (response.getInt("TRACED") == 0) {

                                JSONArray array = new JSONArray();
                                JSONObject tmp = new JSONObject();
                                tmp.put("friend_id", userID);
                                // getString never returns null, so it is the "null" comparison
                                // that catches a JSON null picture; "null" text is sent in that
                                // case.
                                if (response.getString("PICTURE")!=null && !response.getString("PICTURE").equalsIgnoreCase("null")) tmp.put("PICTURE",response.getString("PICTURE")); else tmp.put("PICTURE", "null");
                                tmp.put("colour","null");


                                Timber.w(" Saving " + tmp);
                                array.put(tmp);
                                // putFriends reads MYUSERID from preferences. The apply above
                                // already updated them in memory, so OWNER_ID is the new user.
                                putFriends(array, null);
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, errorListener("postUserByRegister", listener), (String) response);

                getUser.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(getUser);

            }
        });

    }

    /**
     * Logs a user in by email and password, stores the profile from the response, and reports the
     * user id as text.
     */
    public void getLoginUser(final String email, String pass, final Response.Listener listener) {



        // The password is sent under the key PASSWORD, while registration uses PASS.
        final JSONObject user = new JSONObject();
        try {
            user.put("EVENT_ID", EVENT_ID);
            user.put("EMAIL", email);
            user.put("PASSWORD", pass);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        final String url = "https://backoffice.example/api/User/LoginUser";
        Timber.e("LoginWithoutLoggedin "+url);
        Timber.e("LoginWithoutLoggedin email "+ email);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {

                ObjectRequest getUser = new ObjectRequest(Request.Method.POST, url,
                        user, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            final int userID = response.getInt("ROW_ID");
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("MYUSERID", userID);

                            // Keep only the first and last name
                            String[] names = response.getString("NAME").split("\\s+");
                            // Splits on runs of whitespace. "A B C" gives "A C", and "A" stays
                            // "A".
                            String first = names[0];
                            // Only the first and the last word are joined.
                            if (names.length>1) {
                                first =first +" "+names[names.length-1];
                            }
                            editor.putString("MYUSERNAME", first);
                            editor.putString("OPTION1",response.getString("X_VARCHAR_1"));
                            editor.putString("OPTION2",response.getString("X_VARCHAR_2"));
                            editor.putString("OPTION3",response.getString("X_VARCHAR_3"));
                            editor.putString("MYUSEREMAIL", email);
                            editor.putInt("TRACEVISIBLE", response.getInt("TRACED"));
                            // A FRONTAL of "null" is stored as 0; any other value must parse as an
                            // int.
                            if (!response.getString("FRONTAL").equals("null")) {
                                editor.putInt("FRONTAL", response.getInt("FRONTAL"));
                            }
                            else {
                                editor.putInt("FRONTAL", 0);
                            }

                            // PICTURE is stored as text and may be "null".
                            editor.putString("USER_PROFILE_IMG",response.getString("PICTURE"));

                            editor.putBoolean("FIRSTTIMEMAP",true);
                            editor.apply();

                            Timber.w("TRACED "+ preferences.getInt("TRACEVISIBLE", -1));

                            // Once a registration id exists, the server's codes are checked and
                            // the code is posted if it is missing.
                            if (preferences.getString("registration_id", null) != null) {
                                getCodesByUser(userID, null);
                            }
                            
                            // The same self-friend step as in registration runs when TRACED is 0.
                            if (response.getInt("TRACED") == 0) {

                                JSONArray array = new JSONArray();
                                JSONObject tmp = new JSONObject();
                                tmp.put("friend_id", userID);
                                if (response.getString("PICTURE")!=null && !response.getString("PICTURE").equalsIgnoreCase("null")) tmp.put("PICTURE",response.getString("PICTURE")); else tmp.put("PICTURE", "null");
                                tmp.put("colour","null");

                                Timber.w(" Saving " + tmp);
                                array.put(tmp);
                                putFriends(array, null);
                            }

                            // Unlike registration, the listener here is called after the friends
                            // request is queued.
                            if (listener != null) {
                                listener.onResponse(userID + "");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, errorListener("getLoginUser", listener),(String) response);

                // No retry policy is set on this request.
                staticInstance.addToRequestQueue(getUser);
            }
        });

    }


    /**
     * Syncs beacons and keeps the beacon monitoring service in step when it is running. The
     * listener must not be null, because success calls it without a check.
     */
    public void getUpdatesAndDeletesBeacons(final Response.Listener listener) {

        // BEACON_DATA defaults to OLDER_DATE.
        final String date = preferences.getString(BEACON_DATA, OLDER_DATE);

        // The event id and date go in the query string.
        final String url = "https://backend.example/api/Beacons/GetUpdatesAndDeletes" + "?event_id=" + EVENT_ID + "&date=" + date;

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                // The token is captured for the request below.
                final String myToken = (String) response;
                StringRequest beacons = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.w("LOG", url + " response: " + response);
                        //db acess
                        if (db == null) {
                            // Recreates the helper only when it is null, using this instance's
                            // context.
                            db = new BDHelper(context);
                        }

                        //handling JSON
                        try {
                            // A body that is not JSON gives a JSONException, and the listener is
                            // then not called.
                            JSONObject obj = new JSONObject(response);

                            //DELETES
                            JSONArray deleteArray = obj.getJSONArray("deletes");
                            if (deleteArray.length() > 0) {
                                for (int i = 0; i < deleteArray.length(); i++) {
                                    JSONObject beaconObj = deleteArray.getJSONObject(i);
                                    //Delete beacon on service
                                    if (BeaconsMonitoringService.getInstance() != null && isMyServiceRunning(BeaconsMonitoringService.class)) {
                                        BeaconsMonitoringService.getInstance().removeMonitoringBeacon(beaconObj.getString("UUID"), beaconObj.getString("MINOR"), beaconObj.getString("MAJOR"), db);
                                        Log.e("BEACON", "Fiz delete com serviço a correr");
                                    }
                                    //Delete beacon on local database
                                    if (db.getBeacon(beaconObj.getString("UUID"), beaconObj.getString("MINOR"), beaconObj.getString("MAJOR")) != null) {
                                        db.deleteBeacon(beaconObj.getString("UUID"), beaconObj.getString("MINOR"), beaconObj.getString("MAJOR"));
                                    }
                                }
                            }


                            //UPDATES
                            JSONArray updatesArray = obj.getJSONArray("updates");
                            // Tracks failures in update rows only; such a row is skipped and the
                            // loop goes on.
                            boolean failed = false;

                            if (updatesArray.length() > 0) {
                                for (int i = 0; i < updatesArray.length(); i++) {

                                    try {
                                        JSONObject beaconObj = updatesArray.getJSONObject(i);
                                        ItemBeacon itemBeacon = getItemBeacon(beaconObj);

                                        // The beacon is looked up twice, once for the check and
                                        // once for the stored copy.
                                        if (db.getBeacon(itemBeacon.getBeaconId(), itemBeacon.getMinor(), itemBeacon.getMajor()) != null) {
                                            //Update beacon on local database
                                            ItemBeacon beaconFromDB = db.getBeacon(itemBeacon.getBeaconId(), itemBeacon.getMinor(), itemBeacon.getMajor());
                                            // The region id is read from the stored beacon before
                                            // createOrUpdate replaces it, so the service can find
                                            // the region it is already monitoring.
                                            String regionId = beaconFromDB.getRegionId();
                                            // Stores the new beacon in place of the old one.
                                            db.getBeaconDao().createOrUpdate(itemBeacon);
                                            if (BeaconsMonitoringService.getInstance() != null && isMyServiceRunning(BeaconsMonitoringService.class)) {
                                                //Update beacon on service
                                                BeaconsMonitoringService.getInstance().updateMonitoringBeacon(regionId, itemBeacon);
                                                Log.e("BEACON", "Fiz update com serviço a correr");
                                            }
                                        } else {
                                            //Add beacon to local database
                                            db.getBeaconDao().createOrUpdate(itemBeacon);
                                            // A new beacon is added to the service only when the
                                            // service is running.
                                            if (BeaconsMonitoringService.getInstance() != null && isMyServiceRunning(BeaconsMonitoringService.class)) {
                                                //Add beacon on service
                                                BeaconsMonitoringService.getInstance().addMonitoringBeacon(itemBeacon);
                                                Log.e("BEACON", "Fiz add com serviço a correr");
                                            }
                                        }
                                        //Clear the handled entry in the array
                                        updatesArray.put(i, null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        failed = true;
                                    }
                                }
                            }


                            // getString throws if "date" is missing, and the listener is then not
                            // called.
                            String newDate = obj.getString("date");
                            Log.e("beaons", "Beacons date: " + newDate);
                            // The date advances only when every update row succeeded, so a failed
                            // row is fetched again on the next sync.
                            if (!failed && newDate != null && !newDate.equals("null")) {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString(BEACON_DATA, newDate);
                                // commit writes synchronously, unlike the apply calls elsewhere in
                                // this class.
                                editor.commit();
                            }

                            // Null signals success.
                            listener.onResponse(null);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, errorListener("getUpdatesAndDeletesBeacons", listener), myToken);
                beacons.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(beacons);
            }
        });
    }


    /**
     * Signs a user up through a social network, storing the whole profile from the response and
     * reporting the user id as text.
     */
    public void postUserSocialNet(final String name, final String email, int traced, final String picture, final Response.Listener listener) {

        JSONObject json = new JSONObject();


        try {
            json.put("EVENT_ID", EVENT_ID);
            json.put("CREATED_BY", EMPLOYEE_ID);
            json.put("NAME", name);
            json.put("EMAIL", email);
            json.put("TRACED", traced);
            json.put("LOCATION_ID", 5);
            json.put("PLATFORM", PLATFORM);
            // org.json's put with a null value removes the key, so a missing registration id
            // leaves CODE out of the body.
            json.put("CODE", preferences.getString("registration_id", null));
            // A null picture likewise leaves PICTURE out of the body.
            json.put("PICTURE", picture);

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final String myToken = (String) response;

                // Posts to the social network user endpoint.
                ObjectRequest usersjsonobj = new ObjectRequest(Request.Method.POST, "https://backend.example/api/User/PostUserSN", json,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    int userid = response.getInt("ROW_ID");
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putInt("MYUSERID", userid);
                                    editor.putString("MYUSERNAME", name);
                                    editor.putString("MYUSEREMAIL", email);
                                    // The trace setting is taken from the response here, not from
                                    // the traced argument.
                                    editor.putInt("TRACEVISIBLE", response.getInt("TRACED"));
                                    editor.putString("USER_PROFILE_IMG", response.getString("PICTURE"));
                                    editor.putString("OPTION1", response.getString("X_VARCHAR_1"));
                                    editor.putString("OPTION2", response.getString("X_VARCHAR_2"));
                                    editor.putString("OPTION3", response.getString("X_VARCHAR_3"));
                                    // A FRONTAL of "null" is stored as 0.
                                    if (!response.getString("FRONTAL").equals("null")) {
                                        Timber.w("postUserSocialNet, O meu frontal nao é null");
                                        editor.putInt("FRONTAL", response.getInt("FRONTAL"));
                                    } else {
                                        Timber.w("postUserSocialNet, O meu frontal null");
                                        editor.putInt("FRONTAL", 0);
                                    }
                                    editor.putBoolean("FIRSTTIMEMAP", true);
                                    editor.apply();
                                    // The listener gets the id as text before the friends update.
                                    if (listener != null)
                                        listener.onResponse("" + userid);

                                    // A self-friend entry is sent when TRACED is 0.
                                    if (response.getInt("TRACED") == 0) { //campo TRACED, necessitamos o id do proprio user no fim do array
                                        JSONArray array = new JSONArray();
                                        JSONObject finalJsonObj = new JSONObject();
                                        finalJsonObj.put("friend_id", userid);
                                        if (response.getString("PICTURE") != null && !response.getString("PICTURE").equalsIgnoreCase("null"))
                                            finalJsonObj.put("PICTURE", response.getString("PICTURE"));
                                        else
                                            finalJsonObj.put("PICTURE", "null");
                                        finalJsonObj.put("colour", "null");
                                        Timber.w(" Saving " + finalJsonObj);
                                        array.put(finalJsonObj);
                                        putFriends(array, null);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Timber.w("postUserSN response: " + response);
                            }
                        }, errorListener("postUserSocialNet", listener), myToken);
                usersjsonobj.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(usersjsonobj);
            }
        });
    }

    /**
     * Posts one location sample for the stored user. coord must not be null, since it is read for
     * the log line.
     */
    public void postCoordinate(final LatLng coord, final Response.Listener listener) {

        JSONObject jsonObj = new JSONObject();

        // Dereferences coord before any request is made.
        Timber.w("coordinates " + coord.latitude + " " + coord.longitude);

        try {
            jsonObj.put("EVENT_ID", EVENT_ID);
            jsonObj.put("CREATED_BY", EMPLOYEE_ID);
            // MYUSERID defaults to 0 here, unlike -1 elsewhere.
            jsonObj.put("USERS_ID", preferences.getInt("MYUSERID", 0));
            jsonObj.put("LATITUDE", coord.latitude);
            jsonObj.put("LONGITUDE", coord.longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Timber.w("coordinatesJSON " + jsonObj);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final String myToken = (String) response;
                // Posts to the Time endpoint.
                ObjectRequest pc = new ObjectRequest(Request.Method.POST, "https://backend.example/api/Time/PostTime", jsonObj,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Timber.e("postCoordinate response: " + response);
                                // Null signals success.
                                if (listener != null)
                                    listener.onResponse(null);
                            }
                        }, errorListener("postCoordinate", listener), myToken);
                pc.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(pc);
            }
        });
    }

    /**
     * Returns the stored user's friends for this event, passing the array through unchanged, even
     * when it is empty.
     */
    public void getFriends(final Response.Listener listener) {

        // With no stored user, -1 goes in the path.
        final int userId = preferences.getInt("MYUSERID", -1);

        Timber.w(" USERID: " + userId);
        // The event id goes in the query string.
        final String url = "https://backend.example/api/Friend/GetFriendsV2" + "/" + userId + "?eventId=" + EVENT_ID;
        Timber.w(" URL: " + url);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final String myToken = (String) response;
                ArrayRequest getUsers = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Timber.w("getFriends response: " + response.length());
                        // A null listener is allowed.
                        if (listener != null)
                            listener.onResponse(response);
                    }
                }, errorListener("getFriends", listener), myToken);
                getUsers.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(getUsers);
            }
        });
    }

    /**
     * Same as getFriends but with coordinates; an empty array reaches the listener as null.
     */
    public void getFriendsWithCoordinates(final Response.Listener listener) {
        final int userId = preferences.getInt("MYUSERID", -1);

        final String url = "https://backend.example/api/Friend/GetFriendsWithCoordV2" + "/" + userId + "?eventId=" + EVENT_ID;
        Timber.w(" URL: " + url);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final String myToken = (String) response;
                ArrayRequest getUsers = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Timber.w("getFriendsWithCoordinates response: " + response.length());
                        // Empty becomes null, so callers check for null, not for length.
                        if (response.length() == 0) {
                            if (listener != null)
                                listener.onResponse(null);
                        } else if (listener != null)
                            listener.onResponse(response);
                    }
                }, errorListener("getFriendsWithCoordinates", listener), myToken);
                getUsers.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(getUsers);
            }
        });
    }

    /**
     * Returns the coordinates of public users; an empty array becomes null.
     */
    public void getPublicUsersCoordinates(final Response.Listener listener) {
        final String url = "https://backend.example/api/User/GetPublicUsersCoordsV2" + "/" + EVENT_ID;
        Timber.w(" URL: " + url);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final String myToken = (String) response;
                ArrayRequest getUsers = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Timber.w("getPublicUsersCoordinates response: " + response.length());
                        if (response.length() == 0) {
                            if (listener != null)
                                listener.onResponse(null);
                        } else if (listener != null)
                            listener.onResponse(response);
                    }
                }, errorListener("getPublicUsersCoordinates", listener), myToken);
                // Its own retry policy: a 5 s timeout and one retry, with a multiplier of 1, so
                // the retry waits 10 s.
                getUsers.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1));
                staticInstance.addToRequestQueue(getUsers);
            }
        });
    }

    /**
     * Refreshes TRACEVISIBLE from the server's "result" field.
     */
    public void getTraceUser(final Response.Listener listener) {
        final int userId = preferences.getInt("MYUSERID", -1);

        final String url = "https://backend.example/api/User/GetTraceUser" + "/" + userId;
        Timber.w(" URL: " + url);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final String myToken = (String) response;
                ObjectRequest traceUser = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Timber.w("getTraceUser response: " + response);
                        try {
                            // A missing "result" is only logged; the listener is still called with
                            // null.
                            preferences.edit().putInt("TRACEVISIBLE", response.getInt("result")).apply();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Null signals that the request completed.
                        if (listener != null)
                            listener.onResponse(null);
                    }
                }, errorListener("getTraceUser", listener), myToken);
                traceUser.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(traceUser);
            }
        });
    }


    /**
     * Sends the given friends array for the stored user, as OWNER_ID, with a PUT.
     */
    public void putFriends(JSONArray allFriends, final Response.Listener listener) {
        // Read when the call is made, so it must follow any profile save that sets MYUSERID.
        final int userId = preferences.getInt("MYUSERID", -1);

        JSONObject json = new JSONObject();
        try {
            json.put("EVENT_ID", EVENT_ID);
            json.put("OWNER_ID", userId);
            // The caller's array is embedded as is.
            json.put("friends", allFriends);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The user id goes in the path.
        final String url = "https://backend.example/api/Friend/PutFriends" + "/" + userId;

        Timber.w("URL: \njson: " + json);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final String myToken = (String) response;
                ObjectRequest pf = new ObjectRequest(Request.Method.PUT, url, json, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Timber.w("putFriends response: " + response);
                        // Null signals success.
                        if (listener != null)
                            listener.onResponse(null);
                    }
                }, errorListener("putFriends", listener), myToken);
                pf.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(pf);
            }
        });
    }

    //mapa
    public void getPublicUsersForMap(final Response.Listener listener) {
        // Returns the array of public users for the map unchanged.
        final String url = "https://backend.example/api/User/GetPublicUsersV2" + "/" + EVENT_ID;
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final String myToken = (String) response;
                ArrayRequest getUsers = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Timber.w("getPublicUsers response: " + response.length());
                        // The array may be empty.
                        if (listener != null)
                            listener.onResponse(response);
                    }
                }, errorListener("getPublicUsersForMap", listener), myToken);
                getUsers.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(getUsers);
            }
        });
    }

    /**
     * Refreshes the stored profile keys from the server and passes the JSON to the listener.
     */
    public void getUsersById(final Response.Listener listener) {
        final int userId = preferences.getInt("MYUSERID", -1);

        // The ADMIN query is appended to the path.
        final String url = "https://backend.example/api/User/GetUserByIdV2/" + userId + ADMIN;
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final String myToken = (String) response;
                ObjectRequest userObj = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Timber.w("getUsersById response: " + response.length());
                        try {
                            // A parse failure stores nothing and the listener is then not called.
                            int userid = response.getInt("ROW_ID");
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("MYUSERID", userid);
                            editor.putString("MYUSERNAME", response.getString("NAME"));
                            editor.putString("MYUSEREMAIL", response.getString("EMAIL"));
                            editor.putInt("TRACEVISIBLE", response.getInt("TRACED"));
                            editor.putString("USER_PROFILE_IMG", response.getString("PICTURE"));
                            editor.putString("OPTION1", response.getString("X_VARCHAR_1"));
                            editor.putString("OPTION2", response.getString("X_VARCHAR_2"));
                            editor.putString("OPTION3", response.getString("X_VARCHAR_3"));
                            editor.apply();
                            // The listener receives the full response object.
                            if (listener != null)
                                listener.onResponse(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, errorListener("getUsersById", listener), myToken);
                userObj.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(userObj);
            }
        });
    }

    /**
     * Looks a user up by email within this event.
     */
    public void getUsersByEmail(String email, final Response.Listener listener) {

        // Uri.encode escapes characters such as '@' and '+' so the email survives as one query
        // value.
        final String url = "https://backend.example/api/User/GetUserByEmail" + "/" + EVENT_ID + "?email=" + Uri.encode(email);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final String myToken = (String) response;
                ObjectRequest userObj = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Timber.w("getUsersByEmail response: " + response.length());
                        // Passes the response object through unchanged.
                        if (listener != null)
                            listener.onResponse(response);
                    }
                }, errorListener("getUsersByEmail", listener), myToken);
                userObj.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(userObj);
            }
        });
    }

    /**
     * Fetches one page of users, with the page size from the second argument.
     */
    public void getUsersETLByPage(int page, int numeroUtilizadorPorPedido, final Response.Listener listener) {
        // The page and records values go in the query string.
        final String url = "https://backend.example/api/User/GetUserETLPage" + "?event_id=" + EVENT_ID + "&page=" + page + "&records=" + numeroUtilizadorPorPedido;
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final String myToken = (String) response;
                ArrayRequest userObj = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Timber.w("getUsersETL response: " + response.length());
                        if (listener != null)
                            listener.onResponse(response);
                    }
                }, errorListener("getUsersETLByPage", listener), myToken);
                userObj.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(userObj);
            }
        });
    }

    /**
     * Finds users whose given column equals the value.
     */
    public void getUserETLByIdent(String columnName, String value, final Response.Listener listener) {
        // Both the column name and the value are encoded.
        final String url = "https://backend.example/api/User/GetUserETLIdent" + "?event_id=" + EVENT_ID + "&parameter=" + Uri.encode(columnName) + "&valor=" + Uri.encode(value);
        Timber.w(" URL - " + url);
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final String myToken = (String) response;
                ArrayRequest userObj = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Timber.w("getUserETLByIdent response: " + response.length());
                        if (listener != null)
                            listener.onResponse(response);
                    }
                }, errorListener("getUserETLByIdent", listener), myToken);
                userObj.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(userObj);
            }
        });
    }

    /**
     * Fetches per-district percentages and stores them in preferences as two list strings.
     */
    public void getStatisticsByDistrict(final Response.Listener listener) {

        final String url = "https://backend.example/api/Statistic/GetStatistics" + "?event_id=" + EVENT_ID;
        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                final String myToken = (String) response;
                ArrayRequest statistic = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(final JSONArray response) {
                        SharedPreferences.Editor editor = preferences.edit();
                        // Cleared on any successful response, before the rows are parsed.
                        editor.putBoolean("FIRSTTIMEACCESS", false);
                        editor.apply();

                        ArrayList<String> alPercentage = new ArrayList<>();
                        ArrayList<String> allNames = new ArrayList<>();

                        // Rows are read in order, so the two lists stay index-aligned.
                        for (int a = 0; a < response.length(); a++) {
                            try {
                                // A row is added to both lists or to neither: the percentage is
                                // read first, and the list adds happen only after both reads
                                // succeed.
                                JSONObject districtObj = response.getJSONObject(a);
                                String dd = districtObj.getString("PERCENTAGE");
                                // The district is added before the percentage, but both reads have
                                // already succeeded by then.
                                allNames.add(districtObj.getString("DISTRICT"));
                                alPercentage.add(dd);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        editor = preferences.edit();
                        // Stored as ArrayList.toString, so values "12" and "30" are stored as
                        // "[12, 30]".
                        editor.putString("allPERCENTAGE", alPercentage.toString());
                        editor.putString("allNames", allNames.toString());
                        editor.apply();
                        // The listener receives the raw array.
                        if (listener != null)
                            listener.onResponse(response);
                    }
                }, errorListener("getStatisticsByDistrict", listener), myToken);
                statistic.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(statistic);
            }
        });
    }


    /**
     * Posts the stored click and print counters of each advert, then subtracts what was sent. The
     * listener is used only for errors.
     */
    public void postClicksAndPrintsOfPublicity(final Response.Listener listener) {
        JSONObject obj = new JSONObject();
        JSONArray listOfAllAdds = new JSONArray();
        // This snapshot is used both for the body and for the subtraction after success.
        List<ItemPublicity> items = db.getPublicity();
        // With no stored user, -1 is sent.
        final int userId = preferences.getInt("MYUSERID", -1);

        try {
            JSONObject oneAdd = null;

            // One entry per stored advert, in the same order as the snapshot.
            for (int i = 0; i != items.size(); i++) {
                oneAdd = new JSONObject();
                oneAdd.put("ROW_ID", items.get(i).getId());
                oneAdd.put("PRINTS", items.get(i).getNumberOfPrints());
                oneAdd.put("CLICKS", items.get(i).getNumberOfClicks());
                listOfAllAdds.put(i, oneAdd);
            }

            obj.put("EVENT_ID", EVENT_ID);

            obj.put("USER_ID", userId);

            // Switches the shared dateFormat to UTC, and it stays UTC for every later use.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // CREATED is the current instant formatted in UTC.
            String createdInUtc = dateFormat.format(new Date());

            obj.put("CREATED", createdInUtc);

            obj.put("PLATFORM", PLATFORM);

            obj.put("ADDS", listOfAllAdds);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                // Posts to the publicity endpoint.
                ObjectRequest postClicksAndPrints = new ObjectRequest(Request.Method.POST, "https://backoffice-api.example/api/Publicity/CountClicksAndImpressions", obj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject responseObj) {
                        // Reread after success, so counts recorded while the request was in flight
                        // are included.
                        List<ItemPublicity> stored = db.getPublicity();

                        // The sent counts are taken off; those recorded while the request was in flight stay
                        for (int i = 0; i != stored.size(); i++) {
                            ItemPublicity publicity = stored.get(i);
                            for (ItemPublicity sent : items) {
                                // Matches by id. For example, 5 clicks sent and 7 stored now
                                // leaves 2.
                                if (sent.getId().equals(publicity.getId())) {
                                    publicity.setNumberOfClicks(publicity.getNumberOfClicks() - sent.getNumberOfClicks());
                                    publicity.setNumberOfPrints(publicity.getNumberOfPrints() - sent.getNumberOfPrints());
                                }
                            }
                            // Every stored row is saved again, matched or not.
                            db.createOrUpdateItemPublicity(publicity);
                        }
                    }

                }, errorListener("postClicksAndPrints", listener), (String) response);
                postClicksAndPrints.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(postClicksAndPrints);
            }
        });
    }

    /**
     * Syncs adverts page by page at the given width; the date advances only after the last page.
     */
    public void getUpdatesAndDeletesPublicityByPage(
            final int width,
            final int page,
            final int records,
            final Response.Listener listener
    ) {

        // Only the first page posts the counters, using the same listener; that listener may
        // therefore receive "error" from the post and null later from the sync.
        if (page == FIRST_PAGE)
            postClicksAndPrintsOfPublicity(listener);

        // Every page of the chain reads the same PUB_DATA value.
        String date = preferences.getString(PUB_DATA, OLDER_DATE);

        // The width goes in the query string.
        final String url = new StringBuilder("https://backoffice-api.example/api/Publicity/GetUpdates/")
                .append(EVENT_ID)
                .append("?date=")
                .append(date)
                .append("&width=")
                .append(width)
                .append("&page=")
                .append(page)
                .append("&records=")
                .append(records).toString();


        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                ObjectRequest publicityUpdates = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // A null response ends the chain silently.
                        if (response != null) {
                            // Uses the same serial background path as the other syncs.
                            new AsyncTask<JSONObject, Void, Void>() {

                                JSONObject response;

                                @Override
                                protected Void doInBackground(JSONObject... params) {

                                    this.response = params[0];

                                    try {

                                        JSONArray deletes = this.response.getJSONArray("deletes");

                                        if (deletes.length() > 0) {
                                            for (int i = 0; i < deletes.length(); i++) {
                                                JSONObject item = deletes.getJSONObject(i);
                                                db.deletePublicityRow(item.getString("DELETED_ROW_ID"));
                                            }
                                        }

                                        JSONArray updates = this.response.getJSONArray("updates");
                                        if (updates.length() > 0) {

                                            for (int i = 0; i < updates.length(); i++) {

                                                JSONObject item = updates.getJSONObject(i);
                                                ItemPublicity pubItem = getItemPublicity(item);
                                                db.createOrUpdateItemPublicity(pubItem);

                                                // Nulls the handled entries; the length is
                                                // unchanged.
                                                updates.put(i, null);

                                            }
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);

                                    try {
                                        // A page with fewer than 20 updates is the last one
                                        if (this.response.getJSONArray("updates").length() < RECORDS) {

                                            String pubNewDate = this.response.getString("date");
                                            if (pubNewDate != null && !pubNewDate.equals("null")) {
                                                SharedPreferences.Editor editor = preferences.edit();
                                                // Sets the flag together with the new date.
                                                editor.putBoolean("getPub", true);
                                                // ID_LISTA is reset to 0 when a new date is stored.
                                                editor.putInt("ID_LISTA", 0);
                                                editor.putString(PUB_DATA, pubNewDate);
                                                editor.apply();
                                            }

                                            // PUBLICITY is set on the last page even when no date
                                            // came back.
                                            SharedPreferences.Editor edit = preferences.edit();
                                            edit.putBoolean("PUBLICITY", true);
                                            edit.apply();

                                            if (listener != null) {
                                                listener.onResponse(null);
                                            }

                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }

                            }.execute(response);

                            try {
                                // A full page queues the next page at once.
                                if (response.getJSONArray("updates").length() >= RECORDS) {
                                    getUpdatesAndDeletesPublicityByPage(width, page + 1, RECORDS, listener);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }, errorListener("getUpdatesAndDeletesPublicityByPage", listener), (String) response);
                publicityUpdates.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(publicityUpdates);
            }
        });
    }

    /**
     * Downloads one background image and records its id. Success never calls the listener.
     */
    public void getBackground(String id, String width, String height, final Response.Listener listener) {

        // The id goes in the path; the event id, width and height go in the query string.
        final String url = new StringBuilder("https://backoffice-api.example/api/Backgrounds/GetBackground/")
                .append(id)
                .append("?event_id=")
                .append(EVENT_ID)
                .append("&width=")
                .append(width)
                .append("&height=")
                .append(height).toString();

        Timber.e("URL " + url);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                ObjectRequest background = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            // Both keys are required; a missing one stops the method.
                            String id_image = response.getString("id_image");
                            String image = response.getString("image");

                            // An empty or "null" image leaves everything unchanged.
                            if (!image.equals("") && !image.equals("null")) {

                                byte[] bte = Base64.decode(image, Base64.DEFAULT);
                                // The file name embeds id_image, for example "background7.jpg".
                                final String imgLink = "background" + id_image + ".jpg";
                                // Saves only when id_image adds no directory part; otherwise the
                                // image is skipped and the preference kept.
                                if (isFileName(imgLink)) {
                                    saveImageBytesOnSDCard(bte, imgLink);

                                    SharedPreferences.Editor backgroundBO = preferences.edit();
                                    // The preference changes only after the file has been written.
                                    backgroundBO.putString("backgroundBO", id_image);
                                    backgroundBO.apply();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, errorListener("getBackground", listener), (String) response);
                background.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(background);
            }
        });
    }

    /**
     * Downloads up to two images for a trial that is already stored locally.
     */
    public void getImagesTrialsById(String id, final Response.Listener listener) {

        final String url = "https://backoffice-api.example/api/Classificacoes/GetImagesTrialById/" + id;

        Timber.e("getImageTrialById " + url);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                ObjectRequest trialImages = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        new AsyncTask<JSONObject, Void, Void>() {
                            @Override
                            protected Void doInBackground(JSONObject... params) {
                                JSONObject response = params[0];

                                try {

                                    // The ROW_ID from the response picks the local row.
                                    String id = response.getString("ROW_ID");
                                    // Unknown trials are skipped, and the listener still receives
                                    // null.
                                    ItemTrial item = db.getTrialById(id);

                                    if (item != null) {

                                        // Both image keys are optional.
                                        String image = response.has("IMAGE") ? response.getString("IMAGE") : "";

                                        if (!image.equals("") && !image.equals("null")) {

                                            byte[] bte = Base64.decode(image, Base64.DEFAULT);
                                            // Files from this call are named "trial" + id, while
                                            // getItemTrial uses "stage" + id.
                                            final String imgLink = "trial" + id + ".jpg";
                                            if (isFileName(imgLink)) {
                                                saveImageBytesOnSDCard(bte, imgLink);
                                                item.setImage(imgLink);
                                            }
                                        }

                                        String image2 = response.has("IMAGE_2") ? response.getString("IMAGE_2") : "";

                                        if (!image2.equals("") && !image2.equals("null")) {

                                            byte[] bte = Base64.decode(image2, Base64.DEFAULT);
                                            // The second image gets the "_2" suffix.
                                            final String imgLink = "trial" + id + "_2.jpg";
                                            if (isFileName(imgLink)) {
                                                saveImageBytesOnSDCard(bte, imgLink);
                                                item.setImage2(imgLink);
                                            }
                                        }


                                        // The row is saved even when no image changed.
                                        db.createOrUpdateItemTrial(item);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);

                                // Null signals that the work finished.
                                if (listener != null) {
                                    listener.onResponse(null);
                                }
                            }
                        }.execute(response);
                    }
                }, errorListener("getImagesTrialsById", listener), (String) response);
                trialImages.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(trialImages);
            }
        });

    }

    /**
     * Syncs trials page by page.
     */
    public void getClassificationTrials(int page, int records, final Response.Listener listener) {
        // The date key is CLASSIFICATION_TRIALS.
        String date = preferences.getString(CLASSIFICATION_TRIALS, OLDER_DATE);
        final String url = new StringBuilder("https://backoffice-api.example/api/Classificacoes/GetUpdatesAndDeletesTrials?event_id=")
                .append(EVENT_ID)
                .append("&date=")
                .append(date)
                .append("&page=")
                .append(page)
                .append("&records=")
                .append(records)
                .append("&lang=")
                .append(preferences.getString("language", "pt"))
                .toString();

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                ObjectRequest trials = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // A null response ends the chain silently.
                        if (response != null) {

                            Timber.e("URL: " + url);

                            new AsyncTask<JSONObject, Void, Void>() {

                                JSONObject response;

                                @Override
                                protected Void doInBackground(JSONObject... params) {

                                    this.response = params[0];

                                    try {

                                        JSONArray deletes = this.response.getJSONArray("deletes");

                                        if (deletes.length() > 0) {
                                            for (int i = 0; i < deletes.length(); i++) {
                                                JSONObject item = deletes.getJSONObject(i);
                                                db.deleteTrialRow(item.getString("DELETED_ROW_ID"));
                                            }
                                        }

                                        JSONArray updates = this.response.getJSONArray("updates");
                                        if (updates.length() > 0) {

                                            for (int i = 0; i < updates.length(); i++) {
                                                JSONObject item = updates.getJSONObject(i);
                                                ItemTrial newItem = getItemTrial(item);
                                                db.createOrUpdateItemTrial(newItem);
                                                updates.put(i, null);
                                            }
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);

                                    try {
                                        if (this.response.getJSONArray("updates").length() < RECORDS) {

                                            String trialNewDate = this.response.getString("date");

                                            if (trialNewDate != null && !trialNewDate.equals("null")) {
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putString(CLASSIFICATION_TRIALS, trialNewDate);
                                                // The flag key comes from a string resource, so it
                                                // follows the app's locale resources.
                                                editor.putBoolean("botao" + context.getString(R.string.menu_etapas), false);
                                                editor.apply();
                                            }

                                            // The listener is called once, on the last page.
                                            if (listener != null) {
                                                listener.onResponse(null);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }.execute(response);


                            try {
                                // A full page queues the next one.
                                if (response.getJSONArray("updates").length() >= RECORDS) {
                                    getClassificationTrials(page + 1, RECORDS, listener);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }, errorListener("getClassificationTrials", listener), (String) response);
                trials.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(trials);
            }
        });
    }

    /**
     * Syncs categories and their trial relations page by page.
     */
    public void getClassificationCategory(int page, int records, final Response.Listener listener) {
        String date = preferences.getString(CLASSIFICATION_CATEGORY, OLDER_DATE);
        final String url = new StringBuilder("https://backoffice-api.example/api/Classificacoes/GetUpdatesAndDeletesCategoriesV2?event_id=")
                .append(EVENT_ID)
                .append("&date=")
                .append(date)
                .append("&page=")
                .append(page)
                .append("&records=")
                .append(records)
                .append("&lang=")
                .append(preferences.getString("language", "pt"))
                .toString();

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                ObjectRequest categories = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        if (response != null) {
                            Timber.e("URL: " + url);

                            new AsyncTask<JSONObject, Void, Void>() {

                                JSONObject response;

                                @Override
                                protected Void doInBackground(JSONObject... params) {

                                    this.response = params[0];

                                    try {

                                        JSONArray deletes = this.response.getJSONArray("deletes");
                                        if (deletes.length() > 0) {
                                            for (int i = 0; i < deletes.length(); i++) {
                                                JSONObject item = deletes.getJSONObject(i);
                                                db.deleteCategoryRow(item.getString("DELETED_ROW_ID"));
                                            }
                                        }

                                        JSONArray updates = this.response.getJSONArray("updates");
                                        if (updates.length() > 0) {
                                            for (int i = 0; i < updates.length(); i++) {
                                                JSONObject item = updates.getJSONObject(i);
                                                // The category is saved first, then its relations.
                                                ItemCategory newItem = getItemCategory(item);
                                                db.createOrUpdateItemCategory(newItem);
                                                // Every category row must carry a "trials" array; a
                                                // missing one throws and ends the page.
                                                JSONArray categoriesTrialsArray = item.getJSONArray("trials");
                                                JSONObject categoryTrialRelation;
                                                ItemCategoryTrialRel relation;

                                                for (int j = 0; j < categoriesTrialsArray.length(); j++) {
                                                    categoryTrialRelation = categoriesTrialsArray.getJSONObject(j);
                                                    // The relation takes the category's id and name from
                                                    // the item just built.
                                                    relation = getItemCategoryTrialRel(newItem.getId(), newItem.getName(), categoryTrialRelation);

                                                    // An existing category and trial pair is updated,
                                                    // otherwise it is inserted.
                                                    if (db.searchItemCategoryTrialByIds(relation.getCategoryId(), relation.getTrialId())) {
                                                        db.updateCategoryTrialRel(relation);
                                                    } else {
                                                        db.insertCategoryTrialRel(relation);
                                                    }
                                                }
                                                // The entry is nulled only after its relations have
                                                // been handled.
                                                updates.put(i, null);
                                            }
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);

                                    try {
                                        if (this.response.getJSONArray("updates").length() < RECORDS) {

                                            String categoryNewDate = this.response.getString("date");
                                            if (categoryNewDate != null && !categoryNewDate.equals("null")) {
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putString(CLASSIFICATION_CATEGORY, categoryNewDate);
                                                // Uses the same resource-based flag key as
                                                // getClassifications.
                                                editor.putBoolean("botao" + context.getString(R.string.menu_classificacoes), false);
                                                editor.apply();
                                            }

                                            if (listener != null) {
                                                listener.onResponse(null);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }.execute(response);

                            try {
                                if (response.getJSONArray("updates").length() >= RECORDS) {
                                    getClassificationCategory(page + 1, RECORDS, listener);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, errorListener("getClassificationCategory", listener), (String) response);
                categories.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(categories);
            }
        });
    }

    /**
     * Downloads the image of a registered user that is already stored locally.
     */
    public void getImageRegisteredUserById(String id, Response.Listener listener) {

        final String url = "https://backoffice-api.example/api/Classificacoes/GetImageParticipantById/" + id;

        Timber.e("getImageRegisteredUserById " + url);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                ObjectRequest registeredUserImage = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        new AsyncTask<JSONObject, Void, Void>() {
                            @Override
                            protected Void doInBackground(JSONObject... params) {
                                JSONObject response = params[0];
                                ItemRegisteredUser item;
                                String id, image, imgLink;
                                byte[] bte;
                                try {

                                    id = response.getString("ROW_ID");
                                    // Unknown ids are skipped.
                                    item = db.getRegisteredUserById(id);

                                    // Both the row and a non-empty image are needed before
                                    // anything is saved.
                                    if (item != null) {
                                        image = response.has("IMAGE") ? response.getString("IMAGE") : "";
                                        if (!image.equals("") && !image.equals("null")) {
                                            bte = Base64.decode(image, Base64.DEFAULT);
                                            // For example, ROW_ID "5" gives "registeredUser5.jpg",
                                            // the same name getItemRegisteredUser writes.
                                            imgLink = "registeredUser" + id + ".jpg";
                                            if (isFileName(imgLink)) {
                                                saveImageBytesOnSDCard(bte, imgLink);
                                                item.setImage(imgLink);

                                                // The row is saved only after the file has been
                                                // written.
                                                db.createOrUpdateItemRegisteredUser(item);
                                            }
                                        }
                                    }


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);

                                if (listener != null) {
                                    listener.onResponse(null);
                                }
                            }
                        }.execute(response);

                    }
                }, errorListener("getImageRegisteredUserById", listener), (String) response);

                registeredUserImage.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(registeredUserImage);
            }
        });
    }

    /**
     * Syncs registered users page by page.
     */
    public void getClassificationRegisteredUsers(int page, int records, final Response.Listener listener) {
        String date = preferences.getString(CLASSIFICATION_REGISTERED_USERS, OLDER_DATE);
        final String url = new StringBuilder("https://backoffice-api.example/api/Classificacoes/GetUpdatesAndDeletesParticipants?event_id=")
                .append(EVENT_ID)
                .append("&date=")
                .append(date)
                .append("&page=")
                .append(page)
                .append("&records=")
                .append(records)
                .append("&lang=")
                .append(preferences.getString("language", "pt"))
                .toString();

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                ObjectRequest registeredUsers = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        if (response != null) {

                            new AsyncTask<JSONObject, Void, Void>() {

                                JSONObject response;

                                @Override
                                protected Void doInBackground(JSONObject... params) {

                                    this.response = params[0];

                                    ItemRegisteredUser newItem;

                                    try {

                                        JSONArray deletes = this.response.getJSONArray("deletes");
                                        if (deletes.length() > 0) {
                                            for (int i = 0; i < deletes.length(); i++) {
                                                JSONObject item = deletes.getJSONObject(i);
                                                db.deleteRegisteredUserRow(item.getString("DELETED_ROW_ID"));
                                            }
                                        }

                                        JSONArray updates = this.response.getJSONArray("updates");

                                        if (updates.length() > 0) {
                                            for (int i = 0; i < updates.length(); i++) {
                                                JSONObject item = updates.getJSONObject(i);
                                                newItem = getItemRegisteredUser(item);
                                                db.createOrUpdateItemRegisteredUser(newItem);
                                                updates.put(i, null);
                                            }
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);

                                    try {
                                        if (this.response.getJSONArray("updates").length() < RECORDS) {

                                            String registeredUserNewDate = this.response.getString("date");
                                            if (registeredUserNewDate != null && !registeredUserNewDate.equals("null")) {
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putString(CLASSIFICATION_REGISTERED_USERS, registeredUserNewDate);
                                                // The flag key comes from a string resource.
                                                editor.putBoolean("botao" + context.getString(R.string.menu_ciclistas), false);
                                                editor.apply();
                                            }

                                            if (listener != null) {
                                                listener.onResponse(null);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }.execute(response);


                            try {
                                // A full page queues the next one.
                                if (response.getJSONArray("updates").length() >= RECORDS) {
                                    getClassificationRegisteredUsers(page + 1, RECORDS, listener);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }, errorListener("getClassificationRegisteredUsers", listener), (String) response);
                registeredUsers.setRetryPolicy(policy());
                staticInstance.addToRequestQueue(registeredUsers);
            }
        });
    }

    /**
     * True only when the name has no directory part: "a.jpg" passes, while "x/a.jpg" fails because
     * its last segment is "a.jpg".
     */
    private static boolean isFileName(String name) {
        // File.getName returns the last path segment.
        return name.equals(new File(name).getName());
    }

   /**
    * Downloads a team image for a team that is already stored. This path has no isFileName check
    * and sets no retry policy.
    */
   public void getImageTeamById(String id, final Response.Listener listener) {
      final String url = "https://backoffice.example/api/Classificacoes/GetImageTeamById/" + id;
      Timber.e("getImageTeamById " + url);
      getToken(new Response.Listener() {
         @Override
         public void onResponse( Object token) {

            ObjectRequest teamImage = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
               @Override
               public void onResponse( final JSONObject response) {

                  new AsyncTask<JSONObject, Void, Void>() {
                     @Override
                     protected Void doInBackground( JSONObject... params) {
                        JSONObject response = params[0];
                        try {
                           String id = response.getString("ROW_ID");
                           ItemTeam item = db.getTeamById(id);

                           if (item != null) {
                              String image = "";
                              // IMAGE is optional.
                              if (response.has("IMAGE"))
                                 image = response.getString("IMAGE");

                              if (!image.equals("") && !image.equals("null")) {
                                 byte[] bte = Base64.decode(image, Base64.DEFAULT);

                                 // For example, ROW_ID "3" gives "team3.jpg".
                                 String imgLink = "team" + id + ".jpg";
                                 saveImageBytesOnSDCard(bte, imgLink);
                                 item.setImage(imgLink);
                                 db.createOrUpdateItemTeam(item);
                              }
                           }
                        } catch (JSONException e) {
                           e.printStackTrace();
                        }
                        return null;
                     }

                     @Override
                     protected void onPostExecute( Void aVoid) {
                        super.onPostExecute(aVoid);
                        if (listener != null)
                           listener.onResponse(null);
                     }
                  }.execute(response);
               }
            }, errorListener("getImageTeamById", listener), (String) token);
            // The request is queued with whatever retry policy ObjectRequest sets itself.
            staticInstance.addToRequestQueue(teamImage);
         }
      });
   }

   /**
    * Syncs teams page by page.
    */
   public void getClassificationTeams(final int page, final int records, final Response.Listener listener) {
      String date = preferences.getString(CLASSIFICATION_TEAMS, OLDER_DATE);

      final String url = "https://backoffice.example/api/Classificacoes/GetUpdatesAndDeletesTeams?event_id=" + EVENT_ID + "&date=" + date + "&page=" + page + "&records=" + records + "&lang=" + preferences.getString("language", "pt");


      getToken(new Response.Listener() {
         @Override
         public void onResponse( Object token) {

            ObjectRequest teams = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
               @Override
               public void onResponse( final JSONObject response) {
                  Timber.e("URL: " + url);
                  // A null response ends the chain silently.
                  if (response != null) {
                     new AsyncTask<JSONObject, Void, Void>() {
                        JSONObject response;

                        @Override
                        protected Void doInBackground( JSONObject... params) {
                           response = params[0];
                           try {
                              JSONArray deletes = response.getJSONArray("deletes");

                              if (deletes.length() > 0) {
                                 for (int i = 0; i < deletes.length(); i++) {
                                    JSONObject item = deletes.getJSONObject(i);
                                    db.deleteTeamRow(item.getString("DELETED_ROW_ID"));
                                 }
                              }

                              JSONArray updates = response.getJSONArray("updates");
                              if (updates.length() > 0) {
                                 for (int i = 0; i < updates.length(); i++) {
                                    JSONObject item = updates.getJSONObject(i);
                                    ItemTeam newItem = getItemTeam(item);
                                    db.createOrUpdateItemTeam(newItem);
                                    updates.put(i, null);
                                 }
                              }
                           } catch (Exception e) {
                              e.printStackTrace();
                           }

                           return null;
                        }

                        @Override
                        protected void onPostExecute( Void aVoid) {
                           super.onPostExecute(aVoid);
                           try {
                              if (response.getJSONArray("updates").length() < RECORDS) {
                                 String teamNewDate = response.getString("date");
                                 if (teamNewDate != null && !teamNewDate.equals("null")) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString(CLASSIFICATION_TEAMS, teamNewDate);
                                    // The flag key comes from a string resource.
                                    editor.putBoolean("botao" + context.getString(R.string.menu_equipas), false);
                                    editor.apply();
                                 }
                                 if (listener != null)
                                    listener.onResponse(null);
                              }
                           } catch (JSONException e) {
                              e.printStackTrace();
                           }
                        }
                     }.execute(response);

                     try {


                        if (response.getJSONArray("updates").length() >= RECORDS) {
                           getClassificationTeams(page + 1, RECORDS, listener);
                        }
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }
               }
            }, errorListener("getClassificationTeams", listener), (String) token);
            teams.setRetryPolicy(policy());

            staticInstance.addToRequestQueue(teams);
         }
      });
   }

   /**
    * Syncs ranking rows, asking from 10 seconds before the stored date.
    */
   public void getClassifications(final int page, final int records, final Response.Listener listener) {

      // The raw stored value is kept; the shifted value is only sent.
      String dateBefore = preferences.getString(CLASSIFICATIONS, OLDER_DATE);
      String date = dateBefore;
      try {

         // Query from 10 seconds before the last stored sync date
         Date dataD = dateFormat.parse(dateBefore);
         // A stored value ending in T00:00:00 becomes the previous day's T23:59:50. The parse and
         // the format use the same formatter, so its zone does not affect the shift.
         dataD.setTime(dataD.getTime() - 10000);
         // An unparseable stored value is logged, and the raw string is sent.
         date = dateFormat.format(dataD);

      } catch (ParseException e) {
         e.printStackTrace();
      }

      // The shifted date goes in the query string.
      final String url = "https://backoffice.example/api/Classificacoes/GetUpdatesAndDeletesClassifications?event_id=" + EVENT_ID + "&date=" + date + "&page=" + page + "&records=" + records + "&lang=" + preferences.getString("language", "pt");

      getToken(new Response.Listener() {
         @Override
         public void onResponse( Object token) {

            ObjectRequest classifications = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
               @Override
               public void onResponse( final JSONObject response) {
                  if (response != null) {
                     Timber.e("URL: " + url);
                     new AsyncTask<JSONObject, Void, Void>() {
                        JSONObject response;

                        @Override
                        protected Void doInBackground( JSONObject... params) {
                           response = params[0];
                           try {
                              JSONArray deletes = response.getJSONArray("deletes");

                              if (deletes.length() > 0)
                                 for (int i = 0; i < deletes.length(); i++) {
                                    JSONObject item = deletes.getJSONObject(i);
                                    // Deletes ranking rows by id.
                                    db.deleteRankingRow(item.getString("DELETED_ROW_ID"));
                                 }

                              JSONArray updates = response.getJSONArray("updates");
                              if (updates.length() > 0) {
                                 for (int i = 0; i < updates.length(); i++) {
                                    JSONObject item = updates.getJSONObject(i);
                                    ItemRanking newItem = getItemRanking(item);
                                    // A non-numeric CLASSIFICATION makes getItemRanking throw,
                                    // which ends the page.
                                    db.createOrUpdateItemRanking(newItem);
                                    updates.put(i, null);
                                 }
                              }
                           } catch (Exception e) {
                              e.printStackTrace();
                           }

                           return null;
                        }

                        @Override
                        protected void onPostExecute( Void aVoid) {
                           super.onPostExecute(aVoid);
                           try {
                              if (response.getJSONArray("updates").length() < RECORDS) {
                                 String classificationsNewDate = response.getString("date");
                                 if (classificationsNewDate != null && !classificationsNewDate.equals("null")) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString(CLASSIFICATIONS, classificationsNewDate);
                                    // Shares its flag key with the categories sync.
                                    editor.putBoolean("botao" + context.getString(R.string.menu_classificacoes), false);
                                    editor.apply();
                                 }
                                 if (listener != null)
                                    listener.onResponse(null);
                              }
                           } catch (JSONException e) {
                              e.printStackTrace();
                           }
                        }
                     }.execute(response);

                     try {
                        if (response.getJSONArray("updates").length() >= RECORDS) {
                           getClassifications(page + 1, RECORDS, listener);
                        }
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }
               }
            }, errorListener("getClassifications", listener), (String) token);

            classifications.setRetryPolicy(policy());

            staticInstance.addToRequestQueue(classifications);
         }
      });
   }

   /**
    * Syncs countries page by page. There is no null check on the response.
    */
   public void getClassificationCountries(final int page, final int records, final Response.Listener listener) {
      String date = preferences.getString(CLASSIFICATION_COUNTRIES, OLDER_DATE);
      final String url = "https://backoffice.example/api/Classificacoes/GetUpdatesAndDeletesCountries?event_id=" + EVENT_ID + "&date=" + date + "&page=" + page + "&records=" + records + "&lang=" + preferences.getString("language", "pt");

      getToken(new Response.Listener() {
         @Override
         public void onResponse( Object token) {

            ObjectRequest countries = new ObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
               @Override
               public void onResponse( final JSONObject response) {
                  Timber.e("URL: " + url);

                  // Uses the same serial background path.
                  new AsyncTask<JSONObject, Void, Void>() {
                     JSONObject response;

                     @Override
                     protected Void doInBackground( JSONObject... params) {
                        response = params[0];
                        try {
                           JSONArray deletes = response.getJSONArray("deletes");

                           if (deletes.length() > 0) {
                              for (int i = 0; i < deletes.length(); i++) {
                                 JSONObject item = deletes.getJSONObject(i);
                                 db.deleteCountryRow(item.getString("DELETED_ROW_ID"));
                              }
                           }

                           JSONArray updates = response.getJSONArray("updates");
                           if (updates.length() > 0) {
                              for (int i = 0; i < updates.length(); i++) {
                                 JSONObject item = updates.getJSONObject(i);
                                 ItemCountry newItem = getItemCountry(item);
                                 db.createOrUpdateItemCountry(newItem);
                                 updates.put(i, null);
                              }
                           }
                        } catch (Exception e) {
                           e.printStackTrace();
                        }

                        return null;
                     }

                     @Override
                     protected void onPostExecute( Void aVoid) {
                        super.onPostExecute(aVoid);
                        try {
                           if (response.getJSONArray("updates").length() < RECORDS) {
                              String countryNewDate = response.getString("date");
                              if (countryNewDate != null && !countryNewDate.equals("null")) {
                                 SharedPreferences.Editor editor = preferences.edit();
                                 editor.putString(CLASSIFICATION_COUNTRIES, countryNewDate);
                                 // The flag key is "botao" + CLASSIFICATION_COUNTRIES, giving
                                 // "botaocountrisData".
                                 editor.putBoolean("botao" + CLASSIFICATION_COUNTRIES, false);
                                 editor.apply();
                              }
                              if (listener != null)
                                 listener.onResponse(null);
                           }
                        } catch (JSONException e) {
                           e.printStackTrace();
                        }
                     }
                  }.execute(response);

                  try {

                     if (response.getJSONArray("updates").length() >= RECORDS) {
                        getClassificationCountries(page + 1, RECORDS, listener);
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
            }, errorListener("getClassificationCountries", listener), (String) token);
            countries.setRetryPolicy(policy());

            staticInstance.addToRequestQueue(countries);
         }
      });
   }

   /**
    * Fetches one page of info for a theme and passes the array through; nothing is stored.
    */
   public void getEventInfoByThemeAndPage(final String theme, final int page, final int records, final Response.Listener listener) {

      // The theme is sent raw.
      String url = "https://backoffice.example/api/EventInfo/GetEventInfoByPageAndTheme/" + EVENT_ID + "?page=" + page + "&records=" + records + "&theme=" + theme;
      Timber.w("getEventInfoByThemeAndPage :  " + url);
      getToken(new Response.Listener() {
         @Override
         public void onResponse( Object token) {

            ArrayRequest infoByPage = new ArrayRequest(url, new Response.Listener<JSONArray>() {
               @Override
               public void onResponse( final JSONArray response) {
                  // A null listener is allowed.
                  if (listener != null)
                     listener.onResponse(response);
               }
            }, errorListener("getEventInfoByThemeAndPage", listener), (String) token);
            infoByPage.setRetryPolicy(policy());

            staticInstance.addToRequestQueue(infoByPage);
         }
      });
   }

   /**
    * Fetches a Facebook feed page and hands the parsed JSON to IFacebook, passing isUpdate back.
    * No back-end token is used.
    */
   public void getFacebookFeed(final boolean isUpdate, String url, String fb, final IFacebook iFacebook) {

      // A null url builds the first page, limited to 20 posts with fixed fields; any other value
      // is used as given, for example a paging link from an earlier response.
      url = url == null ?
              URL_FACEBOOK + fb + "/feed?access_token=YOUR_APP_ID|YOUR_APP_SECRET&limit=20&fields=type,name,message,picture,link,from,description,created_time,object_id,source"
              : url;
      // A final copy, so the callback can log it.
      final String finalUrl = url;
      StringRequest faceFeed = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
         @Override
         public void onResponse(String res) {
            try {
               JSONObject response = new JSONObject(res);
               // Log the URL without its query string, which holds the access token
               Timber.w(finalUrl.split("\\?")[0]);
               // An unparseable body is logged, and IFacebook is not called.
               iFacebook.getFacebookFeed(isUpdate, response);


            } catch (JSONException e) {
               e.printStackTrace();
            }
         }
      }, errorListener("getFacebookFeed", iFacebook), null);
      // Uses the same retry policy as the back-end calls.
      faceFeed.setRetryPolicy(policy());
      staticInstance.addToRequestQueue(faceFeed);
   }

   /**
    * Fetches a page's profile picture data.
    */
   public void getFacebookProfilePicture(final String fb, final IFacebook iFacebook) {

      // redirect=false makes the Graph API return JSON instead of the image.
      String url = URL_FACEBOOK + fb + "/picture?access_token=YOUR_APP_ID|YOUR_APP_SECRET&redirect=false";

      StringRequest faceProfilePicture = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
         @Override
         public void onResponse(String res) {
            try {
               JSONObject response = new JSONObject(res);

               // The parsed JSON goes to IFacebook.
               iFacebook.getFacebookProfilePicture(response);


            } catch (JSONException e) {
               e.printStackTrace();
            }
         }
      }, errorListener("getFacebookProfilePicture", iFacebook), null);
      faceProfilePicture.setRetryPolicy(policy());
      staticInstance.addToRequestQueue(faceProfilePicture);
   }

   /**
    * Fetches the image source for one post; i is passed back so the caller can match the result to
    * the post.
    */
   public void getFacebookPostsPictures(final int i, final String objectId, final IFacebook iFacebook) {

      // Only the "source" field is requested.
      String url = URL_FACEBOOK + objectId + "?access_token=YOUR_APP_ID|YOUR_APP_SECRET&redirect=false&fields=source";

      StringRequest facePostPicture = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
         @Override
         public void onResponse(String res) {
            try {
               JSONObject response = new JSONObject(res);

               // The index and the parsed JSON go back to IFacebook.
               iFacebook.saveFacebookPostsPictures(i, response);


            } catch (JSONException e) {
               e.printStackTrace();
            }
         }
      }, errorListener("getFacebookPostsPictures", iFacebook), null);
      facePostPicture.setRetryPolicy(policy());
      staticInstance.addToRequestQueue(facePostPicture);
   }

   /**
    * Starts an info sync for each of seven fixed themes, from page 0, with no listener.
    */
   public void getAllInfosFirstTime() {


      // Each name is mapped through ThemesName inside getUpdatesAndDeletesInfo.
      String[] themes = new String[]{"Parceiros", "Posicoes", "Informacoes", "Contactos", "Selfies", "Loja", "Live"};

      for (int i = 0; i != themes.length; i++) {

         String infoTheme = themes[i];

         // Four themes fetch full images (thumbnailsOnly "false"); Posicoes, Loja and Live fetch
         // thumbnails only.
         if (infoTheme.equalsIgnoreCase("Selfies") || infoTheme.equalsIgnoreCase("Parceiros") || infoTheme.equalsIgnoreCase("Informacoes") || infoTheme.equalsIgnoreCase("Contactos"))
            getUpdatesAndDeletesInfo("false", infoTheme, FIRST_PAGE, RECORDS, null);
         else
            getUpdatesAndDeletesInfo("true", infoTheme, FIRST_PAGE, RECORDS, null);
      }
   }

   /**
    * Posts a testimony with an optional video URL. Errors map to "error", or to the server's
    * Message on 400.
    */
   public void postTestimonyEventInfo(final String category, final String username, final String testimony, final String testimony_video_url, final Response.Listener listener) {
      JSONObject json = new JSONObject();
      try {
         json.put("name", username);
         json.put("testimony", testimony);
         // A null URL leaves the "url" key out of the body.
         json.put("url", testimony_video_url);
         // With no stored user, -1 is sent.
         json.put("user_id", preferences.getInt("MYUSERID", -1));
         json.put("emp_id", EMPLOYEE_ID);
         Timber.w("empID " + EMPLOYEE_ID);
      } catch (JSONException e) {
         e.printStackTrace();
         return;
      }
      Timber.w("JSON " + json);
      // The category and language go in the query string.
      final String url = "https://backoffice.example/api/EventInfo/PostTestimony/" + EVENT_ID + "?category=" + category + "&lang=" + preferences.getString("language", "pt");

      getToken(new Response.Listener() {
         @Override
         public void onResponse( Object token) {
            ObjectRequest testimonyReq = new ObjectRequest(Request.Method.POST, url, json, new Response.Listener<JSONObject>() {
               @Override
               public void onResponse( JSONObject response) {

                  try {

                     if (listener != null)
                        listener.onResponse(null);

                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
            }, new Response.ErrorListener() {
               @Override
               public void onErrorResponse( VolleyError error) {
                  if (error.networkResponse != null) {
                     String erro = new String(error.networkResponse.data);
                     Timber.e("Erro " + erro);
                     // 401 refreshes the token for later calls; this post is not repeated.
                     if (error.networkResponse.statusCode == 401) {
                        getTokenFromService(null);
                        if (listener != null)
                           listener.onResponse("error");
                     } else if (error.networkResponse.statusCode == 400) {
                        // 400 passes the Message field to the listener.
                        try {
                           JSONObject jsonError = new JSONObject(erro);
                           Timber.e("Erro " + erro);
                           if (listener != null)
                              listener.onResponse(jsonError.getString("Message"));
                        } catch (JSONException e) {
                           e.printStackTrace();
                           if (listener != null)
                              listener.onResponse("error");
                        }
                     } else {
                        // Other statuses give "error".
                        if (listener != null)
                           listener.onResponse("error");
                     }
                  } else if (listener != null)
                     listener.onResponse("error");
               }
            }, (String) token);
            testimonyReq.setRetryPolicy(policy());

            staticInstance.addToRequestQueue(testimonyReq);
         }
      });
   }

   /**
    * Changes the stored user's password. Any failure gives "error".
    */
   public void postNewPassword(final String pass, final Response.Listener listener) {
      JSONObject json = new JSONObject();
      try {
         json.put("pass", pass);
         // With no stored user, -1 is sent.
         json.put("userId", preferences.getInt("MYUSERID", -1));
         json.put("empId", EMPLOYEE_ID);
      } catch (JSONException e) {
         e.printStackTrace();
         return;
      }

      getToken(new Response.Listener() {
         @Override
         public void onResponse( Object token) {
            ObjectRequest newPass = new ObjectRequest(Request.Method.POST, "https://backoffice.example/api/User/ChangePassword", json, new Response.Listener<JSONObject>() {
               @Override
               public void onResponse( JSONObject response) {
                  try {
                     if (listener != null) {
                        listener.onResponse(null);
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
            }, new Response.ErrorListener() {
               @Override
               public void onErrorResponse( VolleyError error) {
                  // The body is logged only when the server answered.
                  if (error.networkResponse != null) {
                     String erro = new String(error.networkResponse.data);
                     Timber.e("Erro " + erro);
                  }
                  if (listener != null)
                     listener.onResponse("error");
               }
            }, (String) token);
            newPass.setRetryPolicy(policy());

            staticInstance.addToRequestQueue(newPass);
         }
      });
   }

   /**
    * Every field is required: a missing key throws.
    */
   private ItemBeacon getItemBeacon( JSONObject item) throws JSONException {
      // The UUID is upper-cased, so lookups by UUID, MINOR and MAJOR see one case. The last
      // constructor argument is null.
      return new ItemBeacon(item.getString("UUID").toUpperCase(), item.getString("NAME"), item.getString("MINOR"), item.getString("MAJOR"), item.getString("OPTION1"), item.getString("OPTION2"), item.getString("OPTION3"), item.getString("OPTION4"), item.getString("INFOID"), null);
   }

// Private helpers that turn JSON objects into item records, decoding any embedded
// Base64 images and saving them to storage.

    private ItemInfo getItemInfo (JSONObject obj) throws JSONException {
        // Create new item;
    	ItemInfo newItem = new ItemInfo ();
    	
    	// Set values;
        // Id;
        String id = obj.getString ("ROW_ID");
        // An empty or "null" id is not set on the item, but it is still used in file names: ROW_ID
        // "null" gives "infonull.jpg".
        if (! id.equals ("") && ! id.equals ("null"))
        	newItem.setId (id);
        
    	// Title;
    	newItem.setTitle (obj.getString ("TITLE"));
    	
    	// Description;
    	String desc = obj.getString ("TEXT_DESCRIPTION");
        // TITLE, TEXT_DESCRIPTION, URL, CREATED, ORDER_VALUE, the four options, THEME,
        // SUBCATEGORY, SUBCATEGORY_ID, IMAGES, TAG and IMAGES_MINI are all read with getString, so
        // a missing key throws.
        if (! desc.equals ("") && ! desc.equals ("null"))
        	newItem.setDescription (desc);

    	// Url;
        String url = obj.getString ("URL");
        if (! url.equals ("") && ! url.equals ("null"))
        	newItem.setUrl (url);
        
    	// Created;
        String created = obj.getString ("CREATED");
        // CREATED is stored as is, even when it is "null".
        newItem.setCreated (created);
        
    	// Order Value;
        String orderValue = obj.getString ("ORDER_VALUE");
        // A non-numeric value throws NumberFormatException, which is not a JSONException; only
        // callers that catch Exception absorb it.
        if (! orderValue.equals ("") && ! orderValue.equals ("null"))
        	newItem.setOrderValue (Integer.parseInt (orderValue));

        // Option 1;
        String option_1 = obj.getString ("OPTION_1");
        if (! option_1.equals ("") && ! option_1.equals ("null")) newItem.setOption_1 (option_1);

        // Option 2;
        String option_2 = obj.getString ("OPTION_2");
        if (! option_2.equals ("") && ! option_2.equals ("null")) newItem.setOption_2 (option_2);

        // Option 3;
        String option_3 = obj.getString ("OPTION_3");
        if (! option_3.equals ("") && ! option_3.equals ("null")) newItem.setOption_3 (option_3);

        // Option 4;
        String option_4 = obj.getString ("OPTION_4");
        if (! option_4.equals ("") && ! option_4.equals ("null")) newItem.setOption_4 (option_4);

        // Theme;
        newItem.setTheme (obj.getString ("THEME"));

        // Subcategory;
        String subcategory = obj.getString ("SUBCATEGORY");
        // Empty or "null" values leave the field at its default.
        if (! subcategory.equals ("") && ! subcategory.equals ("null"))
            newItem.setSubcategory (subcategory);

        // Subcategory Id;
        String subcategoryId = obj.getString ("SUBCATEGORY_ID");
        if (! subcategoryId.equals ("") && ! subcategoryId.equals ("null"))
            newItem.setSubcategory_id (subcategoryId);

        // Images;
    	String image = obj.getString ("IMAGES");
        // The image is decoded and written synchronously during conversion.
        if (! image.equals ("") && ! image.equals ("null"))
        {
        	byte [] bte = Base64.decode (image, Base64.DEFAULT);
        	// For example, ROW_ID "12" gives "info12.jpg", and the thumbnail below gives
        	// "infoThumb12.jpg".
        	String imgLink = "info" + id + ".jpg";
            saveImageBytesOnSDCard (bte, imgLink);
            newItem.setImageLink (imgLink);
        }

        // Tag;
        String tag_opc = obj.getString ("TAG");
        if (! tag_opc.equals ("") && ! tag_opc.equals ("null")) newItem.setTag (tag_opc);

        // Images Mini;
        String imageMini = obj.getString ("IMAGES_MINI");
        // IMAGES_MINI becomes the thumbnail.
        if (! imageMini.equals ("") && ! imageMini.equals ("null"))
        {
        	byte [] bte = Base64.decode (imageMini, Base64.DEFAULT);
        	String thumbLink = "infoThumb" + id + ".jpg";
            saveImageBytesOnSDCard (bte, thumbLink);
            newItem.setThumbnail (thumbLink);
        }

        return newItem;
    }

    /**
     * Only ROW_ID is required; every other key is read only when present.
     */
    private ItemSubcategory getItemSubcategory (JSONObject obj) throws JSONException {
        // Create new item;
        ItemSubcategory newItem = new ItemSubcategory ();

        // Set values;
        // Id;
        String id = obj.getString ("ROW_ID");
        // An empty or "null" id still reaches the image name.
        if (! id.equals ("") && ! id.equals ("null")) newItem.setId (id);

        // Name;
        String name = "";
        // A missing key is treated like an empty value.
        if (obj.has ("NAME")) name = obj.getString ("NAME");
        if (! name.equals ("") && ! name.equals ("null")) newItem.setName (name);

        // Description;
        String desc = "";
        if (obj.has ("DESC")) desc = obj.getString ("DESC");
        if (! desc.equals ("") && ! desc.equals ("null")) newItem.setDescription (desc);

        // Description 2;
        String desc2 = "";
        if (obj.has ("DESC2")) desc2 = obj.getString ("DESC2");
        if (! desc2.equals ("") && ! desc2.equals ("null")) newItem.setDescription2 (desc2);

        // Keywords;
        String keywords = "";
        if (obj.has ("KEYWORDS")) keywords = obj.getString ("KEYWORDS");
        if (! keywords.equals ("") && ! keywords.equals ("null")) newItem.setKeywords (keywords);

        // Url;
        String url = "";
        if (obj.has ("LINK")) url = obj.getString ("LINK");
        if (! url.equals ("") && ! url.equals ("null")) newItem.setLink (url);

        // Theme;
        String theme = "";
        if (obj.has ("THEME")) theme = obj.getString ("THEME");
        if (! theme.equals ("") && ! theme.equals ("null")) newItem.setTheme (theme);

        // Created;
        String created = "";
        if (obj.has ("CREATED")) created = obj.getString ("CREATED");
        if (! created.equals ("") && ! created.equals ("null")) newItem.setCreated (created);

        // Image;
        String image = "";
        if (obj.has ("IMAGE")) image = obj.getString ("IMAGE");
        // Writes "subcategory" + id + ".jpg" when IMAGE is present and non-empty.
        if (! image.equals ("") && ! image.equals ("null"))
        {
            byte [] bte = Base64.decode (image, Base64.DEFAULT);
            // The name has the form "subcategory" + id + ".jpg", for example "subcategory7.jpg"
            // for ROW_ID "7", apart from the trials' "stage" files.
            String imgLink = "subcategory" + id + ".jpg";
            saveImageBytesOnSDCard (bte, imgLink);
            newItem.setImageLink (imgLink);
        }

        return newItem;
    }

    /**
     * Only ROW_ID is required; up to three images are written.
     */
    private ItemTrial getItemTrial (JSONObject obj) throws JSONException {
        // Create new item;
        ItemTrial newItem = new ItemTrial ();

        // Set values;
        // Id;
        String id = obj.getString ("ROW_ID");
        // An empty or "null" id still reaches the image names.
        if (! id.equals ("") && ! id.equals ("null")) newItem.setId (id);

        // Name;
        String name = "";
        if (obj.has ("NAME")) name = obj.getString ("NAME");
        if (! name.equals ("") && ! name.equals ("null")) newItem.setName (name);

        // Subtitle;
        String subtitle = "";
        if (obj.has ("SUBTITLE")) subtitle = obj.getString ("SUBTITLE");
        if (! subtitle.equals ("") && ! subtitle.equals ("null")) newItem.setSubtitle (subtitle);

        // Description;
        String desc = "";
        if (obj.has ("DESCRIPTION")) desc = obj.getString ("DESCRIPTION");
        if (! desc.equals ("") && ! desc.equals ("null")) newItem.setDescription (desc);

        // HTML Description;
        String htmlDesc = "";
        if (obj.has ("HTML_DESCRIPTION")) htmlDesc = obj.getString ("HTML_DESCRIPTION");
        if (! htmlDesc.equals ("") && ! htmlDesc.equals ("null"))
            newItem.setHTMLDescription (htmlDesc);

        // Url;
        String url = "";
        if (obj.has ("LINK")) url = obj.getString ("LINK");
        if (! url.equals ("") && ! url.equals ("null")) newItem.setUrl (url);

        // Video;
        String linkVideo = "";
        if (obj.has ("LINK_VIDEO")) linkVideo = obj.getString ("LINK_VIDEO");
        if (! linkVideo.equals ("") && ! linkVideo.equals ("null")) newItem.setLinkVideo (linkVideo);

        // Order Value;
        String orderValue = "";
        if (obj.has ("ORDER_VALUE")) orderValue = obj.getString ("ORDER_VALUE");
        // A non-numeric ORDER_VALUE throws NumberFormatException.
        if (! orderValue.equals ("") && ! orderValue.equals ("null"))
            newItem.setOrderValue (Integer.parseInt (orderValue));

        // Option 1;
        String option_1 = "";
        if (obj.has ("OPTION_1")) option_1 = obj.getString ("OPTION_1");
        if (! option_1.equals ("") && ! option_1.equals ("null")) newItem.setOption_1 (option_1);

        // Option 2;
        String option_2 = "";
        if (obj.has ("OPTION_2")) option_2 = obj.getString ("OPTION_2");
        if (! option_2.equals ("") && ! option_2.equals ("null")) newItem.setOption_2 (option_2);

        // Tag;
        String tag = "";
        if (obj.has ("TAG")) tag = obj.getString ("TAG");
        if (! tag.equals ("") && ! tag.equals ("null")) newItem.setTag (tag);

        // Image;
        String image = "";
        if (obj.has ("IMAGE")) image = obj.getString ("IMAGE");
        if (! image.equals ("") && ! image.equals ("null"))
        {
            byte [] bte = Base64.decode (image, Base64.DEFAULT);
            // For ROW_ID "27", the three images are "stage27.jpg", "stage27_2.jpg" and
            // "stageThumb27.jpg".
            String imgLink = "stage" + id + ".jpg";
            saveImageBytesOnSDCard (bte, imgLink);
            newItem.setImage (imgLink);
        }

        // Image 2;
        String image2 = "";
        if (obj.has ("IMAGE_2")) image2 = obj.getString ("IMAGE_2");
        if (! image2.equals ("") && ! image2.equals ("null"))
        {
            byte [] bte = Base64.decode (image2, Base64.DEFAULT);
            // For ROW_ID "7" this is "stage7_2.jpg", apart from trial 27's "stage27.jpg".
            String imgLink = "stage" + id + "_2.jpg";
            saveImageBytesOnSDCard (bte, imgLink);
            newItem.setImage2 (imgLink);
        }

        // Thumnail Image;
        String imageThumb = "";
        if (obj.has ("IMAGE_THUMB")) imageThumb = obj.getString ("IMAGE_THUMB");
        if (! imageThumb.equals ("") && ! imageThumb.equals ("null"))
        {
            // The thumbnail gets its own name, "stageThumb" + id.
            byte [] bte = Base64.decode (imageThumb, Base64.DEFAULT);
            String thumbLink = "stageThumb" + id + ".jpg";
            saveImageBytesOnSDCard (bte, thumbLink);
            newItem.setThumbnail (thumbLink);
        }

        return newItem;
    }

    /**
     * Only ROW_ID is required.
     */
    private ItemRegisteredUser getItemRegisteredUser (JSONObject obj) throws JSONException {
        // Create new item;
        ItemRegisteredUser newItem = new ItemRegisteredUser ();

        // Set values;
        // Id;
        String id = obj.getString ("ROW_ID");
        if (! id.equals ("") && ! id.equals ("null")) newItem.setId (id);

        // Name;
        String name = "";
        if (obj.has ("NAME")) name = obj.getString ("NAME");
        if (! name.equals ("") && ! name.equals ("null")) newItem.setName (name);

        // Bib;
        String dorsal = "";
        if (obj.has ("DORSAL")) dorsal = obj.getString ("DORSAL");
        if (! dorsal.equals ("") && ! dorsal.equals ("null")) newItem.setDorsal (dorsal);

        // Bib Front;
        String frontal = "";
        if (obj.has ("FRONTAL")) frontal = obj.getString ("FRONTAL");
        // FRONTAL is kept as text here.
        if (! frontal.equals ("") && ! frontal.equals ("null")) newItem.setFrontal (frontal);

        // Country Id;
        String countryId = "";
        if (obj.has ("COUNTRY_ID")) countryId = obj.getString ("COUNTRY_ID");
        // Empty or "null" values are skipped.
        if (! countryId.equals ("") && ! countryId.equals ("null"))
            newItem.setCountryId (countryId);

        // Country;
        String country = "";
        if (obj.has ("COUNTRY")) country = obj.getString ("COUNTRY");
        if (! country.equals ("") && ! country.equals ("null")) newItem.setCountry (country);

        // Team Id;
        String teamId = "";
        if (obj.has ("TEAM_ID")) teamId = obj.getString ("TEAM_ID");
        if (! teamId.equals ("") && ! teamId.equals ("null")) newItem.setTeamId (teamId);

        // Team;
        String team = "";
        if (obj.has ("TEAM")) team = obj.getString ("TEAM");
        if (! team.equals ("") && ! team.equals ("null")) newItem.setTeam (team);

        // Description;
        String desc = "";
        if (obj.has ("DESCRIPTION")) desc = obj.getString ("DESCRIPTION");
        if (! desc.equals ("") && ! desc.equals ("null")) newItem.setDescription (desc);

        // Option 1;
        String option_1 = "";
        if (obj.has ("OPTION_1")) option_1 = obj.getString ("OPTION_1");
        if (! option_1.equals ("") && ! option_1.equals ("null")) newItem.setOption1 (option_1);

        // Option 2;
        String option_2 = "";
        if (obj.has ("OPTION_2")) option_2 = obj.getString ("OPTION_2");
        if (! option_2.equals ("") && ! option_2.equals ("null")) newItem.setOption2 (option_2);

        // Option 3;
        String option3 = "";
        if (obj.has ("OPTION_3")) option3 = obj.getString ("OPTION_3");
        if (! option3.equals ("") && ! option3.equals ("null")) newItem.setOption3 (option3);

        // Image;
        String image = "";
        if (obj.has ("IMAGE")) image = obj.getString ("IMAGE");
        if (! image.equals ("") && ! image.equals ("null"))
        {
            byte [] bte = Base64.decode (image, Base64.DEFAULT);
            String imgLink = "registeredUser" + id + ".jpg";
            saveImageBytesOnSDCard (bte, imgLink);
            newItem.setImage (imgLink);
        }

        // Thumnail Image;
        String imageThumb = "";
        if (obj.has ("IMAGE_THUMB")) imageThumb = obj.getString ("IMAGE_THUMB");
        if (! imageThumb.equals ("") && ! imageThumb.equals ("null"))
        {
            byte [] bte = Base64.decode (imageThumb, Base64.DEFAULT);
            String thumbLink = "registeredUserThumb" + id + ".jpg";
            saveImageBytesOnSDCard (bte, thumbLink);
            newItem.setImageThumb (thumbLink);
        }

        return newItem;
    }

    /**
     * Only ROW_ID is required.
     */
    private ItemRanking getItemRanking (JSONObject obj) throws JSONException {
        // Create new item;
        ItemRanking newItem = new ItemRanking ();

        // Set values;
        // Id;
        String id = obj.getString ("ROW_ID");
        if (! id.equals ("") && ! id.equals ("null"))
            newItem.setId (id);

        // Category Name;
        String categoryName = "";
        if (obj.has ("CATEGORY_NAME")) categoryName = obj.getString ("CATEGORY_NAME");
        if (! categoryName.equals ("") && ! categoryName.equals ("null"))
            newItem.setCategoryName (categoryName);

        // Category Id;
        String categoryId = "";
        if (obj.has ("CATEGORY_ID")) categoryId = obj.getString ("CATEGORY_ID");
        if (! categoryId.equals ("") && ! categoryId.equals ("null"))
            newItem.setCategoryId (categoryId);

        // Trial Id;
        String trialId = "";
        if (obj.has ("TRIAL_ID")) trialId = obj.getString ("TRIAL_ID");
        if (! trialId.equals ("") && ! trialId.equals ("null")) newItem.setTrialId (trialId);

        // Trial Name;
        String trialName = "";
        if (obj.has ("TRIAL_NAME")) trialName = obj.getString ("TRIAL_NAME");
        if (! trialName.equals ("") && ! trialName.equals ("null")) newItem.setTrialName (trialName);

        // Type;
        String type = "";
        if (obj.has ("TYPE")) type = obj.getString ("TYPE");
        if (! type.equals ("") && ! type.equals ("null")) newItem.setType (type);

        // Classified;
        String classified = "";
        if (obj.has ("PARTICIPANT_NAME")) classified = obj.getString ("PARTICIPANT_NAME");
        if (! classified.equals ("") && ! classified.equals ("null")) newItem.setClassified (classified);

        // Classified Id;
        String classifiedId = "";
        if (obj.has ("PARTICIPANT_ID")) classifiedId = obj.getString ("PARTICIPANT_ID");
        if (! classifiedId.equals ("") && ! classifiedId.equals ("null"))
            newItem.setClassifiedId (classifiedId);

        // Ranking;
        String rank = "";
        if (obj.has ("CLASSIFICATION")) rank = obj.getString ("CLASSIFICATION");
        // A non-numeric CLASSIFICATION throws NumberFormatException.
        if (! rank.equals ("") && ! rank.equals ("null")) newItem.setRank (Integer.parseInt (rank));

        // Time;
        String time = "";
        if (obj.has ("TIME")) time = obj.getString ("TIME");
        if (! time.equals ("") && ! time.equals ("null")) newItem.setTime (time);

        // Progress;
        String progress = "";
        if (obj.has ("PROGRESS")) progress = obj.getString ("PROGRESS");
        if (! progress.equals ("") && ! progress.equals ("null")) newItem.setProgress (progress);

        // Date;
        String date = "";
        if (obj.has ("CLASSIFICATION_DATE")) date = obj.getString ("CLASSIFICATION_DATE");
        if (! date.equals ("") && ! date.equals ("null")) newItem.setDate (date);

        // Option;
        String option = "";
        if (obj.has ("OPTIONS")) option = obj.getString ("OPTIONS");
        if (! option.equals ("") && ! option.equals ("null")) newItem.setOption (option);

        // Team Name;
        String teamName = "";
        if (obj.has ("TEAM_NAME")) teamName = obj.getString ("TEAM_NAME");
        if (! teamName.equals ("") && ! teamName.equals ("null")) newItem.setTeamName (teamName);

        // Thumnail Image;
        String imageThumb = "";
        if (obj.has ("IMAGE_THUMB")) imageThumb = obj.getString ("IMAGE_THUMB");
        if (! imageThumb.equals ("") && ! imageThumb.equals ("null"))
        {
            byte [] bte = Base64.decode (imageThumb, Base64.DEFAULT);
            // Only a thumbnail is stored for rankings.
            String thumbLink = "rankingThumb" + id + ".jpg";
            saveImageBytesOnSDCard (bte, thumbLink);
            newItem.setThumbnail (thumbLink);
        }

        return newItem;
    }

    /**
     * Only ROW_ID is required.
     */
    private ItemTeam getItemTeam (JSONObject obj) throws JSONException {
        // Create new item;
        ItemTeam newItem = new ItemTeam ();

        // Set values;
        // Id;
        String id = obj.getString ("ROW_ID");
        if (! id.equals ("") && ! id.equals ("null")) newItem.setId (id);

        // Name;
        String name = "";
        if (obj.has ("NAME")) name = obj.getString ("NAME");
        if (! name.equals ("") && ! name.equals ("null")) newItem.setName (name);

        // Country Id;
        String countryId = "";
        if (obj.has ("COUNTRY_ID")) countryId = obj.getString ("COUNTRY_ID");
        if (! countryId.equals ("") && ! countryId.equals ("null")) newItem.setCountryId (countryId);

        // Country;
        String country = "";
        if (obj.has ("COUNTRY")) country = obj.getString ("COUNTRY");
        if (! country.equals ("") && ! country.equals ("null")) newItem.setCountry (country);

        // Description;
        String desc = "";
        if (obj.has ("DESCRIPTION")) desc = obj.getString ("DESCRIPTION");
        if (! desc.equals ("") && ! desc.equals ("null")) newItem.setDescription (desc);

        // Url;
        String url = "";
        if (obj.has ("LINK")) url = obj.getString ("LINK");
        if (! url.equals ("") && ! url.equals ("null")) newItem.setUrl (url);

        // Order Value;
        String orderValue = "";
        if (obj.has ("ORDER_VALUE")) orderValue = obj.getString ("ORDER_VALUE");
        // A non-numeric ORDER_VALUE throws NumberFormatException.
        if (! orderValue.equals ("") && ! orderValue.equals ("null"))
            newItem.setOrderValue (Integer.parseInt (orderValue));

        // Option 1;
        String option_1 = "";
        if (obj.has ("OPTION_1")) option_1 = obj.getString ("OPTION_1");
        if (! option_1.equals ("") && ! option_1.equals ("null")) newItem.setOption_1 (option_1);

        // Option 2;
        String option_2 = "";
        if (obj.has ("OPTION_2")) option_2 = obj.getString ("OPTION_2");
        if (! option_2.equals ("") && ! option_2.equals ("null")) newItem.setOption_2 (option_2);

        // Tag;
        String tag = "";
        if (obj.has ("TAG")) tag = obj.getString ("TAG");
        if (! tag.equals ("") && ! tag.equals ("null")) newItem.setTag (tag);

        // Image;
        String image = "";
        if (obj.has ("IMAGE")) image = obj.getString ("IMAGE");
        if (! image.equals ("") && ! image.equals ("null"))
        {
            byte [] bte = Base64.decode (image, Base64.DEFAULT);
            // Uses the same name as getImageTeamById, so either call overwrites the other's file.
            String imgLink = "team" + id + ".jpg";
            saveImageBytesOnSDCard (bte, imgLink);
            newItem.setImage (imgLink);
        }

        // Thumnail Image;
        String imageThumb = "";
        if (obj.has ("IMAGE_THUMB")) imageThumb = obj.getString ("IMAGE_THUMB");
        if (! imageThumb.equals ("") && ! imageThumb.equals ("null"))
        {
            byte [] bte = Base64.decode (imageThumb, Base64.DEFAULT);
            String thumbLink = "teamThumb" + id + ".jpg";
            saveImageBytesOnSDCard (bte, thumbLink);
            newItem.setThumbnail (thumbLink);
        }

        return newItem;
    }


    /**
     * Only ROW_ID is required.
     */
    private ItemCategory getItemCategory(JSONObject item) throws JSONException {
        ItemCategory newItem = new ItemCategory();

        // An empty or "null" id still reaches the image names.
        String id = item.getString("ROW_ID");
        if (!id.equals("") && !id.equals("null")) {
            newItem.setId(id);
        }

        String name;
        if (item.has("NAME")) {
            name = item.getString("NAME");
        } else {
            name = "";
        }
        if (!name.equals("") && !name.equals("null")) {
            newItem.setName(name);
        }

        String desc;
        if (item.has("DESCRIPTION")) {
            desc = item.getString("DESCRIPTION");
        } else {
            desc = "";
        }
        if (!desc.equals("") && !desc.equals("null")) {
            newItem.setDescription(desc);
        }

        String orderValue;
        if (item.has("ORDER_VALUE")) {
            orderValue = item.getString("ORDER_VALUE");
        } else {
            orderValue = "";
        }
        if (!orderValue.equals("") && !orderValue.equals("null")) {
            newItem.setOrderValue(Integer.parseInt(orderValue));
        }

        String option_1;
        if (item.has("OPTION_1")) {
            option_1 = item.getString("OPTION_1");
        } else {
            option_1 = "";
        }
        if (!option_1.equals("") && !option_1.equals("null")) {
            newItem.setOption_1(option_1);
        }

        String option_2;
        if (item.has("OPTION_2")) {
            option_2 = item.getString("OPTION_2");
        } else {
            option_2 = "";
        }
        if (!option_2.equals("") && !option_2.equals("null")) {
            newItem.setOption_2(option_2);
        }

        String tag;
        if (item.has("TAG")) {
            tag = item.getString("TAG");
        } else {
            tag = "";
        }
        if (!tag.equals("") && !tag.equals("null")) {
            newItem.setTag(tag);
        }

        String image;
        if (item.has("IMAGE")) {
            image = item.getString("IMAGE");
        } else {
            image = "";
        }

        if (!image.equals("") && !image.equals("null")) {
            byte[] imageBytes = Base64.decode(image, Base64.DEFAULT);
            // For example, ROW_ID "4" gives "category4.jpg" and "categoryThumb4.jpg".
            String imgLink = "category" + id + ".jpg";
            saveImageBytesOnSDCard(imageBytes, imgLink);
            newItem.setImage(imgLink);
        }

        String thumbString;
        if (item.has("IMAGE_THUMB")) {
            thumbString = item.getString("IMAGE_THUMB");
        } else {
            thumbString = "";
        }

        if (!thumbString.equals("") && !thumbString.equals("null")) {
            byte[] imageBytes = Base64.decode(thumbString, Base64.DEFAULT);
            String thumbLink = "categoryThumb" + id + ".jpg";
            saveImageBytesOnSDCard(imageBytes, thumbLink);
            newItem.setThumbnail(thumbLink);
        }
        return newItem;
    }

    /**
     * Builds one category and trial relation from a "trials" entry; TRIAL_ID, NAME_TRIAL and
     * ORDER_VALUE are required.
     */
    private ItemCategoryTrialRel getItemCategoryTrialRel(
            String categoryId,
            String categoryName,
            JSONObject item
    ) throws JSONException {
        ItemCategoryTrialRel newItem = new ItemCategoryTrialRel();

        newItem.setCategoryId(categoryId);
        newItem.setCategoryName(categoryName);

        // An empty or "null" trial id leaves the field unset, which searchItemCategoryTrialByIds
        // then receives.
        String trialId = item.getString("TRIAL_ID");
        if(!trialId.equals("") && !trialId.equals("null")) {
            newItem.setTrialId(trialId);
        }

        String trialName = item.getString("NAME_TRIAL");
        if(!trialName.equals("") && !trialName.equals("null")) {
            newItem.setTrialName(trialName);
        }

        String orderValue = item.getString("ORDER_VALUE");
        if(!orderValue.equals("") && !orderValue.equals("null")) {
            // A non-numeric ORDER_VALUE throws NumberFormatException.
            newItem.setOrderValue(Integer.parseInt(orderValue));
        }

        return newItem;
    }

    /**
     * ROW_ID, NAME and IMAGE_THUMB are required; IMAGE is optional.
     */
    private ItemCountry getItemCountry(JSONObject item) throws JSONException {
        ItemCountry newItem = new ItemCountry();

        String id = item.getString("ROW_ID");
        if(!id.equals("") && !id.equals("null")) {
            newItem.setId(id);
        }
        // NAME is read with getString, so a missing key throws.
        String name = item.getString("NAME");
        if(!name.equals("") && !name.equals("null")) {
            newItem.setName(name);
        }

        String imageString;
        if (item.has("IMAGE")) {
            imageString = item.getString("IMAGE");
        } else {
            imageString = "";
        }

        if(!imageString.equals("") && !imageString.equals("null")) {
            byte[] imageBytes = Base64.decode(imageString, Base64.DEFAULT);
            String imgLink = "country" + id + ".jpg";
            saveImageBytesOnSDCard(imageBytes, imgLink);
            newItem.setImage(imgLink);
        }
        // IMAGE_THUMB is required, unlike IMAGE above.
        String imageMini = item.getString("IMAGE_THUMB");
        if(!imageMini.equals("") && !imageMini.equals("null")) {
            byte[] imageBytes = Base64.decode(imageMini, Base64.DEFAULT);
            String thumbLink = "countryThumb" + id + ".jpg";
            saveImageBytesOnSDCard(imageBytes, thumbLink);
            newItem.setThumbnail(thumbLink);
        }
        return newItem;
    }

    /**
     * Every text field is required; only IMAGE is optional.
     */
    private ItemFile360 getItemFile360(JSONObject item) throws JSONException {
        ItemFile360 newItem = new ItemFile360();

        String id = item.getString("ROW_ID");
        if(!id.equals("") && !id.equals("null")) {
            newItem.setId(id);
        }

        String name = item.getString("NAME");
        if(!name.equals("") && !name.equals("null")) {
            newItem.setName(name);
        }

        // EXTENSION is read with getString, so a missing key throws.
        String extension = item.getString("EXTENSION");
        if(!extension.equals("") && !extension.equals("null")) {
            newItem.setExtension(extension);
        }

        String url = item.getString("LINK");
        if (!url.equals("") && !url.equals("null")) {
            newItem.setUrl(url);
        }

        String location_opc = item.getString("LOCATION");
        if(!location_opc.equals("") && !location_opc.equals("null")) {
            newItem.setLocation_opc(location_opc);
        }

        String title_opc = item.getString("TITLE");
        if(!title_opc.equals("") && !title_opc.equals("null")) {
            newItem.setTitle_opc(title_opc);
        }

        String type = item.getString("TYPE");
        if(!type.equals("") && !type.equals("null")) {
            newItem.setType(type);
        }

        String tag_opc = item.getString("TAG");
        if(!tag_opc.equals("") && !tag_opc.equals("null")) {
            // TAG must be numeric; otherwise NumberFormatException is thrown.
            newItem.setTag_opc(Integer.parseInt(tag_opc));
        }

        String description_opc_1 = item.getString("DESCRIPTION_2");
        if(!description_opc_1.equals("") && !description_opc_1.equals("null")) {
            newItem.setDescricao_opc_1(description_opc_1);
        }

        String description_opc_2 = item.getString("DESCRIPTION_3");
        if(!description_opc_2.equals("") && !description_opc_2.equals("null")) {
            newItem.setDescricao_opc_2(description_opc_2);
        }

        String imageString;
        if (item.has("IMAGE")) {
            imageString = item.getString("IMAGE");
        } else {
            imageString = "";
        }

        if (!imageString.equals("") && !imageString.equals("null")) {
            byte[] imageBytes = Base64.decode(imageString, Base64.DEFAULT);
            // The IMAGE field is saved as the thumbnail "file360Thumb" + id; getFileById saves the
            // full FILE image separately.
            String thumbLink = "file360Thumb" + id + ".jpg";
            saveImageBytesOnSDCard(imageBytes, thumbLink);
            newItem.setThumbnail_opc(thumbLink);
        }

        return newItem;
    }

    /**
     * Builds a point; the thumbnail, list and detail images are each saved under a different
     * naming scheme.
     */
    private ItemPoint getItemPoint(JSONObject item) throws JSONException {
        // The counter is read once per call and numbers the IMAGE_THUMB files.
        int countInfo = preferences.getInt("COUNT_INFO", 0);

        ItemPoint newItem = new ItemPoint();

        // All of these keys are required.
        String id = item.getString("ROW_ID");
        String latitude = item.getString("LATITUDE");
        String longitude = item.getString("LONGITUDE");
        String title = item.getString("NOME");
        String description = item.getString("DESCRIPTION");
        String theme = item.getString("THEME_ID");
        String tag_opc = item.getString("TAG");

        String optional_1 = item.getString("OPTION_1");
        String optional_2 = item.getString("OPTION_2");
        String optional_3 = item.getString("OPTION_3");
        String optional_4 = item.getString("OPTION_4");

        if (item.has("IMAGE")) {
            String thumbnail = item.getString("IMAGE");
            if (!thumbnail.equals("") && !thumbnail.equals("null")) {
                byte[] imageBytes = Base64.decode(thumbnail, Base64.DEFAULT);

                Calendar cal = Calendar.getInstance();
                // The current milliseconds are put before the id, so every call writes a new file:
                // 1000 ms and id 5 give "pointthumbnail10005.jpg".
                String imgLink = "pointthumbnail" + cal.getTimeInMillis() + id +  ".jpg";
                saveImageBytesOnSDCard(imageBytes, imgLink);
                newItem.setThumbnail(imgLink);
            }
        }

        newItem.setLatitude(latitude);
        newItem.setLongitude(longitude);
        newItem.setTheme(theme);
        newItem.setTitle(title);
        newItem.setId(id);

        newItem.setTag_opc(tag_opc);

        newItem.setOptional_1(optional_1);
        newItem.setOptional_2(optional_2);
        newItem.setOptional_3(optional_3);
        newItem.setOptional_4(optional_4);

        if (!description.equals("") && !description.equals("null")) {
            newItem.setDescricao(description);
        }

        String image = item.getString("IMAGE_THUMB");
        if (!image.equals("") && !image.equals("null")) {
            byte[] imageBytes = Base64.decode(image, Base64.DEFAULT);
            // With COUNT_INFO 4 this writes "point4.jpg" and stores 5, so every saved image gets
            // the next number.
            String imgLink = "point" + countInfo + ".jpg";
            countInfo++;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("COUNT_INFO", countInfo);
            editor.apply();

            saveImageBytesOnSDCard(imageBytes, imgLink);
            newItem.setImageLink(imgLink);

        }

        // The six detail keys are read only when IMAGE_DETAIL is present, and they are then
        // required.
        if (item.has("IMAGE_DETAIL")) {

            // LINK, DESCRIPTION_2 to DESCRIPTION_4, LOCATION and TITLE are stored unfiltered,
            // "null" included.
            String url = item.getString("LINK");
            String descricao_opc_1 = item.getString("DESCRIPTION_2");
            String descricao_opc_2 = item.getString("DESCRIPTION_3");
            String descricao_opc_3 = item.getString("DESCRIPTION_4");
            String location_opc = item.getString("LOCATION");
            String title_opc = item.getString("TITLE");

            newItem.setUrl(url);
            newItem.setDescricao_opc_1(descricao_opc_1);
            newItem.setDescricao_opc_2(descricao_opc_2);
            newItem.setDescricao_opc_3(descricao_opc_3);
            newItem.setLocation_opc(location_opc);
            newItem.setTitle_opc(title_opc);

            String image_detail = item.getString("IMAGE_DETAIL");
            if (!image_detail.equals("") && !image_detail.equals("null")) {
                byte[] imageBytes = Base64.decode(image_detail, Base64.DEFAULT);

                String imgLink = "pointdetail" + id + ".jpg";
                saveImageBytesOnSDCard(imageBytes, imgLink);
                newItem.setImageLinkOpc(imgLink);

            }
        }
        return newItem;
    }

    /**
     * Converts a news row, decoding only the thumbnail; the full image is fetched by getNewById.
     */
    private ItemNew getItemNewWithoutImage(JSONObject item) throws JSONException {
        ItemNew newItem = new ItemNew();

        String newId = item.getString("ROW_ID");
        newItem.setId(newId);
        newItem.setTitle(item.getString("TITLE"));
        newItem.setSubtitle(item.getString("SUB_TITLE"));

        newItem.setDescription(item.getString("TEXT_DESCRIPTION"));

        newItem.setUrl(item.getString("URL"));
        String created = item.getString("CREATED");
        newItem.setCreated(created);

        // IMAGES_MINI is required.
        String imageMini = item.getString("IMAGES_MINI");
        if (!imageMini.equals("") && !imageMini.equals("null")) {
            byte[] imageBytes = Base64.decode(imageMini, Base64.DEFAULT);
            String imgLink = "newsThumb" + newId + ".jpg";
            saveImageBytesOnSDCard(imageBytes, imgLink);
            newItem.setThumbnail(imgLink);

        } else {
            // Without a thumbnail, the name "newsDefault.jpg" is stored.
            newItem.setThumbnail("newsDefault.jpg");
        }

        return newItem;
    }

    /**
     * Converts a full news row with both images.
     */
    private ItemNew getItemNew(JSONObject item) throws JSONException {
        ItemNew newItem = new ItemNew();

        String newId = item.getString("ROW_ID");
        newItem.setId(newId);
        newItem.setTitle(item.getString("TITLE"));
        newItem.setSubtitle(item.getString("SUB_TITLE"));

        newItem.setDescription(item.getString("TEXT_DESCRIPTION"));

        newItem.setUrl(item.getString("URL"));
        String created = item.getString("CREATED");
        newItem.setCreated(created);

        // IMAGES is saved as "news" + id + ".jpg", or "newsDefault.jpg" is stored when it is
        // empty.
        String image = item.getString("IMAGES");
        if (!image.equals("") && !image.equals("null")) {
            byte[] imageBytes = Base64.decode(image, Base64.DEFAULT);
            String imgLink = "news" + newId + ".jpg";
            saveImageBytesOnSDCard(imageBytes, imgLink);
            newItem.setImagelink(imgLink);

        } else {
            newItem.setImagelink("newsDefault.jpg");
        }

        String imageMini = item.getString("IMAGES_MINI");
        if (!imageMini.equals("") && !imageMini.equals("null")) {
            byte[] imageBytes = Base64.decode(imageMini, Base64.DEFAULT);
            String imgLink = "newsThumb" + newId + ".jpg";
            saveImageBytesOnSDCard(imageBytes, imgLink);
            newItem.setThumbnail(imgLink);

        } else {
            newItem.setThumbnail("newsDefault.jpg");
        }
        return newItem;
    }

    /**
     * Converts an agenda row; DATA is parsed as UTC and split into a local day and time.
     */
    private ItemCalendar getItemCalendar(JSONObject item) throws JSONException, ParseException {
        ItemCalendar newItem = new ItemCalendar();
        String id = item.getString("ROW_ID");
        // Switches the shared formatter to UTC for this and every later use.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); //UTC time
        // A DATA that cannot be parsed throws ParseException.
        Date data = dateFormat.parse(item.getString("DATA"));

        newItem.setTitle(item.getString("TITLE"));
        newItem.setId(id);
        newItem.setDescription(item.getString("TEXT_DESCRIPTION"));
        newItem.setTag(item.getString("TAG"));
        // A UTC time of T23:30:00 on a device at UTC+1 gives the next day.
        newItem.setData(dayFormat.format(data));
        // The same instant gives 00:30 in that example.
        newItem.setTime(hourFormat.format(data));
        newItem.setLocalDetail(item.getString("LOCAL"));
        newItem.setDescriptionDetail(item.getString("DESCRIPTION_2"));
        newItem.setLinkDetail(item.getString("LINK"));

        String image = item.getString("IMAGE");
        if (!image.equals("") && !image.equals("null")) {
            byte[] imageBytes = Base64.decode(image, Base64.DEFAULT);
            String imgLink = "agenda" + id + ".jpg";
            saveImageBytesOnSDCard(imageBytes, imgLink);
            newItem.setImageDetail(imgLink);
        }

        String thumbnail;
        // IMAGES_THUMB is preferred as the thumbnail source.
        if (item.has("IMAGES_THUMB")) {
            thumbnail = item.getString("IMAGES_THUMB");
        } else {
            thumbnail = "";
        }
        // IMAGE_THUMB is used only when IMAGES_THUMB is missing or empty; an IMAGES_THUMB of
        // "null" gives no thumbnail at all.
        if (thumbnail.equals("")) {
            if (item.has("IMAGE_THUMB")) {
                thumbnail = item.getString("IMAGE_THUMB");
            } else {
                thumbnail = "";
            }
        }

        // The thumbnail is saved as "agendathumb" + id.
        if (!thumbnail.equals("") && !thumbnail.equals("null")) {
            byte[] imageBytes = Base64.decode(thumbnail, Base64.DEFAULT);
            String imgLink = "agendathumb" + id + ".jpg";

            saveImageBytesOnSDCard(imageBytes, imgLink);
            newItem.setThumbnail(imgLink);
        }
        return newItem;
    }

    /**
     * Converts an advert; the dates are reformatted and the type and active flags are mapped to
     * words.
     */
    private ItemPublicity getItemPublicity(JSONObject item) throws JSONException, ParseException {
        ItemPublicity pubItem = new ItemPublicity();
        String pubId = item.getString("ROW_ID");
        pubItem.setId(pubId);
        pubItem.setUrl(item.getString("URL"));
        pubItem.setWeight(item.getString("PUB_WEIGHT"));
        // PUB_ORDER must be numeric.
        pubItem.setOrder(Integer.parseInt(item.getString("PUB_ORDER")));

        // getString never returns null; the "null" and "" checks are what skip the date.
        if ((item.getString("DATA_INI") != null) && !item.getString("DATA_INI").equals("null") && !item.getString("DATA_INI").equals("")) {
            Date data_inicio = dateFormat.parse(item.getString("DATA_INI"));
            // Only the separator changes: the 'T' form is rewritten as "yyyy-MM-dd HH:mm:ss", in
            // the zone that dateFormat parsed it in.
            dateAndTimeFormat.setTimeZone(dateFormat.getTimeZone());
            pubItem.setBeginDate(dateAndTimeFormat.format(data_inicio));
        }

        if ((item.getString("DATA_FIM") != null) && !item.getString("DATA_FIM").equals("null") && !item.getString("DATA_FIM").equals("")) {
            // The end date is formatted in whatever zone dateAndTimeFormat last received, which is
            // assigned only in the begin-date branch above.
            Date data_fim = dateFormat.parse(item.getString("DATA_FIM"));
            pubItem.setEndDate(dateAndTimeFormat.format(data_fim));
        }

        // Only the exact text "true" gives "active".
        if ((item.getString("ACTIVE") != null) && item.getString("ACTIVE").equals("true")) {
            pubItem.setActive("active");
        } else {
            pubItem.setActive("inactive");
        }

        // The exact text "true" gives "Interstitial"; anything else gives "Banner".
        if ((item.getString("PUB_TYPE") != null) && item.getString("PUB_TYPE").equals("true")) {
            pubItem.setType("Interstitial");
        } else {
            pubItem.setType("Banner");
        }
        // PUB_AUTOCLOSE must be numeric.
        pubItem.setAutoClose(Integer.parseInt(item.getString("PUB_AUTOCLOSE")));

        String image = item.getString("IMAGES");
        if (!image.equals("") && !image.equals("null")) {
            byte[] imageBytes = Base64.decode(image, Base64.DEFAULT);
            String imgLink;
            // The file name prefix follows the type, for example "Banner9.jpg".
            if((item.getString("PUB_TYPE") != null) && item.getString("PUB_TYPE").equals("true")) {
                imgLink = "Interstitial" + pubId + ".jpg";
            } else {
                imgLink = "Banner" + pubId + ".jpg";
            }
            saveImageBytesOnSDCard(imageBytes, imgLink);
            pubItem.setImagelink(imgLink);
        } else {
            // Without an image, "newsDefault.jpg" is stored.
            pubItem.setImagelink("newsDefault.jpg");
        }
        return pubItem;
    }


    /**
     * Shared failure handler: it logs the failure, refreshes the token on 401 and gives the
     * listener "error", except in the one registration case described below.
     */
    private Response.ErrorListener errorListener(final String method, final Response.Listener listener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Stops the listener from being called twice.
                boolean handledError = false;
                if (error.networkResponse != null) {
                    Timber.e(method + " error status code: " + error.networkResponse.statusCode);
                    try {
                        // The body is decoded as UTF-8.
                        String errorString = new String(error.networkResponse.data, "UTF-8");
                        Timber.e("error data: " + errorString);
                        // Only postUserByRegister maps this body to "Email already exist".
                        if (method.equals("postUserByRegister") &&
                                errorString.contains("Email already exist") &&
                                listener != null) {
                            listener.onResponse("Email already exist");
                            handledError = true;
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // The response headers are logged one value at a time.
                    NetworkResponse response = error.networkResponse;
                    Map<String, String> headers = response.headers;
                    Collection<String> headerValues = headers.values();
                    for (String headerValue : headerValues) {
                        Timber.e(method + " error: " + headerValue);
                    }
                    Timber.e("ERROR: " + error.getMessage());

                    // 401 fetches a fresh token for later calls; the failed request is not
                    // repeated.
                    if (error.networkResponse.statusCode == 401) {
                        getTokenFromService(null);
                    }
                }
                // This line is logged on every error, whether or not a response came back.
                Timber.e(method + " error status deu null");
                // The listener receives "error" unless the registration case already answered it.
                if (listener != null && !handledError) {
                    listener.onResponse("error");
                }
            }
        };
    }

    /**
     * Writes the bytes to the app's files directory, replacing any file with the same name. An
     * IOException is only logged.
     */
    public void saveImageBytesOnSDCard(byte[] buffer, String filename) {
        try {
            // filename is resolved against getFilesDir, so a name with directory parts creates a
            // path below it.
            File outFile = new File(context.getFilesDir(), filename);
            // A new FileOutputStream truncates any existing file.
            OutputStream out = new FileOutputStream(outFile);
            out.write(buffer);

            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses with the shared dateFormat in its current zone, which is UTC once getItemCalendar or
     * postClicksAndPrintsOfPublicity has run.
     */
    public Date formatMyDate(String dateString) throws ParseException {
        return dateFormat.parse(dateString);
    }

    /**
     * Formats epoch milliseconds as HH:mm in the device's default zone.
     */
    public String formatMyHour(long time) {
        Date date = new Date(time);
        return hourFormat.format(date);
    }

    /**
     * Scans the running services for one whose class name equals the given class.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the full list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
