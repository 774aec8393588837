/*
 * Runs one chat screen between the signed-in user (Preferences.id) and a partner id taken from the
 * activity intent or the fragment arguments, backed by Firebase Realtime Database and Storage. Two
 * child listeners feed the newest 40 messages of each direction into one adapter, while value
 * listeners track the block flags both ways and whether the partner accepts notifications. Text,
 * stamps, voice clips and accepted images all end in sendMessage, which pushes the message to the
 * user's send list, rewrites both users' conversation summaries, then either schedules a generated
 * reply for the partner "fake" or sends a push notification. Images are screened by a Vision
 * request before upload, voice clips are recorded to a local file and uploaded first, and
 * onDestroyView detaches the listeners that onCreateView attached.
 */
package mibelio.chatapplib.fragment;

import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.fake.FakeTools;
import mibelio.chatapplib.fake.ResponseGenerator;
import mibelio.chatapplib.link2app.Link2App;
import mibelio.chatapplib.tool.Buffer;
import mibelio.chatapplib.tool.ImageTool;
import mibelio.chatapplib.tool.MessageRecyclerViewAdapter;
import mibelio.chatapplib.tool.RestrictionImage;
import mibelio.chatapplib.tool.StampRecyclerViewAdapter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.api.services.vision.v1.Vision;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fields below are shared between the database callbacks, the menu actions and the upload
 * callbacks, so most of them are set once in onCreateView and only read afterwards.
 */
public class MessageFragment extends Fragment {
    /**
     * One adapter holds both incoming and outgoing messages; both child listeners add to it and
     * remove from it.
     */
    private MessageRecyclerViewAdapter mAdapter;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Points at users/<coid>/send/<my id>, the partner's messages addressed to this user.
     */
    private DatabaseReference receiveRef;
    private ChildEventListener receiveListener;
    /**
     * Points at users/<my id>/send/<coid>, so this user's own messages appear in the same list.
     */
    private DatabaseReference sendRef;
    private ChildEventListener sendListener;
    /**
     * blockRef is this user's flag on the partner (block/<me>/<coid>); blockedRef is the partner's
     * flag on this user (block/<coid>/<me>).
     */
    private DatabaseReference blockRef;
    private ValueEventListener blockListener;
    private DatabaseReference blockedRef;
    private ValueEventListener blockedListener;
    /**
     * Watches notification/<coid>, whose "accept" child decides whether sendMessage pushes a
     * notification.
     */
    private DatabaseReference userNotification;
    private ValueEventListener userNotificationListener;
    /**
     * Progress dialog for sending an image; its text is replaced as the check and the upload move
     * on.
     */
    private AlertDialog alertDialog;
    /**
     * Starts true, so notifications are sent until the database reports otherwise.
     */
    private Boolean coidAcceptNotification = true;
    /**
     * Partner id; it stays "0" only when neither the intent nor the arguments hold any extras.
     */
    private String coid;
    private String coidName;
    private AlertDialog stampsAlertDialog;
    /**
     * Static, so one timer thread runs the delayed replies for every instance of this fragment,
     * and a task can still fire after the view that scheduled it is gone.
     */
    private static final Timer timer = new Timer();

    /**
     * True when the partner has blocked this user; every send path checks it before writing.
     */
    private Boolean blocked = false;
    /**
     * True when this user has blocked the partner; blockUser flips it through the database.
     */
    private Boolean block = false;
    private FirebaseDatabase database;
    /** For texts needed after the fragment may have left its activity (uploads that finish late). */
    private Context appContext;

    /**
     * The SearchView serves as the text input; its query is the message being written.
     */
    private SearchView search;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.activity_message_card,
                container, false);
        // database and appContext are set before anything below can call sendMessage, which needs
        // both.
        database = FirebaseDatabase.getInstance();
        appContext = getContext().getApplicationContext();
        // The activity intent wins when it names a "user"; otherwise the fragment arguments are
        // used, which may themselves be null.
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras == null || extras.getString("user") == null){
            extras = getArguments();
        }
        coid = "0";
        coidName = "";
        // When question_response is set, a QUESTION_RESPONSE message is sent at once; the block
        // listeners are not attached yet, so blocked is still false and cannot hold it back.
        boolean question_response=false;
        if (extras != null) {
            coid = extras.getString("user");
            coidName = extras.getString("userName");
            TextView tv = getActivity().findViewById(R.id.textViewTitle);
            tv.setText(coidName);
            question_response=extras.getBoolean("question_response");
            if (question_response){
                sendMessage("QUESTION_RESPONSE",coid,coidName,null);
            }
        }
        Log.e(this.getClass().getCanonicalName(), "COID:" + coid);
        Log.e(this.getClass().getCanonicalName(), "COName:" + coidName);
        Log.e(this.getClass().getCanonicalName(), "MyID:" + Preferences.id);
        // Each user writes only under their own id: my flag on the partner, and the partner's flag
        // on me.
        blockRef = database.getReference(Preferences.APPBASENAME + "/block/" + Preferences.id + "/" + coid);
        blockedRef = database.getReference(Preferences.APPBASENAME + "/block/" + coid + "/" + Preferences.id);
        blockListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing node leaves the previous value in place, so the flags start at false
                // and change only when the node holds data.
                if (!dataSnapshot.exists())
                    return;
                block = dataSnapshot.getValue(Boolean.class);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        blockedListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists())
                    return;
                blocked = dataSnapshot.getValue(Boolean.class);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        // A value listener reports the current value once and then each change, so block and
        // blocked follow the database while the view exists.
        blockRef.addValueEventListener(blockListener);
        blockedRef.addValueEventListener(blockedListener);


        getActivity().setTitle(coidName);
        setHasOptionsMenu(true);
        mSwipeLayout = view.findViewById(R.id.swipeA);
        RecyclerView rv = view.findViewById(R.id.recyclerViewA);
        Button send = view.findViewById(R.id.sendButton);
        search = view.findViewById(R.id.messageWrite);

        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = new MessageRecyclerViewAdapter(getContext());
        // Messages in this list do not react to taps.
        mAdapter.setClickable(false);
        rv.setAdapter(mAdapter);
        rv.setHasFixedSize(true);
        // Pulling to refresh only redraws the adapter; nothing is fetched again from the database.
        mSwipeLayout.setOnRefreshListener(() -> {
            Toast.makeText(getContext(), getString(R.string.refresh), Toast.LENGTH_SHORT).show();
            mAdapter.notifyDataSetChanged();

            mSwipeLayout.setRefreshing(false);
        });
        // Submitting from the keyboard sends the trimmed text; blank text returns false and the
        // query is left as typed.
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (query != null) {
                    String message = query.trim();
                    if (message.equals(""))
                        return false;
                    sendMessage(message, coid, coidName, null);
                    search.setQuery("", false);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                return false;
            }
        });
        // The send button follows the same rule as a keyboard submit: trim, ignore blank, send,
        // then clear the field.
        send.setOnClickListener(v -> {
            String query = search.getQuery().toString();
            String message = query.trim();
            if (message.equals(""))
                return;
            sendMessage(message, coid, coidName, null);
            search.setQuery("", false);
        });
        // Incoming messages live under the partner's send list, keyed by this user's id.
        receiveRef = database.getReference(Preferences.APPBASENAME + "/users/" + coid + "/send/" + Preferences.id);
        receiveListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                try {
                    Log.d("Database", "getValue (userMessage):" + dataSnapshot);
                    // The child key is the push id that sendMessage or sendFake created, and it
                    // becomes the Message id.
                    String id = dataSnapshot.getKey();
                    String user = dataSnapshot.child("user").getValue(String.class);
                    String userName = dataSnapshot.child("userName").getValue(String.class);
                    String message = dataSnapshot.child("message").getValue(String.class);
                    // If "date" is missing the Long unboxes to null and throws, and the catch
                    // below skips that message.
                    Date message_date = new Date(dataSnapshot.child("date").getValue(Long.class));
                    // The stored "new" flag is inverted: stored true becomes false, stored false
                    // becomes true, and a missing flag counts as true.
                    Boolean new_message = dataSnapshot.child("new").getValue(Boolean.class);
                    if (new_message != null)
                        new_message = !new_message;
                    else new_message = true;
                    Message m = new Message(id, user, userName, new_message, message, message_date);
                    // type and sound are copied only when both children exist; a type without a
                    // sound leaves the Message fields unset.
                    if (dataSnapshot.hasChild("type")) {
                        String type = dataSnapshot.child("type").getValue(String.class);
                        if (dataSnapshot.hasChild("sound")) {
                            String sound = dataSnapshot.child("sound").getValue(String.class);
                            m.type = type;
                            m.sound = sound;

                        }
                    }


                    mAdapter.addItem(m);

                    // A message stored with new=true ends up false here and is written back as
                    // new=false, so opening the chat marks incoming messages read; the change
                    // reaches onChildChanged, which does nothing, so the message is not added
                    // twice.
                    if (!new_message) {
                        dataSnapshot.getRef().child("new").setValue(false);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Log.d("Database", "removeValue:" + dataSnapshot);
                // Only the removed key is known here, so a Message is built from it with a null
                // date and passed to the adapter's remove.
                String id = dataSnapshot.getKey();
                Message userMessage = new Message(id, id, "", true, id, null);
                mAdapter.remove(userMessage);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        // Ordering by date and keeping the last 40 loads at most the 40 newest messages of this
        // direction; when a newer one arrives the oldest leaves the window and comes through
        // onChildRemoved.
        receiveRef.orderByChild("date").limitToLast(40).addChildEventListener(receiveListener);
        sendRef = database.getReference(Preferences.APPBASENAME + "/users/" + Preferences.id + "/send/" + coid);
        sendListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                try {
                    Log.d("Database", "getValue (userMessage):" + dataSnapshot);
                    String id = dataSnapshot.getKey();
                    String user = dataSnapshot.child("user").getValue(String.class);
                    String userName = dataSnapshot.child("userName").getValue(String.class);
                    String message = dataSnapshot.child("message").getValue(String.class);
                    Date message_date = new Date(dataSnapshot.child("date").getValue(Long.class));
                    // Outgoing messages are never written back here; only the receiving side
                    // clears their "new" flag.
                    Boolean new_message = dataSnapshot.child("new").getValue(Boolean.class);
                    if (new_message != null)
                        new_message = !new_message;
                    else new_message = true;

                    Message m = new Message(id, user, userName, new_message, message, message_date);
                    if (dataSnapshot.hasChild("type")) {
                        String type = dataSnapshot.child("type").getValue(String.class);
                        if (dataSnapshot.hasChild("sound")) {
                            String sound = dataSnapshot.child("sound").getValue(String.class);
                            m.type = type;
                            m.sound = sound;
                        }
                    }


                    mAdapter.addItem(m);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Log.d("Database", "removeValue:" + dataSnapshot);
                String id = dataSnapshot.getKey();
                Message userMessage = new Message(id, id, "", true, id, null);
                mAdapter.remove(userMessage);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        // Same 40-message window for the outgoing direction, so the list shows up to 80 messages
        // in all.
        sendRef.orderByChild("date").limitToLast(40).addChildEventListener(sendListener);

        // The stamp picker is built once per view and reused each time the stamp menu item is
        // chosen.
        LayoutInflater dialogInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialoglayout = dialogInflater.inflate(R.layout.popup_stamp,
                view.findViewById(R.id.layout_root));
        RecyclerView rvStamps = dialoglayout.findViewById(R.id.recycleView);
        // Two rows scrolling sideways.
        GridLayoutManager mLayoutManager = new GridLayoutManager(dialoglayout.getContext(), 2, RecyclerView.HORIZONTAL, false);
        // Tapping a stamp sends "STAMP:<index>" through the normal path, so the block check and
        // the notification apply, then hides the picker so it can be shown again.
        StampRecyclerViewAdapter adapterStamps = new StampRecyclerViewAdapter(this.getContext(), index -> {

            sendMessage("STAMP:" + index, coid, coidName, null);
            stampsAlertDialog.hide();
        });
        rvStamps.setAdapter(adapterStamps);
        rvStamps.setLayoutManager(mLayoutManager);
        rvStamps.setHasFixedSize(true);

        AlertDialog.Builder stampsBuilder = new AlertDialog.Builder(this.getContext());
        stampsBuilder.setView(dialoglayout);

        stampsAlertDialog = stampsBuilder.create();

        userNotification = database.getReference(Preferences.APPBASENAME + "/notification/" + coid);

        userNotificationListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    // Updated only when "accept" exists; otherwise the last known value, true at
                    // first, is kept.
                    if (dataSnapshot.hasChild("accept"))
                        coidAcceptNotification = dataSnapshot.child("accept").getValue(Boolean.class);
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        userNotification.addValueEventListener(userNotificationListener);


        // The message given here is replaced by a string resource before the dialog text is read,
        // in onActivityResult.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sendImage)
                .setMessage("loadImage");
        alertDialog = builder.create();


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tag coid together with Preferences.notificationID picks out this conversation's
        // notification only.
        NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Tag coid and the id must match the ones used when the notification for this conversation
        // was posted.
        nm.cancel(coid, Preferences.notificationID);
        // Clears the unread mark on this user's summary of the conversation, the entry sendMessage
        // and sendFake rewrite under users/<me>/messages/<coid>.
        DatabaseReference userMessage = database.getReference(Preferences.APPBASENAME + "/users/" + Preferences.id +
                "/messages/" + coid).child("new");
        userMessage.setValue(false);
        // The title view lives in the activity layout, so it may be absent when this fragment is
        // hosted elsewhere.
        TextView tv = getActivity().findViewById(R.id.textViewTitle);
        if (tv != null)
            tv.setText(coidName);
    }

    /**
     * Sends a text, stamp, image or voice message: sound is the storage path of a voice clip and
     * is null for every other kind. Writes three entries, then either schedules a reply for the
     * partner "fake" or sends a push notification; returns early when the text is empty or the
     * partner has blocked this user.
     */
    private void sendMessage(String message, final String coid, final String coidUserName, String sound) {
        if (message.isEmpty())
            return;

        if (blocked) {
            Toast.makeText(getContext(), R.string.blocked, Toast.LENGTH_LONG).show();
            return;
        }
        Log.e("SendMessage", message);
        Map<String, Object> userMessage = new HashMap<>();
        userMessage.put("user", Preferences.id);
        userMessage.put("userName", Preferences.userName);
        userMessage.put("receiveUser", coid);
        userMessage.put("receiveUserName", coidUserName);
        userMessage.put("message", message);
        // The partner "fake" never reads anything, so the message is stored already read.
        if (coid.equals("fake"))
            userMessage.put("new", false);
        else
            userMessage.put("new", true);
        // ServerValue.TIMESTAMP is replaced by the server's time on write, and that is the "date"
        // the listeners order by.
        userMessage.put("date", ServerValue.TIMESTAMP);
        if (sound != null) {
            userMessage.put("type", "sound");
            userMessage.put("sound", sound);
        }

        // push() creates a new time-ordered key, so each message gets its own entry in the send
        // list.
        DatabaseReference userMessageRef = database.getReference(Preferences.APPBASENAME + "/users/" + Preferences.id +
                "/send/" + coid).push();
        userMessageRef.setValue(userMessage);
        //Change last message present to move the conversation at header of conversation list
        userMessageRef = database.getReference(Preferences.APPBASENAME + "/users/" + coid +
                "/messages/" + Preferences.id);
        // The partner's summary names this user; the one below names the partner, so each side
        // sees the other person's name in its conversation list.
        userMessage.put("conversationName", Preferences.userName);
        userMessageRef.setValue(userMessage);


        userMessageRef = database.getReference(Preferences.APPBASENAME + "/users/" + Preferences.id +
                "/messages/" + coid);
        userMessage.put("conversationName", coidUserName);
        // This user's own summary is stored as read, since they just wrote the message.
        userMessage.put("new", false);
        userMessageRef.setValue(userMessage);
        // For the partner "fake" a reply is chosen from the message text; a null reply ends here,
        // and a non-null one is posted by sendFake 2000 ms later on the shared timer thread; no
        // notification is sent either way.
        if (coid.equals("fake"))
        {
            ResponseGenerator.setUp(appContext);
            String reply=ResponseGenerator.replyTo(message);
            if (reply==null)
                return;
            TimerTask task = new TimerTask() {
                public void run() {
                    sendFake("fake", FakeTools.USERNAME, reply);
                }
            };
            timer.schedule(task,2000);
            return;

        }

        // A partner who turned notifications off still gets the message, only without a push.
        if (!coidAcceptNotification)
            return;
        String type = null;
        // The notification shows a label in place of a raw message: "IMG:<path>" becomes the image
        // string with type "image", "STAMP:3" becomes the stamp string with type "stamp", a
        // message with a sound becomes the voice string with type "voice"; plain text keeps its
        // words and a null type.
        if (!isDetached()) {
            if (message.startsWith("IMG:")) {
                message = appContext.getString(R.string.image);
                type = "image";
            } else if (message.startsWith("STAMP:")) {
                message = appContext.getString(R.string.stamp);
                type = "stamp";
            } else if (sound != null) {
                message = appContext.getString(R.string.voice);
                type = "voice";
            }else if (message.startsWith("QUESTION_RESPONSE")) {
                message = appContext.getString(R.string.response_success);
                type = "response_success";
            }
        }



        // Title is the new-message string; the body joins the sender's name and the message with a
        // full-width colon.
        Link2App.sendNotification(coid, appContext.getString(R.string.getNewMessage),
                Preferences.userName + "：" + message, "getNewMessage", type);
    }

    /**
     * Writes a message as if coid sent it. The pushed entry lands under coid's send list for me,
     * which receiveRef listens to, so it shows as incoming. The paths use the field coid, which is
     * always "fake" when this is scheduled.
     */
    private void sendFake(String user, String userName, String message) {

        // new=true lets the receive listener show this reply as unread and then mark it read, and
        // leaves this user's summary unread until onResume clears it.
        Map<String, Object> userMessage = new HashMap<>();
        userMessage.put("user", user);
        userMessage.put("userName", userName);
        userMessage.put("receiveUser", Preferences.id);
        userMessage.put("receiveUserName", Preferences.userName);
        userMessage.put("message", message);
        userMessage.put("new", true);
        userMessage.put("date", ServerValue.TIMESTAMP);

        DatabaseReference userMessageRef = database.getReference(Preferences.APPBASENAME + "/users/" + coid +
                "/send/" + Preferences.id).push();
        userMessageRef.setValue(userMessage);
        //Change last message present to move the conversation at header of conversation list
        userMessageRef = database.getReference(Preferences.APPBASENAME + "/users/" + coid +
                "/messages/" + Preferences.id);
        userMessage.put("conversationName", Preferences.userName);
        userMessageRef.setValue(userMessage);


        userMessageRef = database.getReference(Preferences.APPBASENAME + "/users/" + Preferences.id +
                "/messages/" + coid);
        userMessage.put("conversationName", userName);
        userMessageRef.setValue(userMessage);


    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.chat_menu, menu);

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Image, stamp and voice are refused with a toast while the partner blocks this user;
        // block, report and remove are always available.
        if (item.getItemId() == R.id.menuSendImage) {
            if (blocked) {
                Toast.makeText(getContext(), R.string.blocked, Toast.LENGTH_LONG).show();
                return true;
            } else {
                sendImage();
                return true;
            }
        } else if (item.getItemId() == R.id.menuStamp) {
            if (blocked) {
                Toast.makeText(getContext(), R.string.blocked, Toast.LENGTH_LONG).show();
                return true;
            } else {
                stampsAlertDialog.show();
                return true;
            }
        } else if (item.getItemId() == R.id.menuVoice) {
            if (blocked) {
                Toast.makeText(getContext(), R.string.blocked, Toast.LENGTH_LONG).show();
                return true;
            } else {
                recordVoice();
                return true;
            }
        } else if (item.getItemId() == R.id.menuBlock) {
            blockUser();
            return true;
        } else if (item.getItemId() == R.id.menuSignal) {
            signalUser();
            return true;
        } else if (item.getItemId() == R.id.menuRemove) {
            remove();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Toggles the block on the partner using the last value the block listener read: with block
     * false the id is added to the local list and true is written, and the listener then sets
     * block to true, so the next call undoes it.
     */
    private void blockUser() {
        if (block) {
            Toast.makeText(getContext(), R.string.deblock_did, Toast.LENGTH_LONG).show();
            Preferences.blockedUsers.remove(coid);
        } else {
            Toast.makeText(getContext(), R.string.block_did, Toast.LENGTH_LONG).show();
            Preferences.blockedUsers.add(coid);
        }
        // The local list is saved before the database write, so the profile and the database can
        // differ if the write fails.
        Preferences.saveUserProfile(getActivity());
        blockRef.setValue(!block);
    }

    /**
     * Reports the partner: the id is kept in the local profile, and signal/<me>/<coid> is set to
     * true.
     */
    private void signalUser() {
        Toast.makeText(getContext(), R.string.signal_did, Toast.LENGTH_LONG).show();
        Preferences.signaledUsers.add(coid);
        Preferences.saveUserProfile(getActivity());
        DatabaseReference signalRef = database.getReference(Preferences.APPBASENAME + "/signal/" + Preferences.id + "/" + coid);
        signalRef.setValue(true);
    }

    /**
     * Records a voice clip while a dialog is open, and on Stop uploads it to Storage and sends it
     * as a message whose sound is the storage path.
     */
    private void recordVoice() {
        Activity context = getActivity();
        if (context == null)
            return;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Without the permission this only asks (after a refusal, with the reason first) and
            // returns, so recording starts on a later tap.
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.RECORD_AUDIO))
                Toast.makeText(getContext(),R.string.voice,Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions(context,
                    new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            return;
        }
        // Devices without a microphone get an error toast and nothing is recorded.
        PackageManager packageManager = context.getPackageManager();


        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)){

            Toast.makeText(getContext(),R.string.error,Toast.LENGTH_LONG).show();
            return;
        }
        // The clip goes to the app's private files directory, which needs no storage permission.
        File file=new File(context.getFilesDir(), "tmp"+ServerValue.TIMESTAMP+".mpg4");

        // MediaRecorder needs this order: source, output format, output file, encoder, then
        // prepare; setting them out of order throws an IllegalStateException, caught below.
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(file.getPath());
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.prepare();
        } catch (IOException | RuntimeException e) {
            // On failure the recorder is released so the audio hardware is freed before returning.
            recorder.release();
            Toast.makeText(getContext(),R.string.error,Toast.LENGTH_LONG).show();
            Log.e(getClass().getSimpleName(), "prepare() failed");
            e.printStackTrace();
            return ;
        }
        // Recording runs until one of the dialog buttons is pressed.
        recorder.start();
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(R.string.voice);
        dialog.setMessage(R.string.voice_recording);
        dialog.setPositiveButton(R.string.voice_stop, (dialogInterface, which) -> {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // Stopped before anything was recorded: there is nothing to send.
                recorder.release();
                Toast.makeText(getContext(),R.string.error,Toast.LENGTH_LONG).show();
                return;
            }
            // The recorder is released before the upload, so the file is complete when it is read.
            recorder.release();
            dialogInterface.dismiss();
            StorageReference storageRef = FirebaseStorage.getInstance().getReference();
            // The storage path comes from the user id and the current time in milliseconds, and it
            // is reused as the message's sound value.
            String url=Buffer.getSoundUrl(Preferences.id,String.valueOf(System.currentTimeMillis()));
            StorageReference soundRef=storageRef.child(url);


            soundRef.putFile(Uri.fromFile(file))
                    .addOnFailureListener(exception -> {
                        // The upload can finish after the fragment has left its activity, so
                        // toasts are shown only while a context is still attached.
                        if (getContext()!=null){
                            Toast.makeText(getContext(),getString(R.string.error)+exception.getMessage(),Toast.LENGTH_LONG).show();
                        }
                        exception.printStackTrace();
                    })
                    .addOnSuccessListener(taskSnapshot -> {
                        if (getContext()!=null){
                            Toast.makeText(getContext(),R.string.send_voice,Toast.LENGTH_LONG).show();
                        }
                        // appContext is used because getContext may already be null when the
                        // upload ends.
                        sendMessage(appContext.getString(R.string.voice), coid, coidName, url);

                    });
        });
        // Cancel stops and releases the recorder without uploading; a stop that fails because
        // nothing was recorded is only logged.
        dialog.setNegativeButton(R.string.voice_cancel, (dialogInterface, i)->{
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            recorder.release();
            dialogInterface.dismiss();
        });
        dialog.create().show();


    }
    /**
     * Opens the system picker for any image; the result arrives in onActivityResult under request
     * code 2.
     */
    private void sendImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);// 只要返回可以打开的文件

        startActivityForResult(intent, 2);


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_CANCELED && getContext() != null) {
            try {

                Uri uri = data.getData();

                Bitmap bitmap = ImageTool.reduce(
                        getContext()
                        , uri, 640);


                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                // JPEG at quality 70 keeps the upload and the Vision request small.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                byte[] dataImage = baos.toByteArray();

                // The dialog is shown first and its text then updated, so the check message is
                // visible while the background work runs.
                alertDialog.show();
                alertDialog.setMessage(getString(R.string.check_image));
                // The Vision request is a blocking network call, so it runs on AsyncTask's
                // background pool, and every dialog change goes back through runOnUiThread.
                AsyncTask.execute(() -> {
                    try {
                        // The Vision check is skipped for a user with at least one good image and
                        // no bad ones: good=3, bad=0 uploads at once; good=3, bad=1 or good=0,
                        // bad=0 is checked.
                        if (Preferences.uploadGoodImageCount>0&&Preferences.uploadBadImageCount<1){
                            getActivity().runOnUiThread(() -> alertDialog.setMessage(getString(R.string.good_image_send)));
                            Preferences.addGoodImage(getActivity());
                            uploadImage(dataImage);
                            return;
                        }
                        Vision.Images.Annotate annotateRequest =
                                RestrictionImage.prepareAnnotationRequest(dataImage,getActivity());

                        BatchAnnotateImagesResponse response = annotateRequest.execute();
                        getActivity().runOnUiThread(() -> {
                            // A bad image is counted, uploaded to a separate path and never sent
                            // as a message; a good one is counted and sent.
                            if (RestrictionImage.isBad(response)) {
                                alertDialog.setMessage(getString(R.string.bad_image));
                                Preferences.addBadImage(getActivity());
                                uploadBadImage(dataImage);
                            } else {
                                alertDialog.setMessage(getString(R.string.good_image_send));
                                Preferences.addGoodImage(getActivity());
                                uploadImage(dataImage);
                            }
                        });

                    } catch (IOException e) {
                        Log.d("Image", "failed to make API request because of other" +
                                " IOException " + e.getMessage());
                        getActivity().runOnUiThread(() -> alertDialog.setMessage(getString(R.string.error)));
                    }
                });


            } catch (Exception | Error e) {

                e.printStackTrace();

            }
        }

    }

    /**
     * Uploads an accepted image and, once Storage confirms, sends "IMG:<path>" so the receiver can
     * load it from that path.
     */
    private void uploadImage(byte[] dataImage) {
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        String url=Buffer.getImageUrl(Preferences.id,String.valueOf(System.currentTimeMillis()));
        StorageReference imageRef=storageRef.child(url);


        imageRef.putBytes(dataImage)
                .addOnFailureListener(exception -> {

                    // appContext is used for the texts because the upload can finish after the
                    // fragment has left its activity.
                    alertDialog.setMessage(appContext.getString(R.string.error));
                })
                .addOnSuccessListener(taskSnapshot -> {
                    alertDialog.setMessage(appContext.getString(R.string.image_sent));
                    sendMessage("IMG:" + url, coid, coidName, null);

                });


    }

    /**
     * Stores a rejected image at the path Buffer.getBadImageUrl gives; no message is sent and the
     * outcome of the upload is not observed.
     */
    private void uploadBadImage(byte[] dataImage) {
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        String url=Buffer.getBadImageUrl();
        StorageReference imageRef=storageRef.child(url);


        imageRef.putBytes(dataImage);

    }

    /**
     * Asks for confirmation, then deletes this user's summary and sent list for the conversation
     * and leaves the screen. The partner's copies and the partner's messages to this user are not
     * touched.
     */
    private void remove() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());

        dialog.setMessage(getString(R.string.convRemove));
        dialog.setTitle(getString(R.string.remove));
        dialog.setPositiveButton(R.string.ok,(dialogInterface, which)-> {
                FirebaseDatabase database = FirebaseDatabase.getInstance();
                DatabaseReference myMessage = database.getReference(Preferences.APPBASENAME + "/users/" +
                        Preferences.id + "/messages/" + coid);
                // Removing the send list also reaches sendListener as removals, but the fragment
                // is closed right after.
                myMessage.removeValue();
                myMessage = database.getReference(Preferences.APPBASENAME + "/users/" + Preferences.id +
                        "/send/" + coid);
                myMessage.removeValue();
            dialogInterface.dismiss();
            getActivity().onBackPressed();

        });
        dialog.setNegativeButton(R.string.cancel,(dialogInterface, which)->{
                dialogInterface.dismiss();
        });
        dialog.create().show();
    }
    /**
     * Every listener attached in onCreateView is detached here, so database callbacks stop
     * reaching this fragment once its view is destroyed.
     */
    @Override
    public void onDestroyView() {
        // Each pair is checked before detaching, since the ref or the listener may be null if
        // onCreateView stopped early.
        if (blockRef!=null){
            if (blockListener!=null){
                blockRef.removeEventListener(blockListener);
            }
        }
        if (blockedRef!=null){
            if (blockedListener!=null){
                blockedRef.removeEventListener(blockedListener);
            }
        }

        if (receiveRef!=null){
            if (receiveListener!=null){
                receiveRef.removeEventListener(receiveListener);
            }
        }

        if (sendRef!=null){
            if (sendListener!=null){
                sendRef.removeEventListener(sendListener);
            }
        }
        if (coidAcceptNotification!=null){
            if (userNotificationListener!=null){
                userNotification.removeEventListener(userNotificationListener);
            }
        }

        super.onDestroyView();
    }
}
