/*
 * Writes the current user into the category's database node with a server timestamp, then listens
 * to the 35 newest entries of that node by date and mirrors them into a
 * ProfileRecyclerViewAdapter. onCreate builds the list, makes the write and registers the
 * listener; onDestroy works on the same reference field. Each database entry becomes a Message
 * through toMessage, which is what the adapter receives.
 */
package mibelio.chatapplib;

import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.tool.ProfileRecyclerViewAdapter;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The users of one category (extra "category"). Opening it puts me there, dated now, and lists
 * the newest users of the category; a tap opens their profile.
 */
public class CategoryActivity extends ToolbarActivity {
    /**
     * Kept as fields so onDestroy can reach the same reference and listener that onCreate set up.
     */
    private DatabaseReference categoryRef;
    private ChildEventListener eventListener;

    /**
     * With no fragment class the base adds no fragment, so the content area stays empty for the
     * RecyclerView added below.
     */
    public CategoryActivity() {
        super(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the extra is missing, category is null and string concatenation below makes the path
        // end in "null".
        String category = getIntent().getStringExtra("category");
        setTitle(category);

        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ProfileRecyclerViewAdapter adapter = new ProfileRecyclerViewAdapter(this);
        recyclerView.setAdapter(adapter);
        ((ViewGroup) findViewById(R.id.content)).addView(recyclerView);

        categoryRef = FirebaseDatabase.getInstance().getReference(Preferences.APPBASENAME + "/category/" + category);

        Map<String, Object> me = new HashMap<>();
        me.put("user", Preferences.id);
        me.put("userName", Preferences.userName);
        // The server replaces this placeholder with its own time in milliseconds, so dates from
        // different devices compare correctly and toMessage reads them back as a Long.
        me.put("date", ServerValue.TIMESTAMP);
        // Keyed by my id, so opening the category again overwrites my entry instead of adding a
        // second one, and its new date moves it to the newest end.
        categoryRef.child(Preferences.id).setValue(me);

        eventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                adapter.addItemSimple(toMessage(dataSnapshot));
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // A changed entry goes through the same path as an added one.
                adapter.addItemSimple(toMessage(dataSnapshot));
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                adapter.remove(toMessage(dataSnapshot));
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        // limitToLast(35) after orderByChild keeps the 35 entries with the greatest date; when a
        // newer entry arrives, the oldest leaves the window and arrives at onChildRemoved.
        categoryRef.orderByChild("date").limitToLast(35).addChildEventListener(eventListener);
    }

    /**
     * The key is the entry's id, and the date child is turned into a Date as milliseconds since
     * the epoch.
     */
    private static Message toMessage(DataSnapshot dataSnapshot) {
        return new Message(dataSnapshot.getKey(),
                dataSnapshot.child("user").getValue(String.class),
                dataSnapshot.child("userName").getValue(String.class),
                true, "", new Date(dataSnapshot.child("date").getValue(Long.class)));
    }

    @Override
    protected void onDestroy() {
        categoryRef.removeEventListener(eventListener);
        super.onDestroy();
    }
}
