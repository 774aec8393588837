/*
 * Robolectric tests of the wall fragment: listing posts from the database, posting text and voice
 * messages with their checks, buying premium through billing, and opening category screens. Every
 * test reaches the wall through openWall, which launches MainActivity, accepts the contract and
 * takes the fragment from R.id.content. Posts are seeded under tokyo/wall/messages with post() or
 * read back with onlyPost(). The shown list comes from the RecyclerView adapter with the "fake"
 * item dropped. The premium test adds to BillingClient's static purchase list and clears it in
 * finally, so later tests start with no purchase.
 */
package hima.app.alpaga.tokyohima;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.storage.FirebaseStorage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import mibelio.chatapplib.CategoryActivity;
import mibelio.chatapplib.ChatbotActivity;
import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.fragment.WallFragment;
import mibelio.chatapplib.tool.MessageRecyclerViewAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WallTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /** Launches the app, accepts the contract and returns the wall shown at start. */
    static WallFragment openWall() {
        // The positive click comes after launch because that is when the contract dialog is
        // showing. The cast assumes the wall is the fragment in R.id.content once the contract is
        // accepted.
        MainActivity activity = Host.launch(MainActivity.class, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        return (WallFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** The only post of the wall in the database. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> onlyPost() {
        // Reads the whole wall node as a map from post key to post map. The size check makes a
        // test that wrote zero or several posts fail here instead of comparing the wrong post.
        Map<String, Object> posts = (Map<String, Object>) Host.read("tokyo/wall/messages");
        assertEquals(1, posts.size());
        return (Map<String, Object>) posts.values().iterator().next();
    }

    /**
     * Filtering goes by id, so a real post with the id "fake" would be hidden as well.
     */
    private static List<Message> shown(WallFragment wall) {
        RecyclerView list = wall.getView().findViewById(R.id.recyclerView);
        // checkFake may add its post ("fake") 2 s after the wall opens.
        return ((MessageRecyclerViewAdapter) list.getAdapter()).getItems().stream()
                .filter(m -> !"fake".equals(m.getId())).collect(Collectors.toList());
    }

    private static List<String> ids(WallFragment wall) {
        return shown(wall).stream().map(Message::getId).collect(Collectors.toList());
    }

    private static Message shownItem(WallFragment wall, String id) {
        // orElseThrow makes a missing id fail the test with NoSuchElementException instead of
        // returning null.
        return shown(wall).stream().filter(m -> m.getId().equals(id)).findFirst().orElseThrow();
    }

    /**
     * Writes post "p"+i. A few indices have special cases for the listing test: 11 is posted by
     * "blocked", 12 by "signaled", 13 is premium, and 14 is a sound post with a storage path. All
     * others are plain text from "u"+i.
     */
    private static void post(DatabaseReference wall, int i, long date) {
        Map<String, Object> post = new HashMap<>();
        post.put("userFireID", i == 11 ? "blocked" : i == 12 ? "signaled" : "u" + i);
        post.put("userName", "Aki");
        post.put("message", "hi " + i);
        post.put("date", date);
        post.put("type", i == 14 ? "sound" : "text");
        if (i == 13) post.put("premium", true);
        if (i == 14) post.put("sound", "tokyo/users/u14/sound-1.mpg4");
        wall.child("p" + i).setValue(post);
    }

    @Test
    public void wallListsTheNewest35PostsOfVisibleUsers() {
        // With these two users in the blocked and signaled lists, their posts p11 and p12 must be
        // left off the wall.
        Preferences.blockedUsers.add("blocked");
        Preferences.signaledUsers.add("signaled");
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("tokyo/wall/messages");
        // Dates start one hour back and grow by 1 ms per index, so a higher index is always newer.
        // This writes 35 posts, p10 to p44.
        long base = System.currentTimeMillis() - 3_600_000;
        for (int i = 10; i < 45; i++) post(ref, i, base + i);

        WallFragment wall = openWall();
        List<String> expected = new ArrayList<>();
        // Newest first, p44 down to p10, minus p11 and p12: 33 items. All 35 posts fit in the
        // window, and the hidden ones are what reduce the count.
        for (int i = 44; i >= 10; i--) if (i != 11 && i != 12) expected.add("p" + i);
        assertEquals(expected, ids(wall));
        assertTrue(shownItem(wall, "p13").premium);
        Message sound = shownItem(wall, "p14");
        assertEquals("sound", sound.type);
        assertEquals("tokyo/users/u14/sound-1.mpg4", sound.sound);

        // A 36th, newer post pushes the oldest out of the window.
        post(ref, 45, base + 45);
        Host.idle();
        // With p45 added, the newest 35 are p11 to p45, so p10 drops out. The list stays at 33,
        // which shows that the two hidden posts still count toward the 35.
        expected.add(0, "p45");
        expected.remove("p10");
        assertEquals(expected, ids(wall));

        // A closed wall hears nothing more.
        MessageRecyclerViewAdapter adapter = (MessageRecyclerViewAdapter) ((RecyclerView) wall.getView().findViewById(R.id.recyclerView)).getAdapter();
        // The adapter was taken before Host.close so it can still be checked after the close. p46
        // must not reach it.
        Host.close();
        post(ref, 46, base + 46);
        Host.idle();
        assertFalse(adapter.getItems().stream().anyMatch(m -> m.getId().equals("p46")));
    }

    @Test
    public void postingChecksTheTextThenWritesItAndShowsTheChatbotsAnswer() throws Exception {
        WallFragment wall = openWall();
        EditText edit = wall.getView().findViewById(R.id.wallTextEdit);
        Button send = wall.getView().findViewById(R.id.wallSendButton);
        // The surrounding spaces must be trimmed before the text is stored, and a successful send
        // empties the field.
        edit.setText(" Hello wall ");
        send.performClick();
        Host.idle();
        assertEquals("", edit.getText().toString());
        Map<String, Object> post = onlyPost();
        assertEquals(Preferences.id, post.get("userFireID"));
        assertEquals("Hello wall", post.get("message"));
        assertEquals("text", post.get("type"));
        assertTrue(post.get("date") instanceof Long);
        // No premium key is written for a non-premium poster. The premium test shows it set to
        // true.
        assertFalse(post.containsKey("premium"));
        assertTrue(shown(wall).stream().anyMatch(m -> "Hello wall".equals(m.getMessage())));
        // The send time is kept both in LASTDATE and in Preferences.lastDate, and the two must
        // agree. RulesTest shows this value controls the ten-minute wait.
        long saved = wall.getActivity().getPreferences(Context.MODE_PRIVATE).getLong("LASTDATE", 0);
        assertTrue(saved > 0 && saved == Preferences.lastDate);

        // The echo bot answers with the post; its answer pops up, and "speak" opens the chatbot.
        Host.waitFor(() -> {
            // The latest dialog may be a different one, without this view, so a null view just
            // keeps the wait going.
            TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.alertTextMessage);
            return text != null && ShadowDialog.getLatestDialog().isShowing()
                    && "Hello wall".equals(text.getText().toString());
        });
        Dialog bot = ShadowDialog.getLatestDialog();
        bot.findViewById(R.id.buttonSpeak).performClick();
        // Pressing speak must both dismiss the answer dialog and start ChatbotActivity.
        assertFalse(bot.isShowing());
        Intent next = shadowOf(wall.getActivity()).getNextStartedActivity();
        assertEquals(ChatbotActivity.class.getName(), next.getComponent().getClassName());

        // Each pair is an input and the toast it should cause. The text "a" gives the general
        // error, and a banned word or digits give the restriction error. A valid text sent right
        // after the first post gives the date error. Because "a" and the restricted texts do not
        // get the date error, length and restriction must be checked before the date.
        String[][] rejected = {
                {"a", wall.getString(R.string.error)},
                {"you fuck", wall.getString(R.string.restrictionError)},
                {"call 123-456", wall.getString(R.string.restrictionError)},
                {"Second post", wall.getString(R.string.dateError)}};
        for (String[] c : rejected) {
            edit.setText(c[0]);
            send.performClick();
            Host.idle();
            // c[0] is the assertion message, so a failing case names its input.
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
        // None of the rejected texts reached the database; the only post is still the first one.
        assertEquals("Hello wall", onlyPost().get("message"));
    }

    @Test
    public void voicePostUploadsTheRecordingAndPostsItsUrl() throws Exception {
        WallFragment wall = openWall();
        MainActivity activity = (MainActivity) wall.getActivity();
        // Kept to show that the first menu click, made without RECORD_AUDIO granted, only asks for
        // the permission and opens no new dialog.
        Dialog contract = ShadowDialog.getLatestDialog();
        wall.onOptionsItemSelected(new RoboMenuItem(R.id.menuSound));
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(contract, ShadowDialog.getLatestDialog());

        // Once the permission is granted and a microphone is reported, the same menu item must
        // open the recording dialog.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        wall.onOptionsItemSelected(new RoboMenuItem(R.id.menuSound));
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button record = dialog.findViewById(R.id.recordButton);
        Button send = dialog.findViewById(R.id.sendButton);
        // Sending before anything is recorded is refused with the general error toast, and the
        // dialog stays open.
        send.performClick();
        assertEquals(wall.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // The first click starts recording and relabels the button voice_stop. The second click
        // stops it.
        record.performClick();
        assertEquals(wall.getString(R.string.voice_stop), record.getText().toString());
        // Robolectric's MediaRecorder writes no audio: the test puts the recorded bytes in its file.
        byte[] voice = {1, 2, 3, 4};
        // The stored file checked below must hold exactly these bytes, which works only if this is
        // the path the dialog uploads from.
        Files.write(new File(activity.getFilesDir(), "tmp" + ServerValue.TIMESTAMP + ".mpg4").toPath(), voice);
        record.performClick();
        // The send_voice toast marks the end of the stop step, so the test waits for it before
        // sending.
        Host.waitFor(() -> wall.getString(R.string.send_voice).equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) dialog.findViewById(R.id.messageEditText)).setText("my voice");
        send.performClick();
        Host.idle();
        // A successful send closes the dialog and writes a sound post. Its sound field is the
        // storage path tokyo/users/<own id>/sound-<digits>.mpg4, with the id quoted so any regex
        // characters in it match literally.
        assertFalse(dialog.isShowing());
        Map<String, Object> post = onlyPost();
        assertEquals("my voice", post.get("message"));
        assertEquals("sound", post.get("type"));
        String url = (String) post.get("sound");
        assertTrue(url, url.matches("tokyo/users/" + Pattern.quote(Preferences.id) + "/sound-\\d+\\.mpg4"));
        File stored = File.createTempFile("voice", ".mpg4");
        boolean[] done = {false};
        // Downloading that path to a temp file proves the recorded bytes were stored, not only the
        // post that points to them.
        FirebaseStorage.getInstance().getReference().child(url).getFile(stored).addOnSuccessListener(s -> done[0] = true);
        Host.waitFor(() -> done[0]);
        assertArrayEquals(voice, Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void premiumIsBoughtOnlyThroughARecordedPurchase() {
        WallFragment wall = openWall();
        // finally clears the static purchase list even when an assertion fails, so no later test
        // starts out owning the product.
        try {
            // With no purchase recorded, BillingClient.launchBillingFlow answers USER_CANCELED.
            // Confirming must then leave isPremium false and show no toast.
            wall.onOptionsItemSelected(new RoboMenuItem(R.id.menuPremium));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.idle();
            assertFalse(Preferences.isPremium);
            assertNull(ShadowToast.getTextOfLatestToast());

            // Once Preferences.SKU is recorded, launchBillingFlow answers ITEM_ALREADY_OWNED and
            // queryPurchases lists the product. A confirmation must then set isPremium, show the
            // isPremium toast and store PREMIUMBOOL.
            BillingClient.recordPurchaseForTest(Preferences.SKU);
            wall.onOptionsItemSelected(new RoboMenuItem(R.id.menuPremium));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.idle();
            assertTrue(Preferences.isPremium);
            assertEquals(wall.getString(R.string.isPremium), ShadowToast.getTextOfLatestToast());
            assertTrue(wall.getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("PREMIUMBOOL", false));

            // Premium members' posts are marked.
            ((EditText) wall.getView().findViewById(R.id.wallTextEdit)).setText("Premium hello");
            wall.getView().findViewById(R.id.wallSendButton).performClick();
            Host.idle();
            // onlyPost works here because this is the first post this test writes. A premium
            // poster's post stores premium=true.
            assertEquals(true, onlyPost().get("premium"));
        } finally {
            BillingClient.recordPurchaseForTest(null);
        }
    }

    @Test
    public void categoryButtonsOpenTheCategoryScreen() {
        WallFragment wall = openWall();
        // Parallel arrays: button i must start CategoryActivity with the extra "category" equal to
        // categories[i].
        int[] buttons = {R.id.buttonHima, R.id.buttonLove, R.id.buttonSoudan, R.id.buttonStudy};
        String[] categories = {"hima", "love", "soudan", "study"};
        for (int i = 0; i < buttons.length; i++) {
            wall.getView().findViewById(buttons[i]).performClick();
            Intent next = shadowOf(wall.getActivity()).getNextStartedActivity();
            assertEquals(CategoryActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(categories[i], next.getStringExtra("category"));
        }
    }
}
