/*
 * Turns incoming Firebase data messages into a device notification. onMessageReceived passes any
 * message with a non-empty data map to sendNotification. sendNotification first stores the title
 * and message in preferences along with a status flag of 1. It then posts a notification whose tap
 * opens SplashActivity. On Android O and later it creates a channel first, because notifications
 * there need one.
 */
package jp.zalvano.kumatoku.PushNotification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.PreferencesUtils;
import jp.zalvano.kumatoku.splash.SplashActivity;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        remoteMessage.getNotification();
        Log.d("PUSH", "onMessageReceived data" + remoteMessage.getData());
        if (remoteMessage != null) {
            // A message whose data map is empty, such as a notification-only one, produces no
            // notification from this code.
            if (remoteMessage.getData().size() > 0) {

                sendNotification(remoteMessage);


            }
        }
    }

    private void sendNotification(RemoteMessage remoteMessage) {
        // Title and message come from the "title" and "message" data keys; a missing key yields
        // null, which is stored and passed on unchanged.
        String title = remoteMessage.getData().get("title");
        String message = remoteMessage.getData().get("message");

        // 受信したプッシュ通知を保存する（MainActivity.dispPushNotification が表示する）
        PreferencesUtils.saveInt(this, "pref_key_push_notifi_status", 1);
        PreferencesUtils.saveString(this, "pref_key_push_notifi_rcv_data_title", title);
        PreferencesUtils.saveString(this, "pref_key_push_notifi_rcv_data_msg", message);

        Intent intent = new Intent(this, SplashActivity.class);
        // With CLEAR_TOP, if SplashActivity is already in the task, the activities above it are
        // closed rather than left on the stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_ONE_SHOT);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                // The id "channel" must match the id given to the builder below; calling
                // createNotificationChannel again with an existing id keeps that channel's earlier
                // importance and vibration settings.
                NotificationChannel channel = new NotificationChannel("channel", "channel_name1", NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setShowBadge(false);
                // The pattern alternates wait and vibrate times in milliseconds: wait 100, vibrate
                // 200, wait 100, vibrate 200.
                channel.setVibrationPattern(new long[]{100L, 200L, 100L, 200L});
                notificationManager.createNotificationChannel(channel);

                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(this, "channel")
                        .setSmallIcon(R.drawable.noti_icon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setChannelId("channel")
                        .setAutoCancel(true)
                        .setDefaults( Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE )
                        .setContentIntent(pendingIntent);
                NotificationManager notificationManager2 =
                        (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 9999 makes each new push replace any notification still showing
                // from the previous one instead of adding another.
                notificationManager2.notify(9999, builder.build());

                return;
        } else {
            // Below Android O the channel id given here is not used, so an empty one suffices.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"")
                    .setSmallIcon(R.drawable.noti_icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setDefaults( Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE )
                    .setContentIntent(pendingIntent);
            NotificationManager notificationManager2 =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager2.notify(9999, builder.build());
        }

    }
}
