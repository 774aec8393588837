/*
 * Tests the question tab, reached from the wall screen through WallTest.openWall and the bottom
 * navigation. The first test seeds 36 questions at tokyo/wall/questions with one author blocked
 * and checks which are listed and in what order. It then opens a conversation through an answer
 * button, shows the help dialog, and checks that the list stops following writes after the tab
 * changes. The second test drives the posting form through an empty answer, a refused word, a
 * valid question with two answers, and an immediate second post.
 */
package hima.app.alpaga.tokyohima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import mibelio.chatapplib.MessageActivity;
import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.data.Question;
import mibelio.chatapplib.fragment.QuestionFragment;
import mibelio.chatapplib.tool.MessageRecyclerViewAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuestionTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    /**
     * Returns the fragment in the content container after the question tab is selected.
     */
    private static QuestionFragment openQuestions() {
        MainActivity activity = (MainActivity) WallTest.openWall().getActivity();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_question);
        Host.idle();
        return (QuestionFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Returns the adapter's item list as the fragment holds it.
     */
    private static List<Message> shown(QuestionFragment fragment) {
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
        return ((MessageRecyclerViewAdapter) list.getAdapter()).getItems();
    }

    @Test
    public void questionsListTheNewest35AndAnAnswerOpensAConversation() {
        Preferences.blockedUsers.add("u11");
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("tokyo/wall/questions");
        // Dates base+10 to base+45 all fall within the past hour and rise with the index, so q45
        // is the newest.
        long base = System.currentTimeMillis() - 3_600_000;
        for (int i = 10; i < 46; i++) {
            ref.child("q" + i).setValue(Map.of("userFireID", "u" + i, "userName", "Aki", "question", "Q" + i,
                    "responses", List.of("yes", "no"), "date", base + i));
        }
        QuestionFragment fragment = openQuestions();
        List<String> expected = new ArrayList<>();
        // Expected: q45 down to q12, 34 items. The newest 35 are q45 to q11; q11 is by the blocked
        // u11 and dropped, and q10, the oldest, is left out.
        for (int i = 45; i > 11; i--) expected.add("q" + i);
        assertEquals(expected, shown(fragment).stream().map(Message::getId).collect(Collectors.toList()));
        assertEquals(List.of("yes", "no"), ((Question) shown(fragment).get(0)).getResponses());

        RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
        LinearLayout answers = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.responses);
        // Child 1 is the answer "no". Tapping it opens a conversation with the author u45 and sets
        // question_response.
        answers.getChildAt(1).performClick();
        Intent next = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("u45", next.getStringExtra("user"));
        assertEquals("Aki", next.getStringExtra("userName"));
        assertTrue(next.getBooleanExtra("question_response", false));

        // The menu item is passed straight to the fragment rather than through the toolbar.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menuHelp));
        android.app.AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        assertEquals(fragment.getString(R.string.question_explanation), shadowOf(help).getMessage().toString());

        // On another tab, the questions' old list hears no more questions.
        MessageRecyclerViewAdapter old = (MessageRecyclerViewAdapter) list.getAdapter();
        ((BottomNavigationView) fragment.getActivity().findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_wall);
        Host.idle();
        ref.child("q46").setValue(Map.of("userFireID", "u46", "userName", "Aki", "question", "Q46",
                "responses", List.of("yes"), "date", base + 46));
        Host.idle();
        // The old adapter still holds 34 items, because q46 never reached it.
        assertEquals(34, old.getItemCount());
    }

    @Test
    public void postingAQuestionNeedsAnAnswerAndPassesTheChecks() {
        QuestionFragment fragment = openQuestions();
        View view = fragment.getView();
        EditText question = view.findViewById(R.id.questionTextEdit);
        LinearLayout answers = view.findViewById(R.id.responseLayout);
        View send = view.findViewById(R.id.wallSendButton);

        // Each row holds the question, the first answer and the expected toast. An empty answer
        // gives the generic error, and a refused word gives the restriction error.
        String[][] rejected = {
                {"Where to eat?", "", fragment.getString(R.string.error)},
                {"you fuck", "yes", fragment.getString(R.string.restrictionError)}};
        for (String[] c : rejected) {
            question.setText(c[0]);
            ((EditText) answers.getChildAt(0)).setText(c[1]);
            send.performClick();
            Host.idle();
            assertEquals(c[0], c[2], ShadowToast.getTextOfLatestToast());
            // A refused question keeps what was typed.
            assertEquals(c[0], question.getText().toString());
            // The form still has a single answer field holding what was typed.
            assertEquals(1, answers.getChildCount());
            assertEquals(c[1], ((EditText) answers.getChildAt(0)).getText().toString());
        }
        // Neither refusal wrote any question.
        assertEquals(null, Host.read("tokyo/wall/questions"));

        question.setText("Where to eat?");
        ((EditText) answers.getChildAt(0)).setText("Sushi");
        // The add button adds a second answer field.
        view.findViewById(R.id.addResponseButton).performClick();
        assertEquals(2, answers.getChildCount());
        ((EditText) answers.getChildAt(1)).setText("Ramen");
        send.performClick();
        Host.idle();
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> stored = (Map<String, Map<String, Object>>) Host.read("tokyo/wall/questions");
        // Exactly one question is stored, under a generated key, with the poster's id and both
        // answers in order.
        assertEquals(1, stored.size());
        Map<String, Object> posted = stored.values().iterator().next();
        assertEquals(Preferences.id, posted.get("userFireID"));
        assertEquals("Where to eat?", posted.get("question"));
        assertEquals(List.of("Sushi", "Ramen"), posted.get("responses"));
        // The new question heads the list straight away.
        Question listed = (Question) shown(fragment).get(0);
        assertEquals(List.of("Sushi", "Ramen"), listed.getResponses());
        // A sent question leaves an empty form with one answer field.
        assertEquals("", question.getText().toString());
        assertEquals(1, answers.getChildCount());

        question.setText("Another one?");
        ((EditText) answers.getChildAt(0)).setText("yes");
        send.performClick();
        Host.idle();
        // A second post right after the first is refused with the date error and is not stored.
        assertEquals(fragment.getString(R.string.dateError), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ((Map<?, ?>) Host.read("tokyo/wall/questions")).size());
    }
}
