/*
 * Robolectric tests of the chatbot screen against the chatbot server held by Host. Setup opens the
 * screen as user "me" and waits until the swipe refresh stops, which marks the end of a connection
 * attempt. One test closes the server and expects an error toast after reconnecting. The other
 * exchanges text, a tag and a stamp, and checks both sides of the conversation in the database. It
 * then replaces the connection with a language button and deletes the conversation.
 */
package hima.app.alpaga.tokyohima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;


import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import mibelio.chatapplib.ChatbotActivity;
import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.fragment.ChatbotFragment;
import mibelio.chatapplib.tool.MessageRecyclerViewAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.servers.ChatbotServer;

@RunWith(RobolectricTestRunner.class)
public class ChatbotTest {
    private ChatbotActivity activity;
    private ChatbotFragment fragment;

    @Before
    public void setUp() throws Exception {
        Host.start();
        // This is set before launch because the screen starts with this id, and messages() filters
        // on the same value.
        Preferences.id = "me";
        activity = Host.launch(ChatbotActivity.class, null);
        fragment = (ChatbotFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        connected();
    }

    private void connected() throws Exception {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe);
        // Host.waitFor runs the main looper in 10 ms steps for up to 500 tries, so a refresh that
        // never stops fails the test instead of hanging it.
        Host.waitFor(() -> !swipe.isRefreshing());
    }

    /** The listed messages of user (null: all), newest first. */
    private List<String> messages(String user) {
        RecyclerView list = activity.findViewById(R.id.recyclerViewA);
        // This reads the adapter's items rather than views, so rows that are not laid out still
        // count; filtering on "me" drops the bot's replies.
        return ((MessageRecyclerViewAdapter) list.getAdapter()).getItems().stream()
                .filter(m -> user == null || m.getUser().equals(user)).map(Message::getMessage).collect(Collectors.toList());
    }

    /** Sends a line with the send button and waits for the bot's answer in the list. */
    private void send(String line, String answer) throws Exception {
        ((SearchView) activity.findViewById(R.id.messageWrite)).setQuery(line, false);
        activity.findViewById(R.id.sendButton).performClick();
        // It waits on the bot's reply rather than on the sent line, because only the reply proves
        // the round trip through the server.
        Host.waitFor(() -> messages("robot").contains(answer));
    }

    private Object socket() throws Exception {
        // The fragment has no accessor, so reflection reads the private socket field to tell one
        // connection from another.
        Field field = ChatbotFragment.class.getDeclaredField("socket");
        field.setAccessible(true);
        return field.get(fragment);
    }

    @Test
    public void anUnreachableServerIsTold() throws Exception {
        // Closing the shared server makes the next connect fail; the finally block starts a new
        // one so later tests still find a server.
        Host.chatbot.close();
        try {
            // A language button forces a new connection attempt, and that attempt is what meets
            // the closed server.
            activity.findViewById(R.id.buttonLangFr).performClick();
            connected();
            assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        } finally {
            Host.chatbot = ChatbotServer.start();
        }
    }

    @Test
    public void talksToTheBotAndRemovesTheConversation() throws Exception {
        send("hello", "hello");
        assertEquals(List.of("hello"), messages("me"));
        assertTrue(Host.read("tokyo/users/me/send/robot").toString().contains("message=hello"));
        assertTrue(Host.read("tokyo/users/robot/send/me").toString().contains("message=hello"));

        // The bot answers a tagged line with "TAG:" plus the tag, and the list draws that as a
        // face picture; <joy> must map to face_joie.
        send("<joy>", "TAG:<joy>");
        RecyclerView list = activity.findViewById(R.id.recyclerViewA);
        // Rows only get holders after measure and layout; a height of 2000 px leaves room for
        // every message sent so far.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        ImageView face = list.findViewHolderForAdapterPosition(messages(null).indexOf("TAG:<joy>")).itemView
                .findViewById(R.id.messagePicture);
        assertEquals(R.drawable.face_joie, shadowOf(face.getDrawable()).getCreatedFromResId());

        // A language button opens a new connection, which still answers.
        Object before = socket();
        activity.findViewById(R.id.buttonLangEn).performClick();
        connected();
        // assertNotSame compares references, so this proves a new socket object was made, not just
        // that one exists.
        assertNotSame(before, socket());
        send("again", "again");

        shadowOf(activity).clickMenuItem(R.id.menuStamp);
        RecyclerView stamps = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.recycleView);
        // measure(0, 0) passes UNSPECIFIED specs, then layout gives the grid a real area so cell 1
        // gets a holder.
        stamps.measure(0, 0);
        stamps.layout(0, 0, 1000, 400);
        // Cell 1 is the second STAMPS entry and is sent as STAMP:1.
        stamps.findViewHolderForAdapterPosition(1).itemView.performClick();
        Host.waitFor(() -> messages("robot").contains("STAMP:1"));
        // Newest first: the stamp, then the three typed lines in reverse order of sending.
        assertEquals(List.of("STAMP:1", "again", "<joy>", "hello"), messages("me"));

        shadowOf(activity).clickMenuItem(R.id.menuRemove);
        AlertDialog remove = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming removal must delete both my sent messages and my conversation entry;
        // Host.idle lets those writes and finish() run before the checks.
        remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertNull(Host.read("tokyo/users/me/send/robot"));
        assertNull(Host.read("tokyo/users/me/messages/robot"));
        assertTrue(activity.isFinishing());
    }
}
