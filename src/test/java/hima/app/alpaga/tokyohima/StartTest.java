/*
 * Robolectric tests of how MainActivity starts: its toolbar and four-tab navigation, the contract
 * dialog shown on first launch only, switching fragments by tab, opening a conversation from
 * launch extras, and emptying the image cache when memory runs low. Every test launches the
 * activity through Host. The tests rely on static state in Preferences and ShadowAlertDialog, so
 * the contract test clears that state by hand before its second launch.
 */
package hima.app.alpaga.tokyohima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.storage.FirebaseStorage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import mibelio.chatapplib.MessageActivity;
import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.fragment.MessagesFragment;
import mibelio.chatapplib.fragment.ProfileEditFragment;
import mibelio.chatapplib.fragment.QuestionFragment;
import mibelio.chatapplib.fragment.WallFragment;
import mibelio.chatapplib.tool.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /**
     * Passes null for a plain launch, as three of the four tests do.
     */
    private static MainActivity launch(Intent intent) {
        return Host.launch(MainActivity.class, intent);
    }

    @Test
    public void firstLaunchAsksForTheContractOnce() {
        // A plain launch must title the toolbar with the app name, show four navigation items (the
        // four tabs switched in tabsSwitchFragments) and set a non-null Preferences.id.
        MainActivity activity = launch(null);
        assertEquals(activity.getString(R.string.app_name), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals(4, ((BottomNavigationView) activity.findViewById(R.id.navigation)).getMenu().size());
        assertNotNull(Preferences.id);

        // The contract is taken as the latest alert dialog. Accepting it with the positive button
        // must store HASCONTRACT=true in the activity's private preferences by the time Host.idle
        // returns.
        AlertDialog contract = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(contract.isShowing());
        contract.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("HASCONTRACT", false));

        // A new process starts with the static settings empty and reads them back.
        Preferences.hasContract = false;
        // Without this reset the first contract dialog would still be the latest one, and the null
        // check below could not show that the second launch opened none.
        ShadowAlertDialog.reset();
        launch(null);
        // hasContract was cleared just above, so it can only be true again if the launch read the
        // stored flag back.
        assertTrue(Preferences.hasContract);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void tabsSwitchFragments() {
        MainActivity activity = launch(null);
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        // Parallel arrays: selecting tabs[i] must put an instance of fragments[i] in R.id.content.
        int[] tabs = {R.id.navigation_question, R.id.navigation_messages, R.id.navigation_profile, R.id.navigation_wall};
        Class<?>[] fragments = {QuestionFragment.class, MessagesFragment.class, ProfileEditFragment.class, WallFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            navigation.setSelectedItemId(tabs[i]);
            Host.idle();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content);
            // Comparing classes, not instanceof, makes a subclass of the expected fragment fail
            // too.
            assertEquals(fragments[i], shown.getClass());
        }
    }

    @Test
    public void notificationExtrasOpenTheConversation() {
        // Launching with user and userName extras must at once start MessageActivity with both
        // extras passed on unchanged.
        MainActivity activity = launch(new Intent().putExtra("user", "u1").putExtra("userName", "Ken"));
        // getNextStartedActivity returns null if nothing was started, so the next line would then
        // throw.
        Intent next = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("u1", next.getStringExtra("user"));
        assertEquals("Ken", next.getStringExtra("userName"));
    }

    @Test
    public void lowMemoryEmptiesTheImageCache() throws Exception {
        MainActivity activity = launch(null);
        // Puts a real 4×4 JPEG in FirebaseStorage at the path Buffer builds for "u1" and "0", so
        // getDrawable has something to download.
        String url = Buffer.getImageUrl("u1", "0");
        Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        FirebaseStorage.getInstance().getReference().child(url).putBytes(jpeg.toByteArray());
        List<String> answers = new ArrayList<>();
        // Records which callback fired. The checks below expect "now" for an image that is already
        // cached and "wait" for one that must be fetched.
        Buffer.GetDrawable record = new Buffer.GetDrawable() {
            @Override
            public void getDrawableNow(Drawable result) {
                answers.add("now");
            }

            @Override
            public void getDrawableWait(Drawable result) {
                answers.add("wait");
            }
        };
        // On the first request nothing is cached, so the answer comes later and the test waits for
        // it. The second request must answer "now" synchronously, which proves the first result
        // was cached.
        Buffer.getDrawable(activity, url, record);
        Host.waitFor(() -> answers.size() == 1);
        Buffer.getDrawable(activity, url, record);
        assertEquals("now", answers.get(1));

        // TRIM_MEMORY_RUNNING_LOW must empty the cache. The third request then adds nothing
        // synchronously (size stays 2), and its answer arrives later as "wait".
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        Buffer.getDrawable(activity, url, record);
        assertEquals(2, answers.size());
        Host.waitFor(() -> answers.size() == 3);
        assertEquals("wait", answers.get(2));
        assertFalse(answers.contains(null));
    }
}
