/*
 * Lets the current user edit their profile (name, ID, age, place, free text, sex) and six photos,
 * keeping the form, Preferences and the Firebase database node APPBASENAME/profiles/<id> in step.
 * setProfile fills the views from Preferences.getProfile(), which holds either the cached profile
 * or one fetched by getProfile's database listener. saveProfile goes the other way: it checks the
 * fields, updates Preferences and the local backup, then writes to the database. Photos picked for
 * a slot come back through onActivityResult, are checked with the Cloud Vision client and are
 * uploaded to Firebase Storage, while one shared alert dialog reports each step. A notification
 * switch mirrors APPBASENAME/notification/<id>/accept, a rewarded-ad button adds points, and
 * onDestroyView detaches the database listeners.
 */
package mibelio.chatapplib.fragment;

import mibelio.chatapplib.R;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.data.Profile;
import mibelio.chatapplib.tool.Buffer;
import mibelio.chatapplib.tool.ImageSelect;
import mibelio.chatapplib.tool.ImageTool;
import mibelio.chatapplib.tool.Restriction;
import mibelio.chatapplib.tool.RestrictionImage;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.api.services.vision.v1.Vision;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

// !!! Edit profile fragment !!!
public class ProfileEditFragment extends Fragment {

    /**
     * Request code passed to the location permission request made by the map button.
     */
    private static final int LOCATION_REQUEST_CODE = 101;

    /**
     * Place input that suggests entries from the Prefecture string array.
     */
    private AutoCompleteTextView place;
    private EditText name;
    private EditText id;
    private EditText age;
    private EditText profile;
    private TextView score;
    private SwitchMaterial sex;
    private ImageButton image0;
    private ImageButton image1;
    private ImageButton image2;
    private ImageButton image3;
    private ImageButton image4;
    private ImageButton image5;
    private SwipeRefreshLayout mSwipe;
    private FirebaseDatabase database;
    /**
     * Listener on the profile node; getProfile replaces it on each refresh, so this always holds
     * the one that is currently attached.
     */
    private ValueEventListener postListener;
    /**
     * Reference to APPBASENAME/profiles/<id>; rebuilt from Preferences.id by onCreateView,
     * getProfile and saveProfile, so it follows whatever id was current at the last of those
     * calls.
     */
    private DatabaseReference userProfileRef;
    private SwitchMaterial switchNotification;
    private DatabaseReference userNotificationRef;
    private ValueEventListener userNotificationListener;
    /**
     * Single status dialog shared by the image check and upload steps; setDialogText rebuilds it
     * when it is null and changes only its message.
     */
    private AlertDialog alertDialog;

    /**
     * Puts a fixed string resource in the host activity's title view each time the fragment
     * resumes, if that view exists.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Change title
        TextView textViewTitle = getActivity().findViewById(R.id.textViewTitle);
        if(textViewTitle != null){
            textViewTitle.setText(R.string.title_notifications);
        }
    }

    /**
     * Builds the form, wires every control and starts the first load. Views must be bound before
     * setProfile or loadProfile run, because both write into them.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Load layout
        View root = inflater.inflate(R.layout.fragment_profil_edit, container, false);

        // Register option menu
        setHasOptionsMenu(true);

        // Get elements
        name = root.findViewById(R.id.profilEditName);
        this.id = root.findViewById(R.id.profilEditID);
        this.age = root.findViewById(R.id.profilEditAge);
        place = root.findViewById(R.id.profilEditPlace);
        score = root.findViewById(R.id.textViewPoints);

        // Suggestions come from the Prefecture string array, and a threshold of 1 lists matches
        // after one typed character; tapping the field also opens the full list.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, getResources()
                .getStringArray(R.array.Prefecture));
        place.setOnClickListener(v -> place.showDropDown());
        place.setThreshold(1);
        place.setAdapter(adapter);

        profile = root.findViewById(R.id.profilEditProfil);
        sex = root.findViewById(R.id.profilEditSex);
        mSwipe = root.findViewById(R.id.swipe);
        this.switchNotification = root.findViewById(R.id.switchNotification);

        // Get images buttons
        image0 = root.findViewById(R.id.profilImage0);
        image1 = root.findViewById(R.id.profilImage1);
        image2 = root.findViewById(R.id.profilImage2);
        image3 = root.findViewById(R.id.profilImage3);
        image4 = root.findViewById(R.id.profilImage4);
        image5 = root.findViewById(R.id.profilImage5);

        // Bind button clicks
        image0.setOnClickListener(new ImageSelect(this, 0));
        image1.setOnClickListener(new ImageSelect(this, 1));
        image2.setOnClickListener(new ImageSelect(this, 2));
        image3.setOnClickListener(new ImageSelect(this, 3));
        image4.setOnClickListener(new ImageSelect(this, 4));
        image5.setOnClickListener(new ImageSelect(this, 5));

        // Map button
        Button buttonPlace = root.findViewById(R.id.buttonPlace);
        // The map dialog opens only when fine or coarse location is already granted. Otherwise the
        // tap only requests fine location with LOCATION_REQUEST_CODE.
        buttonPlace.setOnClickListener(v -> {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
            }
            else {
                // Show map dialog
                MapFragment dialog = new MapFragment();
                dialog.show(getActivity().getSupportFragmentManager(), "dialog");
            }
        });

        // Bind save button click
        Button profilSendButton = root.findViewById(R.id.profilSendButton);
        profilSendButton.setOnClickListener(v -> saveProfile());

        // Swipe refresh
        mSwipe.setOnRefreshListener(this::loadProfile);

        // Initial loading
        if(Preferences.hasProfile){
            setProfile();
        }
        else{
            loadProfile();
        }
        // Each slot loads its picture from the Buffer image URL for the user id and slot number.
        // This is the same path that uploadImage writes and resetProfile deletes.
        loadImage("0", image0);
        loadImage("1", image1);
        loadImage("2", image2);
        loadImage("3", image3);
        loadImage("4", image4);
        loadImage("5", image5);

        // Connect to database
        database = FirebaseDatabase.getInstance();

        // The reference is rebuilt from Preferences.id on every toggle, so the write goes under
        // the id current at that moment. Only the boolean child "accept" is written.
        switchNotification.setOnCheckedChangeListener((buttonView, isChecked) -> {
            userNotificationRef = this.database.getReference(Preferences.APPBASENAME + "/notification/" + Preferences.id);
            userNotificationRef.child("accept").setValue(isChecked);
        });

        // Without an id the method returns here, skipping the notification listener, the dialog
        // and the points-button handler. In that case the points button keeps no click handler and
        // is not hidden.
        if (Preferences.id == null) {
            return root;
        }
        // ### When saving, be sure to get user profile ###
        // Get user reference
        userProfileRef = this.database.getReference(Preferences.APPBASENAME + "/profiles/" + Preferences.id);
        // Get user notification reference
        userNotificationRef = this.database.getReference(Preferences.APPBASENAME + "/notification/" + Preferences.id);

        // Notification event listener
        userNotificationListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                // The switch is set only when "accept" exists. A missing child leaves it
                // unchanged, and a null or wrongly typed value is caught below and only logged.
                try{
                    if(dataSnapshot.hasChild("accept")){
                        boolean accept = dataSnapshot.child("accept").getValue(Boolean.class);
                        // Set notification switch
                        switchNotification.setChecked(accept);
                    }
                }
                // Catch Exception and Error when the object doesn't exist
                catch (Exception | Error e){
                    e.printStackTrace();
                }
            }

            // Connection fail
            @Override
            public void onCancelled(@NonNull final DatabaseError databaseError) {
                // Empty
            }
        };
        // addValueEventListener keeps firing on every later change, so the switch tracks the
        // database until onDestroyView removes it.
        userNotificationRef.addValueEventListener(userNotificationListener);

        // Create alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sendImage);
        this.alertDialog = builder.create();

        // Button points
        Button buttonPoint = root.findViewById(R.id.buttonPoint);
        // Each tap builds and loads a new RewardedAd. The ad is shown from the load callback, so
        // nothing appears until loading finishes.
        buttonPoint.setOnClickListener(v -> {
            // Add new rewarded ad
            RewardedAd rewardedAd = new RewardedAd(getActivity(), getActivity().getString(R.string.recomp_ad_unit_id));
            RewardedAdLoadCallback adLoadCallback = new RewardedAdLoadCallback() {
                @Override
                public void onRewardedAdLoaded() {
                    // Ad successfully loaded.
                    if (rewardedAd.isLoaded()) {
                        rewardedAd.show(getActivity(), new RewardedAdCallback() {
                            @Override
                            public void onRewardedAdOpened() {
                                // Ad opened.
                            }

                            @Override
                            public void onRewardedAdClosed() {
                                // Ad closed.
                            }

                            @Override
                            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                // User earned reward.
                                Toast.makeText(getActivity(), getString(R.string.gotPoint) + ": " + rewardItem.getAmount(), Toast.LENGTH_LONG).show();
                                // saveProfile builds the new Profile with Preferences.points, so
                                // the added amount reaches the stored profile only if the form
                                // passes saveProfile's checks. For example, 10 points plus a
                                // reward of 5 saves 15.
                                Preferences.points += rewardItem.getAmount();
                                saveProfile();
                                setProfile();
                            }

                            @Override
                            public void onRewardedAdFailedToShow(AdError adError) {
                                // Ad failed to display
                            }
                        });
                    } else {
                        Log.d("TAG", "The rewarded ad wasn't loaded yet.");
                    }
                }

                @Override
                public void onRewardedAdFailedToLoad(LoadAdError adError) {
                    // Ad failed to load.
                    Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
                }
            };
            rewardedAd.loadAd(new AdRequest.Builder().build(), adLoadCallback);
        });
        // When DISPLAY_RECOMP is false the button is hidden, but the handler above is still
        // attached.
        if(!Preferences.DISPLAY_RECOMP){
            buttonPoint.setVisibility(View.GONE);
        }

        // Return root
        return root;
    }

    // Create alert dialog
    private void createAlertDialog(){
        // Builds the dialog the same way onCreateView does. setDialogText uses it when alertDialog
        // is still null, for example when the early return in onCreateView skipped that step.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sendImage);
        alertDialog = builder.create();
    }

    // Change the text of the Alert dialog
    private void setDialogText(String text){
        // Any failure while building or showing the dialog is caught and printed, so a status
        // message can fail without stopping the upload flow that called it.
        try{
            if(alertDialog == null){
                createAlertDialog();
            }
            alertDialog.setMessage(text);
            alertDialog.show();

        }
        catch(Error | Exception e){
            e.printStackTrace();
        }
    }

    // Function for option menu creation
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Bind menu
        inflater.inflate(R.menu.profile_edit_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    // Function when the option is selected
    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        // reset button
        if (item.getItemId() == R.id.menuReset) {
            // Returning true marks the reset item as handled; every other item goes to the
            // superclass.
            resetProfile();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Save user profile
    private void saveProfile() {
        // All fields are trimmed before checking and saving, so a name made only of spaces counts
        // as empty. The sex switch is stored as "1" when checked and "0" otherwise, which
        // setProfile reads back.
        String nameS = name.getText().toString().trim();
        String idS = this.id.getText().toString().trim();
        String sexS;
        if (sex.isChecked()) {
            sexS = "1";
        }
        else {
            sexS = "0";
        }
        String ageS = age.getText().toString().trim();
        String placeS = place.getText().toString().trim();
        String profileS = profile.getText().toString().trim();

        // Check over 18
        if (!ageS.isEmpty()) {
            // Age is optional. A non-empty value must parse as a number of at least 18: "18"
            // passes, "17.5" and "17" are rejected, and "abc" is rejected through
            // NumberFormatException. Each rejection shows the same restriction toast and saves
            // nothing.
            try {
                if (Double.parseDouble(ageS) < 18) {
                    Toast.makeText(getContext(), R.string.restrictionError, Toast.LENGTH_SHORT).show();
                    // Stop saving
                    return;
                }
            }
            catch (NumberFormatException ex) {
                Toast.makeText(getContext(), R.string.restrictionError, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Check restriction
        if (Restriction.isNotAccepted(nameS) || Restriction.isNotAccepted(profileS) || nameS.isEmpty()) {
            // A true result from Restriction.isNotAccepted on either the name or the profile text
            // blocks the save, as does an empty name.
            Toast.makeText(getContext(), R.string.restrictionError, Toast.LENGTH_SHORT).show();
            // Stop saving
            return;
        }

        // Prepare profile
        Profile newProfile = new Profile(Preferences.id, nameS, idS, sexS, ageS, placeS, profileS, Preferences.points,
                Preferences.lat, Preferences.lng);

        // Set profile
        Preferences.setProfile(newProfile);
        // Backup current profile
        Preferences.saveUserProfile(getActivity());

        // Check id
        if (Preferences.id == null) {
            // When there is no id, the profile is already stored in Preferences and the local
            // backup above, but nothing is written to the database; updateToken is called and the
            // save ends here.
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
            Preferences.updateToken();
            // Stop saving profile
        }
        else {
            // Set profile reference
            userProfileRef = database.getReference(Preferences.APPBASENAME + "/profiles/" + Preferences.id);
            // Save profile
            userProfileRef.setValue(newProfile);

            // Feedback to user
            Toast.makeText(getContext(), R.string.profileSave, Toast.LENGTH_SHORT).show();
        }
    }

    // Reset user profile
    private void resetProfile() {
        // Reset user profile
        Profile newProfile = new Profile(Preferences.id);
        // These coordinates go into Preferences, and the final saveProfile call copies
        // Preferences.lat and lng into the Profile it writes.
        Preferences.lat = -1.0;
        Preferences.lng = -1.0;

        // Set default value with the updated id
        Preferences.setProfile(newProfile);
        // Set view
        setProfile();

        // Check user id
        if (Preferences.id != null && !Preferences.id.isEmpty()) {
            // Delete images
            Buffer.deleteImage(Buffer.getImageUrl(Preferences.id, "0"));
            // The stored image for each slot is deleted and the button goes back to the camera
            // icon. This runs only when the id is non-null and non-empty, because the image path
            // is built from it.
            image0.setImageResource(android.R.drawable.ic_menu_camera);
            Buffer.deleteImage(Buffer.getImageUrl(Preferences.id, "1"));
            image1.setImageResource(android.R.drawable.ic_menu_camera);
            Buffer.deleteImage(Buffer.getImageUrl(Preferences.id, "2"));
            image2.setImageResource(android.R.drawable.ic_menu_camera);
            Buffer.deleteImage(Buffer.getImageUrl(Preferences.id, "3"));
            image3.setImageResource(android.R.drawable.ic_menu_camera);
            Buffer.deleteImage(Buffer.getImageUrl(Preferences.id, "4"));
            image4.setImageResource(android.R.drawable.ic_menu_camera);
            Buffer.deleteImage(Buffer.getImageUrl(Preferences.id, "5"));
            image5.setImageResource(android.R.drawable.ic_menu_camera);
        }
        // Save profile
        saveProfile();

        // Alert user with Snack bar
        if(getView() != null){
            Snackbar.make(getView(), R.string.didreset, Snackbar.LENGTH_LONG).show();
        }
    }

    // Load user profile
    private void loadProfile() {
        // Add swipe
        mSwipe.setRefreshing(true);
        // Get profile
        getProfile();
    }

    // Set image on image button
    private void loadImage(final String no, final ImageButton image) {
        // Without an id there is no image path to build, so the button keeps its layout image.
        if (Preferences.id == null)
            return;

        // Both callbacks set the drawable in the same way, so the button is updated whichever one
        // Buffer invokes.
        Buffer.getDrawable(getActivity(), Buffer.getImageUrl(Preferences.id, no), new Buffer.GetDrawable() {
            @Override
            public void getDrawableNow(Drawable drawable) {
                image.setImageDrawable(drawable);
            }

            @Override
            public void getDrawableWait(Drawable drawable) {
                image.setImageDrawable(drawable);
            }
        });
    }

    // Get profile from database
    private void getProfile() {
        // A refresh replaces the listener of the previous load
        if (userProfileRef != null && postListener != null) {
            userProfileRef.removeEventListener(postListener);
        }
        // Create event listener
        postListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
                // A snapshot that maps to null, such as a missing profile node, leaves Preferences
                // and the form unchanged but still stops the spinner. Parse errors are caught and
                // printed.
                try{
                    // Get profile
                    Profile theProfile = dataSnapshot.getValue(Profile.class);

                    // If there is a current profile
                    if (theProfile != null) {
                        // Set profile
                        Preferences.setProfile(theProfile);
                        // Backup current profile
                        Preferences.saveUserProfile(getActivity());
                        // Set profile
                        setProfile();
                    }
                    // Remove swipe
                    mSwipe.setRefreshing(false);
                }
                // Catch Exception and Error when the object doesn't exist
                catch (Exception | Error e){
                    e.printStackTrace();
                }
            }

            // Connection fail
            @Override
            public void onCancelled(@NonNull final DatabaseError databaseError) {
                // A cancelled read only logs the error and stops the spinner; the form keeps its
                // current values.
                Log.w(getClass().getCanonicalName(), "loadPost:onCancelled", databaseError.toException());
                // Remove swipe
                mSwipe.setRefreshing(false);
            }
        };

        // If there is an id
        if (Preferences.id != null) {
            // Connect listener to database
            userProfileRef = FirebaseDatabase.getInstance().getReference(Preferences.APPBASENAME + "/profiles/" + Preferences.id);
            // This listener stays attached after the first result, so later database changes to
            // the profile also refresh Preferences, the backup and the form.
            userProfileRef.addValueEventListener(postListener);
        }
        // Data not connected
        else {
            // Remove swipe
            mSwipe.setRefreshing(false);
        }
    }

    // Set profile to text box
    private void setProfile() {
        // Get profile
        Profile currentProfile = Preferences.getProfile();

        // Check if fragment is attach to avoid crash
        if (isAdded()) {
            // Set texts
            name.setText(currentProfile.getName());
            // setProfile writes into views, so it runs only while the fragment is attached.
            // Callbacks that arrive after detachment then change nothing.
            id.setText(currentProfile.getProfileID());
            age.setText(currentProfile.getAge());
            // Compare sex data
            sex.setChecked(currentProfile.getSex().equals("1"));
            place.setText(currentProfile.getPlace());
            profile.setText(currentProfile.getProfile());
            // The point total shown comes from the profile in Preferences, formatted as plain
            // text.
            score.setText(String.valueOf(currentProfile.getPoint()));
        }
    }

    // On activity results (when user select image)
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent dataImageReturned) {
        // The request code is treated as the photo slot. Any result other than RESULT_CANCELED
        // continues, as long as the fragment still has a context.
        super.onActivityResult(requestCode, resultCode, dataImageReturned);

        // Check resultCode
        if (resultCode != Activity.RESULT_CANCELED && getContext() != null) {
            // Get image path
            final String no = String.valueOf(requestCode);

            try {
                final Uri selectedImageUri = dataImageReturned.getData();
                // A null bitmap or a missing id stops the flow with an error toast before any
                // upload.
                Bitmap bitmap = ImageTool.reduce(getContext(), selectedImageUri, 640);

                if (bitmap == null || Preferences.id == null) {
                    Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                }
                else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // JPEG at quality 70; these bytes are both checked by Vision and uploaded, so
                    // the stored file is exactly what was checked.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                    final byte[] dataImage = baos.toByteArray();

                    // Create alert dialog
                    setDialogText(getString(R.string.check_image));
                    // The dialog stays open while the check runs and gets its next message from
                    // the background result.
                    alertDialog.show();

                    // Check the image content before upload
                    AsyncTask.execute(() -> {
                        // The Vision request is a blocking network call, so it runs off the main
                        // thread. Its result is handed back with runOnUiThread because the dialog
                        // and buttons may only be touched on the UI thread.
                        try {
                            // Prepare request
                            Log.i(Preferences.APPBASENAME, "executeQuery");
                            Vision.Images.Annotate annotateRequest =
                                    RestrictionImage.prepareAnnotationRequest(dataImage, getActivity());

                            // RestrictionImage.isBad decides the path. A rejected image is counted
                            // and sent by uploadBadImage to the separate bad-image path with no
                            // listeners, and the slot button is not changed. An accepted image is
                            // counted and passed to uploadImage for its slot.
                            BatchAnnotateImagesResponse response = annotateRequest.execute();
                            Log.i("test", RestrictionImage.convertResponseToString(response));

                            // Accept or not the image
                            getActivity().runOnUiThread(() -> {
                                // If bad
                                if (RestrictionImage.isBad(response)) {
                                    // Set alert dialog message
                                    setDialogText(getString(R.string.bad_image));
                                    // Add bad image
                                    Preferences.addBadImage(getActivity());

                                    // Save image as bad
                                    uploadBadImage(dataImage);
                                }
                                else {
                                    // Set alert dialog message
                                    setDialogText(getString(R.string.good_image_send));
                                    // Add good image
                                    Preferences.addGoodImage(getActivity());

                                    // Save good image
                                    uploadImage(dataImage, no, requestCode, selectedImageUri);
                                }
                            });
                        } catch (IOException e) {
                            // An IOException from the request shows the error message in the
                            // dialog and logs it; nothing is uploaded.
                            getActivity().runOnUiThread(() -> setDialogText(getString(R.string.error)));
                            Log.d(Preferences.APPBASENAME, "failed to make API request because of other IOException " + e.getMessage());
                        }
                    });
                }
            }
            // Catch exception and error
            catch (Exception | Error e) {
                // Set alert dialog message
                setDialogText(getString(R.string.error));
            }
        }
    }

    // Upload image to storage
    private void uploadImage(final byte[] dataImage, final String no, final int requestCode, final Uri selectedImageUri) {
        // Get reference to firebase storage
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        // Get image reference
        StorageReference imageRef = storageRef.child(Buffer.getImageUrl(Preferences.id, no));
        // Uploads under the same Buffer path that loadImage reads, replacing that slot's previous
        // file.
        UploadTask uploadTask = imageRef.putBytes(dataImage);

        // If fail to upload
        uploadTask.addOnFailureListener(exception -> {
            // Set alert dialog message
            setDialogText(getString(R.string.error));
        }).addOnSuccessListener(taskSnapshot -> {
            // Success shows the picked URI on the button directly instead of downloading the file
            // again; this is skipped when the fragment no longer has a context.
            if (getContext() != null) {
                try {
                    // Set alert dialog message
                    setDialogText(getString(R.string.image_sent));
                    // Only slots 0 to 5 match a button; any other request code uploads the file
                    // but changes no button.
                    switch (requestCode) {
                        case 0:
                            image0.setImageURI(selectedImageUri);
                            break;
                        case 1:
                            image1.setImageURI(selectedImageUri);
                            break;
                        case 2:
                            image2.setImageURI(selectedImageUri);
                            break;
                        case 3:
                            image3.setImageURI(selectedImageUri);
                            break;
                        case 4:
                            image4.setImageURI(selectedImageUri);
                            break;
                        case 5:
                            image5.setImageURI(selectedImageUri);
                            break;
                    }
                }
                catch (Exception | Error e) {
                    // Set alert dialog message
                    setDialogText(getString(R.string.error));
                    e.printStackTrace();
                }
            }
        });
    }

    // Upload bad image to the server in a different folder
    private void uploadBadImage(final byte[] dataImage) {
        // Get reference to firebase storage
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        // Get bad image reference
        StorageReference imageRef = storageRef.child(Buffer.getBadImageUrl());
        //upload
        imageRef.putBytes(dataImage);
    }

    // On view destroy
    @Override
    public void onDestroyView() {
        // Remove event listener
        if (userProfileRef != null) {
            // Removing the listeners stops database callbacks from touching this fragment's views
            // after they are destroyed. Only the listener objects held in these fields are removed.
            if (postListener != null) {
                // Both listeners are detached here, so database callbacks stop reaching this
                // fragment's views once they are destroyed.
                userProfileRef.removeEventListener(postListener);
            }
        }
        // The notification listener is detached the same way. userNotificationRef may have been
        // rebuilt by the switch handler, and each rebuilt reference points to the same path when
        // the id is unchanged.
        if (userNotificationRef != null) {
            if(userNotificationListener != null){
                userNotificationRef.removeEventListener(userNotificationListener);
            }
        }
        // Call super
        super.onDestroyView();
    }
}
