/*
 * Handles incoming GCM messages: send-error and deleted messages are ignored, and any other
 * message is read from its extras (badge b, text m, parameter p, type t). The type sets an unread
 * indicator preference, then App.updateNotificationCount is called. Only when that returns false
 * is the badge number stored and a system notification posted, which opens SplashActivity with a
 * NewsItem built from the message. Last, when the cached init response has status temp or legit,
 * SetNewsRecieved is called.
 */
package com.obdarex.gcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.obdarex.App;
import com.obdarex.Logger;
import com.obdarex.Pref;
import com.obdarex.api.data.NewsItem;
import com.obdarex.api.methods.user.SetNewsRecieved;
import com.obdarex.api.methods.user.UserInit;
import com.obdarex.ui.SplashActivity;
import com.lorlalia.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    public static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {

        String messageType = GoogleCloudMessaging.getInstance(context).getMessageType(intent);
        Logger.l("GCMBroadcastReceiver::onReceive: messageType=" + messageType);
        // A null message type matches neither constant, so it is handled as well.
        if (!GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType) &&
            !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

            try {
                // Any exception, such as a NumberFormatException from a missing or non-numeric b
                // or t extra, is only logged.
                handleNotification(context, intent.getExtras());
            } catch (Exception e){
                Logger.l(e);
            }
        }

        // The result code is set to OK even when handling failed.
        setResultCode(Activity.RESULT_OK);
    }

    private void handleNotification(Context context, Bundle extras) {
        int badgeNumber = Integer.parseInt(extras.getString("b"));
        String message = extras.getString("m");
        String param = extras.getString("p"); // obdarexId
        int type = Integer.parseInt(extras.getString("t")); //notification type

        Logger.l("b=" + badgeNumber + ", m=" + message + ", t=" + type + ", p=" + param);

        // collapse double spaces
        if (message != null) {
            message = message.replace("  ", " ");
        }

        int oldNotificationCount = Pref.getPrefInt("unread_notifications");
        Logger.l("oldNotificationCount=" + oldNotificationCount);

        // Type 13 raises the game invites flag, type 11 raises no flag, and every other type
        // raises the general notification flag.
        if (13 == type) {
            Pref.setPrefBoolean("new_game_invites_indicator", true);
        } else if (11 != type) {
            Pref.setPrefBoolean("new_notification_indicator", true);
        }

        boolean updated =
                ((App) context.getApplicationContext()).updateNotificationCount(badgeNumber, param, type);

        if (!updated) {

            // The badge number becomes the stored unread count only on this path, when the App did
            // not report an update.
            Pref.setPrefInt("unread_notifications", badgeNumber);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.ic_launcher);
            String title = context.getString(R.string.app_name);
            builder.setContentTitle(title);

            builder.setAutoCancel(true);

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(message);
            builder.setStyle(bigTextStyle);

            builder.setContentText(message);
            builder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                    context.getPackageName() + "/raw/bubble_pop"));

            JSONObject newsItemJSON = new JSONObject();

            try {
                newsItemJSON.put("obdarexId", param);
                newsItemJSON.put("newsType", type);
                newsItemJSON.put("viewed",    false);
                newsItemJSON.put("content",   message);

                // dateFrom is the local receive time in milliseconds, and newsId is the fixed
                // string 0.
                newsItemJSON.put("dateFrom", System.currentTimeMillis());

                newsItemJSON.put("title", "");
                newsItemJSON.put("newsId", "0");
            } catch (Exception e) {
                Logger.l(e);
            }

            Intent resultIntent = new Intent(context, SplashActivity.class);
            resultIntent.putExtra("notification", new NewsItem(newsItemJSON));

            // With request code 0 and FLAG_UPDATE_CURRENT, a pending intent that already exists
            // for SplashActivity gets this latest NewsItem extra instead of a second one being
            // created.
            PendingIntent activityPendingIntent =
                    PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(activityPendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1 makes each new notification replace the one already shown.
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }

        UserInit.UserInitResponse response = (UserInit.UserInitResponse)
                ((App) context.getApplicationContext()).getObject("init_response");

        // Status 4 (legit) or 3 (temp) reports receipt to the server; a missing cached response or
        // any other status skips the call.
        if (response != null && (UserInit.UserInitResponse.STATUS_LEGIT == response.getStatus()
                || UserInit.UserInitResponse.STATUS_TEMP == response.getStatus())) {
            SetNewsRecieved setNewsRecieved = new SetNewsRecieved(context);
            setNewsRecieved.call();
        }
    }
}
