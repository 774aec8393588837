/*
 * Checks the messages tab against conversation summaries stored under the current user's messages
 * node. The test accepts the launch dialog, writes 26 summaries, switches tabs and reads the
 * adapter's item list directly. The screen keeps that list updated while the tab is shown. A later
 * write and a flag change are then checked against the same list, and a tap on the top row is
 * checked for the conversation it opens. After a switch to the wall tab, the list must stop
 * following new writes.
 */
package hima.app.alpaga.tokyohima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.List;
import java.util.Map;

import mibelio.chatapplib.MessageActivity;
import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.tool.MessageRecyclerViewAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void messagesTabListsNewest25UnreadMarkedAndOpensConversation() {
        MainActivity main = Host.launch(MainActivity.class, null);
        // The contract dialog shown at launch must be accepted before the tabs are used.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DatabaseReference mine = FirebaseDatabase.getInstance().getReference("tokyo/users/" + Preferences.id + "/messages");
        // Dates run from 1000 to 1025, so u25 is the newest and u0 the oldest. There is one entry
        // more than the 25 shown, which forces u0 out. Even indexes are flagged new.
        for (int i = 0; i < 26; i++) {
            mine.child("u" + i).setValue(Map.of("conversationName", "N" + i, "message", "m" + i, "new", i % 2 == 0, "date", 1000L + i));
        }
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_messages);
        Host.idle();
        RecyclerView rv = main.findViewById(R.id.recyclerView);
        List<Message> items = ((MessageRecyclerViewAdapter) rv.getAdapter()).getItems();
        assertEquals(25, items.size());
        assertEquals("u25", items.get(0).getUser());
        assertEquals("N25", items.get(0).getUserName());
        assertFalse(items.stream().anyMatch(m -> m.getUser().equals("u0")));
        // A row is read when its "new" flag is false. u25 has an odd index, so it is read; u24,
        // second in the list, has an even index, so it is unread.
        assertTrue(items.get(0).isRead());
        assertFalse(items.get(1).isRead());

        // a newer conversation pushes the oldest out of the window; a read one is updated in place
        mine.child("u26").setValue(Map.of("conversationName", "N26", "message", "m", "new", true, "date", 2000L));
        // Only the flag of u24 changes, so its row is updated rather than added.
        mine.child("u24/new").setValue(false);
        Host.idle();
        // With 27 entries the window holds u26 down to u2, so u1 is the one dropped.
        assertEquals(25, items.size());
        assertEquals("u26", items.get(0).getUser());
        assertFalse(items.get(0).isRead());
        // u24 sits third, after u26 and u25, and now shows as read.
        assertTrue(items.get(2).isRead());
        assertFalse(items.stream().anyMatch(m -> m.getUser().equals("u1")));

        // Without a measure and layout pass the list has bound no view holders, and the lookup
        // below would find none.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("u26", next.getStringExtra("user"));
        assertEquals("N26", next.getStringExtra("userName"));

        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_wall);
        Host.idle();
        mine.child("u27").setValue(Map.of("conversationName", "N27", "message", "m", "new", true, "date", 3000L));
        Host.idle();
        // u27 is the newest, so a list still listening would have put it first.
        assertEquals("u26", items.get(0).getUser());
    }
}
