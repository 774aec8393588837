/*
 * Caches images and sound files downloaded from Firebase Storage in memory, keyed by storage path,
 * and merges concurrent requests for the same path. getDrawable and getSound each answer from the
 * cache through the Now callback, or else queue the caller in a waiting map. Only the first caller
 * for a path starts a download, and every queued caller gets the Wait callback once the download
 * (and, for images, the decoding) succeeds. A failed download removes the waiting entry without
 * calling anyone back, so a later request tries again. All maps are static and unsynchronized, and
 * clearBuffer empties only the caches, leaving pending waits intact.
 */
package mibelio.chatapplib.tool;

import mibelio.chatapplib.data.Preferences;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Buffer {

    /**
     * Now is called synchronously when the image is already cached; Wait is called later from the
     * download listener, so a receiver has to handle both.
     */
    public interface GetDrawable {

        void getDrawableNow(Drawable result);

        void getDrawableWait(Drawable result);
    }

    public interface GetSound {

        void getSoundNow(File file);

        void getSoundWait(File file);
    }

    private static final int MINIMAL_MEMORY = 15;

    private static final Map<String, Drawable> drawableMap = new HashMap<>();
    /**
     * A key here means a download for that path is in flight; its list holds every caller waiting
     * for it.
     */
    private static final Map<String, List<GetDrawable>> waitingDrawableMap = new HashMap<>();

    private static final Map<String, File> soundMap = new HashMap<>();
    private static final Map<String, List<GetSound>> waitingSoundMap = new HashMap<>();

    /**
     * Free heap in MB is max minus used. Example: max 256 MB and used 245 MB give 11, which is
     * below MINIMAL_MEMORY 15, so callers clear the caches.
     */
    private static long checkMemory() {
        Runtime runtime = Runtime.getRuntime();
        long usedSizeInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
        long maxHeapSizeInMB = runtime.maxMemory() / 1048576L;
        long availHeapSizeInMB = maxHeapSizeInMB - usedSizeInMB;
        Log.i("MEMORY", "availHeapSizeInMB: " + String.valueOf(availHeapSizeInMB));
        return availHeapSizeInMB;
    }

    public static void clearBuffer() {
        Log.i("MEMORY", "clear buffer");

        drawableMap.clear();
        soundMap.clear();

        System.gc();
    }

    public static void getDrawable(final Context context, final String url, final GetDrawable getDrawable) {
        if (drawableMap.containsKey(url)) {
            getDrawable.getDrawableNow(drawableMap.get(url));
        } else if (waitingDrawableMap.containsKey(url)) {
            waitingDrawableMap.get(url).add(getDrawable);
        } else {
            // Checked only when a new download starts, not on cache hits or on requests that join
            // a pending download.
            if (checkMemory() < MINIMAL_MEMORY) {
                clearBuffer();
            }

            // Registering before the download starts makes requests for this path that arrive
            // before completion join this list instead of downloading again.
            List<GetDrawable> getDrawableList = new ArrayList<>();
            getDrawableList.add(getDrawable);
            waitingDrawableMap.put(url, getDrawableList);

            StorageReference storageRef = FirebaseStorage.getInstance().getReference().child(url);
            try {
                // The temp file is deleted right after decoding, so only the bitmap stays in
                // memory.
                final File file = File.createTempFile(new Date().toString(), "jpg");
                storageRef.getFile(file).addOnSuccessListener(taskSnapshot -> {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        file.delete();
                        // A file that is no image is not cached, so a later request downloads it again.
                        if (bitmap == null) {
                            waitingDrawableMap.remove(url);
                            return;
                        }
                        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);

                        // Caching before notifying means any request made from a callback, or
                        // afterwards, gets an immediate Now answer.
                        drawableMap.put(url, drawable);
                        for (GetDrawable currentGetDrawable : waitingDrawableMap.get(url)) {
                            currentGetDrawable.getDrawableWait(drawable);
                        }
                        waitingDrawableMap.remove(url);
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                        waitingDrawableMap.remove(url);
                        clearBuffer();
                    }

                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        // Handle any errors
                        Log.w(this.getClass().getCanonicalName(), "loadImage:failure: " + url);
                        waitingDrawableMap.remove(url);
                    }
                });
            } catch (Exception | Error e) {
                e.printStackTrace();
                waitingDrawableMap.remove(url);
            }
        }
    }

    /**
     * Same merge-and-cache flow as getDrawable, but the result is the downloaded temp file itself,
     * which stays on disk and is cached as a File.
     */
    public static void getSound(final Context context, final String url, final GetSound getSound) {
        if (soundMap.containsKey(url)) {
            getSound.getSoundNow(soundMap.get(url));
        } else if (waitingSoundMap.containsKey(url)) {
            waitingSoundMap.get(url).add(getSound);
        } else {
            if (checkMemory() < MINIMAL_MEMORY) {
                clearBuffer();
            }

            List<GetSound> getSoundList = new ArrayList<>();
            getSoundList.add(getSound);
            waitingSoundMap.put(url, getSoundList);

            StorageReference storageRef = FirebaseStorage.getInstance().getReference().child(url);

            try {
                final File localFile = File.createTempFile(String.valueOf(new Date().getTime()), "gpp");

                storageRef.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        // Successfully downloaded data to local file

                        try {
                            soundMap.put(url, localFile);
                            for (GetSound currentGetSound : waitingSoundMap.get(url)) {
                                currentGetSound.getSoundWait(localFile);
                            }
                            waitingSoundMap.remove(url);

                        } catch (Exception | Error e) {
                            Log.w(this.getClass().getCanonicalName(), "loadImage:failure: memory :" + url);
                            e.printStackTrace();
                            waitingSoundMap.remove(url);
                            clearBuffer();
                        }
                    }
                }).addOnFailureListener(exception -> {
                    // Handle any errors
                    waitingSoundMap.remove(url);
                });
            } catch (Exception | Error e) {
                e.printStackTrace();
                waitingSoundMap.remove(url);
            }
        }
    }

    /**
     * Storage path of a user's picture; e.g. user "u1" and no "0" give APPBASENAME +
     * "/users/u1/image-0.jpg".
     */
    public static String getImageUrl(final String user, final String no) {
        return Preferences.APPBASENAME + "/users/" + user + "/image-" + no + ".jpg";
    }

    public static String getBadImageUrl() {
        // The millisecond timestamp makes each call return a new path.
        return Preferences.APPBASENAME + "/bad2/image-" + System.currentTimeMillis() + ".jpg";
    }

    public static String getSoundUrl(final String user, final String no) {
        return Preferences.APPBASENAME + "/users/" + user + "/sound-" + no + ".mpg4";
    }

    /**
     * Drops the cached drawable and starts the storage delete without waiting for its result;
     * callers already waiting on this path are unaffected.
     */
    public static void deleteImage(final String url) {
        drawableMap.remove(url);

        final StorageReference storageRef = FirebaseStorage.getInstance().getReference().child(url);
        storageRef.delete();
    }

}
