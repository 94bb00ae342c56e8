/*
 * Exercises the push messaging path: a Robolectric-built FirebaseMessagingService receives data
 * messages, and the test reads what was posted to the shadow NotificationManager and where each
 * notification's tap would lead. The helpers build a message from key/value pairs, pull the saved
 * Intent out of a notification's PendingIntent, and start a screen with the "Id" and "isNew"
 * extras those intents carry. The screen tests first let the server answer, then cut the network
 * with offline() and expect the content stored on the earlier visit. Steps within a test depend on
 * their order, because later steps read rows stored by earlier ones.
 */
package pt.aldalor.turismocentroportugal.notifications;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.aldalor.turismocentroportugal.App;
import pt.aldalor.turismocentroportugal.MainActivity;
import pt.aldalor.turismocentroportugal.R;
import pt.aldalor.turismocentroportugal.ServerTestBase;
import pt.aldalor.turismocentroportugal.notifications.activities.CalendarNotification;
import pt.aldalor.turismocentroportugal.notifications.activities.ContentNotification;
import pt.aldalor.turismocentroportugal.zcustoms.ImageZoomDetailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends ServerTestBase {

    /** Plays the push service (and a user who clears the last one): one data message; the notification it posted, or null. */
    private static Notification push(FirebaseMessagingService service, String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments alternate key and value, e.g. ("type", "1", "id", "1") gives {type=1, id=1};
        // an odd count throws on the last key, since keysAndValues[i + 1] is out of range.
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing earlier posts first makes index 0 this message's notification, and an empty
        // list means the message posted nothing.
        manager.cancelAll();
        service.onMessageReceived(new RemoteMessage("push", data));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        return posted.isEmpty() ? null : posted.get(0);
    }

    private static Intent target(Notification n) {
        // The saved intent is what tapping the notification would launch.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T open(Class<T> screen, String id, boolean isNew) {
        // Opening the screen with the same extras a notification intent carries reaches it without
        // a push.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("Id", id).putExtra("isNew", isNew);
        // setup() runs the activity through create, start and resume, so loading has begun before
        // the test waits on views.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void offline() {
        // Null active network info makes ConnectivityManager report no network for the rest of the
        // test.
        shadowOf((ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void dataMessagesOfEachTypePostTheirNotification() throws Exception {
        // A one-element array lets the lambda set the flag, since captured locals must be
        // effectively final; storing agenda item 1 first gives the type "1" notification a row to
        // read.
        final boolean[] stored = {false};
        App.getInstance().getBO().getAgendaById("1", r -> stored[0] = true);
        waitFor(() -> stored[0]);
        FirebaseMessagingService service = Robolectric.buildService(FirebaseMessagingService.class).create().get();

        // Type "1" is expected to take its text from the stored agenda row rather than from the
        // "subtitle" value, and to carry a large icon.
        Notification agenda = push(service, "type", "1", "id", "1", "title", "Agenda", "subtitle", "enviado");
        assertEquals("Sessão de abertura", agenda.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(CalendarNotification.class.getName(), target(agenda).getComponent().getClassName());
        assertEquals("1", target(agenda).getStringExtra("Id"));
        assertNotNull(agenda.getLargeIcon());

        // Type "3" opens ContentNotification with isNew false, and its text is the message's
        // subtitle.
        Notification info = push(service, "type", "3", "id", "99", "title", "Info", "subtitle", "Sobre o evento");
        assertEquals("Sobre o evento", info.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ContentNotification.class.getName(), target(info).getComponent().getClassName());
        assertFalse(target(info).getBooleanExtra("isNew", false));

        // Type "4" differs from "3" in carrying isNew true.
        Notification news = push(service, "type", "4", "id", "2", "title", "Notícia", "subtitle", "s");
        assertEquals(ContentNotification.class.getName(), target(news).getComponent().getClassName());
        assertTrue(target(news).getBooleanExtra("isNew", false));

        // Type "2" without an id opens MainActivity and has no large icon.
        Notification plain = push(service, "type", "2", "title", "Aviso", "subtitle", "Sala 2 mudou");
        assertEquals(MainActivity.class.getName(), target(plain).getComponent().getClassName());
        assertNull(plain.getLargeIcon());
        // The second type "2" message is sent without cancelling, one millisecond later, so the
        // two posts are not made at the same clock instant; a count of 2 shows the second did not
        // replace the first.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        service.onMessageReceived(new RemoteMessage("push", Collections.singletonMap("type", "2")));
        assertEquals(2, shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        // Type "5" leads to an ACTION_VIEW intent on the message's "url".
        Notification link = push(service, "type", "5", "title", "Site", "subtitle", "s", "url", "https://www.turismo.example/");
        assertEquals(Intent.ACTION_VIEW, target(link).getAction());
        assertEquals("https://www.turismo.example/", target(link).getDataString());

        // A message without a type, or with type "9", is expected to post nothing.
        assertNull(push(service, "title", "Sem tipo", "subtitle", "s"));
        assertNull(push(service, "type", "9", "id", "1", "title", "Outro tipo", "subtitle", "s"));
    }

    @Test
    public void tokenRefreshPostsTheCode() throws Exception {
        Robolectric.buildService(FirebaseInstanceService.class).create().get().onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        // The refreshed token must reach the server as a "CODE" field of a "codes" record; the
        // wait covers the asynchronous post.
        waitFor(() -> server.records("codes").toString().contains("\"CODE\":\"" + token + "\""));
    }

    @Test
    public void agendaItemFromNotificationOnlineRefreshedOfflineStored() throws Exception {
        // Changing the title on the server before opening means the waited-for title proves the
        // screen fetched fresh data instead of showing a stored row.
        server.update("agenda", "2", "TITLE", "Rotas do Centro e do Interior");
        CalendarNotification online = open(CalendarNotification.class, "2", false);
        waitFor(() -> text(online, R.id.title).equals("Rotas do Centro e do Interior"));
        assertEquals("Local: Sala 2", text(online, R.id.local));

        // An id the server has no row for is expected to close the screen and start MainActivity.
        CalendarNotification unknown = open(CalendarNotification.class, "99", false);
        waitFor(() -> unknown.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(unknown).getNextStartedActivity().getComponent().getClassName());

        // The server changes again but the network is cut, so the screen should show the title
        // stored on the online visit.
        server.update("agenda", "2", "TITLE", "Outro título");
        offline();
        // No wait here: the stored title must already be shown once setup returns.
        assertEquals("Rotas do Centro e do Interior", text(open(CalendarNotification.class, "2", false), R.id.title));
    }

    @Test
    public void infoAndNewsFromNotificationOnlineRefreshedOfflineStored() throws Exception {
        server.update("info", "1", "TITLE", "Acreditação no átrio");
        server.update("news", "1", "TITLE", "Inscrições prolongadas");
        ContentNotification info = open(ContentNotification.class, "1", false);
        waitFor(() -> text(info, R.id.title).equals("Acreditação no átrio"));
        // The same screen serves both kinds, with isNew choosing news over info; id "1" exists in
        // both with different titles.
        ContentNotification news = open(ContentNotification.class, "1", true);
        waitFor(() -> text(news, R.id.title).equals("Inscrições prolongadas"));
        assertEquals("As inscrições estão abertas.", text(news, R.id.description));

        ContentNotification unknown = open(ContentNotification.class, "99", true);
        waitFor(() -> unknown.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(unknown).getNextStartedActivity().getComponent().getClassName());

        // As with the agenda screen, offline opening must show the title stored earlier, not the
        // server's newer one.
        server.update("info", "1", "TITLE", "Outro título");
        offline();
        assertEquals("Acreditação no átrio", text(open(ContentNotification.class, "1", false), R.id.title));
    }

    @Test
    public void imageZoomShowsTheStoredImage() throws Exception {
        CalendarNotification agenda = open(CalendarNotification.class, "1", false);
        // Waiting for the stored title means the row and its image are in place before the click.
        waitFor(() -> text(agenda, R.id.title).equals("Sessão de abertura"));
        agenda.findViewById(R.id.image).performClick();
        // The click is expected to start ImageZoomDetailActivity; that intent is then used to
        // build the zoom screen as the system would.
        Intent zoom = shadowOf(agenda).getNextStartedActivity();
        assertEquals(ImageZoomDetailActivity.class.getName(), zoom.getComponent().getClassName());

        ImageZoomDetailActivity screen = Robolectric.buildActivity(ImageZoomDetailActivity.class, zoom).setup().get();
        assertEquals("Agenda", text(screen, R.id.titlenavbar));
        BitmapDrawable image = (BitmapDrawable) ((ImageView) screen.findViewById(R.id.zoom_image)).getDrawable();
        // The image served for this item is one pixel wide, so a width of 1 shows the stored
        // bitmap was decoded and shown.
        assertEquals(1, image.getBitmap().getWidth());
    }
}
