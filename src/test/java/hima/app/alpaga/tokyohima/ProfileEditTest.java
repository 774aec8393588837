/*
 * Tests the user's own profile tab, which setUp reaches by launching the main screen, accepting
 * the contract dialog and selecting the profile tab. Each test drives the widgets and idles Host
 * so database and storage work can complete. It then reads back the stored profile at
 * tokyo/profiles/<id>, the Preferences fields or the storage file map. The tests cover saving and
 * refusing the form, the notification switch, points, the reset menu with picture removal, the
 * place dialog, picture uploads through the content picker, and the refresh listener after the
 * screen closes.
 */
package hima.app.alpaga.tokyohima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.data.Profile;
import mibelio.chatapplib.tool.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {
    /**
     * Main screen launched in setUp and used by every test.
     */
    private MainActivity activity;
    /**
     * Preferences.id as it stands once the profile tab is shown; every database and storage path
     * here is built from it.
     */
    private String id;

    /** My profile: the contract accepted, then the profile tab. */
    @Before
    public void setUp() throws Exception {
        Host.start();
        storage().clear(); // Host.start leaves the stored files of earlier tests
        activity = Host.launch(MainActivity.class, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_profile);
        Host.idle();
        id = Preferences.id;
    }

    /**
     * Reads the profile node for this user and maps it onto Profile.
     */
    private Profile saved() {
        return Host.snapshot("tokyo/profiles/" + id).getValue(Profile.class);
    }

    /** The stand-in storage's files by path. */
    @SuppressWarnings("unchecked")
    private static Map<String, byte[]> storage() {
        try {
            // The static FILES field is private, so it is read by reflection with a null receiver.
            // The map object itself is returned, so later calls see later uploads and deletions.
            Field files = FirebaseStorage.class.getDeclaredField("FILES");
            files.setAccessible(true);
            return (Map<String, byte[]>) files.get(null);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test, with the reflection error as the cause.
            throw new AssertionError(e);
        }
    }

    /**
     * Types the three form fields, presses send and idles, so the save or refusal has finished
     * before the caller asserts.
     */
    private void fill(String name, String age, String text) {
        ((EditText) activity.findViewById(R.id.profilEditName)).setText(name);
        ((EditText) activity.findViewById(R.id.profilEditAge)).setText(age);
        ((EditText) activity.findViewById(R.id.profilEditProfil)).setText(text);
        activity.findViewById(R.id.profilSendButton).performClick();
        Host.idle();
    }

    /**
     * Writes a solid-colour bitmap of the given size as a JPEG at quality 90 to a temp file. It
     * returns the file's URI, which a picker result can carry as its data.
     */
    private static Uri jpeg(int color, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("picture", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void savesResetsAndEarnsPoints() throws Exception {
        fill("Aki", "30", "hello");
        assertEquals("Aki", saved().getName());
        assertEquals("30", saved().getAge());
        // Saving also copies the name into Preferences.userName.
        assertEquals("Aki", Preferences.userName);

        // Notifications start on: the switch turns them off, then on again.
        for (boolean accept : new boolean[]{false, true}) {
            // The stored accept flag follows each click at once, without idling: false after the
            // first click, true after the second.
            activity.findViewById(R.id.switchNotification).performClick();
            assertEquals(accept, Host.snapshot("tokyo/notification/" + id + "/accept").getValue());
        }

        // One press of the points button stores 10 points and shows them on screen.
        activity.findViewById(R.id.buttonPoint).performClick();
        Host.idle();
        assertEquals(10, saved().getPoint());
        assertEquals("10", ((TextView) activity.findViewById(R.id.textViewPoints)).getText().toString());

        List<String> pictures = new ArrayList<>();
        // Six pictures, at slots 0 to 5, are put straight into storage, so reset must remove every
        // one of them.
        for (int i = 0; i < 6; i++) {
            pictures.add(Buffer.getImageUrl(id, "" + i));
            FirebaseStorage.getInstance().getReference().child(pictures.get(i)).putBytes(new byte[]{1});
        }
        // Uploads finish asynchronously, so waitFor polls until all six paths exist before reset
        // is chosen.
        Host.waitFor(() -> storage().keySet().containsAll(pictures));
        shadowOf(activity).clickMenuItem(R.id.menuReset);
        // Reset counts as done only once none of the six paths remains.
        Host.waitFor(() -> pictures.stream().noneMatch(storage()::containsKey));
        // Reset puts the placeholder "(*_*)" into the name field and stores it with age "20".
        assertEquals("(*_*)", ((EditText) activity.findViewById(R.id.profilEditName)).getText().toString());
        assertEquals("(*_*)", saved().getName());
        assertEquals("20", saved().getAge());
    }

    @Test
    public void refusesMinorsBannedWordsAndNoName() {
        // Each row differs from an accepted Aki/30/hi form in one field: age 17, a non-numeric
        // age, the name "sex", the text, the name in capitals, and an empty name.
        String[][] refused = {{"Aki", "17", "hi"}, {"Aki", "old", "hi"}, {"sex", "30", "hi"}, {"Aki", "30", "バカ"},
                {"AKI", "30", "hi"}, {"", "30", "hi"}};
        for (String[] form : refused) {
            // Clearing toasts first makes the checked toast come from this attempt only.
            ShadowToast.reset();
            fill(form[0], form[1], form[2]);
            // The joined row is the failure message, naming the form that got through.
            assertEquals(String.join(",", form), activity.getString(R.string.restrictionError),
                    ShadowToast.getTextOfLatestToast());
            // No refused form writes any profile node.
            assertFalse(Host.snapshot("tokyo/profiles/" + id).exists());
        }
        // The name never leaves the placeholder, since no form was saved.
        assertEquals("(*_*)", Preferences.userName);
    }

    @Test
    public void placeComesFromTheMapDialog() {
        // The place dialog needs the fine location permission and reads the simulated fix 35.25,
        // 139.75.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.25);
        here.setLongitude(139.75);
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(here);

        // On the first pass, set place copies the fix into Preferences.lat and lng. On the second
        // pass, reset puts both at -1.
        for (int button : new int[]{R.id.buttonSetPlace, R.id.buttonReset}) {
            activity.findViewById(R.id.buttonPlace).performClick();
            Host.idle();
            DialogFragment map = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
            map.getDialog().findViewById(button).performClick();
            Host.idle();
            assertEquals(button == R.id.buttonSetPlace ? 35.25 : -1, Preferences.lat, 0);
            assertEquals(button == R.id.buttonSetPlace ? 139.75 : -1, Preferences.lng, 0);
        }

        // The screen closes while the location is on its way.
        activity.findViewById(R.id.buttonPlace).performClick();
        Host.idle();
        DialogFragment map = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // Update asks for a location, but the activity closes before Host.idle lets that request
        // answer. The dialog fragment must then be gone from the manager.
        map.getDialog().findViewById(R.id.updateButton).performClick();
        Host.close();
        Host.idle();
        assertFalse(map.isAdded());
    }

    @Test
    public void picturesAreCheckedBeforeUpload() throws Exception {
        ImageButton slot2 = activity.findViewById(R.id.profilImage2);
        slot2.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A result that brings no picture tells the error.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);
        TextView told = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.error), told.getText().toString());

        slot2.performClick();
        pick = shadowOf(activity).getNextStartedActivity();
        // A blue 64×48 picture is accepted. It is stored under slot 2's path, shown in the button
        // at its own width of 64, and counted once as good.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(jpeg(Color.BLUE, 64, 48)));
        Host.waitFor(() -> storage().containsKey(Buffer.getImageUrl(id, "2")));
        Host.waitFor(() -> slot2.getDrawable() != null && slot2.getDrawable().getIntrinsicWidth() == 64);
        assertEquals(1, Preferences.uploadGoodImageCount);

        activity.findViewById(R.id.profilImage3).performClick();
        pick = shadowOf(activity).getNextStartedActivity();
        // This colour is refused: the bad count reaches 1, a file appears under tokyo/bad2/, and
        // slot 3's path stays empty.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(jpeg(Color.rgb(224, 172, 140), 64, 48)));
        Host.waitFor(() -> Preferences.uploadBadImageCount == 1);
        Host.waitFor(() -> storage().keySet().stream().anyMatch(k -> k.startsWith("tokyo/bad2/")));
        assertFalse(storage().containsKey(Buffer.getImageUrl(id, "3")));

        // A picture far wider than high is taken whole.
        activity.findViewById(R.id.profilImage4).performClick();
        pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(jpeg(Color.BLUE, 1300, 2)));
        // Success here is a stored file at slot 4's path.
        Host.waitFor(() -> storage().containsKey(Buffer.getImageUrl(id, "4")));
    }

    @Test
    public void aRefreshKeepsOneListenerThatLeavesWithTheScreen() throws Exception {
        // The refresh listener is private in SwipeRefreshLayout, so it is read by reflection and
        // called twice, as two pulls would do.
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener listener = (SwipeRefreshLayout.OnRefreshListener) refresh.get(activity.findViewById(R.id.swipe));
        listener.onRefresh();
        listener.onRefresh();
        Host.idle();
        Host.close();
        // A profile named Ken is written for this id after the close. The name staying the
        // placeholder shows that neither refresh left a listener that reacts after close.
        FirebaseDatabase.getInstance().getReference("tokyo/profiles/" + id)
                .setValue(new Profile(id, "Ken", "ken", "0", "40", "Osaka", "hi", 0, -1, -1));
        Host.idle();
        assertEquals("(*_*)", Preferences.userName);
    }
}
