/*
 * Turns incoming Firebase data messages into a notification. The payload is parsed into an
 * ABMessage, an intent is built from its command or else its burst id, and the intent is
 * redirected to SuzieService, so tapping the notification starts that service. The notification id
 * comes from a persisted counter, so each message gets its own notification and PendingIntent
 * request code. An empty data map, an unparseable payload, or a message with neither a command nor
 * a burst id posts nothing.
 */
package com.alsafen.parking;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alsafen.parking.model.Understanding;
import com.alsafen.parking.model.audioburst.ABMessage;
import com.alsafen.parking.suzie.SuzieService;
import com.robinlabs.utils.BaseUtils;

import java.util.Map;

public class RobinFirebaseMessageService extends FirebaseMessagingService {
    
    static final String TAG = RobinFirebaseMessageService.class.getName();
    /**
     * The notification channel id; on API 26+ the same id is used to create the channel and the
     * builder.
     */
    static final String FIREBASE_MESSAGES_NFY_CHANNEL_ID = "com.alsafen.parking.FirebaseMessages";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        
        App.self.writeIntoDebugFile("RobinFirebaseMessageService.onMessageReceived");

        Map<String, String> data = message.getData();

        if( !BaseUtils.isEmpty(data) ) {

            ABMessage abmsg = ABMessage.fromMap(data);
            
            if( abmsg!=null ) {

                Intent intent = null;

                String cmd = abmsg.getCommand();

                // A non-empty command takes priority; the burst id is consulted only when the
                // command is empty.
                if( !BaseUtils.isEmpty(cmd) )
                    intent  = App.self.createRobinIntent(cmd).putExtra("EXTRA_For_Audioburst", true);
                else {
                    
                    String burstid = abmsg.getBurstId();
                    if( !BaseUtils.isEmpty(burstid) ) {
                        // The burst id is carried as the Understanding's description.
                        Understanding u = new Understanding(132).setDescription(burstid);
                        intent  = App.self.createRobinIntent(u);
                    }
                    
                }

                if( intent!=null ) {

                    // setClass overrides whatever component createRobinIntent set, so the tap
                    // always goes to SuzieService, carrying these two flags as extras.
                    intent  .putExtra("EXTRA_Forward2MainActivityIfRelevant", true)
                            .putExtra("EXTRA_AbortAllOperations", true)
                            .setClass(App.self, SuzieService.class);

                    Props ps = Props.getInstance();

                    // One counter value serves as both the PendingIntent request code and the
                    // notification id. Distinct values keep a new message from replacing an
                    // earlier notification or its pending intent.
                    int notificationId = ps.incAndSave("AUDIOBURST_NOTIFICATION_ID", 10000);

                    // Android 12 and later require a mutability flag.
                    PendingIntent pendingIntent = PendingIntent.getService(App.self, notificationId, intent, PendingIntent.FLAG_IMMUTABLE);

                    NotificationManager notificationManager = App.self.getNotificationManager();

                    NotificationCompat.Builder nb;

                    // Notification channels exist from API 26. Creating a channel again with the
                    // same id does not reset settings the user has changed, so doing it on every
                    // message is allowed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        NotificationChannel notificationChannel = new NotificationChannel(FIREBASE_MESSAGES_NFY_CHANNEL_ID, "Audioburst Notification", NotificationManager.IMPORTANCE_DEFAULT);
                        notificationChannel.enableLights(false);
                        notificationChannel.enableVibration(true);
                        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                        notificationManager.createNotificationChannel(notificationChannel);

                        nb = new NotificationCompat.Builder(App.self, FIREBASE_MESSAGES_NFY_CHANNEL_ID);

                    } else
                        nb = new NotificationCompat.Builder(App.self, (String) null);

                    // getDefaultUri can return null when no default notification sound is set, in
                    // which case no sound is attached.
                    Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    if (sound != null)
                        nb.setSound(sound);

                    nb.setContentTitle(abmsg.getText());

                    nb.setSmallIcon(R.drawable.logo_icon);
                    nb.setAutoCancel(true);
                    nb.setContentIntent(pendingIntent);

                    nb.setLargeIcon(App.self.getIconBitmap(R.drawable.logo_icon_bw));
                    // PRIORITY_MAX only affects pre-API-26 devices; from API 26 the channel's
                    // IMPORTANCE_DEFAULT governs.
                    nb.setPriority(Notification.PRIORITY_MAX);
                    notificationManager.notify(notificationId, nb.build());

                }

            }

        }

    }
    
    
}
