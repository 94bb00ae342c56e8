package pt.aldalor.turismocentroportugal.services;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.aldalor.turismocentroportugal.App;
import pt.aldalor.turismocentroportugal.R;
import pt.aldalor.turismocentroportugal.bd.BDHelper;
import pt.aldalor.turismocentroportugal.bd.ItemCalendar;
import pt.aldalor.turismocentroportugal.bd.ItemNew;
import pt.aldalor.turismocentroportugal.services.object_requests.ArrayRequest;
import pt.aldalor.turismocentroportugal.services.object_requests.ObjectRequest;
import pt.aldalor.turismocentroportugal.services.object_requests.TokenRequest;

import timber.log.Timber;

/**
 * Wraps the backend calls. Each one first gets a token through getToken and then queues a Volley
 * request on the app's queue. The sync calls keep their last server date in preferences.
 */
public class BackOffice {

    private static final String AGENDA_DATA = "agendaData";
    private static final String BEACON_DATA = "beaconData";
    private static final String CLASSIFICATIONS = "classificationsData";
    private static final String CLASSIFICATION_CATEGORY = "categoriesData";
    private static final String CLASSIFICATION_COUNTRIES = "countrisData";
    private static final String CLASSIFICATION_REGISTERED_USERS = "registeredUsersData";
    private static final String CLASSIFICATION_TEAMS = "teamsData";
    private static final String CLASSIFICATION_TRIALS = "trialsData";
    /**
     * Sent as CREATED_BY when posting a code.
     */
    private static final int EMPLOYEE_ID = 2219;
    public static final int FIRST_PAGE = 0;
    private static final String NEWS_DATA = "newsData";
    /**
     * Default sync date, used until the server returns one, so the first sync asks for everything
     * changed since then.
     */
    public static final String OLDER_DATE = "2004-02-11T00:00:00.000Z";
    private static final String POINTS_DATA = "pointsData";
    private static final String PUB_DATA = "pubData";
    public static final int RECORDS = 20;
    private static final String SERVICE_URL = "https://serviceevent.example/api/";
    private static final String URL_FACEBOOK = "https://graph.facebook.com/";
    /**
     * Read each time a URL or body is built, so a change applies to later calls only.
     */
    public static int EVENT_ID = 2102;
    private static boolean FLAG = false;
    /**
     * Built once at class load, while FLAG is still false, so this is always "?admin=false".
     * Changing FLAG later does not change it.
     */
    static final String ADMIN = "?admin=" + BackOffice.FLAG;
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
            Locale.getDefault());
    private static final SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private static final SimpleDateFormat dateAndTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
            Locale.getDefault());
    private int socketTimeout = 5000;
    /**
     * The timeout starts at 5000 ms, with up to 3 retries. With a multiplier of 1.0, Volley
     * doubles the timeout on each retry: 5 s, 10 s, 20 s, 40 s. This one policy object is shared
     * by every request that sets it.
     */
    private RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 3, 1.0F);

    private Context context;

    private App staticInstance;

    private SharedPreferences preferences;
    private static final String PLATFORM = "android";

    private BDHelper db;

    public BackOffice(Context c) {
        this.context = c;
        preferences = App.getInstance().getPreferences();
        db = BDHelper.getHelper();
        staticInstance = App.getInstance();
    }

    private void getTokenFromService(final Response.Listener callback) {

        TokenRequest tr = new TokenRequest(Request.Method.POST, "https://serviceevent.example/token", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String token = jsonObject.getString("access_token");

                    // Expiry is reckoned on the device clock from when the response arrives, and
                    // getToken compares it against the current time.
                    long hourExpire = System.currentTimeMillis() + 1800000; // expires in 30 minutes
                    SharedPreferences.Editor editor = preferences.edit();

                    editor.putString("MYTOKEN", token);
                    editor.putLong("MYTOKENDATE", hourExpire);
                    editor.apply();

                    if (callback != null)
                        callback.onResponse(token);

                } catch (JSONException e) {
                    // On a parse failure the callback is never called, so the request that waited
                    // for the token is not sent.
                    e.printStackTrace();
                }

            }
        }, errorListener("getToken", callback));

        tr.setRetryPolicy(policy);
        staticInstance.addToRequestQueue(tr);
    }

    /**
     * Reuses the stored token until its expiry passes. The default of 0 forces a fetch on first
     * use. Calls made while the token is expired each start their own fetch.
     */
    public void getToken(final Response.Listener callback) {
        long date = preferences.getLong("MYTOKENDATE", 0);
        final String token = preferences.getString("MYTOKEN", null);

        if (System.currentTimeMillis() < date && token != null) {
            if (callback != null)
                callback.onResponse(token);
        } else {
            getTokenFromService(callback);
        }
    }

    //
    // /GetUpdatesAndDeletes/{EVENT_ID}?date=...&page=...&records=...&lang=...
    //
    public void getUpdatesAndDeletesNewsByPage(final int page, final int records, final Response.Listener listener) {

        //get last date or default date
        final String date = preferences.getString(NEWS_DATA, OLDER_DATE);

        // The date comes from the last completed sync, and the values are appended to the URL
        // without encoding.
        final String url = SERVICE_URL + "News/GetUpdatesAndDeletes/" + EVENT_ID
                + "?date=" + date
                + "&page=" + page
                + "&records=" + records
                + "&lang=" + preferences.getString("language", "pt");

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {

                ObjectRequest newsUpdateByDate = new ObjectRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject response) {

                                try {
                                    JSONArray deletes = response.getJSONArray("deletes");

                                    Log.e("noticias updates", response.toString(4));

                                    // Deletes are applied before updates within each page.
                                    if (deletes.length() > 0) {
                                        for (int i = 0; i < deletes.length(); i++) {
                                            JSONObject object = deletes.getJSONObject(i);
                                            db.deleteNewsRow(object.getString("DELETED_ROW_ID"));
                                        }
                                    }

                                    JSONArray updates = response.getJSONArray("updates");

                                    if (updates.length() > 0) {
                                        for (int i = 0; i < updates.length(); i++) {
                                             JSONObject object = updates.getJSONObject(i);
                                            ItemNew new_ = getItemNewWithoutImage(object);
                                            db.createOrUpdateItemNew(new_);
                                            // Each processed entry is nulled in place rather than
                                            // removed, so the array keeps its length and the
                                            // page-size check below still sees how many updates
                                            // this page held.
                                            updates.put(i, null);
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {

                                    // A page counts as full when it has at least RECORDS (20)
                                    // entries, whatever records was passed in. The next page is
                                    // always requested with RECORDS, and the stored date stays the
                                    // same across pages.
                                    if (response.getJSONArray("updates").length() >= RECORDS) {

                                        getUpdatesAndDeletesNewsByPage(page + 1, RECORDS, listener);

                                    } else {

                                        // The sync date is saved only after the last page, so if a
                                        // page fails partway, the next sync starts again from the
                                        // old date. If "date" is missing, the exception skips both
                                        // the save and the listener.
                                        String agendaNewDate = response.getString("date");

                                        // Android's org.json getString turns a JSON null into the
                                        // text "null", so this check keeps that text from being
                                        // stored as the next sync date.
                                        if (agendaNewDate != null && !agendaNewDate.equals("null")) {
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putBoolean("getNews", true);
                                            editor.putBoolean("botaoNews", false);
                                            editor.putString(NEWS_DATA, agendaNewDate);
                                            editor.apply();
                                        }

                                        if (listener != null) {
                                            listener.onResponse(null);
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }, errorListener("getUpdatesAndDeletesNewsByPage", listener),
                        (String) token);
                newsUpdateByDate.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(newsUpdateByDate);
            }
        });
    }

    public void getFeedByEvent(final int rowNum, final int records, final String date, final Response.Listener listener) {

        final String url = SERVICE_URL + "Feed/FeedByEvent/" + EVENT_ID + "?date=" + date + "&last="
                + rowNum + "&records=" + records;

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                Log.e("FEED", "URL " + url);
                ArrayRequest newsUpdateByDate = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        // An empty array reaches the listener as null, so callers test for null to
                        // detect that no items remain.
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
                staticInstance.addToRequestQueue(newsUpdateByDate);
            }
        });
    }

    public void getCodesByUser(final int user, final Response.Listener listener) {

        final String url = SERVICE_URL + "Code/GetCodesByUser/" + user + "?platform=" + PLATFORM;

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {
                ArrayRequest listOfRegistrationIds = new ArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        final String registrationId = preferences.getString("registration_id", null);

                        boolean putCode = false;

                        if (response != null) {
                            // Stops at the first entry whose CODE matches the stored id. Malformed
                            // entries are logged and skipped.
                            for (int i = 0; i != response.length(); i++) {
                                try {
                                    if (registrationId.equals(response.getJSONObject(i).getString("CODE"))) {
                                        putCode = true;
                                        break;
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // The post is not awaited, and the listener is called with "" straight
                            // away. A null response calls neither.
                            if (!putCode)
                                postCode(preferences.getString("registration_id", null));

                            if (listener != null)
                                listener.onResponse("");

                        }
                    }
                }, errorListener("getCodesByUser", listener), (String) token);

                listOfRegistrationIds.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(listOfRegistrationIds);
            }
        });
    }

    public void postCode(final String registrationId) {

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {

                JSONObject user = new JSONObject();

                // Stores the id before posting, so later checks in getCodesByUser compare against
                // it even if the post fails.
                preferences.edit().putString("registration_id", registrationId).apply();

                try {

                    int userId = preferences.getInt("MYUSERID", 0);

                    // A user id of 0 is the default when none is stored, and USER_ID is left out
                    // of the body.
                    if (userId != 0)
                        user.put("USER_ID", userId);

                    user.put("EVENT_ID", EVENT_ID);
                    user.put("CODE", registrationId);
                    user.put("PLATFORM", PLATFORM);
                    user.put("CREATED_BY", EMPLOYEE_ID);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that cannot be built is not posted.
                    return;
                }

                Timber.w("URL " + SERVICE_URL + "Code/PostCode" + " json: " + user);
                ObjectRequest postCode = new ObjectRequest(Request.Method.POST, SERVICE_URL + "Code/PostCode", user,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Timber.w("URL " + SERVICE_URL + "Code/PostCode" + " response: " + response);
                            }
                        },
                        errorListener("postCode", null), (String) token, true);
                postCode.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(postCode);
            }
        });
    }

    /*
     * UPDATES / DELETES AGENDA
     * /agenda/GetUpdatesAndDeletes/{EVENT_ID}?date=...&lang=...
     * */
    public void getUpdateAgendaByDate(final Response.Listener listener) {

        final String date = preferences.getString(AGENDA_DATA, OLDER_DATE);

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

                                // The database and calendar work runs off the main thread. The
                                // response is kept in a field so onPostExecute can read its date.
                                new AsyncTask<JSONObject, Void, Void>() {

                                    JSONObject response = null;

                                    @Override
                                    protected Void doInBackground(JSONObject... params) {
                                        try {

                                            TreeMap<String, ArrayList<ItemCalendar>> listOfEventsToChange = new TreeMap<>();
                                            this.response = params[0];
                                            JSONArray deletes = this.response.getJSONArray("deletes");

                                            if (deletes.length() > 0) {

                                                ArrayList<ItemCalendar> listOfEventsToDelete = new ArrayList<ItemCalendar>();

                                                for (int i = 0; i < deletes.length(); i++) {

                                                    JSONObject object = deletes.getJSONObject(i);
                                                    // The stored item is read before its row is deleted,
                                                    // because its calendar event id is needed afterwards
                                                    // to remove the matching device calendar event.
                                                    ItemCalendar toDelete = db.getCalendarItemById(object.getString("DELETED_ROW_ID"));
                                                    if (toDelete != null)
                                                        listOfEventsToDelete.add(toDelete);

                                                    db.deleteAgendaRow(object.getString("DELETED_ROW_ID"));
                                                }

                                                // A key is put in the map only when its array had
                                                // entries, and the calendar steps below test for the
                                                // key.
                                                listOfEventsToChange.put("deletes", listOfEventsToDelete);
                                            }

                                            final JSONArray updates = this.response.getJSONArray("updates");

                                            if (updates.length() > 0) {
                                                ArrayList<ItemCalendar> listOfEventsToUpdate = new ArrayList<ItemCalendar>();

                                                for (int i = 0; i < updates.length(); i++) {

                                                    JSONObject object = updates.getJSONObject(i);

                                                    ItemCalendar newItem = getItemCalendar(object);
                                                    // Only items already stored with a nonzero calendar
                                                    // event id are pushed to the device calendar.
                                                    // Copying that id onto the parsed item keeps the
                                                    // link when the row is overwritten below.
                                                    ItemCalendar agenda = db.getCalendarItemById(newItem.getId());

                                                    if (agenda != null) {
                                                        if (agenda.getCalendarEventId() != 0) {
                                                            newItem.setCalendarEventId(agenda.getCalendarEventId());
                                                            listOfEventsToUpdate.add(newItem);
                                                        }
                                                    }
                                                    db.createOrUpdateItemAgenda(newItem);
                                                    // Nulled in place, like the news loop; the array's
                                                    // length is not used after this point.
                                                    updates.put(i, null);
                                                }

                                                listOfEventsToChange.put("updates", listOfEventsToUpdate);
                                            }

                                            if (listOfEventsToChange.containsKey("deletes")) {
                                                ArrayList<ItemCalendar> deletesCal = listOfEventsToChange.get("deletes");
                                                for (int i = 0; i != deletesCal.size(); i++) {
                                                    // An event id of 0 means the item was never added to
                                                    // the device calendar, so there is nothing to
                                                    // delete.
                                                    if (deletesCal.get(i).getCalendarEventId() != 0) {
                                                        ContentResolver cr = context.getContentResolver();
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
                                                    values.put(CalendarContract.Events.CALENDAR_ID, 1);
                                                    values.put(CalendarContract.Events.EVENT_LOCATION, context.getString(R.string.Location));

                                                    // The event takes the device's current time zone.
                                                    values.put(android.provider.CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

                                                    Uri updateUri = ContentUris.withAppendedId(android.provider.CalendarContract.Events.CONTENT_URI, item.getCalendarEventId());
                                                    cr.update(updateUri, values, null, null);
                                                    // Saves the item a second time, with the
                                                    // calendar-check flag, over the row written in the
                                                    // update loop.
                                                    item.setCalendarCheck("true");
                                                    db.createOrUpdateItemAgenda(item);
                                                }
                                            }

                                            // length() counts the response's keys, not changes, so
                                            // this flag is set for any non-empty response.
                                            if (this.response.length() > 0) {
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putBoolean("getAgenda", true);
                                                editor.apply();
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

                                            // Runs on the main thread after the background work,
                                            // whether or not that work completed, so the new date
                                            // is saved even after a partial sync.
                                            String agendaNewDate = this.response.getString("date");

                                            if (agendaNewDate != null) {
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putString(AGENDA_DATA, agendaNewDate);
                                                editor.apply();
                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // The listener is always called with null here, so it
                                        // cannot tell success from failure.
                                        if (listener != null) {
                                            listener.onResponse(null);
                                        }
                                    }

                                }.execute(response);

                            }
                        }, errorListener("getUpdateAgendaByDate", listener),
                        (String) token);
                agendaUpdateByDate.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(agendaUpdateByDate);
            }
        });
    }

    //
    // /Agenda/GetAgendaById/{id}?admin=false
    //
    public void getAgendaById(final String agendaId, final Response.Listener listener) {

        final String url = SERVICE_URL + "Agenda/GetAgendaById/"
                + agendaId + "?admin=false";

        Log.e("Backoffice", "URL: " + url);

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {

                ObjectRequest getAgendaById = new ObjectRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject response) {
                                // A null response never reaches the listener.
                                if (response != null) {
                                    new AsyncTask<JSONObject, Void, Void>() {

                                        @Override
                                        protected Void doInBackground(JSONObject... params) {
                                            JSONObject response = params[0];

                                            try {
                                                ItemCalendar newItem = getItemCalendar(response);
                                                ItemCalendar agenda = db.getCalendarItemById(newItem.getId());

                                                if (agenda != null) {
                                                    if (agenda.getCalendarEventId() != 0)
                                                        newItem.setCalendarEventId(agenda.getCalendarEventId());

                                                    // Keeps the thumbnail already stored for this item
                                                    // in place of whatever the parsed item holds.
                                                    newItem.setThumbnail(agenda.getThumbnail());
                                                }

                                                db.createOrUpdateItemAgenda(newItem);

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
                                    }.execute(response);
                                }
                            }
                        }, errorListener("getAgendaById", listener),
                        (String) token);
                getAgendaById.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(getAgendaById);
            }
        });
    }

    // /News/GetNewsById/{id}?admin=false
    public void getNewById(final String newId, final Response.Listener listener) {

        // ADMIN resolves to "?admin=false", the same as the agenda lookup.
        final String url = SERVICE_URL + "News/GetNewsById/"
                + newId + ADMIN;

        getToken(new Response.Listener() {
            @Override
            public void onResponse(Object token) {

                ObjectRequest aNew = new ObjectRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject response) {

                                new AsyncTask<JSONObject, Void, Void>() {

                                    @Override
                                    protected Void doInBackground(JSONObject... params) {
                                        JSONObject response = params[0];

                                        try {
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
                aNew.setRetryPolicy(policy);
                staticInstance.addToRequestQueue(aNew);
            }
        });
    }
}
