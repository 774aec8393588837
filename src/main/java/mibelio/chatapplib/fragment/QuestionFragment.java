/*
 * Lets the user post a question with several typed answers to a shared wall in the Firebase
 * Realtime Database, and lists the latest wall questions. In onCreateView, the add button appends
 * answer fields to responsesLayout and textEditList, and the send button collects the non-empty
 * answers and passes them to sendMessage. sendMessage checks the text, Restriction and the saved
 * date, then pushes a new child. A child listener on the 35 latest questions by date feeds
 * MessageRecyclerViewAdapter, skipping authors the user has blocked or reported; onDestroyView
 * detaches it.
 */
package mibelio.chatapplib.fragment;

import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.data.Question;
import mibelio.chatapplib.tool.MessageRecyclerViewAdapter;
import mibelio.chatapplib.tool.Restriction;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ServerValue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class QuestionFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the requested column count for onCreate.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Defaults to one column when no arguments are set; onCreateView may still raise it to 2 on
     * large screens.
     */
    private int mColumnCount = 1;

    private SwipeRefreshLayout mSwipe;
    private EditText questionEdit;
    private LinearLayout responsesLayout;
    private ImageButton addResponsesButton;
    /**
     * Holds every answer field shown in this fragment, the one from the layout included; the send
     * button reads and empties all of them.
     */
    private final List<EditText> textEditList = new ArrayList<>();
    private MessageRecyclerViewAdapter adapter;

    private DatabaseReference wallQuestionRef;
    private ChildEventListener eventListener;

    /**
     * Builds a fragment that starts with the given column count; 1 or less later gives a list,
     * larger values a grid.
     */
    public static QuestionFragment newInstance(int columnCount) {
        QuestionFragment fragment = new QuestionFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        TextView tv = getActivity().findViewById(R.id.textViewTitle);
        if (tv != null) tv.setText(R.string.title_question);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_question_list, container, false);
        setHasOptionsMenu(true);

        Button sendButton = view.findViewById(R.id.wallSendButton);
        addResponsesButton = view.findViewById(R.id.addResponseButton);
        responsesLayout = view.findViewById(R.id.responseLayout);
        questionEdit = view.findViewById(R.id.questionTextEdit);
        EditText responsesEdit = view.findViewById(R.id.responseTextEdit);
        // The layout's own answer field is the first entry, so a question with one answer can be
        // sent without pressing add.
        textEditList.add(responsesEdit);

        mSwipe = view.findViewById(R.id.swipe);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        wallQuestionRef = FirebaseDatabase.getInstance().getReference(Preferences.APPBASENAME + "/wall/questions");

        sendButton.setOnClickListener(v -> {
            // Blank answers are skipped: answers "Yes", "" and "No" send the two-item list [Yes,
            // No].
            String question = questionEdit.getText().toString().trim();
            List<String> responses = new ArrayList<>();
            for (EditText responseEdit : textEditList) {
                String response = responseEdit.getText().toString().trim();
                if (response.isEmpty()) {
                    continue;
                }
                responses.add(response);
            }
            // A refused question keeps what was typed.
            if (!sendMessage(question, responses)) return;
            questionEdit.setText("");
            // Every field is emptied and removed, so fields already removed from the layout add
            // nothing on later sends.
            for (EditText responseEdit : textEditList) {
                responsesLayout.removeView(responseEdit);
                responseEdit.setText("");
            }
            // Adds one fresh empty answer field so the form is ready for the next question.
            addResponsesButton.callOnClick();
        });

        addResponsesButton.setOnClickListener(v -> {
            EditText editText = new EditText(getActivity());
            editText.setHint(R.string.response_waited);
            editText.setSingleLine();
            responsesLayout.addView(editText);
            // Without this entry the send button would never read the new field.
            textEditList.add(editText);
        });

        // A large or extra-large screen forces two columns, whatever column count the
        // arguments requested.
        if (((getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
            mColumnCount = 2;
        } else if (((getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)) {
            mColumnCount = 2;
        }

        // Set the adapter
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), mColumnCount));
        }
        adapter = new MessageRecyclerViewAdapter(getContext());
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        eventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String previousChildName) {
                Log.i("Database", "getValue:" + dataSnapshot);
                String msgKey = dataSnapshot.getKey();
                String userID = dataSnapshot.child("userFireID").getValue(String.class);
                String userName = dataSnapshot.child("userName").getValue(String.class);
                String question = dataSnapshot.child("question").getValue(String.class);
                // Blocked or reported authors are checked when each question arrives, so blocking
                // someone later does not remove items already shown.
                if (!Preferences.blockedUsers.contains(userID)
                        && !Preferences.signaledUsers.contains(userID)) {
                    GenericTypeIndicator<List<String>> t = new GenericTypeIndicator<List<String>>() {};
                    List<String> responses = dataSnapshot.child("responses").getValue(t);
                    // The date is the server time in milliseconds that sendMessage asked the
                    // server to write.
                    Date date = new Date(dataSnapshot.child("date").getValue(Long.class));
                    Question msg = new Question(msgKey, userID, userName, question, responses, date);
                    adapter.addItem(msg);
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, String previousChildName) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                Log.d("Database", "getValue:" + dataSnapshot);
                // The removed child is rebuilt into a Question the same way as on add and passed
                // to adapter.remove; with the limit query this also fires when a question drops
                // out of the 35-item window.
                String msgKey = dataSnapshot.getKey();
                String userID = dataSnapshot.child("userFireID").getValue(String.class);
                String userName = dataSnapshot.child("userName").getValue(String.class);
                String question = dataSnapshot.child("question").getValue(String.class);
                GenericTypeIndicator<List<String>> t = new GenericTypeIndicator<List<String>>() {};
                List<String> responses = dataSnapshot.child("responses").getValue(t);
                Date date = new Date(dataSnapshot.child("date").getValue(Long.class));
                Question msg = new Question(msgKey, userID, userName, question, responses, date);
                adapter.remove(msg);
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, String previousChildName) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        // orderByChild with limitToLast keeps only the 35 children with the latest dates; each one
        // reaches onChildAdded when the listener attaches and as new ones arrive.
        wallQuestionRef.orderByChild("date").limitToLast(35).addChildEventListener(eventListener);

        // Refresh
        mSwipe.setOnRefreshListener(() -> {
            // Redraws the current items only; no new query is made.
            adapter.notifyDataSetChanged();
            mSwipe.setRefreshing(false);
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.question_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuHelp) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle(R.string.question);
            alertDialog.setMessage(R.string.question_explanation);
            alertDialog.create().show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean sendMessage(String question, List<String> responses) {
        // A question needs at least two characters: "a" is refused and "ok" passes; an empty
        // answer list is refused too.
        if (question == null || question.length() < 2
                || responses == null || responses.isEmpty()) {
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
            return false;
        } else if (Restriction.isNotAcceptedStrict(question)) {
            Toast.makeText(getContext(), R.string.restrictionError, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Any non-empty answer sets this to false; since the list is already known to be
        // non-empty, it stays true only if every entry is an empty string.
        boolean allAreEmpty = true;
        for (String s : responses) {
            if (!s.isEmpty()) {
                allAreEmpty = false;
            }
            if (Restriction.isNotAcceptedStrict(s)) {
                Toast.makeText(getContext(), R.string.restrictionError, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        if (allAreEmpty) {
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Only a send that passed every other check takes and records the date.
        if (Restriction.checkDate()) {
            Toast.makeText(getContext(), R.string.dateError, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Saved before the push, so the date is recorded without waiting for the write result.
        Preferences.saveDate(getActivity());

        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("userFireID", Preferences.id);
        childUpdates.put("userName", Preferences.userName);
        childUpdates.put("userPlace", Preferences.userPlace);
        childUpdates.put("userAge", Preferences.userAge);
        childUpdates.put("sex", Preferences.userSex);
        childUpdates.put("question", question);
        childUpdates.put("responses", responses);
        childUpdates.put("lang", Locale.getDefault().getLanguage());
        // The server replaces ServerValue.TIMESTAMP with its own time in milliseconds; the list
        // orders on it and reads it back as a Long.
        childUpdates.put("date", ServerValue.TIMESTAMP);

        // push creates a child under a new generated key, so each send adds a question and never
        // overwrites one.
        wallQuestionRef.push().setValue(childUpdates);

        return true;
    }

    @Override
    public void onDestroyView() {
        // The listener belongs to the view and is removed with it; onCreateView attaches a new one
        // when the view is recreated.
        if (wallQuestionRef != null && eventListener != null) {
            wallQuestionRef.removeEventListener(eventListener);
        }
        super.onDestroyView();
    }
}
