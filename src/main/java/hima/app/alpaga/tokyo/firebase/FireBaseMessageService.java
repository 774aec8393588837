/*
 * Turns each incoming Firebase Cloud Messaging message that has a notification part into a system
 * notification that opens MainActivity with the sender's user and userName extras.
 * onMessageReceived reads the sender fields from the data payload and the text from the
 * notification part, swaps in app string resources when localization keys are present, then hands
 * everything to showNotification. onNewToken stores each refreshed registration token in the
 * shared Preferences.id field.
 */
package hima.app.alpaga.tokyo.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import java.util.Objects;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import hima.app.alpaga.tokyohima.MainActivity;
import hima.app.alpaga.tokyohima.R;

import mibelio.chatapplib.data.Preferences;

public class FireBaseMessageService extends FirebaseMessagingService {
    /**
     * Builds the notification on the channel named by Preferences.APPBASENAME, and it disappears
     * once tapped.
     */
    private void showNotification(String title, String body, String user, String userName) {
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, Preferences.APPBASENAME)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true);

        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra("user", user);
        resultIntent.putExtra("userName", userName);

        // The parent stack from the manifest sits under MainActivity, so Back from the opened
        // screen goes through those parents instead of leaving the app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        // One request code per user, so each user's notification keeps its own extras; with
        // FLAG_UPDATE_CURRENT a new message from the same user updates them.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(Objects.hashCode(user), PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag is user and the id is fixed, so a new message from the same user replaces
        // that user's previous notification.
        notificationManager.notify(user, Preferences.notificationID, notification.build());
    }

    /**
     * Runs for each message delivered to the app.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String ct = getClass().getCanonicalName();
        Log.e(ct, "From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Log.d(ct, "Message data payload: " + remoteMessage.getData());
        }

        // Data-only messages stop after the logging above and show nothing.
        if (remoteMessage.getNotification() != null) {
            Log.i(ct, "Message Notification Body: " + remoteMessage.getNotification().getBody());

            // Both come from the data payload, so either is null when the sender leaves it out.
            String user = remoteMessage.getData().get("user");
            String userName = remoteMessage.getData().get("userName");
            String title = remoteMessage.getNotification().getTitle();
            String body = remoteMessage.getNotification().getBody();

            // Any failure below keeps whatever title and body were set so far; a title-key failure
            // skips the body key entirely.
            try {
                String titleLoc = remoteMessage.getNotification().getTitleLocalizationKey();
                String bodyLoc = remoteMessage.getNotification().getBodyLocalizationKey();

                if (titleLoc != null) {
                    // getIdentifier returns 0 when no string resource has that name, and
                    // getString(0) then throws, landing in the catch and keeping the plain title.
                    int id = getResources().getIdentifier(titleLoc, "string", getPackageName());

                    title = getString(id);
                    Log.i(ct, "Message Notification titleLoc: " + titleLoc + " (" + id + ") -> " + title);
                }

                if (bodyLoc != null) {
                    int id = getResources().getIdentifier(bodyLoc, "string", getPackageName());

                    // The sender's name goes in front, e.g. userName "X" with the key's string
                    // "sent a photo" gives "X：sent a photo".
                    body = userName + "：" + getString(id);
                    Log.i(ct, "Message Notification bodyLoc: " + bodyLoc + " (" + id + ") -> " + body);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            showNotification(title, body, user, userName);
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.d("NOTIFICATION", "Refreshed token received");

        // Only kept in Preferences. Nothing here saves or sends it.
        Preferences.id = token;
    }
}
