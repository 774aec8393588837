/*
 * Shows a live wall of chat messages from a Firebase Realtime Database list, lets the user post
 * text or recorded voice messages to it, and handles an in-app premium purchase. onCreateView does
 * most of the wiring: it subscribes to the last messages, sets up the billing client and dialogs,
 * and may inject a robot or fake message locally. Posting always runs two things in parallel: a
 * chatbot probe over a TaiwaSocket that may pop a suggestion dialog, and sendMessage, which
 * validates and pushes the message map. A static Timer runs delayed work off the UI thread, so
 * anything touching views hops back through runOnUiThread.
 */
package mibelio.chatapplib.fragment;

import mibelio.chatapplib.CategoryActivity;
import mibelio.chatapplib.ChatbotActivity;
import mibelio.chatapplib.R;
import mibelio.chatapplib.chatbot.Receiver;
import mibelio.chatapplib.chatbot.TagConverter;
import mibelio.chatapplib.chatbot.TaiwaSocket;
import mibelio.chatapplib.data.Message;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.fake.FakeTools;
import mibelio.chatapplib.tool.Buffer;
import mibelio.chatapplib.tool.MessageRecyclerViewAdapter;
import mibelio.chatapplib.tool.Restriction;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class WallFragment extends Fragment implements PurchasesUpdatedListener{

    /**
     * Grid width requested by the caller; onCreateView may raise it to 2 on large screens, and any
     * value of 1 or less selects a plain vertical list.
     */
    private int mColumnCount = 1;
    private static final String ARG_COLUMN_COUNT = "column-count";

    /**
     * Shared by every instance of the fragment; its single background thread runs both the chatbot
     * timeout and the fake-message check.
     */
    private static final Timer timer = new Timer();
    private static final Random rand = new Random();
    private MessageRecyclerViewAdapter adapter;
    /**
     * Points at the wall's message list; sendMessage pushes to it and onDestroyView detaches the
     * listener from it.
     */
    private DatabaseReference wallRef;
    private EditText messageEdit;
    private SwipeRefreshLayout mSwipe;
    /**
     * Set when the chatbot connection is ready and cleared once a reply arrives; read from the
     * timer thread, the socket callbacks and onPause.
     */
    private TaiwaSocket socket;
    /**
     * Built once per view and reused for each chatbot reply, which is why its buttons hide it
     * instead of dismissing it.
     */
    private AlertDialog alertDialogBot;
    private TextView alertTextMessage;

    /**
     * Stores the column count in the arguments bundle so it is restored with the fragment;
     * onCreate reads it back.
     */
    public static WallFragment newInstance(int columnCount) {
        WallFragment fragment = new WallFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the field keeps its default of 1, giving a single-column list.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title view belongs to the hosting activity's layout, so it may be absent; the null
        // check skips hosts without it.
        TextView textViewTitle = getActivity().findViewById(R.id.textViewTitle);
        if (textViewTitle!=null){
            textViewTitle.setText(R.string.app_name);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_wall_list, container, false);

        setHasOptionsMenu(true);

        Button sendButton = view.findViewById(R.id.wallSendButton);
        messageEdit = view.findViewById(R.id.wallTextEdit);
        mSwipe = view.findViewById(R.id.swipe);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        Button buttonHima = view.findViewById(R.id.buttonHima);
        Button buttonLove = view.findViewById(R.id.buttonLove);
        Button buttonSoudan = view.findViewById(R.id.buttonSoudan);
        Button buttonStudy = view.findViewById(R.id.buttonStudy);

        // The four category buttons differ only in the "category" extra they pass to
        // CategoryActivity.
        buttonHima.setOnClickListener((v) ->{
            Intent intent = new Intent(getActivity(), CategoryActivity.class);
            intent.putExtra("category", "hima");
            getActivity().startActivity(intent);
        });

        buttonLove.setOnClickListener((v) ->{
            Intent intent = new Intent(getActivity(), CategoryActivity.class);
            intent.putExtra("category", "love");
            getActivity().startActivity(intent);
        });

        buttonSoudan.setOnClickListener((v) ->{
            Intent intent = new Intent(getActivity(), CategoryActivity.class);
            intent.putExtra("category", "soudan");
            getActivity().startActivity(intent);
        });

        buttonStudy.setOnClickListener((v) ->{
            Intent intent = new Intent(getActivity(), CategoryActivity.class);
            intent.putExtra("category", "study");
            getActivity().startActivity(intent);
        });

        wallRef = FirebaseDatabase.getInstance().getReference(Preferences.APPBASENAME+"/wall/messages");
        // The chatbot check runs before sendMessage and with the same trimmed text, so it still
        // fires even when sendMessage rejects the text.
        sendButton.setOnClickListener((v)->{
            String message = messageEdit.getText().toString().trim();
            messageEdit.setText("");
            checkChatBot(message);
            sendMessage(message, null);
        });

        // Large and extra-large screens always get two columns, overriding whatever newInstance
        // received.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            mColumnCount = 2;
        }else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE){
            mColumnCount = 2;
        }

        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), mColumnCount));
        }
        recyclerView.setAdapter(adapter = new MessageRecyclerViewAdapter(getActivity()));
        recyclerView.setHasFixedSize(true);

        // Each snapshot is a child of the messages list whose keys match those written by
        // sendMessage.
        eventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
                // A new message has been added
                Log.i("Database", "getValue:" +dataSnapshot);

                String id = dataSnapshot.getKey();

                String userFireId = dataSnapshot.child("userFireID").getValue(String.class);
                String userName = dataSnapshot.child("userName").getValue(String.class);
                String message = dataSnapshot.child("message").getValue(String.class);
                // The date is the server timestamp written by sendMessage, converted from epoch
                // milliseconds.
                Date date = new Date(dataSnapshot.child("date").getValue(Long.class));
                Boolean isPremium = dataSnapshot.child("premium").getValue(Boolean.class);
                // sendMessage only writes "premium" for premium users, so a missing value means a
                // normal user.
                if (isPremium==null){
                    isPremium = false;
                }

                // Blocked or reported authors are filtered only here; their messages are never
                // added to the adapter.
                if (Preferences.blockedUsers.contains(userFireId)){
                    return;
                }

                if (Preferences.signaledUsers.contains(userFireId)){
                    return;
                }

                // Voice posts carry both "type" and "sound"; anything missing either is shown as
                // plain text.
                if (dataSnapshot.hasChild("type") && dataSnapshot.hasChild("sound")) {
                    String type = dataSnapshot.child("type").getValue(String.class);
                    String soundUrl = dataSnapshot.child("sound").getValue(String.class);
                    Message msg = new Message(id, userFireId, userName, true, message, date, type, soundUrl, isPremium);
                    adapter.addItem(msg);
                } else {
                    Message msg = new Message(id, userFireId, userName, true, message, date, isPremium);
                    adapter.addItem(msg);
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {
                // A message has changed
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                // A message has been removed
                Log.d("Database", "getValue:" +dataSnapshot);

                // Builds a Message from the same fields as onChildAdded, minus type and sound, and
                // hands it to the adapter to remove.
                String id = dataSnapshot.getKey();

                String userFireId = dataSnapshot.child("userFireID").getValue(String.class);
                String userName = dataSnapshot.child("userName").getValue(String.class);
                String message = dataSnapshot.child("message").getValue(String.class);
                Date date = new Date(dataSnapshot.child("date").getValue(Long.class));
                Boolean isPremium = dataSnapshot.child("premium").getValue(Boolean.class);
                if (isPremium==null){
                    isPremium = false;
                }

                Message msg = new Message(id, userFireId, userName, true, message, date, isPremium);
                adapter.remove(msg);
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {
                // A message has changed position
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // An error occurred during retrieving data from DB

            }
        };

        // Only the 35 most recent messages by date are delivered; as new ones arrive, older ones
        // leaving that window come through onChildRemoved.
        wallRef.orderByChild("date").limitToLast(35).addChildEventListener(eventListener);

        // Pull-to-refresh only redraws the adapter's current items; it does not query the database
        // again.
        mSwipe.setOnRefreshListener(()->{
            adapter.notifyDataSetChanged();
            mSwipe.setRefreshing(false);
        });

        // This fragment is the purchase listener, so completed purchases arrive in
        // onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(getActivity()).enablePendingPurchases().setListener(this).build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) { }
            @Override
            public void onBillingServiceDisconnected() { }
        });

        // Re-derives the premium flag from owned purchases on a background thread: it resets to
        // false, then becomes true if any purchase matches the SKU and is in the PURCHASED state.
        // If the purchase list is null, the flag and saved profile are left as they were.
        AsyncTask.execute(()->{

            Purchase.PurchasesResult queryPurchase = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
            Log.d("TEST", "checkPurchases: "+queryPurchase.getResponseCode()+" "+queryPurchase.toString());

            List<Purchase> purchases = queryPurchase.getPurchasesList();
            if (purchases != null) {
                Preferences.isPremium = false;
                for (Purchase purchase : purchases) {
                    Log.e("TEST", "checkPurchases: "+purchase.getSku());
                    if (purchase.getSku().equals(Preferences.SKU)
                            && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        Preferences.isPremium = true;
                    }
                }
                Preferences.saveUserProfile(getActivity());
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.premiumTitle);
        builder.setMessage(R.string.premiumExplanation);

        // Looks up the single premium SKU, then starts the purchase flow with the first result; an
        // empty or null result shows an error toast instead.
        builder.setPositiveButton(R.string.premiumBuy, (dialog,id2)->{

            SkuDetailsParams skuDetailsParamsSuscription = SkuDetailsParams.newBuilder()
                    .setSkusList(Collections.singletonList(Preferences.SKU))
                    .setType(BillingClient.SkuType.INAPP)
                    .build();

            mBillingClient.querySkuDetailsAsync(skuDetailsParamsSuscription, (result, skuDetailsList)->{

                if (skuDetailsList==null || skuDetailsList.isEmpty()){
                    Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
                    return;
                }

                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsList.get(0)).build();

                BillingResult buyResult = mBillingClient.launchBillingFlow(getActivity(),purchaseParams);


                // An already-owned item marks the user premium right away; any other response code
                // resets the flag to false, and a successful purchase is later handled by
                // onPurchasesUpdated.
                if (buyResult.getResponseCode()==BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
                    Preferences.isPremium = true;
                    Preferences.saveUserProfile(getActivity());
                    Toast.makeText(getActivity(), R.string.isPremium, Toast.LENGTH_LONG).show();

                }else{
                    Preferences.isPremium = false;
                    Preferences.saveUserProfile(getActivity());
                }
            });
        });

        builder.setNegativeButton(R.string.cancel, (DialogInterface dialog, int id2)->{
            dialog.cancel();
        });

        premiumDialog = builder.create();

        // Must run after the adapter is set, because the delayed task reads and adds to it.
        checkFake();

        if (Preferences.DISPLAY_ROBOT) {
            addRobot();
        }

        LayoutInflater dialogInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The chatbot popup is inflated once here; checkChatBot only changes its text and shows
        // it.
        View alertView = dialogInflater.inflate(R.layout.popup_chatbot, view.findViewById(R.id.layout_root));
        AlertDialog.Builder botDialogBuilder = new AlertDialog.Builder(getContext());
        botDialogBuilder.setView(alertView);
        alertDialogBot = botDialogBuilder.create();
        alertTextMessage = alertView.findViewById(R.id.alertTextMessage);
        Button buttonNoSpeak = alertView.findViewById(R.id.buttonNoSpeak);
        Button buttonSpeak = alertView.findViewById(R.id.buttonSpeak);

        buttonNoSpeak.setOnClickListener((v)->{
            alertDialogBot.hide();
        });

        buttonSpeak.setOnClickListener((v)->{

            // The click can arrive after the fragment has detached, when there is no activity to
            // start ChatbotActivity from.
            if (getActivity()==null){
                return;
            }

            alertDialogBot.hide();
            Intent intent = new Intent(getActivity(), ChatbotActivity.class);
            getActivity().startActivity(intent);
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.wall_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The voice item opens the recording dialog, and the premium item shows the dialog built
        // in onCreateView.
        if (item.getItemId()==R.id.menuSound){
            soundPost();
            return true;
        }

        if (item.getItemId()==R.id.menuPremium){
            premiumDialog.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private AlertDialog premiumDialog;

    /**
     * State of the voice dialog, shared by its buttons and cancel listener and reset each time
     * soundPost opens the dialog.
     */
    private boolean recording = false;
    private MediaRecorder mRecorder = null;
    /**
     * Storage path of the last uploaded recording; null until a recording has been stopped, and
     * the Send button requires it.
     */
    private String audioURL = null;

    private void soundPost(){

        Activity activity = getActivity();
        if (activity==null){
            return;
        }

        // Without permission this only asks for it (request code 1) and returns, so the user has
        // to open the dialog again after granting.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
                Toast.makeText(getContext(), R.string.voice, Toast.LENGTH_LONG).show();
            }
            ActivityCompat.requestPermissions(activity,new String[]{Manifest.permission.RECORD_AUDIO},1);
            return;
        }

        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)){
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        final View alertView = activity.getLayoutInflater().inflate(R.layout.popup_soud_post, null);
        alertDialogBuilder.setView(alertView);

        final TextView textViewTitle = alertView.findViewById(R.id.textViewTitle);
        final TextView textViewInfo = alertView.findViewById(R.id.textViewInfo);

        final EditText editTextMessage = alertView.findViewById(R.id.messageEditText);
        final Button buttonRecord = alertView.findViewById(R.id.recordButton);
        final Button buttonListen = alertView.findViewById(R.id.buttonListen);
        final Button buttonSend = alertView.findViewById(R.id.sendButton);

        final AlertDialog dialog = alertDialogBuilder.create();

        // Cancelling during a recording stops the recorder first; stop() throws a RuntimeException
        // when nothing was captured, which is caught so that release() still runs.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                Log.e(getClass().getSimpleName(), "onCancel");

                if (mRecorder!=null){
                    if (recording){
                        try {
                            mRecorder.stop();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                    mRecorder.release();
                }

                recording = false;
            }
        });

        recording = false;
        audioURL = null;

        // The recording is written to this local file; Listen plays it back from here rather than
        // from storage.
        File file = new File(activity.getFilesDir(),"tmp"+ServerValue.TIMESTAMP+".mpg4");

        buttonRecord.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The record button toggles: the first tap starts a recorder capped at 60000 ms
                // (one minute), the next tap stops and uploads.
                if (!recording){

                    if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)){
                        Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                        Log.e(getClass().getSimpleName(), "error");
                        return;
                    }


                    try{
                        mRecorder = new MediaRecorder();
                        mRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
                        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        mRecorder.setOutputFile(file.getPath());
                        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                        mRecorder.setMaxDuration(60000);
                        mRecorder.prepare();

                        recording = true;
                        audioURL = null;
                        mRecorder.start();

                        textViewTitle.setText(R.string.voice_recording);
                        buttonRecord.setText(R.string.voice_stop);

                    }catch (IOException | RuntimeException e){
                        // A recorder that failed during setup is released so the microphone is not
                        // held.
                        mRecorder.release();

                        Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                        recording = false;
                        e.printStackTrace();
                    }
                }else{
                    try {
                        mRecorder.stop();
                    } catch (RuntimeException e) {
                        // Stopped before anything was recorded: there is nothing to send.
                        mRecorder.release();
                        recording = false;
                        Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                        return;
                    }
                    mRecorder.release();

                    buttonListen.setVisibility(View.VISIBLE);

                    recording = false;

                    final StorageReference storageRef = FirebaseStorage.getInstance().getReference();
                    // The same path names the storage object and is what sendMessage stores in the
                    // message's "sound" field.
                    audioURL = Buffer.getSoundUrl(Preferences.id,String.valueOf(System.currentTimeMillis()));

                    StorageReference soundRef = storageRef.child(audioURL);
                    // The upload runs asynchronously; its listeners only show toasts and check
                    // getContext in case the fragment has detached meanwhile.
                    UploadTask uploadTask = soundRef.putFile(Uri.fromFile(file));

                    textViewInfo.setText(R.string.voice_recorded);

                    uploadTask
                            .addOnFailureListener((failure)->{
                                if (getContext()!=null){
                                    Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                                }
                            })
                            .addOnSuccessListener((snapshot)->{
                                if (getContext()!=null){
                                    Toast.makeText(getContext(), R.string.send_voice, Toast.LENGTH_LONG).show();
                                }
                            });
                }
            }
        });

        buttonListen.setOnClickListener((v)->{

            // Playback is only offered once a recording has been stopped, which is when audioURL
            // is set.
            boolean play = audioURL != null;

            if (play && !audioURL.isEmpty()){
                MediaPlayer mPlayer = MediaPlayer.create(getActivity(), Uri.fromFile(file));
                if (mPlayer!= null){
                    // Each tap creates its own player, which releases itself when playback
                    // completes.
                    mPlayer.setOnCompletionListener(MediaPlayer::release);
                    mPlayer.setVolume(100f,100f);
                    mPlayer.start();
                }
            }
        });

        buttonSend.setOnClickListener((v)->{
            String message = editTextMessage.getText().toString();

            // Sending needs a stopped recording; the text is still checked by sendMessage, so a
            // voice post also needs at least two characters.
            if (audioURL==null || audioURL.isEmpty()){
                Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                return;
            }

            sendMessage(message, audioURL);

            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Rejects the message in order on length, content, and posting date, showing a different toast
     * for each; only when all pass does it record the posting date and push a new child. Example:
     * "a" fails the length check, and "ok" moves on to the Restriction checks.
     */
    private void sendMessage(String message, String audioURL) {

        if (message == null || message.length()<2){
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
            return;
        }

        if (Restriction.isNotAcceptedStrict(message)){
            Toast.makeText(getContext(), R.string.restrictionError, Toast.LENGTH_SHORT).show();
            return;
        }

        // vérifier date dernière technique et non expriée

        if (Restriction.checkDate()){
            Toast.makeText(getContext(), R.string.dateError, Toast.LENGTH_SHORT).show();
            return;
        }

        Preferences.saveDate(getActivity());

        // These keys are the ones the child listener in onCreateView reads back.
        Map<String, Object> map = new HashMap<>();
        map.put("userFireID", Preferences.id);
        map.put("userName", Preferences.userName);
        map.put("userPlace", Preferences.userPlace);
        map.put("userAge", Preferences.userAge);
        map.put("sex", Preferences.userSex);
        map.put("message", message);

        if (Preferences.isPremium) {
            map.put("premium", true);
        }

        if (audioURL != null) {
            map.put("type", "sound");
            map.put("sound", audioURL);
        }else{
            map.put("type", "text");
        }

        map.put("lang", Locale.getDefault().getLanguage());
        // The date is filled in by the server, so ordering by "date" follows server time rather
        // than the device clock.
        map.put("date", ServerValue.TIMESTAMP);
        // push() creates a new key for each post, so posting the same text twice gives two
        // separate messages.
        wallRef.push().setValue(map);
    }

    /**
     * Kept as a field so onDestroyView can detach the same listener it attached.
     */
    private ChildEventListener eventListener;

    /**
     * The robot message exists only in the local adapter and is never written to the database.
     */
    private void addRobot(){

        Message msg = new Message("ROBOTPUB", "robot",  getString(R.string.chatbot_name), true, getString(R.string.chatbot_message), FakeTools.getRandomDate(24));
        adapter.addItem(msg);
    }

    /**
     * Sends the posted text to the chatbot service and shows its reply in the popup. A timer stops
     * the socket 5 seconds (5000 ms) after the call, whether or not a reply came.
     */
    private void checkChatBot(final String message) {

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Read once: the socket's reader thread may set the field to null meanwhile.
                TaiwaSocket current = socket;
                if (current != null) {
                    current.stop();
                }
            }
        }, 5000);

        TaiwaSocket.createTaiwaSocket(getString(R.string.default_lang), Preferences.APPBASENAME + "-post", new Receiver() {
            @Override
            public void init(TaiwaSocket _socket) {
                // A null socket means the connection could not be made, so nothing is sent and the
                // field stays as it was.
                if (_socket == null) return;

                socket = _socket;
                socket.sendAsync(message);
                socket.readAsync();
            }

            @Override
            public void receiveData(String data) {}

            @Override
            public void receiveMessage(final String data) {

                if (data != null && !data.isEmpty()) {
                    // This reply only closes the socket and shows no dialog.
                    if (data.equals("<state:vide>")) {

                        if (socket != null) {
                            socket.stop();
                            socket = null;
                        }

                    } else {

                        final String text = TagConverter.convertToText(data);
                        // A reply the converter cannot turn into text is dropped, and the socket
                        // is left for the timer to stop.
                        if (text == null) {
                            return;
                        }

                        if (socket != null) {
                            socket.stop();
                            socket = null;
                        }

                        Activity activity = getActivity();
                        if (activity==null){
                            return;
                        }

                        // Receiver callbacks do not run on the UI thread, so the dialog is updated
                        // and shown through the activity.
                        activity.runOnUiThread(()->{

                            alertTextMessage.setText(text);
                            alertDialogBot.show();
                        });
                    }
                }
            }
        });
    }

    private void checkFake() {

        // à 40 pour cent et si pas trop récent
        if (rand.nextDouble() < 0.6) {
            // nextDouble is below 0.6 in about 60 percent of calls, which then return without
            // scheduling anything.
            return;
        }

        TimerTask task = new TimerTask() {
            @Override
            public void run() {

                // Runs on the shared timer thread two seconds later, by which time the fragment
                // may have detached.
                Activity activity = getActivity();
                if (activity==null){
                    return;
                }

                activity.runOnUiThread(()->{
                    List<Message> list = adapter.getItems();
                    if (!list.isEmpty()) {
                        // The first item in the adapter's list decides: if its date is less than
                        // 21600000 ms (6 hours) old, no fake message is added. An empty list
                        // always gets one.
                        long time = list.get(0).getDate().getTime();
                        if (time + 21600000L > new Date().getTime()) {
                            return;
                        }
                    }
                    adapter.addItem(FakeTools.getFakeMessage());
                });
            }
        };

        timer.schedule(task, 2000);
    }

    @Override
    public void onDestroyView() {

        // Detaching the listener keeps database callbacks from reaching the adapter of a destroyed
        // view.
        if (wallRef != null) {
            if (eventListener != null) {
                wallRef.removeEventListener(eventListener);
            }
        }

        super.onDestroyView();
    }

    @Override
    public void onPause() {

        // Stops a chatbot request still in flight; the field is not cleared here, so a later stop
        // from the timer or a reply may act on the same socket.
        if (socket != null) {
            socket.stop();
        }

        super.onPause();
    }

    private BillingClient mBillingClient;

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

        // Only an OK result can grant premium here; this method never sets the flag back to false.
        if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK){

            if (list!=null) {
                for (Purchase purchase : list) {
                    if (purchase.getSku().equals(Preferences.SKU)
                            && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        Preferences.isPremium = true;
                        Preferences.saveUserProfile(getActivity());
                    }
                }
            }
        }
    }
}
