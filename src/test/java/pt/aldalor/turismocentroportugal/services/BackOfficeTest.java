/*
 * Checks BackOffice calls against the server from ServerTestBase, judging each by what reaches its
 * listener, the rows left in the app's tables through BDHelper, the files written to the files
 * directory and the keys left in the shared preferences. call() bridges the asynchronous API: it
 * passes a listener that records responses and waits for the first one, so a result can be
 * compared inline. Steps inside a test build on one another: a sync fills rows that a later by-id
 * call refreshes, and server.update or server.delete changes the data the next sync must pick up.
 * Calls taking a null listener are awaited through the preference or file they write.
 */
package pt.aldalor.turismocentroportugal.services;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Base64;

import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Consumer;

import pt.aldalor.turismocentroportugal.App;
import pt.aldalor.turismocentroportugal.R;
import pt.aldalor.turismocentroportugal.ServerTestBase;
import pt.aldalor.turismocentroportugal.bd.BDHelper;
import pt.aldalor.turismocentroportugal.bd.ItemCalendar;
import pt.aldalor.turismocentroportugal.bd.ItemPublicity;
import pt.aldalor.turismocentroportugal.socialNetworks.facebook.IFacebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Every public BackOffice call, as the app joins it, against the back-office replacement. */
public class BackOfficeTest extends ServerTestBase {
    /**
     * Lookups use this uppercase form while beaconRowsSync writes the server's row in lowercase,
     * so a match shows the letter case of the stored value does not matter.
     */
    private static final String UUID = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";

    private App app;
    private BackOffice bo;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // BackOffice and preferences come from the App singleton, read anew before each test.
        app = App.getInstance();
        bo = app.getBO();
        prefs = app.getPreferences();
    }

    /** Runs a call and gives back what it handed its listener. */
    private static Object call(Consumer<Response.Listener> c) throws Exception {
        List<Object> got = new ArrayList<>();
        // got::add stores whatever arrives, null included, so a null response still ends the wait;
        // that is why many calls are asserted to answer null, which differs from no answer at all.
        c.accept(got::add);
        waitFor(() -> !got.isEmpty());
        return got.get(0);
    }

    private static String col(String table, String id, String column) {
        // Table and column are concatenated into the SQL and only the id is bound; a missing row
        // gives null, which tests use to prove a deletion.
        try (Cursor c = BDHelper.getHelper().getReadableDatabase()
                .rawQuery("SELECT " + column + " FROM " + table + " WHERE id = ?", new String[]{id})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static long count(String table) {
        return DatabaseUtils.queryNumEntries(BDHelper.getHelper().getReadableDatabase(), table);
    }

    private static String beaconName(BDHelper db, String minor) throws Exception {
        // Finds the beacon by UUID, minor and "100", takes its id through the DAO, then reads that
        // row's name column.
        return col("itembeacon", db.getBeaconDao().extractId(db.getBeacon(UUID, minor, "100")).toString(), "name");
    }

    private boolean saved(String name) {
        // File.length() is 0 for a missing file, so this is true only when the file exists and is
        // non-empty.
        return new File(app.getFilesDir(), name).length() > 0;
    }

    private JSONObject rec(String resource, String key, Object value) {
        JSONArray a = server.records(resource);
        for (int i = 0; i < a.length(); i++)
            if (String.valueOf(value).equals(a.optJSONObject(i).optString(key))) return a.optJSONObject(i);
        return null;
    }

    private static IFacebook facebook(Response.Listener l) {
        // Routes every IFacebook callback to one listener so call() captures whichever fires.
        return new IFacebook() {
            public void getFacebookFeed(boolean isUpdate, JSONObject response) { l.onResponse(response); }
            public void getFacebookProfilePicture(JSONObject response) { l.onResponse(response); }
            public void saveFacebookPostsPictures(int i, JSONObject response) { l.onResponse(response); }
            public void onResponse(Object response) { l.onResponse(response); }
        };
    }

    @Test
    public void tokenAndPushCodesAndTokenRefreshAfter401() throws Exception {
        // Without a logged-in user the code is expected to be kept as "registration_id", posted
        // without USER_ID, and a token fetched into "MYTOKEN".
        bo.postCode("push-abc");
        waitFor(() -> rec("codes", "CODE", "push-abc") != null);
        assertEquals("push-abc", prefs.getString("registration_id", null));
        assertFalse(rec("codes", "CODE", "push-abc").has("USER_ID"));
        String token = prefs.getString("MYTOKEN", null);
        assertNotNull(token);

        // after login the same code is attached to the user, not posted twice
        prefs.edit().putInt("MYUSERID", 2).apply();
        assertEquals("", call(l -> bo.getCodesByUser(2, l)));
        waitFor(() -> "2".equals(rec("codes", "CODE", "push-abc").optString("USER_ID")));
        assertEquals(2, server.records("codes").length());
        // The token fetched at the start is still young enough to be reused.
        assertEquals(token, prefs.getString("MYTOKEN", null));

        // past its 30 minutes the stored token is not sent: a new one is fetched first
        prefs.edit().putLong("MYTOKENDATE", 1).apply();
        assertNull(call(l -> bo.getTraceUser(l)));
        String renewed = prefs.getString("MYTOKEN", null);
        assertFalse(token.equals(renewed));

        // a token the server no longer knows: 401, "error", and the client fetches a new token
        server.revokeTokens();
        assertEquals("error", call(l -> bo.getTraceUser(l)));
        // After the "error" the new token is fetched in the background, hence the wait rather than
        // a direct read.
        waitFor(() -> !renewed.equals(prefs.getString("MYTOKEN", renewed)));
        // -1 is a marker: the next successful getTraceUser must overwrite it, here with 0.
        prefs.edit().putInt("TRACEVISIBLE", -1).apply();
        assertNull(call(l -> bo.getTraceUser(l)));
        assertEquals(0, prefs.getInt("TRACEVISIBLE", -1));
    }

    @Test
    public void newsPagedUpdatedAndDeletedAndFeed() throws Exception {
        // Twenty extra records on top of the two the server already holds give 22 rows after one
        // call with a page size of 20, so the sync goes on past the first page.
        for (int i = 0; i < 20; i++)
            server.update("news", String.valueOf(100 + i), "TITLE", "Notícia " + i);
        assertNull(call(l -> bo.getUpdatesAndDeletesNewsByPage(0, 20, l)));
        assertEquals(22, count("itemnew"));
        assertEquals("Abertura das inscrições", col("itemnew", "1", "title"));
        assertEquals("newsThumb1.jpg", col("itemnew", "1", "thumbnail"));
        assertTrue(saved("newsThumb1.jpg"));
        // Item 2 is expected to fall back to the default thumbnail name.
        assertEquals("newsDefault.jpg", col("itemnew", "2", "thumbnail"));
        assertTrue(prefs.getBoolean("getNews", false));

        server.update("news", "1", "TITLE", "Inscrições prolongadas");
        server.delete("news", "2");
        // The same paged sync applies both the server's update and its deletion.
        assertNull(call(l -> bo.getUpdatesAndDeletesNewsByPage(0, 20, l)));
        assertEquals("Inscrições prolongadas", col("itemnew", "1", "title"));
        assertNull(col("itemnew", "2", "id"));

        // The by-id call fetches the detail image and saves it; an unknown id answers "error".
        assertNull(call(l -> bo.getNewById("1", l)));
        assertEquals("news1.jpg", col("itemnew", "1", "imagelink"));
        assertTrue(saved("news1.jpg"));
        assertEquals("error", call(l -> bo.getNewById("99", l)));

        JSONArray feed = (JSONArray) call(l -> bo.getFeedByEvent(0, 20, "2024-05-21T00:00:00", l));
        assertEquals("Bem-vindos a Coimbra", feed.getJSONObject(0).getString("TITLE"));
        assertEquals(2, feed.length());
        // An offset past the two feed entries reaches the listener as null rather than an empty
        // array.
        assertNull(call(l -> bo.getFeedByEvent(2, 20, "2024-05-21T00:00:00", l)));
    }

    @Test
    public void agendaSyncUpdatesAndDeletesTheDeviceCalendarEvent() throws Exception {
        assertNull(call(l -> bo.getUpdateAgendaByDate(l)));
        // The server's times are UTC while the stored date and time are in the device's default
        // zone, so the expected strings format the same instant with default-zone formatters.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date start = utc.parse("2030-05-20T09:00:00");
        BDHelper db = BDHelper.getHelper();
        ItemCalendar item = db.getCalendarItemById("1");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(start), item.getData());
        assertEquals(new SimpleDateFormat("HH:mm").format(start), item.getTime());
        assertEquals("agendathumb1.jpg", item.getThumbnail());
        assertEquals("agenda1.jpg", item.getImageDetail());
        assertEquals(3, db.getAgenda().size());
        assertTrue(prefs.contains("agendaData"));

        // the item was added to the device calendar; a change on the server updates that event
        item.setCalendarEventId(77);
        // Persisting event id 77 lets the next sync find the device calendar event to change.
        db.createOrUpdateItemAgenda(item);
        server.update("agenda", "1", "TITLE", "Sessão de abertura oficial");
        assertNull(call(l -> bo.getUpdateAgendaByDate(l)));
        Uri event = Uri.withAppendedPath(CalendarContract.Events.CONTENT_URI, "77");
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // The first update statement on the shadow resolver targets the event URI with id 77 and
        // carries the new title; the row keeps its event id and takes the title too.
        ShadowContentResolver.UpdateStatement update = resolver.getUpdateStatements().get(0);
        assertEquals(event, update.getUri());
        assertEquals("Sessão de abertura oficial", update.getContentValues().getAsString(CalendarContract.Events.TITLE));
        assertEquals(77, db.getCalendarItemById("1").getCalendarEventId());
        assertEquals("Sessão de abertura oficial", db.getCalendarItemById("1").getTitle());

        server.delete("agenda", "1");
        // A server deletion removes the device calendar event by its URI as well as the row.
        assertNull(call(l -> bo.getUpdateAgendaByDate(l)));
        assertEquals(Arrays.asList(event), resolver.getDeletedUris());
        assertNull(db.getCalendarItemById("1"));

        server.update("agenda", "3", "LOCAL", "Sala 1");
        // The by-id call refreshes one row's LOCAL into its localDetail.
        assertNull(call(l -> bo.getAgendaById("3", l)));
        assertEquals("Sala 1", db.getCalendarItemById("3").getLocalDetail());

        // a row that can't be read stops the sync short of the rows after it: the date stays, so they come again
        String date = prefs.getString("agendaData", null);
        // Row 2's DATA is no longer in the date format, and row 3 also changes, so it is among the
        // rows the failed sync must leave for next time.
        server.update("agenda", "2", "DATA", "20 de maio");
        server.update("agenda", "3", "LOCAL", "Sala 3");
        assertEquals("error", call(l -> bo.getUpdateAgendaByDate(l)));
        assertEquals(date, prefs.getString("agendaData", null));
    }

    @Test
    public void infoGallerySubcategoriesAnswersTestimoniesAndPostedInfo() throws Exception {
        // 21 questions: the second page must still chain the information sync of the same theme
        for (int i = 0; i < 20; i++)
            server.update("subcategories", String.valueOf(100 + i), "THEME", "Informacoes");
        // The theme name comes from the same string resource the app uses, so it matches what the
        // app passes.
        String info = app.getString(R.string.menu_informacoes);
        assertEquals(Boolean.TRUE, call(l -> bo.getUpdatesAndDeletesSubcategory("false", info, 0, 20, l)));
        // 21 rows are the 20 added plus one already on the server; the theme's two info rows come
        // from the chained information sync.
        assertEquals(21, count("itemsubcategory"));
        assertEquals("Que tema gostaria de ver?", col("itemsubcategory", "1", "name"));
        assertTrue(prefs.getBoolean("getInformacoes", false));
        assertEquals(2, BDHelper.getHelper().getInfo(info).size());

        // without the thumbnails-only flag the chain goes to the gallery, with full images
        assertNull(call(l -> bo.getUpdatesAndDeletesSubcategory(null, app.getString(R.string.speakers), 0, 20, l)));
        // Full image names, not thumbnails, are stored for both the subcategory and the info rows.
        assertEquals("subcategory2.jpg", col("itemsubcategory", "2", "imageLink"));
        assertEquals("info5.jpg", col("iteminfo", "5", "imageLink"));
        assertTrue(saved("info5.jpg"));

        bo.getAllInfosFirstTime();
        // getAllInfosFirstTime takes no listener, so the "getContactos" flag marks when the
        // Contactos theme is stored.
        waitFor(() -> prefs.getBoolean("getContactos", false));
        assertEquals("Secretariado", col("iteminfo", "3", "title"));

        assertNull(call(l -> bo.getEventInfoById("7", l)));
        assertEquals("info7.jpg", col("iteminfo", "7", "imageLink"));
        JSONArray page = (JSONArray) call(l -> bo.getEventInfoByThemeAndPage("Contactos", 1, 1, l));
        assertEquals("Imprensa", page.getJSONObject(0).getString("TITLE"));

        // 120 zero bytes encoded as Base64 are sent as the image; the posted info comes back
        // through a sync of the suggestion theme, whose rows are stored as "Sugestao".
        String image = Base64.encodeToString(new byte[120], Base64.DEFAULT);
        assertNull(call(l -> bo.postInfo("Mais sessões", "Gostava de mais visitas.", image, l)));
        assertEquals(Boolean.TRUE, call(l -> bo.getUpdatesAndDeletesInfo("false", app.getString(R.string.menu_sugestao), 0, 20, l)));
        assertEquals(1, BDHelper.getHelper().getInfo("Sugestao").size());
        assertEquals("Mais sessões", BDHelper.getHelper().getInfo("Sugestao").get(0).getTitle());

        assertNull(call(l -> bo.postAnswerEventInfo("Informacoes", "1", "Ana", "Gastronomia", l)));
        assertEquals("1", rec("answers", "answer", "Gastronomia").getString("question_id"));
        // Server error messages such as a missing question or an empty testimony reach the
        // listener as their text.
        assertEquals("Question not found", call(l -> bo.postAnswerEventInfo("Informacoes", "99", "Ana", "Vinhos", l)));
        assertNull(call(l -> bo.postTestimonyEventInfo("Testemunhos", "Rui", "Muito bom.", "https://v.example/1", l)));
        assertEquals("Rui", rec("testimonies", "testimony", "Muito bom.").getString("name"));
        assertEquals("The testimony is required", call(l -> bo.postTestimonyEventInfo("Testemunhos", "Rui", "", null, l)));
        server.revokeTokens();
        // A revoked token and then a stopped server both answer "error"; stopping the server is
        // last because no call after it can succeed.
        assertEquals("error", call(l -> bo.postTestimonyEventInfo("Testemunhos", "Rui", "Outra vez.", null, l)));
        server.stop();
        assertEquals("error", call(l -> bo.postTestimonyEventInfo("Testemunhos", "Rui", "Outra vez.", null, l)));
    }

    @Test
    public void filesAndUploadedPicture() throws Exception {
        assertNull(call(l -> bo.getFilesByTheme("360", 0, 20, l)));
        assertEquals("Praça 8 de Maio", col("itemfile360", "1", "title_opc"));
        assertEquals("file360Thumb1.jpg", col("itemfile360", "1", "thumbnail_opc"));
        // The theme sync stores titles and thumbnails and sets "get360"; the by-id call then
        // fetches the full image.
        assertTrue(prefs.getBoolean("get360", false));
        assertNull(call(l -> bo.getFileById("1", l)));
        assertEquals("file3601.jpg", col("itemfile360", "1", "imageFile360"));
        assertTrue(saved("file3601.jpg"));

        byte[] picture = new byte[100];
        Arrays.fill(picture, (byte) 7);
        // 100 bytes of value 7 are uploaded with no listener, so completion is seen through
        // "USER_PROFILE_IMG_TEMP" holding the served URL.
        bo.postImageToFiles(7, Base64.encodeToString(picture, Base64.DEFAULT), null);
        waitFor(() -> prefs.contains("USER_PROFILE_IMG_TEMP"));
        String url = prefs.getString("USER_PROFILE_IMG_TEMP", null);
        assertTrue(url.startsWith(server.url() + "files/"));
        // The buffer is larger than the upload, so reading until read() stops returning bytes
        // counts them all; 100 shows nothing was added or lost.
        byte[] served = new byte[200];
        try (InputStream in = new URL(url).openStream()) {
            int n = 0;
            for (int r; (r = in.read(served, n, served.length - n)) > 0; ) n += r;
            assertEquals(100, n);
        }
        assertTrue(Arrays.equals(picture, Arrays.copyOf(served, 100)));
    }

    @Test
    public void params() throws Exception {
        // getParamByEvent stores each parameter in the preferences under its own key.
        assertNull(call(l -> bo.getParamByEvent(l)));
        assertEquals("2030-05-21T18:00:00", prefs.getString("DATA_FIM", null));
        assertEquals("30000", prefs.getString("TIME_GPS", null));
        assertEquals("info@turismo.example", prefs.getString("MAIL_CONTACTO", null));
        assertEquals("40.2033,-8.4103", prefs.getString("COORDS_COMO_CHEGAR", null));

        // getParamById answers the value and also stores it under the given name; an unknown id
        // answers an empty string rather than "error".
        assertEquals("30000", call(l -> bo.getParamById(7, "GPS", l)));
        assertEquals("30000", prefs.getString("GPS", null));
        assertEquals("turismocentro", call(l -> bo.getParamById(9, "FB", l, "2102")));
        assertEquals("turismocentro", prefs.getString("FB", null));
        assertEquals("", call(l -> bo.getParamById(99, "X", l)));
    }

    @Test
    public void points() throws Exception {
        assertNull(call(l -> bo.getUpdatesAndDeletesPointsByEvent(0, 20, l)));
        assertEquals("Universidade", col("itempoint", "1", "title"));
        assertEquals("point0.jpg", col("itempoint", "1", "imageLink"));
        assertTrue(saved("point0.jpg"));
        assertEquals("Santa Cruz", col("itempoint", "2", "title_opc"));
        assertEquals("pointdetail2.jpg", col("itempoint", "2", "imageLinkOpc"));
        assertEquals(2, prefs.getInt("COUNT_INFO", 0));
        assertTrue(prefs.contains("pointsData"));

        // The by-id call with 300 and 200 replaces point 1's stored image name.
        assertNull(call(l -> bo.getPointById("1", 300, 200, l)));
        assertEquals("point2.jpg", col("itempoint", "1", "imageLink"));
        server.delete("points", "1");
        assertNull(call(l -> bo.getUpdatesAndDeletesPointsByEvent(0, 20, l)));
        // Deleting point 1 removes its row while point 2 is left as it was.
        assertNull(col("itempoint", "1", "id"));
        assertEquals("Santa Cruz", col("itempoint", "2", "title_opc"));
    }

    @Test
    public void registerLoginAndPassword() throws Exception {
        // Registration answers the new id as a string and stores it as "MYUSERID".
        String id = (String) call(l -> bo.postUserByRegister("Joana Maria Dias", "joana@turismo.example", "segredo1", 0, l));
        assertEquals(id, String.valueOf(prefs.getInt("MYUSERID", -1)));
        assertEquals("Joana Maria Dias", rec("users", "ROW_ID", id).getString("NAME"));
        // The friends record owned by the new user, naming that user as friend, arrives after the
        // listener, hence the wait.
        waitFor(() -> rec("friends", "OWNER_ID", id) != null);
        assertEquals(id, rec("friends", "OWNER_ID", id).getString("friend_id"));

        // The same address in different letter case is rejected with the server's message.
        assertEquals("Email already exist", call(l -> bo.postUserByRegister("Outra", "JOANA@turismo.example", "x", 0, l)));
        assertEquals("error", call(l -> bo.getLoginUser("joana@turismo.example", "errado", l)));

        assertNull(call(l -> bo.postNewPassword("segredo2", l)));
        // Clearing the preferences makes each login start with no stored user or token; the old
        // password fails and the new one answers the id.
        prefs.edit().clear().apply();
        assertEquals("error", call(l -> bo.getLoginUser("joana@turismo.example", "segredo1", l)));
        assertEquals(id, call(l -> bo.getLoginUser("joana@turismo.example", "segredo2", l)));
        assertEquals("Joana Dias", prefs.getString("MYUSERNAME", null));
        assertEquals(0, prefs.getInt("TRACEVISIBLE", -1));

        // A push code kept before login is expected to be attached to the user who logs in.
        prefs.edit().putString("registration_id", "push-joana").apply();
        assertEquals("1", call(l -> bo.getLoginUser("ana.silva@example.com", "ana12345", l)));
        assertEquals(server.url() + "files/user1.png", prefs.getString("USER_PROFILE_IMG", null));
        assertEquals("Turismo do Centro", prefs.getString("OPTION1", null));
        waitFor(() -> rec("codes", "CODE", "push-joana") != null);
        assertEquals("1", rec("codes", "CODE", "push-joana").getString("USER_ID"));

        server.revokeTokens();
        // With a revoked token the password change answers "error".
        assertEquals("error", call(l -> bo.postNewPassword("segredo3", l)));
    }

    @Test
    public void socialUsersProfileAndLookups() throws Exception {
        // The push code kept before the social sign-up is expected to gain the new user's id.
        prefs.edit().putString("registration_id", "push-sn").apply();
        String id = (String) call(l -> bo.postUserSocialNet("Carlos Sousa", "carlos@turismo.example", 0, "https://pic.example/c.png", l));
        assertEquals("https://pic.example/c.png", prefs.getString("USER_PROFILE_IMG", null));
        assertEquals(id, rec("codes", "CODE", "push-sn").getString("USER_ID"));
        int users = server.records("users").length();
        // A second social sign-up with the same address answers the same id and adds no user
        // record.
        assertEquals(id, call(l -> bo.postUserSocialNet("Carlos", "carlos@turismo.example", 0, null, l)));
        assertEquals(users, server.records("users").length());
        // A social account cannot log in with an empty password.
        assertEquals("error", call(l -> bo.getLoginUser("carlos@turismo.example", "", l)));

        prefs.edit().putString("USER_PROFILE_IMG_TEMP", server.url() + "files/user1.png").apply();
        JSONObject profile = new JSONObject().put("NAME", "Carlos M. Sousa").put("EMAIL", "carlos@turismo.example")
                .put("ROW_ID", Integer.parseInt(id)).put("PICTURE", prefs.getString("USER_PROFILE_IMG_TEMP", null))
                .put("TRACED", 2).put("EVENT_ID", BackOffice.EVENT_ID).put("X_VARCHAR_1", "Hotel Astória");
        // After putUser the temporary picture becomes "USER_PROFILE_IMG" and the temporary key is
        // removed.
        assertNull(call(l -> bo.putUser(profile, l)));
        assertEquals(server.url() + "files/user1.png", prefs.getString("USER_PROFILE_IMG", null));
        assertFalse(prefs.contains("USER_PROFILE_IMG_TEMP"));
        assertEquals("Hotel Astória", rec("users", "ROW_ID", id).getString("X_VARCHAR_1"));

        // Keeping only the user id means getUsersById must refill the name, "TRACEVISIBLE" and
        // "OPTION1" from the server record, "OPTION1" taken from X_VARCHAR_1.
        prefs.edit().clear().putInt("MYUSERID", Integer.parseInt(id)).apply();
        JSONObject user = (JSONObject) call(l -> bo.getUsersById(l));
        assertEquals("Carlos M. Sousa", user.getString("NAME"));
        assertEquals("Carlos M. Sousa", prefs.getString("MYUSERNAME", null));
        assertEquals(2, prefs.getInt("TRACEVISIBLE", -1));
        assertEquals("Hotel Astória", prefs.getString("OPTION1", null));
        assertEquals(Integer.parseInt(id), ((JSONObject) call(l -> bo.getUsersByEmail("carlos@turismo.example", l))).getInt("ROW_ID"));

        assertNull(call(l -> bo.postUser("Rita Nunes", "rita@turismo.example", 0, l)));
        // postUser answers null and stores the new record's ROW_ID as "MYUSERID".
        assertEquals(rec("users", "EMAIL", "rita@turismo.example").getInt("ROW_ID"), prefs.getInt("MYUSERID", -1));

        JSONArray etl = (JSONArray) call(l -> bo.getUsersETLByPage(1, 1, l));
        assertEquals(1, etl.length());
        assertEquals("Pedro Santos", etl.getJSONObject(0).getString("NOME"));
        etl = (JSONArray) call(l -> bo.getUserETLByIdent("EMAIL", "carla.mendes@turismo.example", l));
        assertEquals("Hotel Mondego", etl.getJSONObject(0).getString("EMPRESA"));
    }

    @Test
    public void friendsCoordinatesTraceStatePublicUsersAndStatistics() throws Exception {
        prefs.edit().putInt("MYUSERID", 1).apply();
        assertEquals(2, ((JSONArray) call(l -> bo.getFriends(l))).length());
        JSONArray more = new JSONArray().put(new JSONObject().put("friend_id", 3).put("PICTURE", "null").put("colour", "#2E7D32"));
        assertNull(call(l -> bo.putFriends(more, l)));
        // putFriends adds friend 3 to user 1's two friends, giving 3.
        assertEquals(3, ((JSONArray) call(l -> bo.getFriends(l))).length());

        assertNull(call(l -> bo.postCoordinate(new LatLng(40.1, -8.3), l)));
        JSONArray friends = (JSONArray) call(l -> bo.getFriendsWithCoordinates(l));
        // Only two of the three friends come back with coordinates; the first carries the posted
        // latitude.
        assertEquals(2, friends.length());
        assertEquals(40.1, friends.getJSONObject(0).getDouble("LATITUDE"), 1e-9);
        JSONArray coords = (JSONArray) call(l -> bo.getPublicUsersCoordinates(l));
        assertEquals(2, coords.length());
        assertEquals(-8.3, coords.getJSONObject(0).getDouble("LONGITUDE"), 1e-9);
        assertEquals(2, ((JSONArray) call(l -> bo.getPublicUsersForMap(l))).length());

        server.update("users", "1", "TRACED", 2);
        assertNull(call(l -> bo.getTraceUser(l)));
        assertEquals(2, prefs.getInt("TRACEVISIBLE", -1));
        // Setting TRACED to 2 on user 1 is read back into "TRACEVISIBLE" and takes one entry off
        // the public map list, from 2 to 1.
        assertEquals(1, ((JSONArray) call(l -> bo.getPublicUsersForMap(l))).length());

        assertEquals(3, ((JSONArray) call(l -> bo.getStatisticsByDistrict(l))).length());
        assertEquals("[Coimbra, Leiria, Viseu]", prefs.getString("allNames", null));
        // Names and percentages are stored as list strings; 66.7 + 33.3 + 0 adds up to 100.
        assertEquals("[66.7, 33.3, 0]", prefs.getString("allPERCENTAGE", null));
        assertFalse(prefs.getBoolean("FIRSTTIMEACCESS", true));
    }

    @Test
    public void beaconRowsSync() throws Exception {
        BDHelper db = BDHelper.getHelper();
        server.update("beacons", "1", "UUID", UUID.toLowerCase());
        assertNull(call(l -> bo.getUpdatesAndDeletesBeacons(l)));
        assertEquals("Entrada", beaconName(db, "1"));
        assertNotNull(db.getBeacon(UUID, "2", "100"));
        assertTrue(prefs.contains("beaconData"));

        // A rename and a deletion are applied by the same sync.
        server.update("beacons", "2", "NAME", "Palco");
        server.delete("beacons", "1");
        assertNull(call(l -> bo.getUpdatesAndDeletesBeacons(l)));
        assertNull(db.getBeacon(UUID, "1", "100"));
        assertEquals("Palco", beaconName(db, "2"));
    }

    @Test
    public void publicityAndCountsThatAddUp() throws Exception {
        BDHelper db = BDHelper.getHelper();
        assertNull(call(l -> bo.getUpdatesAndDeletesPublicityByPage(720, 0, 20, l)));
        assertEquals("Banner", col("itempublicity", "1", "type"));
        assertEquals("Interstitial2.jpg", col("itempublicity", "2", "imagelink"));
        assertTrue(saved("Interstitial2.jpg"));
        // The sync stores both ad rows, saves the interstitial image and sets "PUBLICITY".
        assertTrue(prefs.getBoolean("PUBLICITY", false));

        // Two rounds post 3 then 4 clicks with 10 prints each, waiting each time until the local
        // clicks are reset to 0 so the rounds do not overlap; server totals of 3 + 4 = 7 and 10 +
        // 10 = 20 show posting adds to the server's counts.
        for (int clicks = 3; clicks <= 4; clicks++) {
            ItemPublicity ad = db.getPublicity().get(0);
            ad.setNumberOfClicks(clicks);
            ad.setNumberOfPrints(10);
            db.createOrUpdateItemPublicity(ad);
            bo.postClicksAndPrintsOfPublicity(null);
            waitFor(() -> db.getPublicity().get(0).getNumberOfClicks() == 0);
        }
        JSONObject totals = rec("publicity", "ROW_ID", db.getPublicity().get(0).getId());
        assertEquals(7, totals.getInt("CLICKS"));
        assertEquals(20, totals.getInt("PRINTS"));

        server.delete("publicity", "1");
        assertNull(call(l -> bo.getUpdatesAndDeletesPublicityByPage(720, 0, 20, l)));
        // The server deletion also removes the local ad row.
        assertNull(col("itempublicity", "1", "id"));
    }

    @Test
    public void background() throws Exception {
        bo.getBackground("1", "1080", "1920", null);
        // With no listener, completion is seen when "backgroundBO" holds the requested id; the
        // image file is named after that id.
        waitFor(() -> "1".equals(prefs.getString("backgroundBO", null)));
        assertTrue(saved("background1.jpg"));
    }

    @Test
    public void classifications() throws Exception {
        BDHelper db = BDHelper.getHelper();
        // images named by row id stay apart: trial 1's second and trial 21's, trial 2's and subcategory 2's
        String image = Base64.encodeToString(new byte[8], Base64.NO_WRAP);
        for (String[] r : new String[][]{{"1", "IMAGE_2"}, {"21", "IMAGE"}, {"2", "IMAGE"}}) server.update("trials", r[0], r[1], image);
        // The subcategory sync runs first so subcategory 2's image name exists for the comparison.
        assertNull(call(l -> bo.getUpdatesAndDeletesSubcategory(null, app.getString(R.string.speakers), 0, 20, l)));
        assertNull(call(l -> bo.getClassificationTrials(0, 20, l)));
        assertEquals("Coimbra - Lousã", col("itemtrial", "1", "subtitle"));
        assertEquals("stage1.jpg", db.getTrialById("1").getImage());
        // A set of the four names has size 4 only if all of them differ.
        assertEquals(4, new HashSet<>(Arrays.asList(col("itemtrial", "1", "image2"), db.getTrialById("21").getImage(),
                db.getTrialById("2").getImage(), col("itemsubcategory", "2", "imageLink"))).size());
        assertNull(call(l -> bo.getClassificationCategory(0, 20, l)));
        assertEquals("Geral", col("itemcategory", "1", "name"));
        assertEquals(2, count("itemcategorytrialrel"));
        assertNull(call(l -> bo.getClassificationRegisteredUsers(0, 20, l)));
        assertEquals("Equipa Mondego", col("itemregistereduser", "2", "team"));
        assertNull(call(l -> bo.getClassificationTeams(0, 20, l)));
        assertEquals("teamThumb1.jpg", col("itemteam", "1", "thumbnail"));
        assertNull(call(l -> bo.getClassificationCountries(0, 20, l)));
        assertEquals("countryThumb1.jpg", col("itemcountry", "1", "thumbnail"));
        // Country 2 is expected to be stored without a thumbnail.
        assertNull(col("itemcountry", "2", "thumbnail"));
        assertNull(call(l -> bo.getClassifications(0, 20, l)));
        assertEquals("01:02:45", col("itemranking", "2", "time"));

        // the rankings are asked again from 10 s before the stored date
        server.update("rankings", "1", "TIME", "01:01:59");
        server.delete("rankings", "2");
        assertNull(call(l -> bo.getClassifications(0, 20, l)));
        assertEquals("01:01:59", col("itemranking", "1", "time"));
        // The repeated call applies both the changed time and the deletion.
        assertNull(col("itemranking", "2", "id"));

        assertNull(call(l -> bo.getImagesTrialsById("1", l)));
        assertNull(call(l -> bo.getImagesTrialsById("21", l)));
        assertEquals("trial1.jpg", db.getTrialById("1").getImage());
        assertTrue(saved("trial1.jpg"));
        // After the by-id fetches, trial 1's second image still differs from trial 21's.
        assertFalse(col("itemtrial", "1", "image2").equals(db.getTrialById("21").getImage()));
        // Deleting each file before its by-id call makes saved() prove that call wrote it again.
        new File(app.getFilesDir(), "registeredUser1.jpg").delete();
        assertNull(call(l -> bo.getImageRegisteredUserById("1", l)));
        assertTrue(saved("registeredUser1.jpg"));
        new File(app.getFilesDir(), "team1.jpg").delete();
        assertNull(call(l -> bo.getImageTeamById("1", l)));
        assertTrue(saved("team1.jpg"));
    }

    @Test
    public void facebookPageFeedAndPictures() throws Exception {
        JSONObject feed = (JSONObject) call(l -> bo.getFacebookFeed(false, null, "turismocentro", facebook(l)));
        assertEquals(2, feed.getJSONArray("data").length());
        assertEquals("turismocentro_2", feed.getJSONArray("data").getJSONObject(0).getString("id"));

        JSONObject first = (JSONObject) call(l -> bo.getFacebookFeed(false, "https://graph.facebook.com/turismocentro/feed?limit=1", null, facebook(l)));
        String next = first.getJSONObject("paging").getString("next");
        // Following the first page's "next" link with isUpdate true gives the other post.
        JSONObject second = (JSONObject) call(l -> bo.getFacebookFeed(true, next, null, facebook(l)));
        assertEquals("turismocentro_1", second.getJSONArray("data").getJSONObject(0).getString("id"));

        JSONObject picture = (JSONObject) call(l -> bo.getFacebookProfilePicture("turismocentro", facebook(l)));
        assertEquals(server.url() + "files/fbpage.png", picture.getJSONObject("data").getString("url"));
        JSONObject post = (JSONObject) call(l -> bo.getFacebookPostsPictures(0, "1001", facebook(l)));
        assertEquals(server.url() + "files/fbpost1.png", post.getString("source"));
        // An unknown page answers "error".
        assertEquals("error", call(l -> bo.getFacebookProfilePicture("outra", facebook(l))));
    }
}
