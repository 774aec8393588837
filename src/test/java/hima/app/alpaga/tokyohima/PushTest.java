/*
 * Tests FireBaseMessageService with two pushes built from a Bundle in the layout of a notification
 * payload. One push carries the body localization key "image" and the other does not. The test
 * reads each notification back from the NotificationManager shadow, using the sender's id as tag
 * and 10 as id. It checks the localized title and body, and that each content intent opens
 * MainActivity with the sender's user and userName extras. A final new token must become
 * Preferences.id.
 */
package hima.app.alpaga.tokyohima;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import hima.app.alpaga.tokyo.firebase.FireBaseMessageService;

import mibelio.chatapplib.data.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /**
     * The title and body go under the gcm.n.* keys that RemoteMessage reads for its notification
     * part; user and userName are plain data entries.
     */
    private static RemoteMessage push(String user, String userName, String body, String bodyLoc) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "title");
        bundle.putString("gcm.n.body", body);
        bundle.putString("gcm.n.title_loc_key", "getNewMessage");
        // Without a body loc key the raw body is shown as it is, which the Aki push checks.
        if (bodyLoc != null) bundle.putString("gcm.n.body_loc_key", bodyLoc);
        bundle.putString("user", user);
        bundle.putString("userName", userName);
        return new RemoteMessage(bundle);
    }

    @Test
    public void receivedPushShowsLocalizedNotificationThatOpensMain() {
        FireBaseMessageService service = Robolectric.buildService(FireBaseMessageService.class).create().get();
        service.onMessageReceived(push("u1", "Ken", "Ken：?", "image"));
        service.onMessageReceived(push("u2", "Aki", "Aki：hello", null));

        NotificationManager manager = service.getSystemService(NotificationManager.class);
        // The sender id serves as the tag, so each sender keeps a separate notification.
        Notification image = shadowOf(manager).getNotification("u1", 10);
        assertEquals(service.getString(R.string.getNewMessage), shadowOf(image).getContentTitle());
        // With the "image" key, the text keeps the sender prefix and uses the image string in
        // place of the raw "?".
        assertEquals("Ken：" + service.getString(R.string.image), shadowOf(image).getContentText());
        Notification text = shadowOf(manager).getNotification("u2", 10);
        assertEquals("Aki：hello", shadowOf(text).getContentText());

        Intent open = shadowOf(text.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("u2", open.getStringExtra("user"));
        assertEquals("Aki", open.getStringExtra("userName"));
        // Each sender's notification keeps opening that sender's conversation.
        assertEquals("u1", shadowOf(image.contentIntent).getSavedIntent().getStringExtra("user"));

        service.onNewToken("token-2");
        assertEquals("token-2", Preferences.id);
    }
}
