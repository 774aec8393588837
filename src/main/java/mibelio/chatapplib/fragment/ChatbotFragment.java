/*
 * Shows a chat with a bot and relays messages between the user, the bot's socket and a Firebase
 * database. Text the user sends goes to the socket and is also written under the user's send path.
 * The socket's replies come back through receiveMessage and are written under the bot's send path,
 * addressed to the user. Two child listeners watch those two paths and feed every new entry into
 * one adapter, so the list is built from the database rather than from local calls. Each resume
 * opens a fresh socket for the chosen language, and each pause stops it.
 */
package mibelio.chatapplib.fragment;

import mibelio.chatapplib.R;
import mibelio.chatapplib.chatbot.Receiver;
import mibelio.chatapplib.chatbot.TagConverter;
import mibelio.chatapplib.chatbot.TaiwaSocket;
import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.tool.MessageRecyclerViewAdapter;
import mibelio.chatapplib.tool.StampRecyclerViewAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SearchView;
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
import com.google.firebase.database.ServerValue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ChatbotFragment extends Fragment implements Receiver {

    private SwipeRefreshLayout mSwipeLayout;
    private RecyclerView mRecyclerView;
    private MessageRecyclerViewAdapter mAdapter;
    private SearchView search;
    /**
     * Set to "robot" in onCreateView; it names the bot's node in every database path here.
     */
    private String coid;
    private String coidName;
    /**
     * Replaced by the default_lang resource in onCreateView and by the language buttons; reInit
     * passes it to the new socket.
     */
    private String currentLang = "ja";

    private DatabaseReference sendRef;
    private DatabaseReference receiveRef;
    private ChildEventListener sendListener;
    private ChildEventListener receiveListener;
    private FirebaseDatabase database;

    /**
     * Stamp picker built once per view; the menu shows it, and picking a stamp hides it again.
     */
    private AlertDialog alertDialog;

    /**
     * Everything, including both listeners and the stamp dialog, is set up per view; the listeners
     * are removed again in onDestroyView.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.activity_message_card_bot, container, false);
        coid = "robot";
        coidName = getString(R.string.chatbot_name);
        currentLang = getString(R.string.default_lang);
        getActivity().setTitle(coidName);

        setHasOptionsMenu(true);

        mSwipeLayout = view.findViewById(R.id.swipe);
        mRecyclerView = view.findViewById(R.id.recyclerViewA);

        Button sendButton = view.findViewById(R.id.sendButton);
        search = view.findViewById(R.id.messageWrite);

        Button buttonLangJa = view.findViewById(R.id.buttonLangJa);
        Button buttonLangKo = view.findViewById(R.id.buttonLangKo);
        Button buttonLangEn = view.findViewById(R.id.buttonLangEn);
        Button buttonLangFr = view.findViewById(R.id.buttonLangFr);
        Button buttonLangZh = view.findViewById(R.id.buttonLangZh);

        // Each language button switches the language and reconnects at once, showing the refresh
        // spinner until init arrives.
        buttonLangJa.setOnClickListener((v) -> {
            currentLang = "ja";
            reInit();
        });

        buttonLangKo.setOnClickListener((v) -> {
            currentLang = "ko";
            reInit();
        });

        buttonLangEn.setOnClickListener((v) -> {
            currentLang = "en";
            reInit();
        });

        buttonLangFr.setOnClickListener((v) -> {
            currentLang = "fr";
            reInit();
        });

        buttonLangZh.setOnClickListener((v) -> {
            currentLang = "zh";
            reInit();
        });

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());

        mRecyclerView.setLayoutManager(mLayoutManager);

        mAdapter = new MessageRecyclerViewAdapter(getContext());
        mAdapter.setClickable(false);

        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.setHasFixedSize(true);

        // Pull-to-refresh only redraws the current list; it does not reload anything from the
        // database.
        mSwipeLayout.setOnRefreshListener(() -> {
            Toast.makeText(getContext(), getString(R.string.refresh), Toast.LENGTH_SHORT).show();
            mAdapter.notifyDataSetChanged();
            mSwipeLayout.setRefreshing(false);
        });

        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Enter submits non-empty text untrimmed and returns true to mark the submit as
            // handled; empty text returns false.
            public boolean onQueryTextSubmit(final String s) {
                boolean isSubmit = false;

                if (s != null && !s.equals("")) {
                    sendMessage(s,coid,coidName);
                    search.setQuery("", false);
                    isSubmit = true;
                }

                return isSubmit;
            }

            public boolean onQueryTextChange(final String s) {
                return false;
            }
        });

        sendButton.setOnClickListener((v) -> {
            // The button trims first, so text made only of whitespace is never sent.
            String s = search.getQuery().toString().trim();
            if (s.isEmpty()) return;

            sendMessage(s,coid,coidName);
            search.setQuery("", false);
        });

        database = FirebaseDatabase.getInstance();

        // The bot's send path for this user: entries written by receiveMessage land here.
        receiveRef = database.getReference(Preferences.APPBASENAME + "/users/" + coid + "/send/" + Preferences.id);
        receiveListener = new ChildEventListener() {
            @Override
            public void onChildAdded(final DataSnapshot snapshot, final String s) {
                Log.d("Database", "getValue (userMessage):" + snapshot);

                String messageId = snapshot.getKey();
                String senderUserId = snapshot.child("user").getValue(String.class);
                String senderUserName = snapshot.child("userName").getValue(String.class);
                String message = snapshot.child("message").getValue(String.class);
                Date date = new Date(snapshot.child("date").getValue(Long.class));

                Boolean newValue = snapshot.child("new").getValue(Boolean.class);

                // An entry without a "new" flag counts as read; with one, read is its inverse.
                boolean readFlag;
                if (newValue != null) {
                    readFlag = !newValue;
                } else {
                    readFlag = true;
                }

                Message messageObj = new Message(messageId, senderUserId, senderUserName, readFlag, message, date);

                // Both listeners add to the same adapter, so user and bot messages share one list.
                mAdapter.addItem(messageObj);

                mRecyclerView.scrollToPosition(0);

                // Unread incoming entries are marked read in the database once they are shown.
                if (!readFlag) snapshot.getRef().child("new").setValue(false);
            }

            @Override
            public void onChildChanged(final DataSnapshot snapshot, final String s) {
            }

            @Override
            public void onChildRemoved(final DataSnapshot snapshot) {
            }

            @Override
            public void onChildMoved(final DataSnapshot snapshot, final String s) {
            }

            @Override
            public void onCancelled(final DatabaseError error) {
            }
        };
        // Ordered by date and capped at the last 40, so a long history shows only its newest 40
        // entries from each side, followed by each later addition.
        receiveRef.orderByChild("date").limitToLast(40).addChildEventListener(receiveListener);

        // The user's own send path to the bot, written by sendMessage; sent text reaches the list
        // through this listener, not directly from sendMessage.
        sendRef = database.getReference(Preferences.APPBASENAME + "/users/" + Preferences.id + "/send/" + coid);
        sendListener = new ChildEventListener() {
            @Override
            public void onChildAdded(final DataSnapshot snapshot, final String s) {
                Log.d("Database", "getValue (userMessage):" + snapshot);

                String messageId = snapshot.getKey();
                String senderUserId = snapshot.child("user").getValue(String.class);
                String senderUserName = snapshot.child("userName").getValue(String.class);
                String message = snapshot.child("message").getValue(String.class);
                Date date = new Date(snapshot.child("date").getValue(Long.class));

                Boolean newValue = snapshot.child("new").getValue(Boolean.class);

                boolean readFlag;
                if (newValue != null) {
                    readFlag = !newValue;
                } else {
                    readFlag = true;
                }

                Message messageObj = new Message(messageId, senderUserId, senderUserName, readFlag, message, date);

                mAdapter.addItem(messageObj);

                mRecyclerView.scrollToPosition(0);
            }

            @Override
            public void onChildChanged(final DataSnapshot snapshot, final String s) {
            }

            @Override
            public void onChildRemoved(final DataSnapshot snapshot) {
            }

            @Override
            public void onChildMoved(final DataSnapshot snapshot, final String s) {
            }

            @Override
            public void onCancelled(final DatabaseError error) {
            }
        };
        sendRef.orderByChild("date").limitToLast(40).addChildEventListener(sendListener);

        LayoutInflater inflaterStamp = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The stamp picker is a separate popup layout shown inside an AlertDialog.
        View stampView = inflaterStamp.inflate(R.layout.popup_stamp,
                view.findViewById(R.id.layout_root));

        RecyclerView recycleViewStamp = stampView.findViewById(R.id.recycleView);

        // Two rows that scroll sideways.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(stampView.getContext(), 2, GridLayoutManager.HORIZONTAL, false);

        StampRecyclerViewAdapter adapter =
                new StampRecyclerViewAdapter(getContext(),
                        (id) -> {
                            // A stamp travels as ordinary text, with a "STAMP:" prefix before its
                            // id, through the same path as typed messages.
                            sendMessage("STAMP:" + id,coid,coidName);
                            alertDialog.hide();
                        });

        recycleViewStamp.setAdapter(adapter);
        recycleViewStamp.setLayoutManager(layoutManager);
        recycleViewStamp.setHasFixedSize(true);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(stampView);
        alertDialog = alertDialogBuilder.create();

        return view;
    }

    /**
     * Sends text to the bot and records it in three places: a new entry in the user's send list,
     * plus the latest-message summary under both users' messages nodes, which each send
     * overwrites. The two summaries differ only in conversationName, which holds the other side's
     * name.
     */
    private void sendMessage(final String message, final String coid,final String coidUserName) {
        if (message.isEmpty()) return;

        // The socket gets the text before the database writes; if no socket exists, an error toast
        // appears, yet the writes still happen.
        sendMessageToBot(message);

        Map<String, Object> map = new HashMap<>();
        map.put("user", Preferences.id);
        map.put("userName", Preferences.userName);
        map.put("receiveUser", coid);
        map.put("receiveUserName", coidUserName);
        map.put("message", message);
        map.put("new", false);
        // The server fills in the time, which is the field both listeners sort by.
        map.put("date", ServerValue.TIMESTAMP);

        DatabaseReference myRef = database.getReference(Preferences.APPBASENAME + "/users/" + Preferences.id + "/send/" + coid);
        myRef.push().setValue(map);

        myRef = database.getReference(Preferences.APPBASENAME + "/users/" + Preferences.id + "/messages/"
                + coid);
        map.put("conversationName", coidUserName);
        myRef.setValue(map);

        myRef = database.getReference(Preferences.APPBASENAME + "/users/" + coid + "/messages/"
                + Preferences.id);
        map.put("conversationName", Preferences.userName);
        myRef.setValue(map);
    }


    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.chatbot_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The stamp item opens the picker built in onCreateView, the remove item asks before deleting,
     * and anything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menuStamp) {
            alertDialog.show();

            return true;
        }

        if (item.getItemId() == R.id.menuRemove) {
            remove();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * After confirmation, deletes the user's summary and send list for the bot, then leaves the
     * screen; the bot's entries under its own send path are left in place.
     */
    private void remove() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setMessage(getString(R.string.convRemove));
        builder.setTitle(getString(R.string.remove));
        builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            FirebaseDatabase database = FirebaseDatabase.getInstance();

            DatabaseReference myRef = database.getReference(Preferences.APPBASENAME+ "/users/" + Preferences.id + "/messages/"
                    + coid);
            myRef.removeValue();

           myRef = database.getReference(Preferences.APPBASENAME + "/users/" + Preferences.id + "/send/" + coid);
            myRef.removeValue();

            dialog.dismiss();

            getActivity().onBackPressed();
        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private TaiwaSocket socket;

    /**
     * The socket is null before init hands one over, or when creating it failed; the user then
     * sees an error toast.
     */
    private void sendMessageToBot(final String msg) {
        if (msg.equals("")) return;

        if (socket != null) {
            socket.sendAsync(msg);
        } else {
            Log.d(this.getClass().getCanonicalName(), "socket is null");
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Receiver callback that follows reInit's request to TaiwaSocket. UI work is posted with
     * runOnUiThread because the call may come from another thread. The spinner that reInit started
     * is stopped whether or not a socket arrived.
     */
    @Override
    public void init(final TaiwaSocket socket) {
        if (socket != null) {
            this.socket = socket;
            socket.readAsync();
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG).show());
            }
        }
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> mSwipeLayout.setRefreshing(false));
        }
    }

    @Override
    public void receiveMessage(final String receiveMessage) {
        if (receiveMessage == null) return;
        if (receiveMessage.isEmpty()) return;

        Activity activity = getActivity();
        // A reply that arrives after the fragment has left its activity is dropped.
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            String convertedMessage = TagConverter.convertToMessage(receiveMessage,getActivity());

            // A null conversion means the reply is neither shown nor stored.
            if (convertedMessage == null) return;

            Map<String, Object> map = new HashMap<>();
            map.put("user", "robot");
            map.put("userName", getString(R.string.chatbot_name));
            map.put("receiveUser", Preferences.id);
            map.put("receiveUserName", Preferences.userName);
            map.put("message", convertedMessage);
            map.put("new", false);
            map.put("date", ServerValue.TIMESTAMP);

            DatabaseReference myRef = database.getReference(Preferences.APPBASENAME + "/users/" + coid + "/send/" + Preferences.id);
            myRef.push().setValue(map);

            myRef = database.getReference(Preferences.APPBASENAME + "/users/" + coid + "/messages/"
                    + Preferences.id);
            map.put("conversationName", Preferences.userName);
            // These summaries mirror those in sendMessage, with each side's conversationName
            // naming the other side.
            myRef.setValue(map);

            myRef= database.getReference(Preferences.APPBASENAME + "/users/" + Preferences.id + "/messages/"
                    + coid);
            map.put("conversationName", getString(R.string.chatbot_name));
            myRef.setValue(map);
        });
    }

   /**
    * Shows the spinner, stops any current socket and asks for a new one in currentLang; init later
    * clears the spinner and stores the socket.
    */
   private void reInit() {
       mSwipeLayout.setRefreshing(true);
       if (socket != null) socket.stop();
       TaiwaSocket.createTaiwaSocket(currentLang, Preferences.APPBASENAME,this);
   }

    @Override
    public void receiveData(final String data) {
    }

    @Override
    public void onResume() {
        // Reconnects each time the screen returns.
        reInit();
        super.onResume();
    }

    @Override
    public void onPause() {
        // Because the socket stops on pause, no replies are taken while the screen is hidden.
        if (socket != null) socket.stop();
        super.onPause();
    }

    /**
     * Detaches both listeners so database events stop reaching this view's adapter; onCreateView
     * attaches fresh ones for the next view.
     */
    @Override
    public void onDestroyView() {
        if (sendRef != null && sendListener != null) {
            sendRef.removeEventListener(sendListener);
        }
        if (receiveRef != null && receiveListener != null) {
            receiveRef.removeEventListener(receiveListener);
        }
        super.onDestroyView();
    }
}
