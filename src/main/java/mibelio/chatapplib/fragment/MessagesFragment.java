/*
 * Lists the current user's messages from a Firebase Realtime Database in a RecyclerView, as a
 * single list or a grid. newInstance stores the column count in the arguments bundle, onCreate
 * reads it back, and onCreateView then builds the layout, points messagesRef at the user's
 * messages node and attaches a child listener to a query of the latest 25 messages by date. Each
 * listener callback turns a snapshot into a Message and adds it to, or removes it from, the shared
 * adapter. The reference and listener are kept in fields so that onDestroyView can detach the
 * listener, while onResume clears the message notification and sets the activity title.
 */
package mibelio.chatapplib.fragment;

import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.tool.MessageRecyclerViewAdapter;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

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

import java.util.Date;

/**
 * Messages list fragment
 */
public class MessagesFragment extends Fragment {

    /**
     * Key under which newInstance stores the column count and onCreate reads it back.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";

    /**
     * Stays 1 when the fragment has no arguments bundle; any value of 1 or less gives a
     * single-column list.
     */
    private int mColumnCount = 1;
    private DatabaseReference messagesRef;
    private MessageRecyclerViewAdapter adapter;
    private ChildEventListener eventListener;
    private SwipeRefreshLayout mSwipe;

    /**
     * Creates a new fragment
     *
     * @param columnCount int number of columns to display
     * @return MessagesFragment
     */
    public static MessagesFragment newInstance(int columnCount) {
        // The count goes through the arguments bundle rather than a field, because Android
        // restores arguments when it recreates a fragment.
        MessagesFragment fragment = new MessagesFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messages_list, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        mSwipe = view.findViewById(R.id.swipe);

        // Path is built from the app base name and the stored user id, so each user reads only
        // their own messages node.
        messagesRef = FirebaseDatabase.getInstance().getReference(Preferences.APPBASENAME + "/users/" + Preferences.id + "/messages");

        // Set the adapter
        Context context = view.getContext();
        // For example, a count of 3 gives a three-column grid, while 0 or 1 gives a vertical list.
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }
        this.adapter = new MessageRecyclerViewAdapter(this.getActivity());
        recyclerView.setAdapter(this.adapter);

        recyclerView.setHasFixedSize(true);

        eventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Called for each existing child and again for each child added later.
                try {
                    Log.d("Database", "getValue:" + dataSnapshot);
                    String id = dataSnapshot.getKey();
                    String conversationName = dataSnapshot.child("conversationName").getValue(String.class);
                    String content = dataSnapshot.child("message").getValue(String.class);
                    // The new flag is inverted below and passed to Message, so new = true gives
                    // false and new = false gives true.
                    Boolean newMessage = dataSnapshot.child("new").getValue(Boolean.class);
                    // A child with no date is skipped, because the Date below is built from its
                    // millisecond value.
                    if (!dataSnapshot.hasChild("date"))
                        return;
                    Date datetime = new Date(dataSnapshot.child("date").getValue(Long.class));

                    Message message;
                    // Only a child with both a type and a sound gets the longer constructor; a
                    // child with a type but no sound falls through and loses its type.
                    if (dataSnapshot.hasChild("type")) {
                        String type = dataSnapshot.child("type").getValue(String.class);
                        if (dataSnapshot.hasChild("sound")) {
                            String sound = dataSnapshot.child("sound").getValue(String.class);
                            message = new Message(id, id, conversationName, !newMessage, content, datetime, type, sound);
                            adapter.addItem(message);
                            return;
                        }
                    }
                    message = new Message(id, id, conversationName, !newMessage, content, datetime);
                    adapter.addItem(message);

                } catch (Exception e) {
                    // Any failure is printed and the child is dropped, including a missing new
                    // flag, whose null makes the unboxing in !newMessage throw.
                    e.printStackTrace();
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                try {
                    String id = dataSnapshot.getKey();
                    String conversationName = dataSnapshot.child("conversationName").getValue(String.class);
                    String content = dataSnapshot.child("message").getValue(String.class);
                    Boolean newMessage = dataSnapshot.child("new").getValue(Boolean.class);
                    if (!dataSnapshot.hasChild("date"))
                        return;
                    Date datetime = new Date(dataSnapshot.child("date").getValue(Long.class));
                    // Changed children keep their type and sound (null when the child has none).
                    Message message = new Message(id, id, conversationName, !newMessage, content, datetime,
                            dataSnapshot.child("type").getValue(String.class), dataSnapshot.child("sound").getValue(String.class));
                    // An update reaches the adapter through the same addItem used for new
                    // children.
                    adapter.addItem(message);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Log.d("Database", "removeValue:" + dataSnapshot);
                String id = dataSnapshot.getKey();
                // Only the key is known on removal, so the Message carries the key as both ids and
                // as its content, with an empty name and no date.
                adapter.remove(new Message(id, id, "", true, id, null));
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        // The query keeps only the 25 children with the largest date values, and the listener's
        // callbacks follow that window.
        messagesRef.orderByChild("date").limitToLast(25).addChildEventListener(eventListener);


        mSwipe.setOnRefreshListener(() -> {
            Toast.makeText(getContext(), getString(R.string.refresh), Toast.LENGTH_SHORT).show();
            // Refresh does not query the database again; it only redraws the adapter's current
            // items and stops the spinner at once.
            adapter.notifyDataSetChanged();
            mSwipe.setRefreshing(false);
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the message notification
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the message notification by its shared id when the list is shown, since the user
        // is now viewing the messages.
        notificationManager.cancel(Preferences.notificationID);
        TextView textViewTitle = this.getActivity().findViewById(R.id.textViewTitle);
        // The title view belongs to the host activity's layout, so it is set only when that layout
        // has one.
        if (textViewTitle != null)
            textViewTitle.setText(R.string.title_activity_message);
    }

    @Override
    public void onDestroyView() {
        // Both are set only in onCreateView, so the listener leaves with the view it fills.
        if (messagesRef != null && eventListener != null)
            messagesRef.removeEventListener(eventListener);
        super.onDestroyView();
    }

}
