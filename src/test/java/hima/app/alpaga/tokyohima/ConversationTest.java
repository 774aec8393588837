/*
 * Robolectric tests of the one-to-one conversation screen, run against the database, storage, push
 * and vision servers held by Host. Each test starts MainActivity and accepts its first dialog,
 * then opens MessageActivity on a peer through open(). Messages are seeded and read under
 * tokyo/users/<from>/send/<to>, and conversation summaries under
 * tokyo/users/<owner>/messages/<peer>. Push payloads are read back from the FCM server by
 * recipient. The tests cover the message window, text, stamps, checked pictures, voice, block,
 * signal and removal. They also cover a peer who blocked me, notification opt-out, question
 * responses and a peer named fake that answers by itself.
 */
package hima.app.alpaga.tokyohima;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import mibelio.chatapplib.MessageActivity;
import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.fragment.MessageFragment;
import mibelio.chatapplib.tool.MessageRecyclerViewAdapter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {
    private String me;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.start();
        main = Host.launch(MainActivity.class, null); // sets the push hook and my token
        // Host.start leaves Preferences.id null, so me is read only after the launch and the
        // acceptance of this first dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        me = Preferences.id;
        // This is set after setUp's launch so that the sender name in stored messages and push
        // bodies is the known value "Me".
        Preferences.userName = "Me";
    }

    private MessageFragment open(String peer, String name, boolean questionResponse) {
        Intent intent = new Intent(main, MessageActivity.class).putExtra("user", peer).putExtra("userName", name);
        // The question_response extra makes the screen send QUESTION_RESPONSE on open, as the last
        // test but one checks.
        if (questionResponse) intent.putExtra("question_response", true);
        MessageActivity activity = Host.launch(MessageActivity.class, intent);
        return (MessageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static List<Message> items(MessageFragment f) {
        RecyclerView rv = f.getView().findViewById(R.id.recyclerViewA);
        return ((MessageRecyclerViewAdapter) rv.getAdapter()).getItems();
    }

    private static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference("tokyo/" + path);
    }


    @SuppressWarnings("unchecked")
    private static Object read(String path) {
        return Host.read("tokyo/" + path);
    }

    /**
     * Returns the children at path sorted by their date field, oldest first, or an empty list when
     * nothing is stored; each child needs a Long date for the comparator.
     */
    private static List<Map<String, Object>> list(String path) {
        Map<String, Object> map = (Map<String, Object>) read(path);
        return map == null ? List.of() : map.values().stream().map(v -> (Map<String, Object>) v)
                .sorted((a, b) -> Long.compare((Long) a.get("date"), (Long) b.get("date"))).collect(Collectors.toList());
    }

    /**
     * Pushes count messages dated 1000, 1001, and so on, with texts from+"0", from+"1", and so on;
     * with count 41 the oldest is from0 at 1000 and the newest is from40 at 1040.
     */
    private static void seed(String from, String to, int count, boolean isNew) {
        for (int i = 0; i < count; i++) {
            ref("users/" + from + "/send/" + to).push().setValue(Map.of("user", from, "userName", from,
                    "message", from + i, "new", isNew, "date", 1000L + i));
        }
    }

    private static void menu(MessageFragment f, int id) {
        // Calls the fragment's menu handler directly with a RoboMenuItem that carries only the id,
        // bypassing the toolbar, then drains the looper.
        f.onOptionsItemSelected(new RoboMenuItem(id));
        Host.idle();
    }

    private static JSONObject push(String peer, int index) throws Exception {
        // Waits until the server holds more than index pushes for peer, so index 0 is the first
        // push sent to that user.
        Host.waitFor(() -> Host.fcm.messagesFor(peer).size() > index);
        return Host.fcm.messagesFor(peer).get(index);
    }

    @Test
    public void conversationListsBothSidesSendsTextAndStampsWithPush() throws Exception {
        // 41 messages each way against a window of 80 means that both oldest ones, peer0 and me0
        // at date 1000, fall outside it.
        seed("peer", me, 41, true);
        seed(me, "peer", 41, false);
        MessageFragment f = open("peer", "Ken", false);
        assertEquals("Ken", ((android.widget.TextView) f.getActivity().findViewById(R.id.textViewTitle)).getText().toString());
        List<Message> shown = items(f);
        assertEquals(80, shown.size());
        assertFalse(shown.stream().anyMatch(m -> m.getMessage().equals("peer0") || m.getMessage().equals(me + "0")));
        // incoming ones are marked read
        // the 40 shown incoming ones are marked read, the one outside the window is not
        List<Map<String, Object>> incoming = list("users/peer/send/" + me);
        // list() sorts by date ascending, so index 0 is peer0 and subList(1, 41) holds peer1
        // through peer40.
        assertEquals(Boolean.TRUE, incoming.get(0).get("new"));
        assertTrue(incoming.subList(1, 41).stream().noneMatch(m -> (Boolean) m.get("new")));

        SearchView write = f.getView().findViewById(R.id.messageWrite);
        // Leading and trailing spaces must be trimmed before sending, and the box must be emptied
        // afterwards.
        write.setQuery("  hello ", false);
        f.getView().findViewById(R.id.sendButton).performClick();
        Host.idle();
        assertEquals("", write.getQuery().toString());
        assertEquals("hello", items(f).get(0).getMessage());
        // Sending writes a summary on both sides: the peer's copy is unread and named after the
        // sender, and mine is read and named after the peer.
        assertEquals(Boolean.TRUE, read("users/peer/messages/" + me + "/new"));
        assertEquals("Me", read("users/peer/messages/" + me + "/conversationName"));
        assertEquals(Boolean.FALSE, read("users/" + me + "/messages/peer/new"));
        assertEquals("Ken", read("users/" + me + "/messages/peer/conversationName"));

        JSONObject text = push("peer", 0);
        assertEquals(me, text.getJSONObject("data").getString("user"));
        assertEquals("Me", text.getJSONObject("data").getString("userName"));
        // The body joins the sender name and the text with a full-width colon (U+FF1A), not an
        // ASCII one.
        assertEquals("Me：hello", text.getJSONObject("notification").getString("body"));
        assertEquals("getNewMessage", text.getJSONObject("notification").getString("title_loc_key"));
        // A text push carries its text in body and so has no body_loc_key; the stamp push below
        // does have one.
        assertFalse(text.getJSONObject("notification").has("body_loc_key"));

        menu(f, R.id.menuStamp);
        AlertDialog stamps = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(stamps.isShowing());
        RecyclerView grid = stamps.findViewById(R.id.recycleView);
        // measure(0, 0) leaves the grid unconstrained, and layout gives it a 1000 px square so its
        // cells get holders.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        // Position 2 is the third STAMPS entry and must arrive as STAMP:2; picking it must also
        // dismiss the dialog.
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        Host.idle();
        assertFalse(stamps.isShowing());
        assertEquals("STAMP:2", items(f).get(0).getMessage());
        // The text above was push 0, so index 1 is the second push to peer.
        assertEquals("stamp", push("peer", 1).getJSONObject("notification").getString("body_loc_key"));
    }

    private Uri jpeg(String name, int color) throws Exception {
        // The image is 1280x960, so the 640 px width checked after upload shows the picture is
        // scaled before it is stored.
        Bitmap bitmap = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(main.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Downloads path from Firebase Storage into a temp file and returns the bytes, or null if the
     * download failed; waitFor allows up to 500 looper rounds.
     */
    private static byte[] stored(String path) throws Exception {
        File file = File.createTempFile("stored", ".jpg");
        FileDownloadTask task = FirebaseStorage.getInstance().getReference().child(path).getFile(file);
        Host.waitFor(task::isComplete);
        return task.isSuccessful() ? Files.readAllBytes(file.toPath()) : null;
    }

    @Test
    public void picturesAreCheckedUploadedAndListedOneAfterTheOther() throws Exception {
        MessageFragment f = open("peer", "Ken", false);
        // Request code 2 is the one the fragment treats as a picked picture; the first picture
        // goes through the image check before upload.
        f.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(jpeg("blue.jpg", Color.BLUE)));
        Host.waitFor(() -> list("users/" + me + "/send/peer").size() == 1);
        assertEquals(1, Preferences.uploadGoodImageCount);
        // A second picture skips the check.
        f.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(jpeg("blue2.jpg", Color.BLUE)));
        Host.waitFor(() -> list("users/" + me + "/send/peer").size() == 2);
        List<Map<String, Object>> sent = list("users/" + me + "/send/peer");
        // list() is oldest first, so first is the earlier upload.
        String first = (String) sent.get(0).get("message");
        String second = (String) sent.get(1).get("message");
        // A picture message is "IMG:" followed by the storage path, so substring(4) yields that
        // path.
        assertTrue(first.startsWith("IMG:"));
        // Distinct messages mean each upload got its own storage path.
        assertNotEquals(first, second);
        byte[] bytes = stored(first.substring(4));
        android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
        // inJustDecodeBounds reads only the size, without decoding pixels.
        o.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
        assertEquals(640, o.outWidth);
        assertTrue(stored(second.substring(4)) != null);
        assertEquals(2, items(f).size());
        assertEquals("image", push("peer", 0).getJSONObject("notification").getString("body_loc_key"));
    }

    @Test
    public void rejectedPictureIsNotSent() throws Exception {
        MessageFragment f = open("peer", "Ken", false);
        // This colour is one the image check rejects; the rejection shows the bad_image dialog and
        // sends nothing.
        f.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(jpeg("skin.jpg", Color.rgb(224, 172, 140))));
        // The check runs off the main thread, so the test waits on the bad-image counter before it
        // looks at the dialog.
        Host.waitFor(() -> Preferences.uploadBadImageCount == 1);
        assertEquals(main.getString(R.string.bad_image), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(0, Preferences.uploadGoodImageCount);
        assertTrue(list("users/" + me + "/send/peer").isEmpty());
    }

    @Test
    public void voiceIsRecordedUploadedAndSent() throws Exception {
        MessageFragment f = open("peer", "Ken", false);
        // Granting the permission and the microphone feature lets the voice menu start recording
        // instead of asking for them.
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        menu(f, R.id.menuVoice);
        AlertDialog recording = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.voice_recording), shadowOf(recording).getMessage());
        // Robolectric's MediaRecorder writes nothing: the test puts the recording where the app told it to.
        Files.write(new File(main.getFilesDir(), "tmp" + ServerValue.TIMESTAMP + ".mpg4").toPath(), new byte[]{1, 2, 3});
        // Confirming the recording dialog ends the recording and starts the upload of that file.
        recording.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> !list("users/" + me + "/send/peer").isEmpty());
        Map<String, Object> voice = list("users/" + me + "/send/peer").get(0);
        // A voice message stores the localized voice label as its text, "sound" as its type, and
        // the recording's storage path under sound.
        assertEquals(main.getString(R.string.voice), voice.get("message"));
        assertEquals("sound", voice.get("type"));
        assertArrayEquals(new byte[]{1, 2, 3}, stored((String) voice.get("sound")));
        assertEquals("sound", items(f).get(0).type);
        assertEquals("voice", push("peer", 0).getJSONObject("notification").getString("body_loc_key"));

        // The row's play button plays the stored recording.
        MediaPlayer[] player = {null};
        // Gives every media source a 1000 ms duration so that preparing succeeds, and keeps the
        // player the app creates.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        RecyclerView rv = f.getView().findViewById(R.id.recyclerViewA);
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 800);
        View play = rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.playButton);
        assertEquals(View.VISIBLE, play.getVisibility());
        // The play button must be visible on a sound row, and clicking it must start that player
        // within waitFor's limit.
        play.performClick();
        Host.waitFor(() -> player[0] != null && player[0].isPlaying());
    }

    @Test
    public void voiceAsksAgainAfterARefusalAndIsSentAfterLeaving() throws Exception {
        MessageFragment f = open("peer", "Ken", false);
        // With a rationale to show, the first voice tap only shows a toast and requests the
        // permission, without recording.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO, true);
        menu(f, R.id.menuVoice);
        assertEquals(main.getString(R.string.voice), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{android.Manifest.permission.RECORD_AUDIO},
                shadowOf(f.getActivity()).getLastRequestedPermission().requestedPermissions);

        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // On the second try the permission is granted, so it records as in the previous test.
        menu(f, R.id.menuVoice);
        Files.write(new File(main.getFilesDir(), "tmp" + ServerValue.TIMESTAMP + ".mpg4").toPath(), new byte[]{1});
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After every screen is closed, the message and its push must still arrive.
        Host.close(); // before the upload is done
        Host.waitFor(() -> !list("users/" + me + "/send/peer").isEmpty());
        assertEquals("voice", push("peer", 0).getJSONObject("notification").getString("body_loc_key"));
    }

    @Test
    public void blockSignalAndRemove() throws Exception {
        seed("peer", me, 1, true);
        seed(me, "peer", 1, false);
        // A conversation summary for me exists so that removal has something to delete.
        ref("users/" + me + "/messages/peer").setValue(Map.of("message", "x", "date", 5L));
        MessageFragment f = open("peer", "Ken", false);
        // menuBlock toggles: the first call writes true under block/me/peer, and the second writes
        // false.
        menu(f, R.id.menuBlock);
        assertEquals(main.getString(R.string.block_did), ShadowToast.getTextOfLatestToast());
        assertEquals(Boolean.TRUE, read("block/" + me + "/peer"));
        menu(f, R.id.menuBlock);
        assertEquals(main.getString(R.string.deblock_did), ShadowToast.getTextOfLatestToast());
        assertEquals(Boolean.FALSE, read("block/" + me + "/peer"));

        // Signalling writes under signal/me/peer and adds peer to the in-memory signaledUsers set.
        menu(f, R.id.menuSignal);
        assertEquals(Boolean.TRUE, read("signal/" + me + "/peer"));
        assertTrue(Preferences.signaledUsers.contains("peer"));

        menu(f, R.id.menuRemove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertNull(read("users/" + me + "/messages/peer"));
        assertNull(read("users/" + me + "/send/peer"));
        // Removal deletes only my side; the peer's message to me stays.
        assertEquals(1, list("users/peer/send/" + me).size());
        assertTrue(f.getActivity().isFinishing());
    }

    @Test
    public void blockedByPeerNotificationsOffAndQuestionResponse() throws Exception {
        // peer has blocked me, and user shy has notifications off through a false accept flag.
        ref("block/peer/" + me).setValue(true);
        ref("notification/shy/accept").setValue(false);
        MessageFragment blocker = open("peer", "Ken", false);
        SearchView write = blocker.getView().findViewById(R.id.messageWrite);
        // setQuery with submit set to true sends through the search view's submit path, not the
        // send button.
        write.setQuery("hi", true);
        Host.idle();
        assertEquals(main.getString(R.string.blocked), ShadowToast.getTextOfLatestToast());
        // The reset means the next assertion can only pass on a toast shown by the stamp menu.
        ShadowToast.reset();
        menu(blocker, R.id.menuStamp);
        assertEquals(main.getString(R.string.blocked), ShadowToast.getTextOfLatestToast());
        assertNull(read("users/" + me + "/send/peer"));
        // A blocked send must write nothing, neither to my sent list nor to the peer's summary.
        assertNull(read("users/peer/messages/" + me));

        MessageFragment shy = open("shy", "Aki", false);
        write = shy.getView().findViewById(R.id.messageWrite);
        write.setQuery("hi", true);
        Host.idle();
        // The message to shy is still stored; only the push is withheld, as the last assertion
        // checks.
        assertEquals(1, list("users/" + me + "/send/shy").size());

        open("asker", "Yu", true);
        // Opening with question_response sends QUESTION_RESPONSE without any typing and pushes a
        // response_success notification.
        assertEquals("QUESTION_RESPONSE", list("users/" + me + "/send/asker").get(0).get("message"));
        JSONObject answer = push("asker", 0).getJSONObject("notification");
        assertEquals("response_success", answer.getString("body_loc_key"));
        // The body uses the localized response_success string, not the stored QUESTION_RESPONSE
        // text.
        assertEquals("Me：" + main.getString(R.string.response_success), answer.getString("body"));
        assertTrue(Host.fcm.messagesFor("shy").isEmpty() && Host.fcm.messagesFor("peer").isEmpty());
    }

    @Test
    public void fakePeerAnswersFromTheRules() throws Exception {
        // The peer named fake answers inside the app: its reply is stored, both messages are
        // marked read, and no push is sent.
        MessageFragment f = open("fake", "カレン", false);
        SearchView write = f.getView().findViewById(R.id.messageWrite);
        write.setQuery("こんにちは", true);
        Host.idle();
        assertEquals(Boolean.FALSE, list("users/" + me + "/send/fake").get(0).get("new"));
        // There are two items: my line, and the answer that arrives after the send.
        Host.waitFor(() -> items(f).size() == 2);
        Message answer = items(f).get(0);
        assertEquals("こんにちは！元気？", answer.getMessage());
        assertEquals("fake", answer.getUser());
        assertEquals(Boolean.FALSE, list("users/fake/send/" + me).get(0).get("new"));
        // My summary shows the answer's text, because it is the latest message.
        assertEquals("こんにちは！元気？", read("users/" + me + "/messages/fake/message"));
        assertTrue(Host.fcm.messagesFor("fake").isEmpty());
    }
}
