/*
 * Builds and posts the app's Android notifications. On Android O and later the constructor
 * registers up to three channels, each only if it is missing: a silent foreground channel, a
 * normal channel with vibration and the default notification sound, and, on releases after P, a
 * high-importance silent channel for incoming calls. getNotification is the shared builder behind
 * the foreground and normal notifications. It branches on SDK level because from O onward the
 * channel decides sound and vibration, while older releases set them on each notification.
 * showIncomingNotificationCustom builds a call notification from two RemoteViews layouts with
 * accept and reject buttons and posts it under a fixed id.
 */
package com.zennolor.MobileSoftphoneV3.util;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.zennolor.MobileSoftphoneV3.MainActivity;
import com.zennolor.MobileSoftphoneV3.MyApplication;
import com.zennolor.MobileSoftphoneV3.R;
import com.zennolor.MobileSoftphoneV3.receiver.MyNotificationReceiver;

/**
 * Holds the application object and NotificationManager fetched once in the constructor. Every
 * builder and notify call below goes through them.
 */
public class MyNotification {

    private MyApplication	myApp;
    private NotificationManager notifManager;

    /**
     * The request codes are kept distinct because a PendingIntent is matched by request code plus
     * intent, and extras do not count. The audio and video intents differ only in extras, so
     * without separate codes FLAG_UPDATE_CURRENT would merge them.
     */
    public static final int REQ_CODE_INCOMING_ACCEPT_AUDIO   = 91000;
    public static final int REQ_CODE_INCOMING_ACCEPT_VIDEO   = 91001;
    public static final int REQ_CODE_INCOMING_DECLINE        = 91002;

    /**
     * The system fixes a channel's sound and importance once it exists, and the constructor only
     * creates missing channels, so changing these settings takes a new id.
     */
    String channelForegroundId = "sssphone_foreground_chanel";
    String channelNormalId     = "sssphone_normal_chanel";
    String channelIncomingId = "sssphone_incoming_chanel";

    public MyNotification(Context context) {

        // Requires the application class to be MyApplication, or this cast throws
        // ClassCastException.
        myApp = (MyApplication)context.getApplicationContext();
        notifManager = (NotificationManager) myApp.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notifChannel;
            // Each channel is created only when absent, so repeated construction leaves existing
            // channels and any user edits to them untouched.
            if (notifManager.getNotificationChannel(channelForegroundId) == null) {
                notifChannel = new NotificationChannel(channelForegroundId,
                        myApp.getString(R.string.notification_channel_forground_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
                notifChannel.setDescription(myApp.getString(R.string.notification_channel_forground_description));
                notifChannel.enableVibration(false);
                notifChannel.setVibrationPattern(new long[]{0, 0, 0, 0, 0, 0, 0, 0, 0});
                // A null sound makes the foreground channel silent, matching the disabled
                // vibration.
                notifChannel.setSound(null, null);
                notifManager.createNotificationChannel(notifChannel);
            }

            if (notifManager.getNotificationChannel(channelNormalId) == null) {
                notifChannel = new NotificationChannel(channelNormalId,
                        myApp.getString(R.string.notification_channel_normal_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
                notifChannel.setDescription(myApp.getString(R.string.notification_channel_normal_description));
                notifChannel.enableVibration(true);
                notifChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
                notifManager.createNotificationChannel(notifChannel);
            }
            // The incoming channel exists only above P. showIncomingNotificationCustom checks the
            // same condition, so on O through P it posts nothing.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                if (notifManager.getNotificationChannel(channelIncomingId) == null) {
                    notifChannel = new NotificationChannel(channelIncomingId,
                            myApp.getString(R.string.notification_channel_incoming_name),
                            NotificationManager.IMPORTANCE_HIGH);
                    notifChannel.setDescription(myApp.getString(R.string.notification_channel_incoming_description));
                    notifChannel.setSound(null, null);
                    notifChannel.enableVibration(false);
                    notifManager.createNotificationChannel(notifChannel);
                }
            }
        }
    }


    /**
     * Builds the notification but does not post it. The false vibration and sound flags take
     * effect only on pre-O devices.
     */
    public Notification getForegroundNotification(String title, String	text, Intent myIntent) {

        return getNotification( title, text, myIntent, channelForegroundId, false, false);

    }

    /**
     * Posts under the caller's id, so reusing an id replaces the notification already shown with
     * it.
     */
    public void displayNotification(int notificationID, String title, String text, Intent myIntent) {

        Notification	notif = getNotification( title, text, myIntent, channelNormalId, true, true);
        notifManager.notify(notificationID, notif);

    }

    /**
     * On O and later, isVibrationOn and isSoundOn are ignored because the channel named by
     * channelID decides them. A null myIntent gives a notification with no tap action.
     */
    public Notification getNotification( String title, String text, Intent myIntent, String channelID,
                                         boolean isVibrationOn, boolean isSoundOn)  {

        // The large icon is decoded on every call but is used only in the O-and-later branch.
        Bitmap largeIcon = BitmapFactory.decodeResource(myApp.getResources(), R.mipmap.ic_launcher_round);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(myApp, channelID);
            builder.setContentTitle(title)
                    .setSmallIcon(R.mipmap.ic_launcher_notify)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setLargeIcon(largeIcon)
                    .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);

            if (myIntent != null) {
                // Every content intent uses request code 90000 with FLAG_UPDATE_CURRENT. A new
                // intent equal to an earlier one in all but extras therefore updates the earlier
                // PendingIntent's extras instead of making a separate one.
                PendingIntent pendingIntent = PendingIntent.getActivity(myApp, 90000,
                        myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);
            }

            return builder.build();
        }
        else {
            // Before O there are no channels, so sound and vibration are set here per
            // notification. BigTextStyle lets long text expand.
            @SuppressWarnings("deprecation")
            NotificationCompat.Builder builder = new NotificationCompat.Builder(myApp)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setSmallIcon(R.mipmap.ic_launcher_notify)
                    .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(text));
            // With vibration off, an all-zero pattern is set instead of leaving the default.
            if (!isVibrationOn)
                builder.setVibrate(new long[] { 0, 0, 0, 0, 0, 0, 0, 0, 0});
            if (isSoundOn)
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            if (myIntent != null) {

                // Wraps the single intent in a task stack. Request code and flag match the O
                // branch, with the same update rule.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(myApp);
                stackBuilder.addNextIntent(myIntent);
                PendingIntent pendingIntent = stackBuilder.getPendingIntent(90000, PendingIntent.FLAG_UPDATE_CURRENT);

                builder.setContentIntent(pendingIntent);
            }

            return builder.build();
        }
    }


    /**
     * Does nothing at or below P. It always posts under id 10003, so a second incoming call
     * replaces the first, and cancelling must use that id.
     */
    public void showIncomingNotificationCustom(long sessionID, String title, String dialedUri,
                                               Intent contentIntent, boolean isVideoButtonNeeded) {
        myApp.debugLog(20, "MyNotification.showIncomingNotificationCustom()");

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(myApp, channelIncomingId);

            // Shows the raw URI unless contactsCache has an entry for it, in which case the cached
            // name and image are used.
            String displayName = dialedUri;
            Bitmap callerImage = null;
            if (myApp.contactsCache.contains(dialedUri)) {
                callerImage = myApp.contactsCache.getCallLogPersonImage(dialedUri);
                displayName = myApp.contactsCache.getCallLogDisplayName(dialedUri);
            }
            //if no image, display default icon.
            if (callerImage == null) {
                // Falls back to the default person icon, so the null check below fails only if
                // decoding this resource fails.
                callerImage = BitmapFactory.decodeResource(myApp.getResources(), R.mipmap.ic_person);
            }

            RemoteViews largeView = new RemoteViews(myApp.getPackageName(), R.layout.incoming_notification);
            largeView.setTextViewText(R.id.incoming_notification_title, title);
            largeView.setTextViewText(R.id.incoming_notification_number, displayName);

            if (callerImage != null)
                largeView.setImageViewBitmap(R.id.incoming_notification_person, callerImage);

            RemoteViews smallView = new RemoteViews(myApp.getPackageName(), R.layout.incoming_notification_small);
            // The small layout has only one text field, so the name is appended on a second line.
            String smallTitle = title + "\n  " + displayName;
            smallView.setTextViewText(R.id.incoming_notification_title, smallTitle);

            Intent	intentAudio = new Intent(myApp, MainActivity.class);
            // CLEAR_TOP brings an existing MainActivity forward instead of stacking a new one. The
            // extras carry the chosen action and the call's session id.
            intentAudio.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentAudio.putExtra("notification_action", "Audio");
            intentAudio.putExtra("session_id", sessionID);

            PendingIntent pendingIntentAudio =
                    PendingIntent.getActivity(myApp, REQ_CODE_INCOMING_ACCEPT_AUDIO, intentAudio, PendingIntent.FLAG_UPDATE_CURRENT);
            largeView.setOnClickPendingIntent(R.id.buttonAcceptAudio, pendingIntentAudio);
            smallView.setOnClickPendingIntent(R.id.buttonAcceptAudio, pendingIntentAudio);

            // When no video button is needed, its buttons are left as the layouts define them.
            if (isVideoButtonNeeded) {
                if (myApp.getVideoCallAvailable()) {
                    myApp.debugLog(20, "[MyNotification]Video is enabled");
                    Intent intentVideo = new Intent(myApp, MainActivity.class);
                    intentVideo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentVideo.putExtra("notification_action", "Video");
                    intentVideo.putExtra("session_id", sessionID);

                    PendingIntent pendingIntentVideo =
                            PendingIntent.getActivity(myApp, REQ_CODE_INCOMING_ACCEPT_VIDEO, intentVideo, PendingIntent.FLAG_UPDATE_CURRENT);
                    largeView.setOnClickPendingIntent(R.id.buttonAcceptVideo, pendingIntentVideo);
                    smallView.setOnClickPendingIntent(R.id.buttonAcceptVideo, pendingIntentVideo);
                }
                else {
                    // With video unavailable, the click action is cleared and the button is
                    // disabled. It is still made visible below, so it shows greyed out.
                    largeView.setOnClickPendingIntent(R.id.buttonAcceptVideo, null);
                    smallView.setOnClickPendingIntent(R.id.buttonAcceptVideo, null);

                    myApp.debugLog(20, "[MyNotification]Video is disabled");
                    largeView.setBoolean(R.id.buttonAcceptVideo, "setEnabled", false);
                    smallView.setBoolean(R.id.buttonAcceptVideo, "setEnabled", false);
                }
                largeView.setViewVisibility(R.id.buttonAcceptVideo, View.VISIBLE);
                smallView.setViewVisibility(R.id.buttonAcceptVideo, View.VISIBLE);
            }
            //Reject
            Intent intentDecline =  new Intent(myApp, MyNotificationReceiver.class);
            // Reject goes as a broadcast to MyNotificationReceiver, so declining opens no
            // activity. It carries the same session_id extra as the accept intents.
            intentDecline.putExtra("notification_action", "Reject");
            intentDecline.putExtra("session_id", sessionID);

            PendingIntent pendingIntentDecline =
                    PendingIntent.getBroadcast(myApp, REQ_CODE_INCOMING_DECLINE, intentDecline, PendingIntent.FLAG_UPDATE_CURRENT);
            largeView.setOnClickPendingIntent(R.id.buttonReject, pendingIntentDecline);
            smallView.setOnClickPendingIntent(R.id.buttonReject, pendingIntentDecline);


            // Ongoing keeps the notification from being swiped away while the call rings.
            builder.setSmallIcon(R.drawable.ic_launcher_notify)
                    .setContentTitle(title)
                    .setContentText(displayName)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setOngoing(true)
            ;
            if (contentIntent != null) {
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(myApp, (int) System.currentTimeMillis(), contentIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                // On a locked device the intent becomes a full-screen intent so the call screen
                // can open over the lock screen. Otherwise it is the ordinary tap action.
                KeyguardManager keyguardManager = (KeyguardManager) myApp.getSystemService(Context.KEYGUARD_SERVICE);

                    if (keyguardManager != null && keyguardManager.isKeyguardLocked()) {
                        myApp.debugLog(20, "[MyNotification]FillScreen intent");
                        builder.setFullScreenIntent(pendingIntent, true);

                    }
                    else {
                        myApp.debugLog(20, "[MyNotification]Display Notification");
                        builder.setContentIntent(pendingIntent);

                    }
            }

            //Build custom xml for the notification content
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(smallView)
                    .setCustomBigContentView(largeView)
                    .setCustomHeadsUpContentView(largeView);


            // smallView is the collapsed layout, and largeView serves as both the expanded and the
            // heads-up layout.
            Notification notification = builder.build();
            // These flags are set on the built Notification. FLAG_INSISTENT makes any alert sound
            // repeat until the notification is cancelled or opened.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.flags |= Notification.FLAG_INSISTENT; //loop
            notifManager.notify(10003, notification);

        }
    }

}
