package hima.app.alpaga.tokyohima;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import hima.app.alpaga.tokyohima.firebase.FirebaseTool;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.tool.Buffer;
import mibelio.chatapplib.tool.RestrictionImage;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.servers.ChatbotServer;
import stubs.servers.FcmServer;
import stubs.servers.VisionServer;

/**
 * The host's part for tests and the start example: starts the stand-in servers once, points the
 * app's settings at them, and gives each test an empty database and a new install's settings.
 */
public final class Host {
    public static ChatbotServer chatbot;
    public static FcmServer fcm;
    public static VisionServer vision;
    private static final List<ActivityController<?>> launched = new ArrayList<>();

    public static synchronized void start() throws Exception {
        if (fcm == null) {
            chatbot = ChatbotServer.start();
            fcm = FcmServer.start();
            vision = VisionServer.start();
        }
        close();
        fcm.clear();
        FirebaseTool.url = fcm.url();
        RestrictionImage.rootUrl = vision.rootUrl();
        FirebaseDatabase.getInstance().getReference().removeValue();
        Buffer.clearBuffer();
        Preferences.APPBASENAME = "tokyo";
        Preferences.hasContract = false;
        Preferences.hasProfile = false;
        Preferences.isPremium = false;
        Preferences.id = null;
        Preferences.userName = "(*_*)";
        Preferences.points = 0;
        Preferences.lat = Preferences.lng = -1.0;
        Preferences.lastDate = 0;
        Preferences.uploadGoodImageCount = Preferences.uploadBadImageCount = 0;
        Preferences.blockedUsers = new HashSet<>();
        Preferences.signaledUsers = new HashSet<>();
        idle();
    }

    /** Closes every screen launched so far, as the system would: their listeners leave the database. */
    public static void close() {
        for (ActivityController<?> controller : launched) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        launched.clear();
    }

    /** Starts an activity as the system would and runs what it posted. */
    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent);
        launched.add(controller);
        T activity = controller.setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What is stored at path now, as the app's listeners see it. */
    public static DataSnapshot snapshot(String path) {
        DataSnapshot[] value = {null};
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference(path);
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        ref.addValueEventListener(listener);
        idle();
        ref.removeEventListener(listener);
        return value[0];
    }

    /** The value stored at path, as plain Java. */
    public static Object read(String path) {
        return snapshot(path).getValue();
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }
}
