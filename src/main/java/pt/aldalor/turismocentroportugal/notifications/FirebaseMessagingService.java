/*
 * Turns each incoming Firebase data message into a system notification. onMessageReceived clears
 * the per-message picture, makes sure the shared image loader is initialised, reads the type, id,
 * url, title and subtitle keys from the data map, and dispatches on the type. The content builder
 * looks the id up in the local database for title, description and thumbnail, while the
 * informative and URL builders use the message text as given. Each builder hands its text, the
 * bitmap field and a PendingIntent to NotificationPanel, which posts the notification.
 */
package pt.aldalor.turismocentroportugal.notifications;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.util.Map;

import pt.aldalor.turismocentroportugal.App;
import pt.aldalor.turismocentroportugal.MainActivity;
import pt.aldalor.turismocentroportugal.bd.ItemCalendar;
import pt.aldalor.turismocentroportugal.bd.ItemInfo;
import pt.aldalor.turismocentroportugal.bd.ItemNew;
import pt.aldalor.turismocentroportugal.notifications.activities.CalendarNotification;
import pt.aldalor.turismocentroportugal.notifications.activities.ContentNotification;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    /**
     * Type codes arrive as strings in the message's type key and are matched by string switches,
     * so a value must equal one of these exactly.
     */
    public static final String NOTIFICATION_AGENDA = "1";
    public static final String NOTIFICATION_INFORMATIVE = "2";
    public static final String NOTIFICATION_INFO = "3";
    public static final String NOTIFICATION_NEWS = "4";
    public static final String NOTIFICATION_URL = "5";
    private static final String TAG = "NOTIFICATIONS";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Clears the picture left by an earlier message, so an item without a thumbnail, or an
        // informative or URL message, never shows a stale image.
        bitmap = null;

        //Initialization Universal Image Loader
        imageLoader = ImageLoader.getInstance();
        // ImageLoader.getInstance returns one shared loader; init is skipped once it has been
        // initialised, here or elsewhere.
        if (imageLoader != null && !imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }

        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Map<String, String> notification = remoteMessage.getData();

        Log.d(TAG, "Notification Data: " + notification);
        String notificationToTrigger = null;
        // Each field stays null when its key is absent; a message with no type key produces no
        // notification at all.
        if (notification.containsKey(NotificationParser.type.toString())) {
            notificationToTrigger = notification.get(NotificationParser.type.toString());
        }
        String notificationID = null;
        if (notification.containsKey(NotificationParser.id.toString())) {
            notificationID = notification.get(NotificationParser.id.toString());
        }
        String link = null;
        if (notification.containsKey(NotificationParser.url.toString())) {
            link = notification.get(NotificationParser.url.toString());
        }
        String title = null;
        if (notification.containsKey(NotificationParser.title.toString())) {
            title = notification.get(NotificationParser.title.toString());
        }
        String body = null;
        if (notification.containsKey(NotificationParser.subtitle.toString())) {
            body = notification.get(NotificationParser.subtitle.toString());
        }

        Log.d(TAG, "Notification ID: " + notificationID);

        // Types "2" and "5" have their own builders. "1", "3", "4" and any other value fall to
        // buildNotification, which shows nothing for a type it doesn't know.
        if (notificationToTrigger != null) {
            switch (notificationToTrigger) {
                case NOTIFICATION_INFORMATIVE:
                    buildInformativeNotification(title, body);
                    break;

                case NOTIFICATION_URL:
                    buildUrlNotification(title, body, link);
                    break;

                default:
                    buildNotification(title, notificationID, body, notificationToTrigger);
                    break;
            }
        }
    }

    /**
     * The constant names double as data-map keys through toString, so renaming a constant changes
     * the key read from the message.
     */
    private enum NotificationParser {
        subtitle, url, type, title, id
    }


    /**
     * The current message's picture, cleared when each message arrives.
     */
    private Bitmap bitmap;
    private ImageLoader imageLoader;

    /**
     * thumbnail is a file name relative to the app's files directory. When it is null or the file
     * is missing, the message has no picture. Loading is synchronous and scaled exactly to
     * the 200x200 target.
     */
    private void updateNotificationImage(String thumbnail) {
        if (thumbnail != null) {
            File imageFile = new File(getFilesDir(), thumbnail);
            ImageSize targetSize = new ImageSize(200, 200); // result Bitmap will be fit to this size

            if (imageFile.exists()) {
                bitmap = imageLoader.loadImageSync("file://" + imageFile.getPath(), targetSize, new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY).build());
            }
        }
    }

    /**
     * For agenda, info or news types, opens CalendarNotification or ContentNotification carrying
     * the id. When the item is found, its title replaces the message subtitle, its description
     * becomes the expanded text and its thumbnail the picture; when not found, only the message's
     * own subtitle shows. Any other type returns without notifying.
     */
    private void buildNotification(String title, String itemId, String subtitle, String contentType) {
        // The millisecond clock cast to int is the PendingIntent request code, so intents from
        // different milliseconds stay distinct instead of sharing extras; the cast keeps the low
        // 32 bits and may be negative.
        int requestID = (int) System.currentTimeMillis();

        //subtitle represents the info if it's not detailed
        String detailedInfo = null;
        Intent oActivity = null;

        switch (contentType) {
            case NOTIFICATION_AGENDA:
                oActivity = new Intent(this, CalendarNotification.class);
                ItemCalendar item = App.getInstance().getDatabase().getCalendarItemById(itemId);
                if (item != null) {
                    subtitle = item.getTitle();
                    detailedInfo = item.getDescription();
                    updateNotificationImage(item.getThumbnail());
                }
                break;

            case NOTIFICATION_INFO:
                oActivity = new Intent(this, ContentNotification.class);
                ItemInfo infoItem = App.getInstance().getDatabase().getInfoById(itemId);
                if (infoItem != null) {
                    subtitle = infoItem.getTitle();
                    detailedInfo = infoItem.getDescription();
                    updateNotificationImage(infoItem.getThumbnail());
                }
                break;

            case NOTIFICATION_NEWS:
                oActivity = new Intent(this, ContentNotification.class);
                // ContentNotification is opened for both info and news, so this extra is what
                // tells the two apart.
                oActivity.putExtra("isNew", true);
                ItemNew itemNew = App.getInstance().getDatabase().getNewsById(itemId);
                if (itemNew != null) {
                    subtitle = itemNew.getTitle();
                    detailedInfo = itemNew.getDescription();
                    updateNotificationImage(itemNew.getThumbnail());
                }
                break;

            default:
                return;
        }

        assert oActivity != null;
        // Set after the switch so all three content types pass the id under the same "Id" key.
        oActivity.putExtra("Id", itemId);

        // With flags 0, an existing PendingIntent matching this request code and intent would be
        // returned unchanged.
        PendingIntent oPending = PendingIntent.getActivity(this, requestID, oActivity, 0);
        new NotificationPanel(this, title, subtitle, detailedInfo, bitmap, oPending);
    }

    /**
     * Tapping opens MainActivity; the message subtitle is the only text and nothing loads a
     * picture, so the bitmap field is null here.
     */
    private void buildInformativeNotification(String title, String body) {
        int requestID = (int) System.currentTimeMillis();
        Intent infoMain = new Intent(this, MainActivity.class);
        PendingIntent oPending = PendingIntent.getActivity(this, requestID, infoMain, 0);
        new NotificationPanel(this, title, body, null, bitmap, oPending);
    }

    /**
     * Tapping opens the message's url in whatever app handles ACTION_VIEW for it; title and
     * subtitle come straight from the message.
     */
    private void buildUrlNotification(String title, String subtitle, String url) {
        int requestID = (int) System.currentTimeMillis();

        Intent urlRedirect = new Intent(Intent.ACTION_VIEW);
        urlRedirect.setData(Uri.parse(url));

        PendingIntent oPending = PendingIntent.getActivity(this, requestID, urlRedirect, 0);
        new NotificationPanel(this, title, subtitle, null, bitmap, oPending);
    }
}
