/*
 * Keeps the local user's profile, flags and counters in static fields shared across the app, and
 * copies them to and from the activity's private SharedPreferences. loadUserProfile fills the
 * fields from storage, setProfile and getProfile move them to and from a Profile, and
 * saveUserProfile writes most of them back. addGoodImage, addBadImage and saveDate each write a
 * single key, and updateToken replaces id asynchronously from the Firebase instance token.
 * Activity.getPreferences is scoped to the activity's class, so loading and saving must use the
 * same activity to see the same data.
 */
package mibelio.chatapplib.data;

import mibelio.chatapplib.R;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashSet;
import java.util.Set;

public class Preferences {
    /**
     * Storage keys; renaming one leaves previously saved values behind under the old name.
     */
    private static final String PREMIUMBOOL = "PREMIUMBOOL";
    private static final String HASPROFILE = "HASPROFILE";
    private static final String HASCONTRACT = "HASCONTRACT";
    private static final String USERID = "USERID";
    private static final String USERNAME = "USERNAME";
    private static final String USEROUTID = "USEROUTID";
    private static final String USERSEX = "USERSEX";
    private static final String USERAGE = "USERAGE";
    private static final String USERPLACE = "USERPLACE";
    private static final String POINTS = "POINTS";
    private static final String USERTEXT = "USERTEXT";
    private static final String USERSSIGNALED = "USERSSIGNALED";
    private static final String USERSBLOCKED = "USERSBLOCKED";
    private static final String LASTDATE = "LASTDATE";
    private static final String GOODIMAGE = "GOODIMAGE";
    private static final String BADIMAGE = "BADIMAGE";
    private static final String LAT = "LAT";
    private static final String LNG = "LNG";
    private static final String TAG = "Preferences";

    public static String APPBASENAME = "kankoku";
    public static String SKU = "kankoku_deai2.premium_token";

    public static final int notificationID = 10;
    public static boolean DISPLAY_ROBOT = false;
    public static boolean DISPLAY_INTER = true;
    public static boolean DISPLAY_RECOMP = true;
    public static boolean DISPLAY_BANNER = true;

    public static boolean isPremium = false;
    public static boolean hasProfile = false;
    public static boolean hasContract = false;

    /**
     * Stored under USERID, unlike userID, which is stored under USEROUTID.
     */
    public static String id;
    public static String userID = "";
    public static String userName = "(*_*)";
    public static String userSex = "1";
    public static String userAge = "20";
    public static String userPlace = "";
    public static String userText = "";
    public static int points = 0;

    /**
     * -1.0 is both the initial value and the fallback used when loading.
     */
    public static double lat = -1.0;
    public static double lng = -1.0;

    public static long lastDate = 0;
    public static int uploadGoodImageCount = 0;
    public static int uploadBadImageCount = 0;

    /**
     * loadUserProfile may replace these with the sets returned by SharedPreferences.
     */
    public static Set<String> signaledUsers = new HashSet<>();
    public static Set<String> blockedUsers = new HashSet<>();

    /**
     * Only keys present in storage overwrite a field, so missing keys leave the static defaults in
     * place. If HASPROFILE is stored as false, the method stops after reading the premium and
     * profile flags and leaves every other field untouched. When HASPROFILE is absent, loading
     * continues.
     */
    public static void loadUserProfile(Activity activity) {
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        if (sharedPref.contains(PREMIUMBOOL)) {
            isPremium = sharedPref.getBoolean(PREMIUMBOOL, false);
        }
        if (sharedPref.contains(HASPROFILE)) {
            hasProfile = sharedPref.getBoolean(HASPROFILE, false);
            if (!hasProfile) return;
        }

        if (sharedPref.contains(HASCONTRACT)) {
            hasContract = sharedPref.getBoolean(HASCONTRACT, false);
        }
        if (sharedPref.contains(USERID)) {
            id = sharedPref.getString(USERID, null);
        }
        if (sharedPref.contains(USERNAME)) {
            userName = sharedPref.getString(USERNAME, activity.getString(R.string.defaultName));
        }
        if (sharedPref.contains(USEROUTID)) {
            userID = sharedPref.getString(USEROUTID, null);
        }
        if (sharedPref.contains(USERSEX)) {
            userSex = sharedPref.getString(USERSEX, null);
        }
        if (sharedPref.contains(USERAGE)) {
            userAge = sharedPref.getString(USERAGE, null);
        }
        if (sharedPref.contains(USERPLACE)) {
            userPlace = sharedPref.getString(USERPLACE, null);
        }
        if (sharedPref.contains(USERTEXT)) {
            userText = sharedPref.getString(USERTEXT, null);
        }
        if (sharedPref.contains(LAT)) {
            // Coordinates are stored as float, so a double such as 48.8566123 comes back rounded
            // to about seven significant digits.
            lat = sharedPref.getFloat(LAT, -1);
        }
        if (sharedPref.contains(LNG)) {
            lng = sharedPref.getFloat(LNG, -1);
        }
        if (sharedPref.contains(POINTS)) {
            points = sharedPref.getInt(POINTS, 0);
        }
        if (sharedPref.contains(USERSBLOCKED)) {
            blockedUsers = sharedPref.getStringSet(USERSBLOCKED, new HashSet<>());
        }
        if (sharedPref.contains(USERSSIGNALED)) {
            signaledUsers = sharedPref.getStringSet(USERSSIGNALED, new HashSet<>());
        }
        if (sharedPref.contains(LASTDATE)) {
            lastDate = sharedPref.getLong(LASTDATE, 0);
        }
        if (sharedPref.contains(GOODIMAGE)) {
            uploadGoodImageCount = sharedPref.getInt(GOODIMAGE, 0);
        }
        if (sharedPref.contains(BADIMAGE)) {
            uploadBadImageCount = sharedPref.getInt(BADIMAGE, 0);
        }
    }

    /**
     * Overwrites only the in-memory profile fields; nothing is persisted until saveUserProfile
     * runs.
     */
    public static void setProfile(Profile profile) {
        Preferences.id = profile.getId();
        userID = profile.getProfileID();
        userName = profile.getName();
        userSex = profile.getSex();
        userAge = profile.getAge();
        userPlace = profile.getPlace();
        userText = profile.getProfile();
        lat = profile.getLat();
        lng = profile.getLng();
        points = profile.getPoint();
    }

    /**
     * Writes the whole profile plus flags, sets and lastDate in one apply(), which commits
     * asynchronously. It also marks hasProfile true in memory and on disk, so the next
     * loadUserProfile reads every field. The image counters are not written here; their own
     * methods persist them.
     */
    public static void saveUserProfile(Activity activity) {
        if (activity == null) return;
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(USERID, id);
        editor.putString(USERNAME, userName);
        editor.putString(USEROUTID, userID);
        editor.putString(USERSEX, userSex);
        editor.putString(USERAGE, userAge);
        editor.putString(USERPLACE, userPlace);
        editor.putString(USERTEXT, userText);
        editor.putFloat(LAT, (float) lat);
        editor.putFloat(LNG, (float) lng);
        editor.putInt(POINTS, points);
        hasProfile = true;
        editor.putBoolean(HASPROFILE, true);
        editor.putBoolean(HASCONTRACT, hasContract);
        editor.putBoolean(PREMIUMBOOL, isPremium);
        editor.putStringSet(USERSSIGNALED, signaledUsers);
        editor.putStringSet(USERSBLOCKED, blockedUsers);
        editor.putLong(LASTDATE, lastDate);
        editor.apply();
    }

    public static void addGoodImage(Activity activity) {
        // The counter is incremented in memory before the new total is written, so both agree. For
        // example, a stored 3 becomes 4 in the field and in storage.
        uploadGoodImageCount++;
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(GOODIMAGE, uploadGoodImageCount);
        editor.apply();
    }

    public static void addBadImage(Activity activity) {
        uploadBadImageCount++;
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(BADIMAGE, uploadBadImageCount);
        editor.apply();
    }

    public static void saveDate(Activity activity) {
        if (activity == null) return;
        SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(LASTDATE, lastDate);
        editor.apply();
    }

    /**
     * The token arrives later through the task callback. Until then id keeps its previous value,
     * and on failure it stays unchanged with only a warning logged.
     */
    public static void updateToken() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "getInstanceId failed", task.getException());
                        return;
                    }
                    id = task.getResult().getToken();
                    Log.d(TAG, id);
                });
    }

    /**
     * Builds a new Profile from whatever the static fields hold at call time. Call it after
     * loadUserProfile or setProfile to get stored values.
     */
    public static Profile getProfile() {
        return new Profile(
                id,
                userName,
                userID,
                userSex,
                userAge,
                userPlace,
                userText,
                points,
                lat, lng);
    }

}
