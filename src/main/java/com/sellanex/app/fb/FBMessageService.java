/*
 * Turns incoming Firebase Cloud Messaging pushes into system notifications. onMessageReceived
 * takes a title and body from the data payload and then, overriding them, from the notification
 * payload. Only messages with both parts present are stored in HistoryStore and passed to
 * showNotification with a tap intent. Bodies carrying the [GOOGLE] marker open the app's store
 * listing on tap; all others open SpA with the title, body and id.
 */
package com.sellanex.app.fb;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sellanex.app.R;
import com.sellanex.app.uis.SpA;

import app.model2.HistoryEntry;
import app.model2.HistoryStore;

import java.util.Map;

public class FBMessageService extends FirebaseMessagingService {

    /**
     * Posts one notification under the given id. On Android O and later the channel is created
     * first, because a notification posted to a channel that does not exist is not shown.
     */
    private void showNotification(Intent intent, int id, String title, String message) {
        // The request code comes from the clock, so pending intents from separate calls usually do
        // not match and replace each other; FLAG_ONE_SHOT lets each one fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "com.sellanex.app.notify";
            // Creating the channel on every message does not duplicate it; a call with an existing
            // id reuses that channel.
            NotificationChannel mChannel = new NotificationChannel(channelId, "App Channel", NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setShowBadge(true);

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(mChannel);
        }
        // Same channel id as above; below O the builder ignores it.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "com.sellanex.app.notify");
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_vpn);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(message);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);

        notificationManager.notify(id, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String title = "";
        String message = "";
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> map = remoteMessage.getData();
            // Missing keys yield null, which the emptiness check below filters out.
            title = map.get("title");
            message = map.get("body");
        }
        // A notification payload wins over the data values when both are present.
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            message = remoteMessage.getNotification().getBody();
        }
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(message)) {
            if (message != null) {
                // The marker is detected, then removed, so it never appears in the notification
                // text or the history.
                boolean isFromGoogle = message.contains("[GOOGLE]");
                message = message.replace("[GOOGLE]", "");
                // The clock value, cast to int, serves as the notification id and is also handed
                // to SpA, so separate messages get separate notifications.
                int id = (int) System.currentTimeMillis();
                Intent notifyIntent;
                if (isFromGoogle) {
                    notifyIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.sellanex.app"));
                } else {
                    notifyIntent = SpA.newIntent(getApplicationContext(), title, message, id);
                }
                HistoryStore.addEntry(new HistoryEntry(title, message));
                showNotification(notifyIntent, id, title, message);
            }
        }
    }
}
