/*
 * Shows another user's profile read from the Firebase Realtime Database, with six image buttons,
 * an optional map, a send-message button and a menu to block or report that user. onCreateView
 * takes the user id from the hosting activity's intent extras or from the fragment arguments,
 * wires the views and starts the image loads. It then attaches two value listeners: one on this
 * viewer's block flag for that user, and one on the user's profile node, whose updates reach the
 * views through setProfile. blockUser and signalUser write both to the local Preferences lists and
 * to the database, and onDestroy detaches both listeners. onResume may offer an interstitial ad
 * behind a confirmation dialog.
 */
package mibelio.chatapplib.fragment;

import mibelio.chatapplib.ChatbotActivity;
import mibelio.chatapplib.MessageActivity;
import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.data.Profile;
import mibelio.chatapplib.tool.Buffer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Random;

public class ProfileFragment extends Fragment {

    private static final String TAG = "ProfileFragment";
    /**
     * Shared by every instance; onResume draws one boolean from it, so an ad load is tried on
     * about half of the resumes that qualify.
     */
    private static final Random RANDOM = new Random();

    private TextView name;
    private TextView profileId;
    private TextView place;
    private TextView sex;
    private TextView age;
    private TextView profileText;

    private SwipeRefreshLayout mSwipe;
    private SupportMapFragment mapFragment;
    private InterstitialAd mInterstitialAd;
    /**
     * Counts ads that finished loading and were offered in the dialog; once it reaches 2, onResume
     * stops requesting more for this fragment instance.
     */
    private short adCount = 0;

    private DatabaseReference userProfileRef;
    private DatabaseReference blockRef;
    private ValueEventListener postListener;
    private ValueEventListener blockListener;
    private FirebaseDatabase database;
    /**
     * Kept so the block listener can retitle the item when the flag changes after the menu was
     * built; null until onCreateOptionsMenu runs.
     */
    private MenuItem menuBlockItem;

    private String userID = "null";
    /**
     * Mirrors the database flag under block/<own id>/<userID>; only blockListener changes it, and
     * it stays false while that node does not exist.
     */
    private boolean isBlocked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_profil, container, false);
        setHasOptionsMenu(true);

        // Intent extras from the hosting activity take precedence; the fragment arguments are used
        // only when the activity was started without extras.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle == null) {
            bundle = getArguments();
        }
        // With no "user" key, the defaultName string becomes the id, and every path and image URL
        // below is built from it.
        userID = bundle.getString("user", getString(R.string.defaultName));

        mSwipe = view.findViewById(R.id.swipe);
        name = view.findViewById(R.id.profilName);
        profileId = view.findViewById(R.id.profilIDDisplay);
        place = view.findViewById(R.id.profilPlace);
        sex = view.findViewById(R.id.profilSex);
        age = view.findViewById(R.id.profilAge);
        profileText = view.findViewById(R.id.profilProfil);
        Button sendMessageButton = view.findViewById(R.id.profilSendButton);

        ImageButton imageButtonMax = view.findViewById(R.id.profilBadge);
        ImageButton imageButton1 = view.findViewById(R.id.profilImage1);
        ImageButton imageButton2 = view.findViewById(R.id.profilImage2);
        ImageButton imageButton3 = view.findViewById(R.id.profilImage3);
        ImageButton imageButton4 = view.findViewById(R.id.profilImage4);
        ImageButton imageButton5 = view.findViewById(R.id.profilImage5);

        // The same bundle is forwarded to MessageActivity, so that activity receives whatever keys
        // opened this profile, not just the user id.
        final Bundle userBundle = bundle;
        sendMessageButton.setOnClickListener(v -> {
            if (v == null)
                return;
            if (getActivity() != null && getContext() != null) {
                // The id "robot" opens the chatbot screen instead of a message thread, and no
                // extras are passed in that case.
                if (userID.equals("robot")) {
                    Intent i = new Intent(getContext(), ChatbotActivity.class);
                    getContext().startActivity(i);
                } else {
                    Intent i = new Intent(getContext(), MessageActivity.class);
                    i.putExtras(userBundle);
                    getContext().startActivity(i);
                }
            }
        });

        // A pull re-attaches the profile listener through getProfile, whose onDataChange or
        // onCancelled turns the spinner off again.
        mSwipe.setOnRefreshListener(() -> {
            mSwipe.setRefreshing(true);
            getProfile(userID);
        });

        // Index "0" feeds the badge button and "1" to "5" the gallery; each click handler gets the
        // same index, so its popup shows the same picture.
        loadImage(userID, "0", imageButtonMax);
        loadImage(userID, "1", imageButton1);
        loadImage(userID, "2", imageButton2);
        loadImage(userID, "3", imageButton3);
        loadImage(userID, "4", imageButton4);
        loadImage(userID, "5", imageButton5);

        imageButtonMax.setOnClickListener(new ImageShow(userID, "0", getActivity()));
        imageButton1.setOnClickListener(new ImageShow(userID, "1", getActivity()));
        imageButton2.setOnClickListener(new ImageShow(userID, "2", getActivity()));
        imageButton3.setOnClickListener(new ImageShow(userID, "3", getActivity()));
        imageButton4.setOnClickListener(new ImageShow(userID, "4", getActivity()));
        imageButton5.setOnClickListener(new ImageShow(userID, "5", getActivity()));

        database = FirebaseDatabase.getInstance();
        // The node is keyed first by the viewer's own id and then by the viewed user's id, so each
        // viewer has a separate block flag for each user.
        blockRef = database.getReference(Preferences.APPBASENAME + "/block/" + Preferences.id + "/" + userID);
        blockListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Callbacks can arrive after the fragment is detached; returning here avoids
                // calling getString without an activity.
                if (getActivity() == null)
                    return;
                if (!dataSnapshot.exists()) {
                    return;
                }
                isBlocked = dataSnapshot.getValue(Boolean.class);
                // The menu may not be built yet; onCreateOptionsMenu then sets the title from
                // isBlocked, so either order ends with the same label.
                if (menuBlockItem != null) {
                    menuBlockItem.setTitle(getString(isBlocked ? R.string.deblock : R.string.block));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {}
        };
        blockRef.addValueEventListener(blockListener);

        getProfile(userID);

        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId(getString(R.string.inter_ad_unit_id));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        TextView tv = getActivity().findViewById(R.id.textViewTitle);
        if (tv != null) tv.setText(R.string.title_notifications);

        // All four must hold: interstitials enabled, user not premium, the random coin flip, and
        // fewer than two ads already offered.
        if (Preferences.DISPLAY_INTER && !Preferences.isPremium && RANDOM.nextBoolean() && adCount < 2) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The ad is not shown directly: the user first sees a non-cancellable dialog,
                    // and only its OK button calls show.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.ad_show)
                            .setTitle(R.string.ad_attribution);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.ok, (DialogInterface dialog, int which) -> mInterstitialAd.show());
                    builder.create().show();
                    adCount++;
                }

                @Override
                public void onAdOpened() {
                    Log.d(TAG, "onAdOpened");
                }

                @Override
                public void onAdClosed() {
                    Log.d(TAG, "onAdClosed");
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.profile_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
        menuBlockItem = menu.findItem(R.id.menuBlock);
        menuBlockItem.setTitle(getString(isBlocked ? R.string.deblock : R.string.block));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuBlock) {
            blockUser();
            return true;
        } else if (item.getItemId() == R.id.menuSignal) {
            signalUser();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Add in blocked user list.
     */
    private void blockUser() {
        // Toggles from the last value read from the database: a blocked user is removed from the
        // local list, otherwise added. isBlocked is not changed here; it flips when the write
        // returns through blockListener, which also retitles the menu item.
        if (isBlocked) {
            Toast.makeText(getContext(), R.string.deblock_did, Toast.LENGTH_LONG).show();
            Preferences.blockedUsers.remove(userID);
        } else {
            Toast.makeText(getContext(), R.string.block_did, Toast.LENGTH_LONG).show();
            Preferences.blockedUsers.add(userID);
        }

        Preferences.saveUserProfile(getActivity());
        blockRef.setValue(!isBlocked);
    }

    private void signalUser() {
        Toast.makeText(getContext(), R.string.signal_did, Toast.LENGTH_LONG).show();

        // The local signaled list is also read by QuestionFragment to hide this user's questions;
        // the database then gets a true flag under signal/<own id>/<userID>.
        Preferences.signaledUsers.add(userID);
        Preferences.saveUserProfile(getActivity());
        database
                .getReference(Preferences.APPBASENAME + "/signal/" + Preferences.id + "/" + userID)
                .setValue(true);
    }

    private void loadImage(String userId, final String i, final ImageButton imageButton) {
        Buffer.getDrawable(getActivity(), Buffer.getImageUrl(userId, i), new Buffer.GetDrawable() {
            @Override
            public void getDrawableNow(Drawable d) {
                imageButton.setImageDrawable(d);
            }

            @Override
            public void getDrawableWait(Drawable d) {
                // A drawable from this callback is applied only while the fragment is visible, so
                // a result that arrives late leaves the button alone; the other callback applies
                // it unconditionally.
                if (ProfileFragment.this.isVisible())
                    imageButton.setImageDrawable(d);
            }
        });
    }

    /**
     * Replaces the value listener of the previous call, so the fields hold the only one, which
     * onDestroy removes.
     */
    private void getProfile(String userId) {
        if (userProfileRef != null && postListener != null) {
            userProfileRef.removeEventListener(postListener);
        }
        mSwipe.setRefreshing(true);
        userProfileRef = database.getReference(Preferences.APPBASENAME + "/profiles/" + userId);
        postListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // A missing node gives a null profile; the fields then keep their earlier values,
                // but the spinner is still stopped.
                Profile profile = dataSnapshot.getValue(Profile.class);
                if (profile != null) {
                    setProfile(profile);
                }
                mSwipe.setRefreshing(false);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A failure leaves the old fields on screen, shows a generic error and stops the
                // spinner.
                Log.w(getClass().getCanonicalName(), "loadPost:onCancelled", databaseError.toException());
                Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                mSwipe.setRefreshing(false);
            }
        };
        userProfileRef.addValueEventListener(postListener);
    }

    @Override
    public void onDestroy() {
        // Both listeners stay attached while the view is recreated and are removed only when the
        // fragment itself is destroyed.
        if (userProfileRef != null && postListener != null) {
            userProfileRef.removeEventListener(postListener);
        }
        if (blockRef != null && blockListener != null) {
            blockRef.removeEventListener(blockListener);
        }
        super.onDestroy();
    }

    public void setProfile(Profile profile) {
        // The profile listener can fire while the fragment is hidden or being torn down; such
        // updates are dropped instead of being written to the views.
        if (profile == null || !isVisible())
            return;
        name.setText(profile.getName());
        profileId.setText(profile.getProfileID());
        age.setText(profile.getAge());
        // Sex code "1" shows the female label; any other value shows the male label.
        sex.setText(getString(profile.getSex().equals("1") ? R.string.sexF : R.string.sexM));
        place.setText(profile.getPlace());
        profileText.setText(profile.getProfile());

        // Only a latitude of zero or more leads into the map block; a negative latitude skips it.
        if (profile.getLat() >= 0.0) {
            if (mapFragment == null) {
                // The child map fragment is created once and reused by later profile updates.
                mapFragment = SupportMapFragment.newInstance();
                getChildFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();
            }
            if (mapFragment == null)
                return;
            // The map arrives asynchronously; a marker is placed at the stored point, and the
            // camera moves there and then zooms to level 5.
            mapFragment.getMapAsync(googleMap -> {
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                LatLng me = new LatLng(profile.getLat(), profile.getLng());
                googleMap.addMarker(new MarkerOptions().position(me).title(getString(R.string.place)));
                googleMap.animateCamera(CameraUpdateFactory.newLatLng(me));
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(me, 5));
            });
        }
    }

    /**
     * Static, so it holds no reference to the fragment; it keeps the activity given at
     * construction and opens a dialog with the image of one slot.
     */
    private static final class ImageShow implements View.OnClickListener {

        private final String user;
        private final String index;
        private final Activity activity;

        private ImageShow(String user, String index, Activity activity) {
            this.user = user;
            this.index = index;
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.popup_image,
                    activity.findViewById(R.id.layout_root));

            final ImageView image = layout.findViewById(R.id.fullimage);
            // Both callbacks set the drawable without a visibility check, since the target view
            // sits in the dialog, not in the fragment's views.
            Buffer.getDrawable(activity, Buffer.getImageUrl(user, index), new Buffer.GetDrawable() {
                @Override
                public void getDrawableNow(Drawable d) {
                    image.setImageDrawable(d);
                }

                @Override
                public void getDrawableWait(Drawable d) {
                    image.setImageDrawable(d);
                }
            });

            alertDialog.setView(layout);
            alertDialog.create();
            alertDialog.show();
        }
    }
}
