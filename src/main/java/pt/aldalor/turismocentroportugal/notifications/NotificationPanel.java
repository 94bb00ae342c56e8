/*
 * Builds and posts one system notification per construction: the public constructor gets the
 * NotificationManager through the private one, sets title, subtitle, expanded text, large icon,
 * theme colour, vibration, default sound and tap action, then notifies at once. Callers create it
 * with new and keep no reference.
 */
package pt.aldalor.turismocentroportugal.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import pt.aldalor.turismocentroportugal.R;

class NotificationPanel {
    private final NotificationManager nManager;

    private NotificationPanel(Context parent) {
        nManager = (NotificationManager) parent.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    NotificationPanel(Context parent, String title, String subtitle, String detailedInfo, Bitmap bitmap, PendingIntent pending) {
        this(parent);

        // Expanded text prefers the detailed info; when detailedInfo is null, the subtitle appears
        // both as collapsed text and in the expanded view.
        String text = subtitle;
        if (detailedInfo != null) {
            text = detailedInfo;
        }

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The vibrate pattern alternates off and on durations in milliseconds, starting with a
        // wait: 500 off, 500 on, 500 off. Auto-cancel removes the notification once tapped.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(parent)
                        .setSmallIcon(R.drawable.ic_sms_white_24dp)
                        .setContentTitle(title)
                        .setContentText(subtitle)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(text)
                                .setBigContentTitle(subtitle))
                        .setLargeIcon(bitmap)
                        .setColor(parent.getResources().getColor(R.color.apptheme_color))
                        .setVibrate(new long[]{500, 500, 500})
                        .setSound(sound)
                        .setOnlyAlertOnce(true)
                        .setAutoCancel(true)
                        .setContentIntent(pending);

        // Id is the millisecond clock cast to int, as the request codes, so each notification
        // gets its own.
        nManager.notify((int) System.currentTimeMillis(), mBuilder.build());
    }

}
