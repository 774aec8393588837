/*
 * Base activity for the chat app: it sets up the layout and toolbar, and a subclass then calls
 * appInit to finish the start. appInit loads the saved profile, wires the bottom navigation to
 * four cached fragments swapped into R.id.content, and forwards a notification intent to
 * MessageActivity. It then shows either a blocking contract dialog or a first-time profile prompt.
 * Fragments are built lazily and kept in fields, so every tab switch reuses one instance per tab.
 * onTrimMemory empties the shared Buffer on every trim level.
 */
package mibelio.chatapplib;

import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.fragment.MessagesFragment;
import mibelio.chatapplib.fragment.ProfileEditFragment;
import mibelio.chatapplib.fragment.QuestionFragment;
import mibelio.chatapplib.fragment.WallFragment;
import mibelio.chatapplib.tool.Buffer;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivityTemplate extends AppCompatActivity {
    /**
     * Null when the layout has no R.id.toolbar view.
     */
    protected Toolbar toolbar;
    private WallFragment wallFragment;
    private QuestionFragment questionFragment;
    private MessagesFragment messagesFragment;
    private ProfileEditFragment profileEditFragment;
    /**
     * Stays 1 unless appInit finds an extra-large screen. Fragments take the value at creation,
     * so one created earlier keeps its old count.
     */
    private int columnCount = 1;
    /** True when the activity is recreated (e.g. rotated): its intent was handled by the first one. */
    private boolean recreated;

    /**
     * Declining the contract ends the whole process, not just this activity.
     */
    private static void exitApp(DialogInterface dialog, int which) {
        System.exit(0);
    }

    /**
     * Records acceptance and saves the profile before closing the dialog.
     */
    private void acceptContract(DialogInterface dialog, int which) {
        Preferences.hasContract = true;
        Preferences.saveUserProfile(this);
        dialog.dismiss();
    }

    /**
     * Each known item creates its fragment on first use, then reuses it for every later selection.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            FragmentTransaction transaction = null;
            Fragment fragment = null;

            switch (item.getItemId()) {
                case R.id.navigation_wall:
                    if (wallFragment == null) wallFragment = WallFragment.newInstance(columnCount);
                    transaction = getSupportFragmentManager().beginTransaction();
                    fragment = wallFragment;
                    break;

                case R.id.navigation_question:
                    if (questionFragment == null) questionFragment = QuestionFragment.newInstance(columnCount);
                    transaction = getSupportFragmentManager().beginTransaction();
                    fragment = questionFragment;
                    break;

                case R.id.navigation_messages:
                    if (messagesFragment == null) messagesFragment = MessagesFragment.newInstance(columnCount);
                    transaction = getSupportFragmentManager().beginTransaction();
                    fragment = messagesFragment;
                    break;

                case R.id.navigation_profile:
                    if (profileEditFragment == null) profileEditFragment = new ProfileEditFragment();
                    transaction = getSupportFragmentManager().beginTransaction();
                    fragment = profileEditFragment;
                    break;

                default:
                    // Returning false tells the navigation view not to mark the item as selected.
                    return false;
            }

            // Each switch goes on the back stack, so Back returns to the previous tab's fragment.
            transaction.replace(R.id.content, fragment)
                    .addToBackStack(null)
                    .commit();

            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recreated = savedInstanceState != null;
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        // The support action bar is installed only if the layout provides a toolbar.
        if (toolbar != null) setSupportActionBar(toolbar);
    }

    /**
     * The rest of the start, called by the app's activity once it has set the library's settings.
     */
    protected void appInit() {
        // Loads saved state before hasContract and hasProfile are read below.
        Preferences.loadUserProfile(this);
        Preferences.updateToken();

        setTitle(R.string.app_name);
        // Read from resources here, so Preferences.SKU is only set once appInit has run.
        Preferences.SKU = getString(R.string.premium_id);

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(navigationListener);
        // Two columns on extra-large screens
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            columnCount = 2;
        }
        // Created after columnCount is settled, so the wall gets 2 columns on extra-large screens.
        if (wallFragment == null) wallFragment = WallFragment.newInstance(columnCount);
        // The first screen is not added to the back stack, so Back from it leaves the activity.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, wallFragment)
                .commit();
        navigation.setSelectedItemId(R.id.navigation_wall);

        // These extras carry the same user and userName keys that the notification intent sets.
        Bundle b = getIntent().getExtras();
        if (b != null && !recreated) {
            Log.i("Bundle", b.toString());
            // Only a non-null user triggers the jump; all extras are copied so MessageActivity
            // also gets userName.
            if (b.containsKey("user") && b.getString("user") != null) {
                Log.i("Bundle", "user: " + b.getString("user") + ", userName: " + b.getString("userName"));

                Intent intent = new Intent(this, MessageActivity.class);
                intent.putExtras(b);
                startActivity(intent);
            }
        }

        AlertDialog.Builder builder;
        // Without an accepted contract, the dialog cannot be dismissed by Back or outside taps, so
        // one of its two buttons must be chosen.
        if (!Preferences.hasContract) {
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.contract_title);
            builder.setMessage(R.string.contract);
            builder.setCancelable(false);
            builder.setNeutralButton(R.string.cancel, MainActivityTemplate::exitApp);
            builder.setPositiveButton(R.string.accept, this::acceptContract);
        } else {
            // Returns before the dialog is shown. hasProfile is not set anywhere in this method.
            if (Preferences.hasProfile) return;

            // With the contract accepted but no profile, the profile editor is stacked above the
            // wall and its tab is selected.
            if (profileEditFragment == null) profileEditFragment = new ProfileEditFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, profileEditFragment)
                    .addToBackStack(null)
                    .commit();
            navigation.setSelectedItemId(R.id.navigation_profile);

            // This dialog has no buttons and keeps the default cancelable behaviour.
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.first_time);
            builder.setMessage(R.string.first_time_exp);
        }

        // Reached only when the contract or the profile is missing.
        builder.create().show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resets the title on every return to the foreground, only when an action bar exists.
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(R.string.app_name);
    }

    @Override
    public void onTrimMemory(int level) {
        Log.i("MEMORY", "MainActivity onTrimMemory: " + level);
        // All seven trim levels clear the buffer in the same way; the groups differ only in log
        // text, which names the first level of each group.
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                Log.i("MEMORY", "MainActivity onTrimMemory: TRIM_MEMORY_RUNNING_MODERATE");
                Buffer.clearBuffer();
                break;

            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                Log.i("MEMORY", "MainActivity onTrimMemory: TRIM_MEMORY_MODERATE");
                Buffer.clearBuffer();
                break;

            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                Log.i("MEMORY", "MainActivity onTrimMemory: TRIM_MEMORY_COMPLETE");
                Buffer.clearBuffer();
                break;

            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                Log.i("MEMORY", "MainActivity onTrimMemory: TRIM_MEMORY_RUNNING_CRITICAL");
                Buffer.clearBuffer();
                break;
        }
        // Called after the buffer is cleared so the framework also handles the level.
        super.onTrimMemory(level);
    }
}
