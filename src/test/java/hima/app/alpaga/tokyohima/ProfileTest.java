/*
 * Tests ProfileActivity showing someone else's profile. Preferences.id is fixed to "me", so block
 * and signal writes land under tokyo/block/me and tokyo/signal/me. The first test writes profile
 * u1 and a JPEG for its slot 3, then seeds the fragment's coin flips. It checks the ad dialog and
 * interstitial, each text field, the map marker and camera, the full-size picture dialog, the
 * conversation started by send, and block toggling and signalling. The second test checks that a
 * premium user gets no dialog, that the "robot" user's send opens the chatbot, and that a screen
 * given only a userName extra still opens a conversation.
 */
package hima.app.alpaga.tokyohima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Random;

import mibelio.chatapplib.ChatbotActivity;
import mibelio.chatapplib.MessageActivity;
import mibelio.chatapplib.ProfileActivity;
import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.data.Profile;
import mibelio.chatapplib.fragment.ProfileFragment;
import mibelio.chatapplib.tool.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
        // A fixed id, so the block and signal paths checked below are known in advance.
        Preferences.id = "me";
    }

    /**
     * Launches the profile screen with the viewed user's id in the "user" extra.
     */
    private static ProfileActivity open(String user) {
        return Host.launch(ProfileActivity.class, new Intent().putExtra("user", user));
    }

    private static String text(ProfileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheProfileAndActsOnIt() throws Exception {
        FirebaseDatabase.getInstance().getReference("tokyo/profiles/u1")
                .setValue(new Profile("u1", "Ken", "ken01", "1", "25", "Tokyo", "hello", 5, 35.5, 139.5));
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Only slot 3 has a picture, stored as the JPEG bytes of a blue 64×48 bitmap.
        FirebaseStorage.getInstance().getReference().child(Buffer.getImageUrl("u1", "3")).putBytes(jpeg.toByteArray());
        // The seed is set before launch, since the dialog that the flip decides appears as the
        // screen opens.
        seedCoinFlips();

        ProfileActivity activity = open("u1");
        ProfileFragment fragment = (ProfileFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // The interstitial is private to the fragment, so it is read by reflection.
        Field adField = ProfileFragment.class.getDeclaredField("mInterstitialAd");
        adField.setAccessible(true);
        InterstitialAd interstitial = (InterstitialAd) adField.get(fragment);
        AlertDialog attribution = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ad_show), shadowOf(attribution).getMessage());
        // It is loaded while the attribution dialog waits. Accepting the dialog shows it, and
        // afterwards it reports not loaded.
        assertTrue(interstitial.isLoaded());
        attribution.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(interstitial.isLoaded()); // shown

        assertEquals("Ken", text(activity, R.id.profilName));
        assertEquals("ken01", text(activity, R.id.profilIDDisplay));
        assertEquals("25", text(activity, R.id.profilAge));
        assertEquals(activity.getString(R.string.sexF), text(activity, R.id.profilSex));
        assertEquals("Tokyo", text(activity, R.id.profilPlace));
        assertEquals("hello", text(activity, R.id.profilProfil));

        SupportMapFragment map = (SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map);
        // A one-element array lets the callback lambda hand the map out.
        GoogleMap[] googleMap = {null};
        map.getMapAsync(m -> googleMap[0] = m);
        // getMapAsync answers later; idling delivers the map.
        Host.idle();
        LatLng place = new LatLng(35.5, 139.5);
        // The map should hold a single marker at the stored place, with the camera centred there
        // at zoom 5.
        assertEquals(1, googleMap[0].getMarkers().size());
        assertEquals(place, googleMap[0].getMarkers().get(0).getPosition());
        assertEquals(place, googleMap[0].getCameraPosition().target);
        assertEquals(5f, googleMap[0].getCameraPosition().zoom, 0f);

        activity.findViewById(R.id.profilImage3).performClick();
        ImageView full = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.fullimage);
        // The full picture loads asynchronously; its width of 64 matches the stored bitmap.
        Host.waitFor(() -> full.getDrawable() instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());

        activity.findViewById(R.id.profilSendButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("u1", next.getStringExtra("user"));

        // Block, then unblock: the flag is stored and the menu title follows it.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The first click blocks and the second unblocks. Each time, the database flag,
        // Preferences.blockedUsers and the menu title must agree.
        for (boolean blocked : new boolean[]{true, false}) {
            shadowOf(activity).clickMenuItem(R.id.menuBlock);
            Host.idle();
            assertEquals(blocked, Host.read("tokyo/block/me/u1"));
            assertEquals(blocked, Preferences.blockedUsers.contains("u1"));
            assertEquals(activity.getString(blocked ? R.string.deblock : R.string.block),
                    toolbar.getMenu().findItem(R.id.menuBlock).getTitle().toString());
        }
        shadowOf(activity).clickMenuItem(R.id.menuSignal);
        // Signalling is read back without idling and also adds u1 to Preferences.signaledUsers.
        assertEquals(true, Host.read("tokyo/signal/me/u1"));
        assertTrue(Preferences.signaledUsers.contains("u1"));
    }

    /** The interstitial is offered on a coin flip: a seed whose first flips are heads makes it certain. */
    private static void seedCoinFlips() throws Exception {
        // RANDOM is a private static Random in ProfileFragment. Reseeding that shared instance
        // fixes its next flips.
        Field random = ProfileFragment.class.getDeclaredField("RANDOM");
        random.setAccessible(true);
        ((Random) random.get(null)).setSeed(4);
    }

    @Test
    public void premiumSeesNoAdAndTheRobotOpensTheChatbot() throws Exception {
        seedCoinFlips();
        Preferences.isPremium = true;
        ProfileActivity activity = open("robot");
        // No dialog appears at all, even with the seed that would otherwise offer the ad.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.findViewById(R.id.profilSendButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatbotActivity.class.getName(), next.getComponent().getClassName());

        // This launch has only a userName extra and no "user".
        activity = Host.launch(ProfileActivity.class, new Intent().putExtra("userName", "Ken"));
        activity.findViewById(R.id.profilSendButton).performClick();
        assertEquals(MessageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
