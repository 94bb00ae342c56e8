/*
 * Opens each main-menu screen from MainActivity's menu fragment and checks it against the
 * back-office replacement. Some tests first change server rows with update() and later read them
 * back with records(). The helpers share the activity field: start() builds a new activity, and
 * current() returns the fragment in the main layout. open() clicks a menu button and waits until
 * that fragment has the expected type. Lists are read through texts(), which builds every adapter
 * row and collects one view's text, so waits can compare the whole visible list to the expected
 * one.
 */
package pt.aldalor.turismocentroportugal.menus;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.aldalor.turismocentroportugal.App;
import pt.aldalor.turismocentroportugal.Contacts;
import pt.aldalor.turismocentroportugal.Indicacoes;
import pt.aldalor.turismocentroportugal.MainActivity;
import pt.aldalor.turismocentroportugal.Networking;
import pt.aldalor.turismocentroportugal.R;
import pt.aldalor.turismocentroportugal.Registry;
import pt.aldalor.turismocentroportugal.ServerTestBase;
import pt.aldalor.turismocentroportugal.WebviewSimple;
import pt.aldalor.turismocentroportugal.bd.BDHelper;
import pt.aldalor.turismocentroportugal.forms.SuggestionForm;
import pt.aldalor.turismocentroportugal.lists.AgendaList;
import pt.aldalor.turismocentroportugal.lists.DetailedList;
import pt.aldalor.turismocentroportugal.lists.SmallRowsList.DetailFragment;
import pt.aldalor.turismocentroportugal.lists.SmallRowsList.SmallRowsList;
import pt.aldalor.turismocentroportugal.notifications.activities.CalendarNotification;
import pt.aldalor.turismocentroportugal.weather.WeatherMain;
import pt.aldalor.turismocentroportugal.zcustoms.ImageZoomDetailActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each main-menu entry, clicked from MainActivity, against the back-office replacement. */
public class MenuScreensTest extends ServerTestBase {
    /**
     * A base64 image string, written into an info row's IMAGES field so that the refreshed row has
     * an image to zoom.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGPQqzUCAAG6AN7Eir+IAAAAAElFTkSuQmCC";
    private MainActivity activity;

    @Test
    public void agendaAsksForTheCalendarListsByDateOpensAndAddsItems() throws Exception {
        // Agenda row 3 is moved to a fixed date before start, so its place in the date-ordered
        // list checked below is fixed too.
        server.update("agenda", "3", "DATA", "2030-05-19T10:00:00");
        start();
        current().getView().findViewById(R.id.bt1).performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        // Only the low 16 bits are compared: for a request made from a support fragment, the
        // activity adds high bits that identify the fragment, and the low bits keep the code 124.
        assertEquals(124, ask.requestCode & 0xffff);
        // Denying both calendar permissions must show the access-denied toast and leave the menu
        // fragment in place.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.acess_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof MenuXadrez);

        // A new activity is built for the granted case, so the denied request does not carry over.
        start();
        current().getView().findViewById(R.id.bt1).performClick();
        ask = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(ask.requestedPermissions);
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitFor(() -> current() instanceof AgendaList);
        ListView list = ((ListFragment) current()).getListView();
        waitFor(() -> texts(list, R.id.title).equals(Arrays.asList("Encerramento", "Sessão de abertura", "Rotas do Centro")));

        // Row position 1 holds the agenda item with id "1", which must open CalendarNotification
        // with that id as a string extra.
        list.performItemClick(null, 1, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalendarNotification.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra("Id"));

        // The add-to-calendar button is taken from a newly built row view for position 1. Its
        // click must insert a calendar event with that title.
        list.getAdapter().getView(1, null, list).findViewById(R.id.add_calendar).performClick();
        assertEquals("Sessão de abertura", shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(CalendarContract.Events.TITLE));
        // The local database then holds a positive calendar event id for item 1, while item 2,
        // never added, keeps 0.
        assertTrue(BDHelper.getHelper().getCalendarItemById("1").getCalendarEventId() > 0);
        assertEquals(0, BDHelper.getHelper().getCalendarItemById("2").getCalendarEventId());
    }

    @Test
    public void contactsListTheirRowsAndTheEmailFormRefusesAnEmptyMessage() throws Exception {
        start();
        // The contact address is written to the preferences by the start-up sync, so the test
        // waits for it before opening the screen.
        waitFor(() -> prefs("MAIL_CONTACTO") != null);
        ListView list = ((ListFragment) open(R.id.bt2, Contacts.class)).getListView();
        waitFor(() -> texts(list, R.id.title).equals(Arrays.asList("Secretariado", "Imprensa")));
        // Position 2 is the row after the two contact rows and holds the email form with its
        // message field and send button.
        View form = list.getAdapter().getView(2, null, list);
        form.findViewById(R.id.sendSubmitEmail).performClick();
        assertEquals("Insira texto para enviar o email", ShadowToast.getTextOfLatestToast());
        // An empty message shows only a toast and starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((EditText) form.findViewById(R.id.editMessage)).setText("Onde fica o bengaleiro?");
        form.findViewById(R.id.sendSubmitEmail).performClick();
        // The mail intent is wrapped in a chooser intent and read back from its EXTRA_INTENT
        // extra.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Onde fica o bengaleiro?", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("info@turismo.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void registryOpensOnlineAndSaysNoInternetOffline() throws Exception {
        start();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The active network info is saved so it can be restored, and is then set to null to make
        // the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        current().getView().findViewById(R.id.bt3).performClick();
        // Offline, the registry button shows a no-internet alert and stays on the menu.
        assertEquals(activity.getString(R.string.no_internet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(current() instanceof MenuXadrez);

        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network restored, the Registry screen opens and holds a login button.
        assertNotNull(open(R.id.bt3, Registry.class).getView().findViewById(R.id.login_button));
    }

    @Test
    public void informationListSyncsOnRefreshAndZoomsAnImage() throws Exception {
        start();
        Fragment info = open(R.id.bt4, DetailedList.class);
        ListView list = ((ListFragment) info).getListView();
        waitFor(() -> texts(list, R.id.title).equals(Arrays.asList("Acreditação", "Wi-Fi")));

        // Changing the server row after the first load and then pressing refresh shows that
        // refresh downloads again instead of reusing the stored list.
        server.update("info", "2", "TITLE", "Wi-Fi gratuito");
        server.update("info", "2", "IMAGES", PNG);
        info.getView().findViewById(R.id.bt_refresh).performClick();
        waitFor(() -> texts(list, R.id.title).equals(Arrays.asList("Acreditação", "Wi-Fi gratuito")));

        list.getAdapter().getView(1, null, list).findViewById(R.id.imageTop).performClick();
        Intent zoom = shadowOf(activity).getNextStartedActivity();
        // The zoom intent names the image file as "info" plus the row id 2 plus ".jpg".
        assertEquals("info2.jpg", zoom.getStringExtra("fileLink"));
        ImageZoomDetailActivity shown = Robolectric.buildActivity(ImageZoomDetailActivity.class, zoom).setup().get();
        // The zoom activity takes its title bar text from the information menu string.
        assertEquals(activity.getString(R.string.menu_informacoes), text(shown.getWindow().getDecorView(), R.id.titlenavbar));
        assertNotNull(((ImageView) shown.findViewById(R.id.zoom_image)).getDrawable());
    }

    @Test
    public void suggestionFormRefusesAnEmptyOneAndSendsToTheServer() throws Exception {
        start();
        View form = open(R.id.bt5, SuggestionForm.class).getView();
        // Sending with no title and text shows the empty-suggestion toast and sends nothing.
        form.findViewById(R.id.suggestion_send).performClick();
        assertEquals(activity.getString(R.string.suggestion_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.suggestion_title)).setText("Mais sombra");
        ((EditText) form.findViewById(R.id.suggestion_text)).setText("Toldos no largo da feira.");
        form.findViewById(R.id.suggestion_send).performClick();
        waitFor(() -> activity.getString(R.string.suggestion_sent).equals(ShadowToast.getTextOfLatestToast()));
        // Suggestions sent from the form are stored as rows of the server's info table, so the
        // whole table is searched for both texts.
        String records = server.records("info").toString();
        assertTrue(records, records.contains("Mais sombra") && records.contains("Toldos no largo da feira."));
    }

    @Test
    public void speakersOpenInDetailAndPresentationsListTheirTheme() throws Exception {
        // Info row 7 gets a known URL, checked at the end through the presentation's browser
        // button.
        server.update("info", "7", "URL", "https://www.turismo.example/natureza");
        start();
        ListView list = ((ListFragment) open(R.id.bt6, SmallRowsList.class)).getListView();
        waitFor(() -> texts(list, R.id.title).equals(Arrays.asList("Maria Fernandes", "João Pereira")));
        list.performItemClick(null, 0, 0);
        // Clicking a speaker replaces the list with DetailFragment, filled from that row's title,
        // description and first option.
        waitFor(() -> current() instanceof DetailFragment);
        View detail = current().getView();
        assertEquals("Maria Fernandes", text(detail, R.id.title));
        assertEquals("Investigadora em turismo sustentável.", text(detail, R.id.description));
        assertEquals("Universidade de Coimbra", text(detail, R.id.option_1));
        detail.findViewById(R.id.image).performClick();
        // The detail image opens the zoom screen with file "info5.jpg", which follows the
        // info-plus-row-id naming seen above.
        assertEquals("info5.jpg", shadowOf(activity).getNextStartedActivity().getStringExtra("fileLink"));
        // The storage permission is granted before sharing, so the share click goes straight to
        // the chooser.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.findViewById(R.id.share_button).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the title, a blank line, and then the description.
        assertEquals("Maria Fernandes\n\nInvestigadora em turismo sustentável.", share.getStringExtra(Intent.EXTRA_TEXT));

        // Popping the whole back stack returns to the menu fragment, whose bt8 button opens the
        // presentations list.
        activity.getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ListView presentations = ((ListFragment) open(R.id.bt8, SmallRowsList.class)).getListView();
        waitFor(() -> texts(presentations, R.id.title).equals(Arrays.asList("Turismo de natureza", "Rotas do Centro")));
        presentations.performItemClick(null, 0, 0);
        waitFor(() -> current() instanceof DetailFragment);
        current().getView().findViewById(R.id.pdf_button).performClick();
        // The PDF button starts a view intent for the presentation's PDF address.
        assertEquals("https://www.turismo.example/apresentacoes/natureza.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
        current().getView().findViewById(R.id.openInBrowser).performClick();
        waitFor(() -> current() instanceof WebviewSimple);
        // The browser button opens the in-app WebviewSimple screen, which loads the URL set on row
        // 7.
        assertEquals("https://www.turismo.example/natureza", shadowOf((WebView) current().getView().findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void weatherShowsTheForecastOfTheEventLocation() throws Exception {
        start();
        // The event coordinates are saved to the preferences by the start-up sync, and both
        // weather and directions build their links from them.
        waitFor(() -> prefs("COORDS_COMO_CHEGAR") != null);
        View weather = open(R.id.bt7, WeatherMain.class).getView();
        assertEquals(activity.getString(R.string.menu_meteorologia), text(weather, R.id.titlenavbar));
        // The forecast page is loaded into the WebView using those coordinates as
        // "latitude,longitude" and lang=pt.
        assertEquals("https://wttr.in/40.2033,-8.4103?lang=pt", shadowOf((WebView) weather.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void directionsOpenTheMapsLinkToTheEventWithTheRowsTravelMode() throws Exception {
        start();
        waitFor(() -> prefs("COORDS_COMO_CHEGAR") != null);
        ListView list = ((ListFragment) open(R.id.bt9, Indicacoes.class)).getListView();
        waitFor(() -> texts(list, R.id.title).equals(Arrays.asList("De carro", "De comboio")));
        // Row 1 is the train entry, so the detail shows the maps button and hides option_1.
        list.performItemClick(null, 1, 1);
        waitFor(() -> current() instanceof DetailFragment);
        View maps = current().getView().findViewById(R.id.google_maps);
        assertEquals(View.VISIBLE, maps.getVisibility());
        assertEquals(View.GONE, current().getView().findViewById(R.id.option_1).getVisibility());
        maps.performClick();
        // The maps link puts the event coordinates in daddr and appends the row's travel mode as
        // dirflg, here r.
        assertEquals("http://maps.google.com/maps?daddr=40.2033,-8.4103&dirflg=r", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void networkingListsThePublicAttendees() throws Exception {
        start();
        ListView list = (ListView) open(R.id.bt10, Networking.class).getView().findViewById(R.id.networking_list);
        // The networking list's adapter is set only when the server answers, so its presence is
        // what the wait checks.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(Arrays.asList("Ana Silva", "Rui Costa"), texts(list, R.id.name));
        assertEquals("Turismo do Centro", text(list.getAdapter().getView(0, null, list), R.id.company));
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.layout_main);
    }

    /**
     * The click is made on the current fragment's view, so the menu fragment must be showing when
     * this is called.
     */
    private Fragment open(int button, final Class<?> screen) throws Exception {
        current().getView().findViewById(button).performClick();
        // The wait ends once the fragment in the main layout is an instance of the wanted class,
        // subclasses included.
        waitFor(() -> screen.isInstance(current()));
        return current();
    }

    private static String prefs(String key) {
        // Reads the string from the app's preferences, returning null when the key is absent, so
        // waits can poll for a value written by the sync.
        return App.getInstance().getPreferences().getString(key, null);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of view id in each row the list's adapter makes (rows without it are skipped). */
    private static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // A list with no adapter yet gives an empty result, so waits comparing it simply try
        // again.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row is created anew with no recycled view, which shows what the adapter would
            // display now.
            View row = adapter.getView(i, null, list);
            if (row.findViewById(id) != null) texts.add(text(row, id));
        }
        return texts;
    }
}
